package eelk.koguja.lib.search;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A baptism found by a search.
 */
public class BaptismResult extends PersonEventResult {

	public BaptismResult(ResultSet rs) throws SQLException {
		super(rs);
	}

	/**
	 * The columns a search selects for these results.
	 */
	public static String getFields() {
		return PERSON_EVENT_FIELDS;
	}

	public static List<BaptismResult> fromResultSet(ResultSet rs) throws SQLException {
		List<BaptismResult> result = new ArrayList<BaptismResult>();
		// Reads from the cursor's current position to the end. An empty result set gives an empty
		// list, and rs is not closed.
		while (rs.next())
			result.add(new BaptismResult(rs));
		return result;
	}
}
