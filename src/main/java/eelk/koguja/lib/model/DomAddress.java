/*
 * Holds an address record, filled either from a JDBC ResultSet through Row or with the setters.
 * Equality and hashing use only the id. As a result, two addresses with a null id compare equal
 * and share a hash code, however much their other fields differ.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Set;

/**
 * An address; two addresses are equal when their ids are.
 */
public class DomAddress {

	/**
	 * This is the only field that equals and hashCode look at.
	 */
	private Integer id;
	private String county;
	private String country;
	private String city;
	private String street;
	private String house;
	private String postcode;
	private String phone;
	private String comment;

	public DomAddress() {
	}

	public DomAddress(ResultSet rs) throws SQLException {
		// This overload reads every column that Row.columns reports for the result set.
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomAddress(ResultSet rs, Set<String> fields) throws SQLException {
		Row row = new Row(rs, fields);
		// Each field is read by its own column name, and each name matches its field name here.
		id = row.get("id", Integer.class);
		county = row.get("county", String.class);
		country = row.get("country", String.class);
		city = row.get("city", String.class);
		street = row.get("street", String.class);
		house = row.get("house", String.class);
		postcode = row.get("postcode", String.class);
		phone = row.get("phone", String.class);
		comment = row.get("comment", String.class);
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getCounty() {
		return county;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getHouse() {
		return house;
	}

	public void setHouse(String house) {
		this.house = house;
	}

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public boolean equals(Object other) {
		// Because the test uses instanceof, a null argument gives false, and an instance of a
		// subclass with the same id counts as equal.
		return other instanceof DomAddress && Objects.equals(id, ((DomAddress) other).id);
	}

	@Override
	public int hashCode() {
		// The hash stays consistent with equals: equal ids give equal hashes, and a null id hashes
		// to 0.
		return Objects.hashCode(id);
	}
}
