package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A citizenship.
 */
public class DomCitizenship extends DomNamed {

	public DomCitizenship() {
	}

	public DomCitizenship(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomCitizenship(ResultSet rs, Set<String> fields) throws SQLException {
		// A citizenship has only the columns that DomNamed reads.
		super(rs, fields);
	}
}
