package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * An earlier state of a baptism, kept when it was modified or deleted.
 */
public class DomBaptismHistory extends DomBaptism {

	private Integer baptismId;
	private Boolean deleted;

	public DomBaptismHistory() {
	}

	public DomBaptismHistory(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomBaptismHistory(ResultSet rs, Set<String> fields) throws SQLException {
		super(rs, fields);
		Row row = new Row(rs, fields);
		// baptism_id names the baptism this state belongs to. It is separate from the id that the
		// superclass reads.
		baptismId = row.get("baptism_id", Integer.class);
		// deleted tells a deleted state from a modified one. It is null when the column was not
		// selected.
		deleted = row.get("deleted", Boolean.class);
	}

	public Integer getBaptismId() {
		return baptismId;
	}

	public void setBaptismId(Integer baptismId) {
		this.baptismId = baptismId;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}
}
