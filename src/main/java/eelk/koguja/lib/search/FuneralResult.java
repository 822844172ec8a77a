package eelk.koguja.lib.search;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A funeral found by a search.
 */
public class FuneralResult extends PersonEventResult {

	public FuneralResult(ResultSet rs) throws SQLException {
		super(rs);
	}

	/**
	 * The columns a search selects for these results.
	 */
	public static String getFields() {
		return PERSON_EVENT_FIELDS;
	}

	public static List<FuneralResult> fromResultSet(ResultSet rs) throws SQLException {
		List<FuneralResult> result = new ArrayList<FuneralResult>();
		// Every remaining row becomes one result; an empty list when no rows remain, never null.
		while (rs.next())
			result.add(new FuneralResult(rs));
		return result;
	}
}
