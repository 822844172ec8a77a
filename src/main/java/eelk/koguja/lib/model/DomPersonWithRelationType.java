package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A relative of the main person, with the kind of their relationship.
 */
public class DomPersonWithRelationType extends DomPerson {

	/**
	 * Id of the person this one is a relative of; the relative's own columns are read by
	 * DomPerson.
	 */
	private Integer mainPersonId;
	private Integer typeId;
	private String typeName;

	public DomPersonWithRelationType() {
	}

	public DomPersonWithRelationType(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomPersonWithRelationType(ResultSet rs, Set<String> fields) throws SQLException {
		// Java requires the person columns to be read first; the relation columns below come from
		// the same current row.
		super(rs, fields);
		Row row = new Row(rs, fields);
		mainPersonId = row.get("main_person_id", Integer.class);
		typeId = row.get("type_id", Integer.class);
		typeName = row.get("type_name", String.class);
	}

	public Integer getMainPersonId() {
		return mainPersonId;
	}

	public void setMainPersonId(Integer mainPersonId) {
		this.mainPersonId = mainPersonId;
	}

	public Integer getTypeId() {
		return typeId;
	}

	public void setTypeId(Integer typeId) {
		this.typeId = typeId;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
}
