package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A group of a congregation.
 */
public class DomGroup {

	private Integer id;
	private String name;
	private Integer nameId;
	private Integer congregationId;

	public DomGroup() {
	}

	public DomGroup(ResultSet rs) throws SQLException {
		this(rs, null);
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomGroup(ResultSet rs, Set<String> fields) throws SQLException {
		Row row = new Row(rs, fields);
		id = row.get("id", Integer.class);
		name = row.get("name", String.class);
		nameId = row.get("name_id", Integer.class);
		congregationId = row.get("congregation_id", Integer.class);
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

	public Integer getNameId() {
		return nameId;
	}

	public void setNameId(Integer nameId) {
		this.nameId = nameId;
	}

	public Integer getCongregationId() {
		return congregationId;
	}

	public void setCongregationId(Integer congregationId) {
		this.congregationId = congregationId;
	}
}
