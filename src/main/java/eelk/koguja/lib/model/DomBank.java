/*
 * Extends the DomNamed fields with a bank's SWIFT code, IBAN and full name, read from the same
 * result row.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A bank.
 */
public class DomBank extends DomNamed {

	private String swift;
	private String iban;
	private String fullName;

	public DomBank() {
	}

	public DomBank(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomBank(ResultSet rs, Set<String> fields) throws SQLException {
		// DomNamed reads its own columns first; a second Row over the same result set and field
		// set then supplies the bank columns.
		super(rs, fields);
		Row row = new Row(rs, fields);
		swift = row.get("swift", String.class);
		iban = row.get("iban", String.class);
		// The column is "fullname", with no underscore, although the field is fullName.
		fullName = row.get("fullname", String.class);
	}

	public String getSwift() {
		return swift;
	}

	public void setSwift(String swift) {
		this.swift = swift;
	}

	public String getIban() {
		return iban;
	}

	public void setIban(String iban) {
		this.iban = iban;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
}
