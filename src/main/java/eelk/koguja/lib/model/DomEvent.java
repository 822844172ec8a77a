/*
 * Holds the columns that every church event record shares and fills them from one JDBC result row.
 * DomPersonEvent, DomFuneral and DomFuneralHistory each call this constructor first and then read
 * their own columns from the same ResultSet and field set. The no-argument constructor leaves
 * every field null, so a new event can be built through the setters. The one-argument constructor
 * takes its field set from Row.columns. No equals is defined, so events compare by object
 * identity.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Set;

/**
 * The fields every church event has.
 */
public class DomEvent {

	private Integer id;
	private String docNr;
	private Integer congregationId;
	private String congregationName;
	private Date applicationDate;
	private Integer state;
	private Date eventDate;
	/**
	 * Read from the event_date_fuzzy_end column, whose name pairs it with eventDate as an end
	 * bound. The constructor reads the two independently and checks no order between them.
	 */
	private Date eventFuzzyDate;
	/**
	 * Start and end are java.sql.Time, which holds a time of day, while the event dates above are
	 * java.sql.Date.
	 */
	private Time eventStart;
	private Time eventEnd;
	private String scripturalPassage;
	private String legitimation;
	/**
	 * Filled from the officiant_id column. The getter and setter keep the field's own spelling, so
	 * callers must use getOffciantId and setOffciantId.
	 */
	private Integer offciantId;
	private Integer locationId;
	private String comment;
	private Integer donationId;
	private String book;
	private String page;
	private String modifiedComment;
	/**
	 * The audit fields keep snake_case names, and these carry through to getModified_on and
	 * getModified_by. Any code that binds to bean property names sees them in that form.
	 */
	private Timestamp modified_on;
	private String modified_by;

	public DomEvent() {
	}

	public DomEvent(ResultSet rs) throws SQLException {
		// Delegates with the column set from Row.columns(rs). Reading this way gives the same
		// fields as passing that set to the two-argument constructor.
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomEvent(ResultSet rs, Set<String> fields) throws SQLException {
		// Each class in the chain builds its own Row over the same rs and fields. A subclass
		// therefore reads its columns only after this constructor has filled these.
		Row row = new Row(rs, fields);
		id = row.get("id", Integer.class);
		docNr = row.get("doc_nr", String.class);
		congregationId = row.get("congregation_id", Integer.class);
		// congregationName comes only from the row. setCongregationId does not refresh it, so the
		// two can drift apart once either is set by hand.
		congregationName = row.get("congregation_name", String.class);
		applicationDate = row.get("application_date", Date.class);
		state = row.get("state", Integer.class);
		eventDate = row.get("event_date", Date.class);
		eventFuzzyDate = row.get("event_date_fuzzy_end", Date.class);
		eventStart = row.get("event_start", Time.class);
		eventEnd = row.get("event_end", Time.class);
		scripturalPassage = row.get("scriptural_passage", String.class);
		legitimation = row.get("legitimation", String.class);
		offciantId = row.get("officiant_id", Integer.class);
		locationId = row.get("location_id", Integer.class);
		comment = row.get("comment", String.class);
		donationId = row.get("donation_id", Integer.class);
		book = row.get("book", String.class);
		page = row.get("page", String.class);
		modifiedComment = row.get("modified_comment", String.class);
		// The Timestamp keeps the time of day of the last change, unlike the Date fields above.
		modified_on = row.get("modified_on", Timestamp.class);
		modified_by = row.get("modified_by", String.class);
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getDocNr() {
		return docNr;
	}

	public void setDocNr(String docNr) {
		this.docNr = docNr;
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

	public Date getApplicationDate() {
		return applicationDate;
	}

	public void setApplicationDate(Date applicationDate) {
		this.applicationDate = applicationDate;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public Date getEventDate() {
		return eventDate;
	}

	public void setEventDate(Date eventDate) {
		this.eventDate = eventDate;
	}

	public Date getEventFuzzyDate() {
		return eventFuzzyDate;
	}

	public void setEventFuzzyDate(Date eventFuzzyDate) {
		this.eventFuzzyDate = eventFuzzyDate;
	}

	public Time getEventStart() {
		return eventStart;
	}

	public void setEventStart(Time eventStart) {
		this.eventStart = eventStart;
	}

	public Time getEventEnd() {
		return eventEnd;
	}

	public void setEventEnd(Time eventEnd) {
		this.eventEnd = eventEnd;
	}

	public String getScripturalPassage() {
		return scripturalPassage;
	}

	public void setScripturalPassage(String scripturalPassage) {
		this.scripturalPassage = scripturalPassage;
	}

	public String getLegitimation() {
		return legitimation;
	}

	public void setLegitimation(String legitimation) {
		this.legitimation = legitimation;
	}

	public Integer getOffciantId() {
		return offciantId;
	}

	public void setOffciantId(Integer offciantId) {
		this.offciantId = offciantId;
	}

	public Integer getLocationId() {
		return locationId;
	}

	public void setLocationId(Integer locationId) {
		this.locationId = locationId;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Integer getDonationId() {
		return donationId;
	}

	public void setDonationId(Integer donationId) {
		this.donationId = donationId;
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
}
