/*
 * Gathers the filter values of a donation search as final SearchField holders, each built with the
 * no-argument constructor. The class holds no logic of its own, and its date, amount and history
 * fields come in From/To pairs.
 */
package eelk.koguja.lib.search;

import java.math.BigDecimal;
import java.sql.Date;

/**
 * Criteria of a donation search; with searchHistory, the donations as they were between
 * historyFrom and historyTo.
 */
public class DonationExpression {

	public final SearchField<Integer> donationFrom = new SearchField<Integer>();
	public final SearchField<String> lastName = new SearchField<String>();
	public final SearchField<String> firstName = new SearchField<String>();
	public final SearchField<Integer> group = new SearchField<Integer>();
	public final SearchField<Date> dateFrom = new SearchField<Date>();
	public final SearchField<Date> dateTo = new SearchField<Date>();
	public final SearchField<Integer> congregation = new SearchField<Integer>();
	/**
	 * The amount bounds are BigDecimal, while donationFrom above is an Integer.
	 */
	public final SearchField<BigDecimal> amountFrom = new SearchField<BigDecimal>();
	public final SearchField<BigDecimal> amountTo = new SearchField<BigDecimal>();
	/**
	 * The history period bounds are fields apart from dateFrom and dateTo.
	 */
	public final SearchField<Date> historyFrom = new SearchField<Date>();
	public final SearchField<Date> historyTo = new SearchField<Date>();
	public final SearchField<Boolean> searchHistory = new SearchField<Boolean>();
}
