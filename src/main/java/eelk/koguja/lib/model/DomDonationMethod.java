package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A way of collecting donations: a bank account of a congregation, or a shared one without a
 * congregation.
 */
public class DomDonationMethod extends DomNamed {

	/**
	 * This is null for a shared account that belongs to no congregation.
	 */
	private Integer congregationId;
	private Integer bankId;
	private String bankAccountNo;
	private String comment;

	public DomDonationMethod() {
	}

	public DomDonationMethod(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomDonationMethod(ResultSet rs, Set<String> fields) throws SQLException {
		super(rs, fields);
		Row row = new Row(rs, fields);
		congregationId = row.get("congregation_id", Integer.class);
		// bankId refers to a DomBank record; the account number is kept as text.
		bankId = row.get("bank_id", Integer.class);
		bankAccountNo = row.get("bank_account_no", String.class);
		comment = row.get("comment", String.class);
	}

	public Integer getCongregationId() {
		return congregationId;
	}

	public void setCongregationId(Integer congregationId) {
		this.congregationId = congregationId;
	}

	public Integer getBankId() {
		return bankId;
	}

	public void setBankId(Integer bankId) {
		this.bankId = bankId;
	}

	public String getBankAccountNo() {
		return bankAccountNo;
	}

	public void setBankAccountNo(String bankAccountNo) {
		this.bankAccountNo = bankAccountNo;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
