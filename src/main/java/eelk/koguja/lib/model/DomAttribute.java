package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Set;

/**
 * An attribute that can be given to persons; two attributes are equal when their ids are.
 */
public class DomAttribute extends DomNamed {

	public DomAttribute() {
	}

	public DomAttribute(ResultSet rs) throws SQLException {
		this(rs, Row.columns(rs));
	}

	/**
	 * Reads the columns named in fields, or all of them when fields is null.
	 */
	public DomAttribute(ResultSet rs, Set<String> fields) throws SQLException {
		super(rs, fields);
	}

	@Override
	public boolean equals(Object other) {
		// Equality is by the id that DomNamed reads. A DomAttribute never equals another DomNamed
		// subtype with the same id.
		return other instanceof DomAttribute && Objects.equals(getId(), ((DomAttribute) other).getId());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getId());
	}
}
