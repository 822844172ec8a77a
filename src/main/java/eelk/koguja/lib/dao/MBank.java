/*
 * Keeps bank records in the banks table: reads select rows not flagged deleted, and writes go
 * through the create_bank, modify_bank and remove_bank database functions, each in its own
 * connection from Session. A write commits only after its call succeeds; on SQLException it rolls
 * back and rethrows. A single instance from instance() also holds an in-memory map of
 * DomBankSearch rows. populateCashedSearchAttributes fills that map from listBanksForSearch, and
 * getCashed and getCashedSearchAttributes only read it, so they return data only after it has been
 * populated.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomBank;
import eelk.koguja.lib.model.DomBankSearch;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.BankExpression;
import eelk.koguja.lib.search.BankResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

public class MBank implements IBankDao {

	/**
	 * Created on the first instance() call and returned on every later call.
	 */
	private static MBank theInstance;
	private DataSource dataSource;
	/**
	 * Bank id to search-attribute row. Filled only by populateCashedSearchAttributes.
	 */
	private HashMap<Integer, DomBankSearch> cashedSearchAttributes = new HashMap<Integer, DomBankSearch>();

	private MBank() {
	}

	public static MBank instance() {
		if (theInstance == null) {
			theInstance = new MBank();
		}
		return theInstance;
	}
	
	@Override
	public void setDataSource(DataSource ds) {
		dataSource = ds;
	}

	/**
	 * Get all banks
	 * 
	 * @return list of banks
	 * @throws SQLException
	 */
	public static List<DomBank> listBanks() throws SQLException {
		// Stays null, rather than becoming an empty list, when Session.prepareStatement returns
		// null.
		List<DomBank> lst = null;
		String sql;

		try (Connection connection = Session.sconnection()) {

			// Soft-deleted banks are skipped, and the result is ordered by ascending id.
			sql = "SELECT " + "  id, name, swift, iban, fullname" + " FROM banks"
					+ " WHERE deleted=false ORDER BY id ASC";

			try (PreparedStatement ps = Session.prepareStatement(connection,
					sql)) {
				if (ps != null) {
					try (ResultSet rs = ps.executeQuery()) {

						lst = fromResultSet(rs, Util.createStringSet("id",
								"name", "swift", "iban", "fullname"));
					}
				}
			}
		}
		return lst;
	}

	/**
	 * Get all banks
	 * 
	 * @return list of banks
	 * @throws SQLException
	 */
	public static List<DomBankSearch> listBanksForSearch() throws SQLException {
		// Unlike listBanks, this returns an empty list, not null, when no statement is prepared.
		List<DomBankSearch> lst = new ArrayList<DomBankSearch>();
		String sql;

		try (Connection connection = Session.sconnection()) {
			// The two constant false columns supply the used_in_search and is_yes values named in
			// the field set, so every row read here carries false for both.
			sql = "SELECT " + "  id, name, swift, iban, fullname"
					+ ", false as used_in_search, false as is_yes"
					+ " FROM banks" + " WHERE deleted=false ORDER BY id ASC";

			try (PreparedStatement ps = Session.prepareStatement(connection,
					sql)) {
				if (ps != null) {
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							lst.add(new DomBankSearch(
									rs,
									Util.createStringSet("id", "name", "swift",
											"iban", "fullname", "used_in_search", "is_yes")));
						}
					}

				}
			}
		}

		return lst;
	}

	/**
	 * Get a list of banks from a result set.
	 * 
	 * @param rs
	 *            result set of banks
	 * @param fields
	 *            fields to read
	 * @return list of banks.
	 * @throws SQLException
	 */
	public static List<DomBank> fromResultSet(ResultSet rs, Set<String> fields)
			throws SQLException {
		// Reads from the cursor's current position to the end, building one DomBank per row from
		// only the named columns. A result set with no rows gives an empty list.
		List<DomBank> result = new ArrayList<DomBank>();
		while (rs.next()) {
			result.add(new DomBank(rs, fields));
		}
		return result;
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	public int create(DomBank object) throws SQLException {
		int result = 0;
		String sql;

		try (Connection connection = Session.sconnection()) {

			// Placeholder 1 receives the function's integer result. Placeholders 2 to 5 take name,
			// swift, iban and full name, in that order.
			sql = "{?=call create_bank(?, ?, ?, ?)}";

			try (CallableStatement cs = Session.prepareCall(connection, sql)) {

				// The counter is incremented before each use, so the parameters are numbered 1 to
				// 5 in the same order as the placeholders.
				int id = 0;
				id++;
				cs.registerOutParameter(id, Types.INTEGER);
				id++;
				cs.setString(id, object.getName());

				id++;
				cs.setString(id, object.getSwift());

				id++;
				cs.setString(id, object.getIban());

				id++;
				cs.setString(id, object.getFullName());

				cs.execute();

				// The created bank's id is read back from out parameter 1.
				result = cs.getInt(1);
			} catch (SQLException e) {
				connection.rollback();
				throw e;
			}
			// Reached only when the call succeeded, because the catch block rethrows after rolling
			// back.
			connection.commit();
		}

		return result;
	}

	@Override
	public DomBank get(int objectID) throws SQLException, ObjectNotFound {
		return null;
	}

	@Override
	public void modify(DomBank object) throws SQLException {
		String sql;

		try (Connection connection = Session.sconnection()) {

			// Parameters are the integer result, then id, name, swift, iban and full name. The
			// result is registered but never read.
			sql = "{?=call modify_bank(?, ?, ?, ?, ?)}";

			try (CallableStatement cs = Session.prepareCall(connection, sql)) {

				int id = 0;
				id++;
				cs.registerOutParameter(id, Types.INTEGER);

				id++;
				cs.setObject(id, object.getId(), Types.INTEGER);

				id++;
				cs.setString(id, object.getName());

				id++;
				cs.setString(id, object.getSwift());

				id++;
				cs.setString(id, object.getIban());

				id++;
				cs.setString(id, object.getFullName());

				cs.execute();

			} catch (SQLException e) {
				connection.rollback();
				throw e;
			}
			connection.commit();

		}

	}

	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound {

		String sql;

		try (Connection connection = Session.sconnection()) {

			sql = "{?=call remove_bank(?)}";

			try (CallableStatement cs = Session.prepareCall(connection, sql)) {

				int id = 0;
				id++;
				// remove_bank returns false when there is no such bank left to delete.
				cs.registerOutParameter(id, Types.BOOLEAN);

				id++;
				cs.setObject(id, objectID, Types.INTEGER);

				cs.execute();
				// The not-found case is thrown before commit is reached.
				if (!cs.getBoolean(1)) {
					throw new ObjectNotFound(objectID);
				}

			} catch (SQLException e) {
				connection.rollback();
				throw e;
			}
			connection.commit();
		}
	}

	@Override
	public List<BankResult> search(BankExpression expression)
			throws SQLException {
		return null;
	}

	public DomBankSearch getCashed(int objectId) {
		// Returns null if the cache has not been populated yet.
		return cashedSearchAttributes.get(objectId);
	}

	public void populateCashedSearchAttributes() throws SQLException {
		// The cache is emptied first, so a bank deleted since the last refresh leaves it.
		cashedSearchAttributes.clear();
		for (DomBankSearch attr : listBanksForSearch()) {
			cashedSearchAttributes.put(attr.getId(), attr);
		}
	}

	/**
	 * Each cached entry is cloned before it is returned, and the list is sorted by DomBankSearch's
	 * own ordering. An empty cache gives an empty list.
	 */
	public List<DomBankSearch> getCashedSearchAttributes() {
		List<DomBankSearch> resultList = new ArrayList<DomBankSearch>();
		for (Integer key : cashedSearchAttributes.keySet()) {
			resultList.add(cashedSearchAttributes.get(key).clone());
		}
		Collections.sort(resultList);
		return resultList;

	}

}
