/*
 * Holds the criteria of a person search as final SearchField holders. They cover name and code,
 * membership, age and birthday, address, sex, attributes, group, donations, death date and church
 * events. Most range criteria come as From and To pairs. The class only holds values and builds no
 * query.
 */
package eelk.koguja.lib.search;

import java.math.BigDecimal;
import java.sql.Date;

/**
 * Criteria of a person search; a criterion without a value does not filter. Attributes are lists
 * of attribute ids separated by commas.
 */
public class PersonExpression {

	public final SearchField<String> lastName = new SearchField<String>();
	public final SearchField<String> firstName = new SearchField<String>();
	public final SearchField<String> code = new SearchField<String>();
	public final SearchField<Integer> congregation = new SearchField<Integer>();
	/**
	 * These two membership fields are built with the argument false, while every other field here
	 * uses the no-argument constructor.
	 */
	public final SearchField<Boolean> fullMemberLastYear = new SearchField<Boolean>(false);
	public final SearchField<Boolean> fullMemberThisYear = new SearchField<Boolean>(false);
	public final SearchField<Integer> ageFrom = new SearchField<Integer>();
	public final SearchField<Integer> ageTo = new SearchField<Integer>();
	/**
	 * Day and month are separate integers at each end, so a birthday range takes four numbers, for
	 * example day 1 month 3 to day 31 month 5.
	 */
	public final SearchField<Integer> dayOfBirthFrom = new SearchField<Integer>();
	public final SearchField<Integer> monthOfBirthFrom = new SearchField<Integer>();
	public final SearchField<Integer> dayOfBirthTo = new SearchField<Integer>();
	public final SearchField<Integer> monthOfBirthTo = new SearchField<Integer>();
	public final SearchField<String> city = new SearchField<String>();
	public final SearchField<String> postcode = new SearchField<String>();
	public final SearchField<String> comment = new SearchField<String>();
	public final SearchField<Integer> sex = new SearchField<Integer>();
	/**
	 * The list of ids stays one String, for example "3,7,12", and is not parsed in this class.
	 */
	public final SearchField<String> positiveAttributes = new SearchField<String>();
	public final SearchField<String> negativeAttributes = new SearchField<String>();
	public final SearchField<Integer> group = new SearchField<Integer>();
	/**
	 * Donation amount bounds are BigDecimal, while donationFrom in DonationExpression is an
	 * Integer.
	 */
	public final SearchField<BigDecimal> donationFrom = new SearchField<BigDecimal>();
	public final SearchField<BigDecimal> donationTo = new SearchField<BigDecimal>();
	public final SearchField<Date> donationDateFrom = new SearchField<Date>();
	public final SearchField<Date> donationDateTo = new SearchField<Date>();
	public final SearchField<Integer> donationType = new SearchField<Integer>();
	public final SearchField<Date> deathDateFrom = new SearchField<Date>();
	public final SearchField<Date> deathDateTo = new SearchField<Date>();
	public final SearchField<Integer> eventType = new SearchField<Integer>();
	public final SearchField<Date> eventDateFrom = new SearchField<Date>();
	public final SearchField<Date> eventDateTo = new SearchField<Date>();
}
