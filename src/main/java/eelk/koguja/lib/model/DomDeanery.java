package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A deanery, the group of congregations of one region.
 */
public class DomDeanery extends DomNamed {

	public DomDeanery() {
	}

	public DomDeanery(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomDeanery(ResultSet rs, Set<String> fields) throws SQLException {
		// A deanery has only the columns that DomNamed reads.
		super(rs, fields);
	}
}
