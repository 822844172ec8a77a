/*
 * Base of the event search results. Its protected constructor copies five common columns through
 * Row, and EVENT_FIELDS lists those columns for subclasses to build their select lists from.
 */
package eelk.koguja.lib.search;

import eelk.koguja.lib.util.Row;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A church event found by a search.
 */
public class EventResult {

	/**
	 * PersonEventResult appends its person columns to this string, so a change here reaches the
	 * getFields of every person event result.
	 */
	protected static final String EVENT_FIELDS = "id, doc_nr, congregation_name, state, event_date";

	private Integer id;
	private String docNr;
	private String congregationName;
	private Integer state;
	private Date eventDate;

	protected EventResult(ResultSet rs) throws SQLException {
		Row row = new Row(rs, null);
		id = row.get("id", Integer.class);
		docNr = row.get("doc_nr", String.class);
		congregationName = row.get("congregation_name", String.class);
		state = row.get("state", Integer.class);
		eventDate = row.get("event_date", Date.class);
	}

	public Integer getId() {
		return id;
	}

	public String getDocNr() {
		return docNr;
	}

	public String getCongregationName() {
		return congregationName;
	}

	public Integer getState() {
		return state;
	}

	public Date getEventDate() {
		return eventDate;
	}
}
