/*
 * Data access for a congregation's intended uses of donations: a lazily created single instance
 * writes through stored database functions, and static methods read the v_donation_intended_uses
 * view into DomDonationUse objects. Every write uses its own Session connection, commits after a
 * successful call and rolls back before rethrowing. The catch blocks take any Exception, so
 * unchecked failures while binding or executing also trigger the rollback.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomDonationUse;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.DonationUseExpression;
import eelk.koguja.lib.search.DonationUseResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

public class MDonationUse implements IDao<DomDonationUse, DonationUseExpression, DonationUseResult>
{
	private static MDonationUse theInstance;
	private DataSource dataSource;
	
	private MDonationUse()
	{
	}
	
	public static MDonationUse instance()
	{
		// Created on the first call; every later call gets the same object.
		if (theInstance == null) { theInstance = new MDonationUse(); }
		return theInstance;
	}

	@Override
	public void setDataSource(DataSource ds)
	{
		dataSource = ds;
	}

	/** Issue SQL select that lists donation intended uses of a congregation
	 * @param congregationId congregation whose intended uses are listed
	 * @throws SQLException
	 */
	public static List<DomDonationUse> listDonationUses(int congregationId) throws SQLException
	{
		List<DomDonationUse> lst = null;
		// Limits rows to one congregation; the single placeholder is bound at position 1 below.
		String sql = "SELECT id, name, congregation_id FROM v_donation_intended_uses WHERE congregation_id = ?";
		try (Connection connection = Session.sconnection();
				PreparedStatement ps = Session.prepareStatement(connection, sql);) {
			int id = 0;
			// The int is boxed and bound as an SQL integer.
			id++; ps.setObject(id, congregationId, Types.INTEGER);
			ResultSet rs = ps.executeQuery();
			lst = fromResultSet(rs, Util.createStringSet("id", "name", "congregation_id"));
			rs.close();
		}
		return lst;
	}

	/**
	 * Consumes the result set from its current row to the end, one DomDonationUse per row built
	 * from the columns named in fields; no rows gives an empty list.
	 */
	public static List<DomDonationUse> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException
	{
		List<DomDonationUse> result = new ArrayList<DomDonationUse>();
		while(rs.next()) { result.add(new DomDonationUse(rs, fields)); }
		return result;
	}

	@Override
	public int create(DomDonationUse object) throws SQLException
	{
		int result = -1;
		String sql = "{?=call create_donation_intended_use(?,?)}";
		try (Connection connection = Session.sconnection()) {
			try (CallableStatement cs = Session.prepareCall(connection, sql);) {
				int id = 0;
				// Position 1 receives the function's integer return, which is read back and
				// returned; name and congregation id fill positions 2 and 3.
				id++; cs.registerOutParameter(id, Types.INTEGER);
				id++; cs.setString(id, object.getName());
				id++; cs.setObject(id, object.getCongregationId(), Types.INTEGER);
				cs.execute();
				result = cs.getInt(1);
			} catch (Exception e) {
				connection.rollback();
				// Rethrowing the caught Exception compiles with only SQLException declared,
				// because Java's precise rethrow sees the try body can throw only SQLException or
				// unchecked exceptions.
				throw e;
			}
			connection.commit();
		}
		return result;
	}

	@Override
	public DomDonationUse get(int objectID) throws SQLException, ObjectNotFound
	{
		return null;
	}

	@Override
	public void modify(DomDonationUse object) throws SQLException
	{
		// Only the id and the new name are passed to the function; the congregation id is not
		// sent.
		String sql = "{?=call modify_donation_intended_use(?,?)}";
		try (Connection connection = Session.sconnection()) {
			try (CallableStatement cs = Session.prepareCall(connection, sql);) {
				int id = 0;
				id++; cs.registerOutParameter(id, Types.INTEGER);
				id++; cs.setObject(id, object.getId(), Types.INTEGER);
				id++; cs.setString(id, object.getName());
				cs.execute();
			} catch (Exception e) {
				connection.rollback();
				throw e;
			}
			connection.commit();
		}
	}

	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound
	{
		// The function receives just the id at position 2 after the return slot at position 1.
		String sql = "{?=call delete_donation_intended_use(?)}";
		try (Connection connection = Session.sconnection()) {
			try (CallableStatement cs = Session.prepareCall(connection, sql);) {
				int id = 0;
				id++; cs.registerOutParameter(id, Types.INTEGER);
				id++; cs.setObject(id, objectID, Types.INTEGER);
				cs.execute();
			} catch (Exception e) {
				connection.rollback();
				throw e;
			}
			connection.commit();
		}
	}

	@Override
	public List<DonationUseResult> search(DonationUseExpression expression) throws SQLException
	{
		return null;
	}
}
