package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A record with an id and a name.
 */
public class DomNamed {

	private Integer id;
	private String name;

	public DomNamed() {
	}

	public DomNamed(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomNamed(ResultSet rs, Set<String> fields) throws SQLException {
		// Base of the named records here. Subclasses call this constructor first and then read
		// their own columns from the same row.
		Row row = new Row(rs, fields);
		id = row.get("id", Integer.class);
		name = row.get("name", String.class);
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
