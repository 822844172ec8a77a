package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A group of a congregation.
 */
public class DomGroup extends DomNamed {

	/**
	 * Kept apart from the name that DomNamed holds.
	 */
	private Integer nameId;
	private Integer congregationId;

	public DomGroup() {
	}

	public DomGroup(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomGroup(ResultSet rs, Set<String> fields) throws SQLException {
		// DomNamed reads id and name; this adds name_id and congregation_id from the same row.
		super(rs, fields);
		Row row = new Row(rs, fields);
		nameId = row.get("name_id", Integer.class);
		congregationId = row.get("congregation_id", Integer.class);
	}

	public Integer getNameId() {
		return nameId;
	}

	public void setNameId(Integer nameId) {
		this.nameId = nameId;
	}

	public Integer getCongregationId() {
		return congregationId;
	}

	public void setCongregationId(Integer congregationId) {
		this.congregationId = congregationId;
	}
}
