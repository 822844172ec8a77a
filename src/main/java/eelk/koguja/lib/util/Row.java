package eelk.koguja.lib.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * The current row of a result set, as a record reads it: only the columns named in the field set,
 * or every column of the result when there is no set. A column left out reads as null.
 */
public class Row {

	private final ResultSet rs;
	private final Set<String> fields;

	public Row(ResultSet rs, Set<String> fields) throws SQLException {
		this.rs = rs;
		if (fields == null) {
			fields = new HashSet<String>();
			ResultSetMetaData meta = rs.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); i++)
				fields.add(meta.getColumnLabel(i));
		}
		this.fields = fields;
	}

	public <T> T get(String column, Class<T> type) throws SQLException {
		return fields.contains(column) ? rs.getObject(column, type) : null;
	}

	/**
	 * A boolean column; null reads as false.
	 */
	public boolean is(String column) throws SQLException {
		return Boolean.TRUE.equals(get(column, Boolean.class));
	}
}
