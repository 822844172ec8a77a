/*
 * Holds one row of a person's history as strings and a date, with no id and no link to the event
 * classes. Instances compare by identity, and the default constructor leaves every field null.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A dated entry of a person's history.
 */
public class DomPersonEventHistory {

	/**
	 * eventType and timeType are kept as the strings read; nothing here limits their values.
	 */
	private String eventType;
	private String timeType;
	private Date eventDate;
	/**
	 * A name read from target_name, with no id beside it to resolve it.
	 */
	private String targetName;

	public DomPersonEventHistory() {
	}

	public DomPersonEventHistory(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomPersonEventHistory(ResultSet rs, Set<String> fields) throws SQLException {
		Row row = new Row(rs, fields);
		eventType = row.get("event_type", String.class);
		timeType = row.get("time_type", String.class);
		eventDate = row.get("event_date", Date.class);
		targetName = row.get("target_name", String.class);
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getTimeType() {
		return timeType;
	}

	public void setTimeType(String timeType) {
		this.timeType = timeType;
	}

	public Date getEventDate() {
		return eventDate;
	}

	public void setEventDate(Date eventDate) {
		this.eventDate = eventDate;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}
}
