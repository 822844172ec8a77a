/*
 * Reads and writes locations, each tied to a congregation, through the v_locations view and the
 * stored functions create_location, modify_location and delete_location. Query rows become
 * DomLocation objects, either through fromResultSet with a chosen field set or through the
 * single-row constructor in get. Listing, creating and deleting read the current congregation from
 * Session, so one must be set there first. Writes roll back and rethrow on SQLException and commit
 * only when the call completes.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomLocation;
import eelk.koguja.lib.model.ObjectNotFound;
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

public class MLocation implements IDao<DomLocation, Object, Object>  {

	private static MLocation theInstance;
	private DataSource dataSource;

	private MLocation()
	{
	}

	@Override
	public void setDataSource(DataSource ds) {
		this.dataSource = ds;
	}

	/**
	 * Lists only the locations whose congregation_id equals the Session's current congregation,
	 * and reads just id and name.
	 */
	public static List<DomLocation> listCurrentCongLocations() throws SQLException
	{
		List<DomLocation> lst = null;
		String sql = "SELECT id, name FROM v_locations WHERE congregation_id = ?";
		try(Connection connection = Session.sconnection()) {
			try (PreparedStatement ps = Session.prepareStatement(connection, sql))
            {
				int id = 0;
                ps.setInt(++id, Session.congregation().getId());
				ResultSet rs = ps.executeQuery();
				lst = fromResultSet(rs, Util.createStringSet("id", "name"));
                rs.close();
			}
		}
		return lst;
	}

	public static List<DomLocation> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException
	{
		List<DomLocation> result = new ArrayList<DomLocation>();
		while(rs.next())
		{
			result.add(new DomLocation(rs, fields));
		}
		return result;
	}

	public static MLocation instance()
	{
		if(theInstance == null) {
			theInstance = new MLocation();
		}
		return theInstance;
	}

	@Override
	public int create(DomLocation object) throws SQLException {

        int result = 0;

		// Both guard branches skip the database and leave result at 0, so a blank name or a
		// missing congregation id makes create return 0 and leaves the object's id unchanged.
		if(object.getName() == null || object.getName().isEmpty())
		{
			// ei luba salvestada tühja nimega objekte
		}
		else if(object.getCongregationId() == null)
		{

		}
		else
		{
			String sql = "{?=call create_location(?, ?, ?)}";
			try(Connection connection = Session.sconnection()) {
                try (CallableStatement cs = Session.prepareCall(connection, sql)) {

					int id = 0;
					cs.registerOutParameter(++id, Types.INTEGER);
					// Index 2 takes the session's congregation and index 3 the location's own
					// congregation id, which come from different sources; the name is index 4.
					cs.setInt(++id, Session.current().getCongregation().getId());
					cs.setInt(++id, object.getCongregationId());
					cs.setString(++id, object.getName());
                    cs.execute();

                    result = cs.getInt(1);
                    // The new id from index 1 is written back into object and also returned.
                    object.setId(result);
			    } catch(SQLException e) {
                    connection.rollback();
                    throw e;
                }

                connection.commit();
            }
		}

		return result;
	}

	@Override
	public DomLocation get(int objectID) throws SQLException, ObjectNotFound {

		DomLocation result = null;

		String sql = "SELECT * FROM v_locations WHERE id = ?";
		try(Connection connection = Session.sconnection()) {
            try (PreparedStatement ps = Session.prepareStatement(connection, sql)) {

				int id = 0;
				ps.setInt(++id, objectID);
                ResultSet rs = ps.executeQuery();
                // Only the first row is read; if there is none, result stays null and
                // ObjectNotFound is thrown below.
                if(rs.next()) {
					result = new DomLocation(rs);
                }
                rs.close();
            }
        }

		if(result == null)
			throw new ObjectNotFound(objectID);

		return result;
	}

	@Override
	public void modify(DomLocation object) throws SQLException {

		String sql = "{?=call modify_location(?, ?, ?)}";
		try(Connection connection = Session.sconnection()) {
            try (CallableStatement cs = Session.prepareCall(connection, sql)) {

				int id = 0;
				cs.registerOutParameter(++id, Types.INTEGER);
				cs.setInt(++id, object.getId());
				cs.setString(++id, object.getName());
                // getCongregationId must not be null here, because setInt unboxes it; create
                // checks this case, modify does not.
                cs.setInt(++id, object.getCongregationId());
                cs.execute();
            } catch(SQLException e) {
                connection.rollback();
                throw e;
            }
            connection.commit();
        }
	}

	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound {

		// This call registers no return value, so the location id is index 1 and the session
		// congregation is index 2.
		String sql = "{call delete_location(?, ?)}";
		try(Connection connection = Session.sconnection()) {
            try (CallableStatement cs = Session.prepareCall(connection, sql)) {

				int id = 0;
				cs.setInt(++id, objectID);
                cs.setInt(++id, Session.congregation().getId());
                cs.execute();
            } catch(SQLException e) {
                connection.rollback();
                throw e;
            }
            connection.commit();
        }

	}

	@Override
	public List<Object> search(Object expression) throws SQLException {
		return null;
	}

}
