/*
 * Extends the common event result with the person in the event. The baptism, confirmation and
 * funeral results subclass it and differ only in their type.
 */
package eelk.koguja.lib.search;

import eelk.koguja.lib.util.Row;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A church event of one person found by a search.
 */
public class PersonEventResult extends EventResult {

	/**
	 * The full list is id, doc_nr, congregation_name, state, event_date, person_id,
	 * person_firstname, person_lastname, person_birthdate: the nine columns the two constructors
	 * read between them.
	 */
	protected static final String PERSON_EVENT_FIELDS = EVENT_FIELDS + ", person_id, person_firstname, person_lastname, person_birthdate";

	private Integer personId;
	private String personFirstName;
	private String personLastName;
	private Date personBirthdate;

	protected PersonEventResult(ResultSet rs) throws SQLException {
		super(rs);
		Row row = new Row(rs, null);
		personId = row.get("person_id", Integer.class);
		personFirstName = row.get("person_firstname", String.class);
		personLastName = row.get("person_lastname", String.class);
		personBirthdate = row.get("person_birthdate", Date.class);
	}

	public Integer getPersonId() {
		return personId;
	}

	public String getPersonFirstName() {
		return personFirstName;
	}

	public String getPersonLastName() {
		return personLastName;
	}

	public Date getPersonBirthdate() {
		return personBirthdate;
	}
}
