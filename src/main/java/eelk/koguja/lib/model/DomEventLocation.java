package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A location where church events are held, as listed for any congregation.
 */
public class DomEventLocation extends DomLocation {

	public DomEventLocation() {
	}

	/**
	 * Adds no fields of its own; DomLocation reads every column.
	 */
	public DomEventLocation(ResultSet rs) throws SQLException {
		super(rs);
	}

	public DomEventLocation(ResultSet rs, Set<String> fields) throws SQLException {
		super(rs, fields);
	}
}
