package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * An earlier state of a funeral, kept when it was modified or deleted. The history names the death
 * date death_time.
 */
public class DomFuneralHistory extends DomFuneral {

	private Integer funeralId;
	private Boolean deleted;

	public DomFuneralHistory() {
	}

	public DomFuneralHistory(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomFuneralHistory(ResultSet rs, Set<String> fields) throws SQLException {
		super(rs, fields);
		Row row = new Row(rs, fields);
		funeralId = row.get("funeral_id", Integer.class);
		deleted = row.get("deleted", Boolean.class);
		// History rows name the death date death_time. When it is present it overrides the
		// death_date that DomFuneral read. When it is null, that earlier value stays, since the
		// superclass constructors have already run.
		Date deathTime = row.get("death_time", Date.class);
		if (deathTime != null)
			setDeathDate(deathTime);
	}

	public Integer getFuneralId() {
		return funeralId;
	}

	public void setFuneralId(Integer funeralId) {
		this.funeralId = funeralId;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}
}
