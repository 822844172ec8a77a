/*
 * Loads and writes group names through a database view and stored functions. A lazily created
 * single instance serves the IDao interface, and static helpers do the listing. The list queries
 * read the id and name columns and pass the open ResultSet to fromResultSet, which builds one
 * DomGroupName per row. Each write opens a connection from Session and calls a stored function
 * through a CallableStatement. On SQLException it rolls back and rethrows; otherwise it commits.
 * Parameters are numbered with a counter that starts at 0 and is pre-incremented, so the first
 * bound index is 1.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomGroupName;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.GroupNameExpression;
import eelk.koguja.lib.search.GroupNameResult;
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

public class MGroupName implements IDao<DomGroupName, GroupNameExpression, GroupNameResult> {

	/**
	 * Created by instance() on its first call and returned on every later call; the private
	 * constructor makes instance() the only way to obtain one.
	 */
	private static MGroupName theInstance;
	private DataSource dataSource;
	
	private MGroupName()
	{
	}
	
	public static MGroupName instance()
	{
		if(theInstance == null) {
			theInstance = new MGroupName();
		}
		return theInstance;
	}
	
	@Override
	public void setDataSource(DataSource ds) {
		this.dataSource = ds;
	}
	
    /**
     * Returns the group names that the set-returning function get_cong_usable_group_names yields
     * for the given congregation; a result with no rows gives an empty list, not null.
     */
    public static List<DomGroupName> getCongUsableGroupNames(int congregationId) 
            throws SQLException
    {
        List<DomGroupName> lst = null;
        String sql = "SELECT id, name FROM get_cong_usable_group_names(?)";
        try(Connection connection = Session.sconnection()) {
            try (PreparedStatement ps = Session.prepareStatement(connection, sql)) 
            {
                int id = 0;
                // The counter goes from 0 to 1, so congregationId becomes the function's single
                // argument at index 1.
                ps.setObject(++id, congregationId, Types.INTEGER);
                ResultSet rs = ps.executeQuery();
                lst = fromResultSet(rs, Util.createStringSet("id", "name"));
                rs.close();
            }
        }
        return lst;
    }
    
	public static List<DomGroupName> listGroupNames() 
			throws SQLException
	{
		List<DomGroupName> lst = null;
		String sql = "SELECT id, name FROM v_group_names";
		try(Connection connection = Session.sconnection()) {
			try (PreparedStatement ps = Session.prepareStatement(connection, sql)) 
            {
				ResultSet rs = ps.executeQuery();
				lst = fromResultSet(rs, Util.createStringSet("id", "name"));
				rs.close();
			}
		}
		return lst;
	}
	
	/**
	 * Reads rs forward to its end, building one DomGroupName per row from the columns named in
	 * fields; the caller still owns rs and closes it. With no rows the returned list is empty.
	 */
	public static List<DomGroupName> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException
	{
		List<DomGroupName> result = new ArrayList<DomGroupName>();
		while(rs.next())
		{
			result.add(new DomGroupName(rs, fields));
		}
		return result;
	}

	@Override
	public int create(DomGroupName object) throws SQLException 
	{
		int result = 0;
		String sql = "{?=call create_group_name(?)}";
		try(Connection connection = Session.sconnection()) {
            try (CallableStatement cs = Session.prepareCall(connection, sql)) 
            {
            	int id = 0;
            	// The function's return value takes index 1, which moves the name to index 2.
            	cs.registerOutParameter(++id, Types.INTEGER);
            	cs.setString(++id, object.getName());
            	cs.execute();
            	// Index 1 is the registered out parameter holding the new id.
            	result = cs.getInt(1);
            } catch(SQLException e) {
                // Rolling back before rethrowing means the commit below runs only when execute
                // completed without error.
                connection.rollback();
                throw e;
            }
            connection.commit();
        }
		return result;
	}

	@Override
	public DomGroupName get(int objectID) throws SQLException, ObjectNotFound {
		return null;
	}

	@Override
	public void modify(DomGroupName object) throws SQLException 
	{
		String sql = "{?=call modify_group_name(?,?)}";
		try(Connection connection = Session.sconnection()) {
            try (CallableStatement cs = Session.prepareCall(connection, sql)) {
            	int id = 0;
            	// After the registered result at index 1, the id and name are bound as indices 2
            	// and 3.
            	cs.registerOutParameter(++id, Types.INTEGER);
            	cs.setObject(++id, object.getId(), Types.INTEGER);
            	cs.setString(++id, object.getName());
            	cs.execute();
            } catch(SQLException e) {
                connection.rollback();
                throw e;
            }
            connection.commit();
        }
	}

	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound 
	{
		String sql = "{?=call delete_group_name(?)}";
		try(Connection connection = Session.sconnection()) {
            try (CallableStatement cs = Session.prepareCall(connection, sql)) 
            {
            	int id = 0;
            	cs.registerOutParameter(++id, Types.INTEGER);
            	cs.setObject(++id, objectID, Types.INTEGER);
            	cs.execute();
            } catch(SQLException e) {
                connection.rollback();
                throw e;
            }
            connection.commit();
        }
	}

	@Override
	public List<GroupNameResult> search(GroupNameExpression expression) throws SQLException 
	{
		return null;
	}
}
