/*
 * Ties a person to an address over a date range, reading the link's columns and the embedded
 * DomAddress from a single joined row. After either constructor an address object is present. The
 * address id is stored in that object, not in a field here.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Set;

/**
 * A person's address for a validity period. The address's own columns come in the same row, with
 * its id in address_id.
 */
public class DomPersonAddress {

	private Integer id;
	private Integer personId;
	private Date validFrom;
	private Date validTo;
	/**
	 * Initialized so that getAddressId and setAddressId work on a default-constructed link. After
	 * setAddress(null), both throw NullPointerException.
	 */
	private DomAddress address = new DomAddress();

	public DomPersonAddress() {
	}

	public DomPersonAddress(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomPersonAddress(ResultSet rs, Set<String> fields) throws SQLException {
		Row row = new Row(rs, fields);
		id = row.get("id", Integer.class);
		personId = row.get("person_id", Integer.class);
		validFrom = row.get("valid_from", Date.class);
		validTo = row.get("valid_to", Date.class);
		// DomAddress reads its own columns from the same row and field set. Its id is then set
		// from address_id, because the id column here is taken as the link's id.
		address = new DomAddress(rs, fields);
		address.setId(row.get("address_id", Integer.class));
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getPersonId() {
		return personId;
	}

	public void setPersonId(Integer personId) {
		this.personId = personId;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}

	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}

	public Integer getAddressId() {
		return address.getId();
	}

	public void setAddressId(Integer addressId) {
		address.setId(addressId);
	}

	public DomAddress getAddress() {
		return address;
	}

	public void setAddress(DomAddress address) {
		this.address = address;
	}

	public boolean hasEqualValidityPeriod(DomPersonAddress other) {
		// Compares only the two dates, with null equal to null; a null other throws
		// NullPointerException. Example: equal validFrom on both and validTo null on both gives
		// true.
		return Objects.equals(validFrom, other.validFrom) && Objects.equals(validTo, other.validTo);
	}
}
