/*
 * Extends the person event with the funeral's own columns. Its constructor runs the DomPersonEvent
 * and DomEvent reads first, then builds a separate Row over the same ResultSet and field set for
 * death, permission, cremation, burial and reburial data. DomFuneralHistory builds on this
 * constructor. After it returns, that class may replace deathDate through setDeathDate with the
 * value from its death_time column.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A funeral.
 */
public class DomFuneral extends DomPersonEvent {

	private Date deathDate;
	private String deathPlace;
	private String deathCertNo;
	private String deathReason;
	/**
	 * These are Boolean, not boolean, so they are null on a default-constructed funeral, unlike
	 * DomGroupMember.member.
	 */
	private Boolean burialPermission;
	/**
	 * cremationTime and burialTime are java.sql.Date, the same type as deathDate, and not Time or
	 * Timestamp.
	 */
	private Date cremationTime;
	private Date burialTime;
	private String graveLocation;
	private Boolean isReburial;

	public DomFuneral() {
	}

	public DomFuneral(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomFuneral(ResultSet rs, Set<String> fields) throws SQLException {
		super(rs, fields);
		Row row = new Row(rs, fields);
		// Stays as read unless a subclass overwrites it; DomFuneralHistory does so only when its
		// death_time column is non-null.
		deathDate = row.get("death_date", Date.class);
		deathPlace = row.get("death_place", String.class);
		deathCertNo = row.get("death_cert_no", String.class);
		deathReason = row.get("death_reason", String.class);
		burialPermission = row.get("burial_permission", Boolean.class);
		cremationTime = row.get("cremation_time", Date.class);
		burialTime = row.get("burial_time", Date.class);
		graveLocation = row.get("grave_location", String.class);
		isReburial = row.get("is_reburial", Boolean.class);
	}

	public Date getDeathDate() {
		return deathDate;
	}

	public void setDeathDate(Date deathDate) {
		this.deathDate = deathDate;
	}

	public String getDeathPlace() {
		return deathPlace;
	}

	public void setDeathPlace(String deathPlace) {
		this.deathPlace = deathPlace;
	}

	public String getDeathCertNo() {
		return deathCertNo;
	}

	public void setDeathCertNo(String deathCertNo) {
		this.deathCertNo = deathCertNo;
	}

	public String getDeathReason() {
		return deathReason;
	}

	public void setDeathReason(String deathReason) {
		this.deathReason = deathReason;
	}

	public Boolean getBurialPermission() {
		return burialPermission;
	}

	public void setBurialPermission(Boolean burialPermission) {
		this.burialPermission = burialPermission;
	}

	public Date getCremationTime() {
		return cremationTime;
	}

	public void setCremationTime(Date cremationTime) {
		this.cremationTime = cremationTime;
	}

	public Date getBurialTime() {
		return burialTime;
	}

	public void setBurialTime(Date burialTime) {
		this.burialTime = burialTime;
	}

	public String getGraveLocation() {
		return graveLocation;
	}

	public void setGraveLocation(String graveLocation) {
		this.graveLocation = graveLocation;
	}

	public Boolean getIsReburial() {
		return isReburial;
	}

	public void setIsReburial(Boolean isReburial) {
		this.isReburial = isReburial;
	}
}
