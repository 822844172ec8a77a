package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A name that congregations give their groups.
 */
public class DomGroupName extends DomNamed {

	public DomGroupName() {
	}

	public DomGroupName(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomGroupName(ResultSet rs, Set<String> fields) throws SQLException {
		// Adds nothing to DomNamed; only id and name are read.
		super(rs, fields);
	}
}
