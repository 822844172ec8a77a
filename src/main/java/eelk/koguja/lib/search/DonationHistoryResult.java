package eelk.koguja.lib.search;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Donations as a history search finds them: the rows as they were in the period searched, with
 * the columns of DonationResult.
 */
public class DonationHistoryResult {

	public static List<DonationResult> historyFromResultSet(ResultSet rs) throws SQLException {
		// Delegates to DonationResult, so history rows must carry the columns that
		// DonationResult.getFields lists.
		return DonationResult.fromResultSet(rs);
	}
}
