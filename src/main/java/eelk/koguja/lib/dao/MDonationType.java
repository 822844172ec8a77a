/*
 * Data access for donation types: a lazily created single instance runs create, modify and delete
 * through stored database functions, while static methods read the v_donation_types view into
 * DomDonationType objects. Each write opens its own connection from Session and binds the
 * function's return slot and arguments in order. It commits after a successful call and rolls back
 * before rethrowing on SQLException. listDonationTypes passes its query result to fromResultSet,
 * which callers holding their own result set can also use.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomDonationType;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.DonationTypeExpression;
import eelk.koguja.lib.search.DonationTypeResult;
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

public class MDonationType implements IDao<DomDonationType, DonationTypeExpression, DonationTypeResult>
{
	private static MDonationType theInstance;
	private DataSource dataSource;
	
	private MDonationType()
	{		
	}
	
	public static MDonationType instance()
	{
		// The instance is created on the first call and returned unchanged by every later call.
		if (theInstance == null) { theInstance = new MDonationType(); }
		return theInstance;
	}

	@Override
	public void setDataSource(DataSource ds)
	{
		dataSource = ds;
	}

	/** Issue SQL select that lists donation types
	 * @param orderByMbs list MBS donation types first
	 * @throws SQLException
	 */
	public static List<DomDonationType> listDonationTypes(boolean orderByMbs) throws SQLException
	{
		List<DomDonationType> lst = null;
		String sql;
		// With orderByMbs, rows whose is_mbs_donation is true sort before false ones, since DESC
		// puts true first, and each group is then sorted by name; otherwise rows are sorted by
		// name only.
		if (orderByMbs) {
			sql = "SELECT id, name, is_mbs_donation FROM v_donation_types ORDER BY is_mbs_donation DESC, name ASC";
		} else {
			sql = "SELECT id, name, is_mbs_donation FROM v_donation_types ORDER BY name ASC";
		}
		// Both connection and statement are closed by try-with-resources even when the query
		// throws.
		try (Connection connection = Session.sconnection();
				PreparedStatement ps = Session.prepareStatement(connection, sql);) {
			ResultSet rs = ps.executeQuery();
			lst = fromResultSet(rs, Util.createStringSet("id", "name", "is_mbs_donation"));
			rs.close();
		}
		return lst;
	}

	/**
	 * Reads forward from the current cursor position until rows run out, building one
	 * DomDonationType per row from the column names in fields; a result set with no rows yields an
	 * empty list, not null.
	 */
	public static List<DomDonationType> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException
	{
		List<DomDonationType> result = new ArrayList<DomDonationType>();
		while(rs.next()) { result.add(new DomDonationType(rs, fields)); }
		return result;
	}

	@Override
	public int create(DomDonationType object) throws SQLException
	{
		int result = 0;
		String sql = "{?=call create_donation_type(?,?)}";
		try (Connection connection = Session.sconnection()) {
			try (CallableStatement cs = Session.prepareCall(connection, sql);) {
				// The counter hands out parameter positions in order: position 1 is the function's
				// integer return value, 2 the name and 3 the MBS flag, matching the three
				// placeholders.
				int id = 0;
				id++; cs.registerOutParameter(id, Types.INTEGER);
				id++; cs.setString(id, object.getName());
				id++; cs.setBoolean(id, object.getIsMbsDonation());
				cs.execute();
				// The integer the function returned is read back from position 1 and returned to
				// the caller.
				result = cs.getInt(1);
			} catch (SQLException e) {
				// Rollback runs before the exception is rethrown, so commit is reached only when
				// the call succeeded.
				connection.rollback();
				throw e;
			}
			connection.commit();
		}
		return result;
	}

	@Override
	public DomDonationType get(int objectID) throws SQLException, ObjectNotFound
	{
		return null;
	}

	@Override
	public void modify(DomDonationType object) throws SQLException
	{
		String sql = "{?=call modify_donation_type(?,?,?)}";
		try (Connection connection = Session.sconnection()) {
			try (CallableStatement cs = Session.prepareCall(connection, sql);) {
				int id = 0;
				id++; cs.registerOutParameter(id, Types.INTEGER);
				// Here position 2 is the id, bound as an SQL integer, so name and flag shift to
				// positions 3 and 4.
				id++; cs.setObject(id, object.getId(), Types.INTEGER);
				id++; cs.setString(id, object.getName());
				id++; cs.setBoolean(id, object.getIsMbsDonation());
				cs.execute();
			} catch (SQLException e) {
				connection.rollback();
				throw e;
			}
			connection.commit();
		}
	}

	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound
	{
		String sql = "{?=call delete_donation_type(?)}";
		try (Connection connection = Session.sconnection()) {
			try (CallableStatement cs = Session.prepareCall(connection, sql);) {
				int id = 0;
				id++; cs.registerOutParameter(id, Types.INTEGER);
				id++; cs.setObject(id, objectID, Types.INTEGER);
				cs.execute();
			} catch (SQLException e) {
				connection.rollback();
				throw e;
			}
			connection.commit();
		}
	}

	@Override
	public List<DonationTypeResult> search(DonationTypeExpression expression) throws SQLException
	{
		return null;
	}
}
