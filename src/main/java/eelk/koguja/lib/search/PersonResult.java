/*
 * Turns rows of a person search into PersonResult objects. fromResultSet advances the result set
 * and builds one object per row. The constructor reads only the current row, through a Row over
 * every column the query returned, so a column the select left out leaves its field null.
 * getFields gives the column list a search selects so that the names the constructor reads are
 * present.
 */
package eelk.koguja.lib.search;

import eelk.koguja.lib.util.Row;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A person found by a search.
 */
public class PersonResult {

	private Integer id;
	private String firstName;
	private String lastName;
	private Date birthDate;
	private Date deathDate;
	private String code;
	private Integer sex;

	public PersonResult(ResultSet rs) throws SQLException {
		// A null field set makes Row read the column labels from the result's metadata again for
		// each row.
		Row row = new Row(rs, null);
		id = row.get("id", Integer.class);
		firstName = row.get("firstname", String.class);
		lastName = row.get("lastname", String.class);
		birthDate = row.get("birthdate", Date.class);
		deathDate = row.get("deathdate", Date.class);
		code = row.get("code", String.class);
		sex = row.get("sex", Integer.class);
	}

	/**
	 * The columns a search selects for these results.
	 */
	public static String getFields() {
		return "id, firstname, lastname, birthdate, deathdate, code, sex";
	}

	/**
	 * Consumes the result set from its current position to the end; an empty result gives an empty
	 * list.
	 */
	public static List<PersonResult> fromResultSet(ResultSet rs) throws SQLException {
		List<PersonResult> result = new ArrayList<PersonResult>();
		while (rs.next())
			result.add(new PersonResult(rs));
		return result;
	}

	public Integer getId() {
		return id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public Date getDeathDate() {
		return deathDate;
	}

	public String getCode() {
		return code;
	}

	public Integer getSex() {
		return sex;
	}
}
