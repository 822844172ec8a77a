/*
 * Holds one row of a relationship between two persons: the two person ids, the id and name of the
 * relationship kind, and a free-text comment. The ResultSet constructors copy a row into the
 * fields through Row, and the setters fill an empty instance by hand instead.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A relationship between two persons.
 */
public class DomRelationship {

	/**
	 * The two ends of the relationship; the code puts no order or check on which person is first.
	 */
	private Integer person1Id;
	private Integer person2Id;
	private Integer typeId;
	private String typeName;
	private String comment;

	public DomRelationship() {
	}

	/**
	 * Delegates with the column set Row.columns gives for rs, so both constructors fill the fields
	 * in the same way.
	 */
	public DomRelationship(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomRelationship(ResultSet rs, Set<String> fields) throws SQLException {
		Row row = new Row(rs, fields);
		person1Id = row.get("person1_id", Integer.class);
		person2Id = row.get("person2_id", Integer.class);
		typeId = row.get("type_id", Integer.class);
		typeName = row.get("type_name", String.class);
		comment = row.get("comment", String.class);
	}

	public Integer getPerson1Id() {
		return person1Id;
	}

	public void setPerson1Id(Integer person1Id) {
		this.person1Id = person1Id;
	}

	public Integer getPerson2Id() {
		return person2Id;
	}

	public void setPerson2Id(Integer person2Id) {
		this.person2Id = person2Id;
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

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
