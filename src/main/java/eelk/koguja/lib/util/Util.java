package eelk.koguja.lib.util;

import java.time.LocalDate;
import java.time.Period;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Small helpers shared by the DAOs.
 */
public class Util {

	private Util() {
	}

	/**
	 * A set of column names, kept in the given order.
	 */
	public static Set<String> createStringSet(String... values) {
		// Drops duplicates and keeps the first position, e.g. ("id", "name", "id") gives "id,
		// name" through setToStr.
		Set<String> result = new LinkedHashSet<String>();
		for (String value : values)
			result.add(value);
		return result;
	}

	/**
	 * The set as a comma-separated list, e.g. a column list of a SELECT.
	 */
	public static String setToStr(Set<String> values) {
		// An empty set gives an empty string. Null throws NullPointerException.
		return String.join(", ", values);
	}

	/**
	 * An empty string becomes null.
	 */
	public static String emptyToNull(String value) {
		return value == null || value.isEmpty() ? null : value;
	}

	/**
	 * Null becomes an empty string.
	 */
	public static String nullToEmpty(String value) {
		return value == null ? "" : value;
	}

	/**
	 * The user's wildcards as SQL LIKE ones: * for any text, ? for one character.
	 */
	public static String metaToDb(String value) {
		// E.g. "Tam*" becomes "Tam%" and "Mar?" becomes "Mar_". Null stays null.
		return value == null ? null : value.replace('*', '%').replace('?', '_');
	}

	/**
	 * Whole years from the first date to the second, or to today when the second is null.
	 */
	public static int age(java.util.Date from, java.util.Date to) {
		// Going through java.sql.Date gives toLocalDate in the default time zone. E.g. 1990-05-01
		// to 2020-04-30 is 29. A null first date throws.
		LocalDate end = to == null ? LocalDate.now() : new java.sql.Date(to.getTime()).toLocalDate();
		return Period.between(new java.sql.Date(from.getTime()).toLocalDate(), end).getYears();
	}
}
