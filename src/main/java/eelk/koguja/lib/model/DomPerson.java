/*
 * Holds one person row of the register and reads it column by column through Row. The optional
 * field set lets a query fill only part of the person. The no-argument constructor leaves all
 * fields null, so a person can be built through the setters. Equality and hashing rest on id
 * alone, so two instances with the same id compare equal even when they were loaded with different
 * column subsets. DomPersonHistory inherits the same rule.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Objects;
import java.util.Set;

/**
 * A person of the register; two persons are equal when their ids are.
 */
public class DomPerson {

	/**
	 * The only field that equals and hashCode use. Keep it fixed while the person is held in a
	 * hash-based collection.
	 */
	private Integer id;
	private String firstName;
	private String lastName;
	private String maidenName;
	private String code;
	/**
	 * sex and maritalStatus are kept as the Integer codes read from the row. Nothing in this class
	 * maps them to names or checks their range.
	 */
	private Integer sex;
	private String birthPlace;
	private Date birthDate;
	/**
	 * Each fuzzy end follows the date it belongs to. The constructor reads each column on its own
	 * and checks no order between a date and its end.
	 */
	private Date birthDateFuzzyEnd;
	private Date deathDate;
	private Date deathDateFuzzyEnd;
	/**
	 * membercard, email, link and phone are free strings; nothing here checks their format.
	 */
	private String membercard;
	private Integer maritalStatus;
	private String profession;
	private String email;
	private String link;
	private String phone;
	/**
	 * These hold only the ids; the nationality and religion names are not carried on the person.
	 */
	private Integer nationalityId;
	private Integer religionId;
	private String comment;
	private String book;
	private String page;
	private String modifiedComment;
	/**
	 * Snake_case audit fields, exposed as getModified_on and getModified_by in the same way as in
	 * DomEvent.
	 */
	private Timestamp modified_on;
	private String modified_by;

	public DomPerson() {
	}

	public DomPerson(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomPerson(ResultSet rs, Set<String> fields) throws SQLException {
		Row row = new Row(rs, fields);
		id = row.get("id", Integer.class);
		// Person columns use unseparated lower case (firstname, birthdate, deathdate). The
		// person_firstname and person_birthdate columns that DomPersonEvent and DomParticipant
		// read for the same data are named differently.
		firstName = row.get("firstname", String.class);
		lastName = row.get("lastname", String.class);
		maidenName = row.get("maidenname", String.class);
		code = row.get("code", String.class);
		sex = row.get("sex", Integer.class);
		birthPlace = row.get("birthplace", String.class);
		birthDate = row.get("birthdate", Date.class);
		birthDateFuzzyEnd = row.get("birthdate_fuzzy_end", Date.class);
		deathDate = row.get("deathdate", Date.class);
		deathDateFuzzyEnd = row.get("deathdate_fuzzy_end", Date.class);
		membercard = row.get("membercard", String.class);
		maritalStatus = row.get("marital_status", Integer.class);
		profession = row.get("profession", String.class);
		email = row.get("email", String.class);
		link = row.get("link", String.class);
		phone = row.get("phone", String.class);
		nationalityId = row.get("nationality_id", Integer.class);
		religionId = row.get("religion_id", Integer.class);
		comment = row.get("comment", String.class);
		book = row.get("book", String.class);
		page = row.get("page", String.class);
		modifiedComment = row.get("modified_comment", String.class);
		modified_on = row.get("modified_on", Timestamp.class);
		modified_by = row.get("modified_by", String.class);
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getMaidenName() {
		return maidenName;
	}

	public void setMaidenName(String maidenName) {
		this.maidenName = maidenName;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Integer getSex() {
		return sex;
	}

	public void setSex(Integer sex) {
		this.sex = sex;
	}

	public String getBirthPlace() {
		return birthPlace;
	}

	public void setBirthPlace(String birthPlace) {
		this.birthPlace = birthPlace;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}

	public Date getBirthDateFuzzyEnd() {
		return birthDateFuzzyEnd;
	}

	public void setBirthDateFuzzyEnd(Date birthDateFuzzyEnd) {
		this.birthDateFuzzyEnd = birthDateFuzzyEnd;
	}

	public Date getDeathDate() {
		return deathDate;
	}

	public void setDeathDate(Date deathDate) {
		this.deathDate = deathDate;
	}

	public Date getDeathDateFuzzyEnd() {
		return deathDateFuzzyEnd;
	}

	public void setDeathDateFuzzyEnd(Date deathDateFuzzyEnd) {
		this.deathDateFuzzyEnd = deathDateFuzzyEnd;
	}

	public String getMembercard() {
		return membercard;
	}

	public void setMembercard(String membercard) {
		this.membercard = membercard;
	}

	public Integer getMaritalStatus() {
		return maritalStatus;
	}

	public void setMaritalStatus(Integer maritalStatus) {
		this.maritalStatus = maritalStatus;
	}

	public String getProfession() {
		return profession;
	}

	public void setProfession(String profession) {
		this.profession = profession;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public Integer getNationalityId() {
		return nationalityId;
	}

	public void setNationalityId(Integer nationalityId) {
		this.nationalityId = nationalityId;
	}

	public Integer getReligionId() {
		return religionId;
	}

	public void setReligionId(Integer religionId) {
		this.religionId = religionId;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getBook() {
		return book;
	}

	public void setBook(String book) {
		this.book = book;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String getModifiedComment() {
		return modifiedComment;
	}

	public void setModifiedComment(String modifiedComment) {
		this.modifiedComment = modifiedComment;
	}

	public Timestamp getModified_on() {
		return modified_on;
	}

	public void setModified_on(Timestamp modified_on) {
		this.modified_on = modified_on;
	}

	public String getModified_by() {
		return modified_by;
	}

	public void setModified_by(String modified_by) {
		this.modified_by = modified_by;
	}

	@Override
	public boolean equals(Object other) {
		// instanceof admits subclasses, so a DomPersonHistory and a DomPerson with the same id are
		// equal in both directions. Two persons that both have a null id are also equal.
		return other instanceof DomPerson && Objects.equals(id, ((DomPerson) other).id);
	}

	@Override
	public int hashCode() {
		// Consistent with equals: a null id hashes to 0. All persons without an id therefore count
		// as one element in a HashSet.
		return Objects.hashCode(id);
	}
}
