package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A donation with the name of its type.
 */
public class DomDonationWithTypeName extends DomDonation {

	private String typeName;
	private Boolean isMbsDonation;

	public DomDonationWithTypeName() {
	}

	public DomDonationWithTypeName(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomDonationWithTypeName(ResultSet rs, Set<String> fields) throws SQLException {
		// The superclass reads the donation's own columns first. This constructor then reads only
		// the two columns it adds, from the same row and field set.
		super(rs, fields);
		Row row = new Row(rs, fields);
		typeName = row.get("type_name", String.class);
		isMbsDonation = row.get("is_mbs_donation", Boolean.class);
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public Boolean getIsMbsDonation() {
		return isMbsDonation;
	}

	public void setIsMbsDonation(Boolean isMbsDonation) {
		this.isMbsDonation = isMbsDonation;
	}
}
