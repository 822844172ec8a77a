package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Set;

/**
 * An attribute that can be given to persons; two attributes are equal when their ids are.
 */
public class DomAttribute {

	private Integer id;
	private String name;

	public DomAttribute() {
	}

	public DomAttribute(ResultSet rs) throws SQLException {
		this(rs, null);
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomAttribute(ResultSet rs, Set<String> fields) throws SQLException {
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

	@Override
	public boolean equals(Object other) {
		return other instanceof DomAttribute && Objects.equals(id, ((DomAttribute) other).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}
}
