package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * An earlier state of a confirmation, kept when it was modified or deleted.
 */
public class DomConfirmationHistory extends DomConfirmation {

	private Integer confirmationId;
	private Boolean deleted;

	public DomConfirmationHistory() {
	}

	public DomConfirmationHistory(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomConfirmationHistory(ResultSet rs, Set<String> fields) throws SQLException {
		super(rs, fields);
		Row row = new Row(rs, fields);
		// confirmation_id names the confirmation this state belongs to. It is separate from the id
		// that the superclass reads.
		confirmationId = row.get("confirmation_id", Integer.class);
		// deleted tells a deleted state from a modified one. It is null when the column was not
		// selected.
		deleted = row.get("deleted", Boolean.class);
	}

	public Integer getConfirmationId() {
		return confirmationId;
	}

	public void setConfirmationId(Integer confirmationId) {
		this.confirmationId = confirmationId;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}
}
