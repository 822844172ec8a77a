package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A role of a participant of a church event or of a group member.
 */
public class DomRole extends DomNamed {

	public DomRole() {
	}

	public DomRole(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomRole(ResultSet rs, Set<String> fields) throws SQLException {
		// Every column is read by DomNamed; the same type serves event participants and group
		// members.
		super(rs, fields);
	}
}
