package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Row;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * A bank as a search attribute: whether it is used in a search and whether it is wanted. Copies
 * sort by name.
 */
public class DomBankSearch extends DomBank implements Comparable<DomBankSearch>, Cloneable {

	private boolean usedInSearch;
	private boolean yes;

	public DomBankSearch(ResultSet rs, Set<String> fields) throws SQLException {
		super(rs, fields);
		Row row = new Row(rs, fields);
		// These are primitive flags, so a bank always has a value for them here, unlike the
		// nullable Boolean fields of other records.
		usedInSearch = row.is("used_in_search");
		yes = row.is("is_yes");
	}

	public boolean isUsedInSearch() {
		return usedInSearch;
	}

	public void setUsedInSearch(boolean usedInSearch) {
		this.usedInSearch = usedInSearch;
	}

	public boolean isYes() {
		return yes;
	}

	public void setYes(boolean yes) {
		this.yes = yes;
	}

	@Override
	public DomBankSearch clone() {
		try {
			// Object.clone gives a shallow copy. Cloneable is implemented, so the catch cannot be
			// reached.
			return (DomBankSearch) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public int compareTo(DomBankSearch other) {
		// Names are ordered by String.compareTo, which is case-sensitive. A null name throws
		// NullPointerException.
		return getName().compareTo(other.getName());
	}
}
