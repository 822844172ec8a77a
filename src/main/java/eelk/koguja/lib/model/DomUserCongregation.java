/*
 * Holds one user's rights on one congregation as three separate flags, together with the
 * congregation's id and name and the user's id. Instances come from a ResultSet through Row or are
 * filled by the setters. Nothing ties the flags together, so the code allows write or admin to be
 * true while read is false.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A user's rights on one congregation.
 */
public class DomUserCongregation {

	private Integer congregationId;
	private String congregationName;
	private Integer userId;
	/**
	 * Primitive booleans, so an empty instance has all three rights off until they are read or
	 * set.
	 */
	private boolean readAccess;
	private boolean writeAccess;
	private boolean adminAccess;

	public DomUserCongregation() {
	}

	public DomUserCongregation(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomUserCongregation(ResultSet rs, Set<String> fields) throws SQLException {
		Row row = new Row(rs, fields);
		congregationId = row.get("congregation_id", Integer.class);
		congregationName = row.get("congregation_name", String.class);
		userId = row.get("user_id", Integer.class);
		// The flags are read through Row.is instead of get, and each result is stored straight
		// into a primitive boolean field.
		readAccess = row.is("read_access");
		writeAccess = row.is("write_access");
		adminAccess = row.is("admin_access");
	}

	public Integer getCongregationId() {
		return congregationId;
	}

	public void setCongregationId(Integer congregationId) {
		this.congregationId = congregationId;
	}

	public String getCongregationName() {
		return congregationName;
	}

	public void setCongregationName(String congregationName) {
		this.congregationName = congregationName;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public boolean isReadAccess() {
		return readAccess;
	}

	public void setReadAccess(boolean readAccess) {
		this.readAccess = readAccess;
	}

	public boolean isWriteAccess() {
		return writeAccess;
	}

	public void setWriteAccess(boolean writeAccess) {
		this.writeAccess = writeAccess;
	}

	public boolean isAdminAccess() {
		return adminAccess;
	}

	public void setAdminAccess(boolean adminAccess) {
		this.adminAccess = adminAccess;
	}
}
