/*
 * Holds one donation row. It carries the donor reference as both ids and copied details: the
 * person's name, birth date and code, or the group's name. It also holds the date, the amount,
 * flags, book and page references, and fields that record the last change. The object is filled
 * from a result row or with the setters, and the fields are independent of one another. It does
 * not override equals, so comparisons are by identity.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Set;

/**
 * A donation from a person (donation_from 1), a group (2) or no one named (0).
 */
public class DomDonation {

	/**
	 * This id is nullable, and nothing in this class requires it to be set.
	 */
	private Integer id;
	private Integer congregationId;
	private String docNr;
	private Integer typeId;
	private Integer intendedUseId;
	/**
	 * The value is kept as the Integer read from donation_from; this class does not check it
	 * against the donor fields.
	 */
	private Integer donationFrom;
	private Integer personId;
	/**
	 * These person fields are copies read with the row, next to personId; the setters change only
	 * this object.
	 */
	private String personFirstName;
	private String personLastName;
	private Date personBirthdate;
	private String personCode;
	/**
	 * The group fields work alongside personId in the same way: an id plus a name read from the
	 * same row.
	 */
	private Integer groupId;
	private String groupName;
	private Date donationDate;
	private String donationObject;
	/**
	 * Holding the amount as a BigDecimal keeps its exact decimal value, with no rounding through
	 * floating point.
	 */
	private BigDecimal amount;
	/**
	 * These two flags are Boolean objects rather than primitives, so a null in the column stays
	 * null and never becomes false.
	 */
	private Boolean isApproxAmount;
	private Boolean isTaxReturned;
	private Integer paymentMethod;
	private String comment;
	private String book;
	private String page;
	private String modifiedComment;
	/**
	 * These two fields keep the column names modified_on and modified_by as their Java names, and
	 * so do their getters and setters.
	 */
	private Timestamp modified_on;
	private String modified_by;

	public DomDonation() {
	}

	public DomDonation(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomDonation(ResultSet rs, Set<String> fields) throws SQLException {
		Row row = new Row(rs, fields);
		// Each column name is the field name in lower snake case, for example docNr from doc_nr,
		// except that the person name columns drop the inner underscore, as in person_firstname.
		id = row.get("id", Integer.class);
		congregationId = row.get("congregation_id", Integer.class);
		docNr = row.get("doc_nr", String.class);
		typeId = row.get("type_id", Integer.class);
		intendedUseId = row.get("intended_use_id", Integer.class);
		donationFrom = row.get("donation_from", Integer.class);
		personId = row.get("person_id", Integer.class);
		personFirstName = row.get("person_firstname", String.class);
		personLastName = row.get("person_lastname", String.class);
		// The birth date and the donation date are read as java.sql.Date, while modified_on is
		// read as a Timestamp, so it keeps the time of day.
		personBirthdate = row.get("person_birthdate", Date.class);
		personCode = row.get("person_code", String.class);
		groupId = row.get("group_id", Integer.class);
		groupName = row.get("group_name", String.class);
		donationDate = row.get("donation_date", Date.class);
		donationObject = row.get("donation_object", String.class);
		// The amount is read with BigDecimal.class, so the value from the column is returned as a
		// BigDecimal.
		amount = row.get("amount", BigDecimal.class);
		isApproxAmount = row.get("is_approx_amount", Boolean.class);
		isTaxReturned = row.get("is_tax_returned", Boolean.class);
		paymentMethod = row.get("payment_method", Integer.class);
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

	public Integer getCongregationId() {
		return congregationId;
	}

	public void setCongregationId(Integer congregationId) {
		this.congregationId = congregationId;
	}

	public String getDocNr() {
		return docNr;
	}

	public void setDocNr(String docNr) {
		this.docNr = docNr;
	}

	public Integer getTypeId() {
		return typeId;
	}

	public void setTypeId(Integer typeId) {
		this.typeId = typeId;
	}

	public Integer getIntendedUseId() {
		return intendedUseId;
	}

	public void setIntendedUseId(Integer intendedUseId) {
		this.intendedUseId = intendedUseId;
	}

	public Integer getDonationFrom() {
		return donationFrom;
	}

	public void setDonationFrom(Integer donationFrom) {
		this.donationFrom = donationFrom;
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

	public Date getDonationDate() {
		return donationDate;
	}

	public void setDonationDate(Date donationDate) {
		this.donationDate = donationDate;
	}

	public String getDonationObject() {
		return donationObject;
	}

	public void setDonationObject(String donationObject) {
		this.donationObject = donationObject;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public Boolean getIsApproxAmount() {
		return isApproxAmount;
	}

	public void setIsApproxAmount(Boolean isApproxAmount) {
		this.isApproxAmount = isApproxAmount;
	}

	public Boolean getIsTaxReturned() {
		return isTaxReturned;
	}

	public void setIsTaxReturned(Boolean isTaxReturned) {
		this.isTaxReturned = isTaxReturned;
	}

	public Integer getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(Integer paymentMethod) {
		this.paymentMethod = paymentMethod;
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

	/**
	 * This getter returns the Timestamp read from modified_on, or the last value set.
	 */
	public Timestamp getModified_on() {
		return modified_on;
	}

	public void setModified_on(Timestamp modified_on) {
		this.modified_on = modified_on;
	}

	/**
	 * This getter returns the modified_by string as read, or the last value set.
	 */
	public String getModified_by() {
		return modified_by;
	}

	public void setModified_by(String modified_by) {
		this.modified_by = modified_by;
	}
}
