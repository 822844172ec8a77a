/*
 * Wraps one row of a donation search result as a read-only object: the constructor copies nine
 * columns through Row, and there are only getters. getFields gives the column list a query should
 * select, and fromResultSet builds one object per remaining row.
 */
package eelk.koguja.lib.search;

import eelk.koguja.lib.util.Row;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A donation found by a search.
 */
public class DonationResult {

	private Integer id;
	private String docNr;
	private Date donationDate;
	private BigDecimal amount;
	private Integer donationFrom;
	private String personFirstName;
	private String personLastName;
	private String groupName;
	private Integer congregationId;

	public DonationResult(ResultSet rs) throws SQLException {
		// Passes null as the field set, the case the model constructors describe as reading all
		// columns.
		Row row = new Row(rs, null);
		id = row.get("id", Integer.class);
		docNr = row.get("doc_nr", String.class);
		donationDate = row.get("donation_date", Date.class);
		amount = row.get("amount", BigDecimal.class);
		donationFrom = row.get("donation_from", Integer.class);
		personFirstName = row.get("person_firstname", String.class);
		personLastName = row.get("person_lastname", String.class);
		groupName = row.get("group_name", String.class);
		congregationId = row.get("congregation_id", Integer.class);
	}

	/**
	 * The columns a search selects for these results.
	 */
	public static String getFields() {
		// Keep this list in step with the nine column names the constructor reads.
		return "id, doc_nr, donation_date, amount, donation_from, person_firstname, person_lastname, group_name, congregation_id";
	}

	/**
	 * Calls next from the cursor's current position to the end, so rows already passed are
	 * skipped. No rows left gives an empty list.
	 */
	public static List<DonationResult> fromResultSet(ResultSet rs) throws SQLException {
		List<DonationResult> result = new ArrayList<DonationResult>();
		while (rs.next())
			result.add(new DonationResult(rs));
		return result;
	}

	public Integer getId() {
		return id;
	}

	public String getDocNr() {
		return docNr;
	}

	public Date getDonationDate() {
		return donationDate;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public Integer getDonationFrom() {
		return donationFrom;
	}

	public String getPersonFirstName() {
		return personFirstName;
	}

	public String getPersonLastName() {
		return personLastName;
	}

	public String getGroupName() {
		return groupName;
	}

	public Integer getCongregationId() {
		return congregationId;
	}
}
