package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A church event of a person, in short; type is the event kind (1 baptism, 2 confirmation, 3
 * wedding, 4 funeral).
 */
public class DomShortEvent {

	private Integer id;
	private Integer state;
	/**
	 * One of the codes in the class comment, 1 to 4; the value is taken as read and not checked
	 * here.
	 */
	private Integer type;
	private Date eventDate;
	/**
	 * Both dates are java.sql.Date, so they carry no time of day.
	 */
	private Date eventDateFuzzyEnd;

	public DomShortEvent() {
	}

	public DomShortEvent(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomShortEvent(ResultSet rs, Set<String> fields) throws SQLException {
		// Reads the row the cursor is on; the caller must have moved it there.
		Row row = new Row(rs, fields);
		id = row.get("id", Integer.class);
		state = row.get("state", Integer.class);
		type = row.get("type", Integer.class);
		eventDate = row.get("event_date", Date.class);
		eventDateFuzzyEnd = row.get("event_date_fuzzy_end", Date.class);
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Date getEventDate() {
		return eventDate;
	}

	public void setEventDate(Date eventDate) {
		this.eventDate = eventDate;
	}

	public Date getEventDateFuzzyEnd() {
		return eventDateFuzzyEnd;
	}

	public void setEventDateFuzzyEnd(Date eventDateFuzzyEnd) {
		this.eventDateFuzzyEnd = eventDateFuzzyEnd;
	}
}
