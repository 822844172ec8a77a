package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A baptism.
 */
public class DomBaptism extends DomPersonEvent {

	/**
	 * This is null when the column was not selected or holds NULL.
	 */
	private Boolean isGodFather;

	public DomBaptism() {
	}

	public DomBaptism(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomBaptism(ResultSet rs, Set<String> fields) throws SQLException {
		super(rs, fields);
		Row row = new Row(rs, fields);
		// The column is is_godfather; the superclass reads the common event columns first.
		isGodFather = row.get("is_godfather", Boolean.class);
	}

	public Boolean getIsGodFather() {
		return isGodFather;
	}

	public void setIsGodFather(Boolean isGodFather) {
		this.isGodFather = isGodFather;
	}
}
