package eelk.koguja.lib.model;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * An entry of a donation list by year: one donation, or the total of a year's donations. It starts
 * from one donation; each added donation makes it a year's total.
 */
public class DomDonationsSum {

	private final DomDonationWithTypeName donation;
	private final int year;
	private BigDecimal amount;
	/**
	 * Starts at 1 because the constructor's donation counts, so a new entry is not a sum.
	 */
	private int sumOf = 1;

	public DomDonationsSum(DomDonationWithTypeName donation) {
		this.donation = donation;
		Calendar cal = Calendar.getInstance();
		// The year follows the default time zone's calendar. A donation with no date makes setTime
		// throw.
		cal.setTime(donation.getDonationDate());
		year = cal.get(Calendar.YEAR);
		amount = donation.getAmount() == null ? BigDecimal.ZERO : donation.getAmount();
	}

	public void add(DomDonationWithTypeName other) {
		if (other.getAmount() != null)
			amount = amount.add(other.getAmount());
		// A donation counts even when it has no amount. For example, 10, null and 5 give amount 15
		// and sumOf 3.
		sumOf++;
	}

	/**
	 * The donation this entry started from.
	 */
	public DomDonationWithTypeName getDonation() {
		return donation;
	}

	public int getYear() {
		return year;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	/**
	 * How many donations the amount sums.
	 */
	public int getSumOf() {
		return sumOf;
	}

	/**
	 * Whether this entry is a total of more than one donation.
	 */
	public boolean isSum() {
		return sumOf > 1;
	}
}
