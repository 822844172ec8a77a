/*
 * Holds one row that links a person to a group, with the group's and the role's names read beside
 * their ids. It stands alone, outside the DomNamed and DomEvent hierarchies, and compares by
 * identity.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A person's membership of a group, with the role in it.
 */
public class DomGroupMember {

	private Integer groupId;
	/**
	 * groupName and roleName come only from the row. setGroupId and setRoleId do not update them.
	 */
	private String groupName;
	private Integer personId;
	/**
	 * A primitive boolean read through row.is rather than row.get, so it is never null. A
	 * default-constructed member holds false until setMember is called.
	 */
	private boolean member;
	private Integer roleId;
	private String roleName;

	public DomGroupMember() {
	}

	public DomGroupMember(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomGroupMember(ResultSet rs, Set<String> fields) throws SQLException {
		Row row = new Row(rs, fields);
		groupId = row.get("group_id", Integer.class);
		groupName = row.get("group_name", String.class);
		personId = row.get("person_id", Integer.class);
		member = row.is("is_member");
		roleId = row.get("role_id", Integer.class);
		roleName = row.get("role_name", String.class);
	}

	public Integer getGroupId() {
		return groupId;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public Integer getPersonId() {
		return personId;
	}

	public void setPersonId(Integer personId) {
		this.personId = personId;
	}

	public boolean isMember() {
		return member;
	}

	public void setMember(boolean member) {
		this.member = member;
	}

	public Integer getRoleId() {
		return roleId;
	}

	public void setRoleId(Integer roleId) {
		this.roleId = roleId;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
}
