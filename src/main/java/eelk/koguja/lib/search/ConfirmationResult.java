package eelk.koguja.lib.search;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A confirmation found by a search.
 */
public class ConfirmationResult extends PersonEventResult {

	public ConfirmationResult(ResultSet rs) throws SQLException {
		super(rs);
	}

	/**
	 * The columns a search selects for these results.
	 */
	public static String getFields() {
		// The same columns as baptisms and funerals; the person event columns serve all three.
		return PERSON_EVENT_FIELDS;
	}

	public static List<ConfirmationResult> fromResultSet(ResultSet rs) throws SQLException {
		List<ConfirmationResult> result = new ArrayList<ConfirmationResult>();
		// Consumes rs to its end without closing it.
		while (rs.next())
			result.add(new ConfirmationResult(rs));
		return result;
	}
}
