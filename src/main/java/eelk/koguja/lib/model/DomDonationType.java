package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A kind of donation; MBS donations are the membership fee.
 */
public class DomDonationType extends DomNamed {

	/**
	 * This is null when the column was not selected or holds NULL.
	 */
	private Boolean isMbsDonation;

	public DomDonationType() {
	}

	public DomDonationType(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomDonationType(ResultSet rs, Set<String> fields) throws SQLException {
		super(rs, fields);
		Row row = new Row(rs, fields);
		isMbsDonation = row.get("is_mbs_donation", Boolean.class);
	}

	public Boolean getIsMbsDonation() {
		return isMbsDonation;
	}

	public void setIsMbsDonation(Boolean isMbsDonation) {
		this.isMbsDonation = isMbsDonation;
	}
}
