package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * An earlier state of a donation, kept when it was modified or deleted.
 */
public class DomDonationHistory extends DomDonation {

	private Integer donationId;
	private Boolean isMbsDonation;

	public DomDonationHistory() {
	}

	public DomDonationHistory(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomDonationHistory(ResultSet rs, Set<String> fields) throws SQLException {
		super(rs, fields);
		Row row = new Row(rs, fields);
		// donation_id names the donation this state belongs to, apart from the inherited id.
		donationId = row.get("donation_id", Integer.class);
		// The MBS flag is kept on the history row, which DomDonation itself does not hold.
		isMbsDonation = row.get("is_mbs_donation", Boolean.class);
	}

	public Integer getDonationId() {
		return donationId;
	}

	public void setDonationId(Integer donationId) {
		this.donationId = donationId;
	}

	public Boolean getIsMbsDonation() {
		return isMbsDonation;
	}

	public void setIsMbsDonation(Boolean isMbsDonation) {
		this.isMbsDonation = isMbsDonation;
	}
}
