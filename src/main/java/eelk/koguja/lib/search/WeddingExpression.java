/*
 * Adds bride and groom name and birth-date criteria to the inherited event criteria; each field is
 * a final holder whose value is set in place rather than the holder being replaced.
 */
package eelk.koguja.lib.search;

import java.sql.Date;

/**
 * Criteria of a wedding search.
 */
public class WeddingExpression extends EventExpression {

	public final SearchField<String> brideLastName = new SearchField<String>();
	public final SearchField<String> brideFirstName = new SearchField<String>();
	public final SearchField<Date> brideBirthDate = new SearchField<Date>();
	public final SearchField<String> groomLastName = new SearchField<String>();
	public final SearchField<String> groomFirstName = new SearchField<String>();
	public final SearchField<Date> groomBirthDate = new SearchField<Date>();
}
