/*
 * Holds the criteria shared by every church event search as final SearchField holders;
 * PersonEventExpression adds criteria about the person. Document numbers, dates and times come as
 * From/To or Start/End pairs that bound a range.
 */
package eelk.koguja.lib.search;

import java.sql.Date;
import java.sql.Time;

/**
 * Criteria of every church event search; a criterion without a value does not filter. Names take
 * the wildcards * and ?.
 */
public class EventExpression {

	public final SearchField<String> documentNumberFrom = new SearchField<String>();
	public final SearchField<String> documentNumberTo = new SearchField<String>();
	public final SearchField<Integer> congregation = new SearchField<Integer>();
	public final SearchField<Integer> state = new SearchField<Integer>();
	/**
	 * state and stateExcept are independent fields, and both may hold values at once.
	 */
	public final SearchField<Integer> stateExcept = new SearchField<Integer>();
	public final SearchField<Date> eventDateStart = new SearchField<Date>();
	public final SearchField<Date> eventDateEnd = new SearchField<Date>();
	public final SearchField<Date> appDateStart = new SearchField<Date>();
	public final SearchField<Date> appDateEnd = new SearchField<Date>();
	public final SearchField<Time> eventTimeStart = new SearchField<Time>();
	public final SearchField<Time> eventTimeEnd = new SearchField<Time>();
	public final SearchField<Integer> place = new SearchField<Integer>();
	public final SearchField<String> participantFirstName = new SearchField<String>();
	public final SearchField<String> participantLastName = new SearchField<String>();
}
