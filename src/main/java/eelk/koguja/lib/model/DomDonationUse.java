package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * An intended use of donations in a congregation.
 */
public class DomDonationUse extends DomNamed {

	private Integer congregationId;

	public DomDonationUse() {
	}

	public DomDonationUse(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomDonationUse(ResultSet rs, Set<String> fields) throws SQLException {
		super(rs, fields);
		Row row = new Row(rs, fields);
		// This is the congregation whose intended use this is.
		congregationId = row.get("congregation_id", Integer.class);
	}

	public Integer getCongregationId() {
		return congregationId;
	}

	public void setCongregationId(Integer congregationId) {
		this.congregationId = congregationId;
	}
}
