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
		// With no set given, every column of the result counts. Its metadata is read once per Row.
		this.fields = fields == null ? columns(rs) : fields;
	}

	/**
	 * Every column of the result; a record that reads a whole row takes them once for all its
	 * levels.
	 */
	public static Set<String> columns(ResultSet rs) throws SQLException {
		Set<String> columns = new HashSet<String>();
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++)
			columns.add(meta.getColumnLabel(i));
		return columns;
	}

	public <T> T get(String column, Class<T> type) throws SQLException {
		// A column outside the set never reaches the driver and reads as null. SQL NULL also reads
		// as null.
		return fields.contains(column) ? rs.getObject(column, type) : null;
	}

	/**
	 * A boolean column; null reads as false.
	 */
	public boolean is(String column) throws SQLException {
		return Boolean.TRUE.equals(get(column, Boolean.class));
	}
}
