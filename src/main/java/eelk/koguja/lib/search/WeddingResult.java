/*
 * Builds wedding search hits from result-set rows. The EventResult constructor reads the shared
 * event columns first, then this class reads the bride's and groom's names from the same current
 * row. fromResultSet walks the rows, and getFields gives the matching select list.
 */
package eelk.koguja.lib.search;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A wedding found by a search.
 */
public class WeddingResult extends EventResult {

	private String brideFirstName;
	private String brideLastName;
	private String groomFirstName;
	private String groomLastName;

	public WeddingResult(ResultSet rs) throws SQLException {
		super(rs);
		// A second Row over the same current row; with a null field set it reads the column labels
		// again, and any name column the query left out stays null.
		Row row = new Row(rs, null);
		brideFirstName = row.get("bride_firstname", String.class);
		brideLastName = row.get("bride_lastname", String.class);
		groomFirstName = row.get("groom_firstname", String.class);
		groomLastName = row.get("groom_lastname", String.class);
	}

	/**
	 * The columns a search selects for these results.
	 */
	public static String getFields() {
		// The names added to EVENT_FIELDS must match the labels the constructor reads, or those
		// fields come back null.
		return EVENT_FIELDS + ", bride_firstname, bride_lastname, groom_firstname, groom_lastname";
	}

	public static List<WeddingResult> fromResultSet(ResultSet rs) throws SQLException {
		List<WeddingResult> result = new ArrayList<WeddingResult>();
		while (rs.next())
			result.add(new WeddingResult(rs));
		return result;
	}

	public String getBrideFirstName() {
		return brideFirstName;
	}

	public String getBrideLastName() {
		return brideLastName;
	}

	public String getGroomFirstName() {
		return groomFirstName;
	}

	public String getGroomLastName() {
		return groomLastName;
	}
}
