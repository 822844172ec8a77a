/*
 * Extends the common event record with the two partners of a wedding and the civil registration of
 * the marriage. For each of bride and groom it keeps a register person id next to its own copy of
 * names, birth date, code and marital status. The ResultSet constructor lets DomEvent read its
 * columns first and then reads this class's columns from the same row through a second Row. The
 * setters fill an empty instance instead.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A wedding; bride and groom are persons of the register or named only by names, birth date and
 * code.
 */
public class DomWedding extends DomEvent {

	/**
	 * Register person id of the bride. The name, birth date and code fields that follow are stored
	 * on their own, and the code does not check them against that person.
	 */
	private Integer brideId;
	private String brideFirstName;
	private String brideLastName;
	private Date brideBirthdate;
	private String brideCode;
	/**
	 * A plain Integer code; the code attaches no meaning to its values.
	 */
	private Integer brideMaritalStatus;
	private Integer groomId;
	private String groomFirstName;
	private String groomLastName;
	private Date groomBirthdate;
	private String groomCode;
	private Integer groomMaritalStatus;
	private Integer newCongregationId;
	/**
	 * Boxed Booleans, so these hold null as well as true and false.
	 */
	private Boolean marriageIsRegistered;
	private Date marriageRegDate;
	private String marriageRegPlace;
	private String marriageCertNo;
	private Boolean marriageConvetionVerified;

	public DomWedding() {
	}

	public DomWedding(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomWedding(ResultSet rs, Set<String> fields) throws SQLException {
		// Java requires super to run first; it reads the DomEvent columns, and this constructor
		// then builds its own Row over the same rs and fields, so both read the same current row.
		super(rs, fields);
		Row row = new Row(rs, fields);
		// Each string is the column that feeds one field. Renaming a column in a query means
		// changing the string here as well.
		brideId = row.get("bride_id", Integer.class);
		brideFirstName = row.get("bride_firstname", String.class);
		brideLastName = row.get("bride_lastname", String.class);
		brideBirthdate = row.get("bride_birthdate", Date.class);
		brideCode = row.get("bride_code", String.class);
		brideMaritalStatus = row.get("bride_marital_status", Integer.class);
		groomId = row.get("groom_id", Integer.class);
		groomFirstName = row.get("groom_firstname", String.class);
		groomLastName = row.get("groom_lastname", String.class);
		groomBirthdate = row.get("groom_birthdate", Date.class);
		groomCode = row.get("groom_code", String.class);
		groomMaritalStatus = row.get("groom_marital_status", Integer.class);
		newCongregationId = row.get("new_congregation_id", Integer.class);
		marriageIsRegistered = row.get("marriage_is_registered", Boolean.class);
		marriageRegDate = row.get("marriage_reg_date", Date.class);
		marriageRegPlace = row.get("marriage_reg_place", String.class);
		marriageCertNo = row.get("marriage_cert_no", String.class);
		marriageConvetionVerified = row.get("marriage_convention_verified", Boolean.class);
	}

	public Integer getBrideId() {
		return brideId;
	}

	public void setBrideId(Integer brideId) {
		this.brideId = brideId;
	}

	public String getBrideFirstName() {
		return brideFirstName;
	}

	public void setBrideFirstName(String brideFirstName) {
		this.brideFirstName = brideFirstName;
	}

	public String getBrideLastName() {
		return brideLastName;
	}

	public void setBrideLastName(String brideLastName) {
		this.brideLastName = brideLastName;
	}

	/**
	 * Returns the stored Date itself. java.sql.Date is mutable, so a caller that changes it also
	 * changes this record, and the birth date setters store the caller's object the same way.
	 */
	public Date getBrideBirthdate() {
		return brideBirthdate;
	}

	public void setBrideBirthdate(Date brideBirthdate) {
		this.brideBirthdate = brideBirthdate;
	}

	public String getBrideCode() {
		return brideCode;
	}

	public void setBrideCode(String brideCode) {
		this.brideCode = brideCode;
	}

	public Integer getBrideMaritalStatus() {
		return brideMaritalStatus;
	}

	public void setBrideMaritalStatus(Integer brideMaritalStatus) {
		this.brideMaritalStatus = brideMaritalStatus;
	}

	public Integer getGroomId() {
		return groomId;
	}

	public void setGroomId(Integer groomId) {
		this.groomId = groomId;
	}

	public String getGroomFirstName() {
		return groomFirstName;
	}

	public void setGroomFirstName(String groomFirstName) {
		this.groomFirstName = groomFirstName;
	}

	public String getGroomLastName() {
		return groomLastName;
	}

	public void setGroomLastName(String groomLastName) {
		this.groomLastName = groomLastName;
	}

	public Date getGroomBirthdate() {
		return groomBirthdate;
	}

	public void setGroomBirthdate(Date groomBirthdate) {
		this.groomBirthdate = groomBirthdate;
	}

	public String getGroomCode() {
		return groomCode;
	}

	public void setGroomCode(String groomCode) {
		this.groomCode = groomCode;
	}

	public Integer getGroomMaritalStatus() {
		return groomMaritalStatus;
	}

	public void setGroomMaritalStatus(Integer groomMaritalStatus) {
		this.groomMaritalStatus = groomMaritalStatus;
	}

	public Integer getNewCongregationId() {
		return newCongregationId;
	}

	public void setNewCongregationId(Integer newCongregationId) {
		this.newCongregationId = newCongregationId;
	}

	public Boolean getMarriageIsRegistered() {
		return marriageIsRegistered;
	}

	public void setMarriageIsRegistered(Boolean marriageIsRegistered) {
		this.marriageIsRegistered = marriageIsRegistered;
	}

	public Date getMarriageRegDate() {
		return marriageRegDate;
	}

	public void setMarriageRegDate(Date marriageRegDate) {
		this.marriageRegDate = marriageRegDate;
	}

	public String getMarriageRegPlace() {
		return marriageRegPlace;
	}

	public void setMarriageRegPlace(String marriageRegPlace) {
		this.marriageRegPlace = marriageRegPlace;
	}

	public String getMarriageCertNo() {
		return marriageCertNo;
	}

	public void setMarriageCertNo(String marriageCertNo) {
		this.marriageCertNo = marriageCertNo;
	}

	public Boolean getMarriageConvetionVerified() {
		return marriageConvetionVerified;
	}

	public void setMarriageConvetionVerified(Boolean marriageConvetionVerified) {
		this.marriageConvetionVerified = marriageConvetionVerified;
	}
}
