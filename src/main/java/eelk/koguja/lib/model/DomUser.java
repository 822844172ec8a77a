/*
 * Carries one application user row: id, login name, linked person, access level and congregation.
 * An instance is read from a ResultSet through Row or filled by the setters. The constructors
 * never fill password, so it stays null on every instance read from a row and holds a value only
 * after setPassword.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * An application user; access level 1 has admin rights on every congregation. The password is only
 * sent, never read.
 */
public class DomUser {

	private Integer id;
	private String username;
	private Integer personId;
	/**
	 * A primitive int, so an instance never holds a null level, and a new empty instance starts at
	 * 0.
	 */
	private int accessLevel;
	private Integer congregationId;
	private String password;

	public DomUser() {
	}

	public DomUser(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomUser(ResultSet rs, Set<String> fields) throws SQLException {
		Row row = new Row(rs, fields);
		id = row.get("id", Integer.class);
		username = row.get("username", String.class);
		personId = row.get("person_id", Integer.class);
		// Read as Integer first so that a null result becomes 0 instead of throwing
		// NullPointerException when it is unboxed into the int field.
		Integer accessLevelValue = row.get("access_level", Integer.class);
		accessLevel = accessLevelValue == null ? 0 : accessLevelValue;
		congregationId = row.get("congregation_id", Integer.class);
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Integer getPersonId() {
		return personId;
	}

	public void setPersonId(Integer personId) {
		this.personId = personId;
	}

	public int getAccessLevel() {
		return accessLevel;
	}

	public void setAccessLevel(int accessLevel) {
		this.accessLevel = accessLevel;
	}

	public Integer getCongregationId() {
		return congregationId;
	}

	public void setCongregationId(Integer congregationId) {
		this.congregationId = congregationId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
