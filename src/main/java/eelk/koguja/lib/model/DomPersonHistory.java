package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * An earlier state of a person, kept when the person was modified or deleted.
 */
public class DomPersonHistory extends DomPerson {

	/**
	 * Separate from the id read by DomPerson. The inherited equals and hashCode use only that id,
	 * never personId.
	 */
	private Integer personId;
	private Boolean deleted;

	public DomPersonHistory() {
	}

	public DomPersonHistory(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomPersonHistory(ResultSet rs, Set<String> fields) throws SQLException {
		// DomPerson reads all person columns first; only person_id and deleted are added here.
		super(rs, fields);
		Row row = new Row(rs, fields);
		personId = row.get("person_id", Integer.class);
		deleted = row.get("deleted", Boolean.class);
	}

	public Integer getPersonId() {
		return personId;
	}

	public void setPersonId(Integer personId) {
		this.personId = personId;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}
}
