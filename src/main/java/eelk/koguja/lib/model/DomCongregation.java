/*
 * Holds a congregation's record on top of DomNamed: its location, e-mail, deanery and address
 * references, and the two access flags. It is filled from a result row or with the setters. It
 * does not override equals, so two copies of the same congregation are different objects.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A congregation; the write and admin flags tell the current user's rights where the query selects
 * them.
 */
public class DomCongregation extends DomNamed {

	private String location;
	/**
	 * The field eMail is read from the column "email".
	 */
	private String eMail;
	private Integer deaneryId;
	private Integer addressId;
	/**
	 * These access flags are primitive and read with row.is, so they are never null, unlike the
	 * Integer fields.
	 */
	private boolean writeAccess;
	private boolean adminAccess;
	/**
	 * This field is an Integer, not a Boolean, and the value is kept as read, null included.
	 */
	private Integer automailerEnabled;

	public DomCongregation() {
	}

	public DomCongregation(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomCongregation(ResultSet rs, Set<String> fields) throws SQLException {
		// DomNamed's columns are read first, and then this class's columns are read from the same
		// row.
		super(rs, fields);
		Row row = new Row(rs, fields);
		location = row.get("location", String.class);
		eMail = row.get("email", String.class);
		deaneryId = row.get("deanery_id", Integer.class);
		addressId = row.get("address_id", Integer.class);
		writeAccess = row.is("write_access");
		adminAccess = row.is("admin_access");
		automailerEnabled = row.get("automailer_enabled", Integer.class);
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getEMail() {
		return eMail;
	}

	public void setEMail(String eMail) {
		this.eMail = eMail;
	}

	public Integer getDeaneryId() {
		return deaneryId;
	}

	public void setDeaneryId(Integer deaneryId) {
		this.deaneryId = deaneryId;
	}

	public Integer getAddressId() {
		return addressId;
	}

	public void setAddressId(Integer addressId) {
		this.addressId = addressId;
	}

	public boolean isWriteAccess() {
		return writeAccess;
	}

	public void setWriteAccess(boolean writeAccess) {
		this.writeAccess = writeAccess;
	}

	public boolean isAdminAccess() {
		return adminAccess;
	}

	public void setAdminAccess(boolean adminAccess) {
		this.adminAccess = adminAccess;
	}

	public Integer getAutomailerEnabled() {
		return automailerEnabled;
	}

	public void setAutomailerEnabled(Integer automailerEnabled) {
		this.automailerEnabled = automailerEnabled;
	}
}
