package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * An earlier state of a wedding, kept when it was modified or deleted.
 */
public class DomWeddingHistory extends DomWedding {

	/**
	 * Id of the wedding whose earlier state this row holds.
	 */
	private Integer weddingId;
	/**
	 * Boxed, so null stays apart from false; true marks a state kept on deletion rather than on
	 * modification.
	 */
	private Boolean deleted;

	public DomWeddingHistory() {
	}

	public DomWeddingHistory(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomWeddingHistory(ResultSet rs, Set<String> fields) throws SQLException {
		super(rs, fields);
		Row row = new Row(rs, fields);
		weddingId = row.get("wedding_id", Integer.class);
		deleted = row.get("deleted", Boolean.class);
	}

	public Integer getWeddingId() {
		return weddingId;
	}

	public void setWeddingId(Integer weddingId) {
		this.weddingId = weddingId;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}
}
