/*
 * Holds one participant row of a church event, with the linked person's names and death date read
 * from columns of the same row. In sets and maps a participant is identified by its id alone.
 * hasEqualFields also compares person and role, to check whether two copies with the same id agree
 * on them.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Set;

/**
 * A participant of a church event; two participants are equal when their ids are.
 */
public class DomParticipant {

	private Integer id;
	private Integer personId;
	private Integer roleId;
	private String personFirstName;
	private String personLastName;
	private Date personDeathDate;

	public DomParticipant() {
	}

	public DomParticipant(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomParticipant(ResultSet rs, Set<String> fields) throws SQLException {
		Row row = new Row(rs, fields);
		id = row.get("id", Integer.class);
		personId = row.get("person_id", Integer.class);
		roleId = row.get("role_id", Integer.class);
		personFirstName = row.get("person_firstname", String.class);
		personLastName = row.get("person_lastname", String.class);
		personDeathDate = row.get("person_deathdate", Date.class);
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getPersonId() {
		return personId;
	}

	public void setPersonId(Integer personId) {
		this.personId = personId;
	}

	public Integer getRoleId() {
		return roleId;
	}

	public void setRoleId(Integer roleId) {
		this.roleId = roleId;
	}

	public String getPersonFirstName() {
		return personFirstName;
	}

	public void setPersonFirstName(String personFirstName) {
		this.personFirstName = personFirstName;
	}

	public String getPersonLastName() {
		return personLastName;
	}

	public void setPersonLastName(String personLastName) {
		this.personLastName = personLastName;
	}

	public Date getPersonDeathDate() {
		return personDeathDate;
	}

	public void setPersonDeathDate(Date personDeathDate) {
		this.personDeathDate = personDeathDate;
	}

	@Override
	public boolean equals(Object other) {
		// instanceof admits subclasses and rejects null. Two participants that both have a null id
		// are equal, since Objects.equals(null, null) is true.
		return other instanceof DomParticipant && Objects.equals(id, ((DomParticipant) other).id);
	}

	@Override
	public int hashCode() {
		// Consistent with equals: a null id hashes to 0. Changing id while the object is in a
		// HashSet or is a HashMap key makes it unreachable there.
		return Objects.hashCode(id);
	}

	/**
	 * Whether the other participant is the same one with the same person and role.
	 */
	public boolean hasEqualFields(DomParticipant other) {
		// Names and death date are not compared. Example: two participants with id 7 and role ids
		// 1 and 2 are equal, but hasEqualFields returns false. A null other gives false without a
		// NullPointerException, because equals rejects it before any field is read.
		return equals(other) && Objects.equals(personId, other.personId) && Objects.equals(roleId, other.roleId);
	}
}
