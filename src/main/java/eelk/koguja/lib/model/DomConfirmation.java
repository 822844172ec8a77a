package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A confirmation.
 */
public class DomConfirmation extends DomPersonEvent {

	private String mark;

	public DomConfirmation() {
	}

	public DomConfirmation(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomConfirmation(ResultSet rs, Set<String> fields) throws SQLException {
		super(rs, fields);
		Row row = new Row(rs, fields);
		// mark is the only column beyond those of DomPersonEvent.
		mark = row.get("mark", String.class);
	}

	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}
}
