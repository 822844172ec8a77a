/*
 * Adds to the shared event fields the person the event concerns, read after DomEvent's columns
 * from the same row through a second Row. The person is held both as an optional id and as copies
 * of names, birth date and code. These copies do not follow later changes to a DomPerson.
 * DomFuneral extends this class.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A church event of one person; the person may be named only by names and birth date.
 */
public class DomPersonEvent extends DomEvent {

	private Integer personId;
	private String personFirstName;
	private String personLastName;
	/**
	 * Read from person_birthdate. The getter is getPersonBirthdate with a lower-case d, unlike
	 * DomPerson.getBirthDate.
	 */
	private Date personBirthdate;
	private String personCode;

	public DomPersonEvent() {
	}

	public DomPersonEvent(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomPersonEvent(ResultSet rs, Set<String> fields) throws SQLException {
		super(rs, fields);
		Row row = new Row(rs, fields);
		// personId and the copied fields are read independently; nothing here checks that they
		// describe the same person.
		personId = row.get("person_id", Integer.class);
		personFirstName = row.get("person_firstname", String.class);
		personLastName = row.get("person_lastname", String.class);
		personBirthdate = row.get("person_birthdate", Date.class);
		personCode = row.get("person_code", String.class);
	}

	public Integer getPersonId() {
		return personId;
	}

	public void setPersonId(Integer personId) {
		this.personId = personId;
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

	public Date getPersonBirthdate() {
		return personBirthdate;
	}

	public void setPersonBirthdate(Date personBirthdate) {
		this.personBirthdate = personBirthdate;
	}

	public String getPersonCode() {
		return personCode;
	}

	public void setPersonCode(String personCode) {
		this.personCode = personCode;
	}
}
