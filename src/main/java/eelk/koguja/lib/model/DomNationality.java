package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A nationality.
 */
public class DomNationality {

	private Integer id;
	private String name;

	public DomNationality() {
	}

	public DomNationality(ResultSet rs) throws SQLException {
		this(rs, null);
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomNationality(ResultSet rs, Set<String> fields) throws SQLException {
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
