/*
 * Adds to the shared event criteria those about the one person in the event; the baptism,
 * confirmation and funeral criteria classes extend it without adding fields.
 */
package eelk.koguja.lib.search;

import java.sql.Date;

/**
 * Criteria of a search of church events of one person.
 */
public class PersonEventExpression extends EventExpression {

	public final SearchField<String> lastName = new SearchField<String>();
	public final SearchField<String> firstName = new SearchField<String>();
	public final SearchField<Date> birthDate = new SearchField<Date>();
	public final SearchField<Integer> ageFrom = new SearchField<Integer>();
	public final SearchField<Integer> ageTo = new SearchField<Integer>();
	public final SearchField<Integer> sex = new SearchField<Integer>();
}
