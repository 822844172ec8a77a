/*
 * Data access for deaneries: each method opens a connection through Session and either reads rows
 * from the v_deaneries view into DomDeanery objects or calls a create, modify or delete database
 * function. fromResultSet turns rows into objects using a set of column names that tells
 * DomDeanery which fields the query supplied. Every write commits only after the call succeeds,
 * and on an SQLException it rolls back and rethrows.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomDeanery;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.DeaneryExpression;
import eelk.koguja.lib.search.DeaneryResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

public class MDeanery implements IDao<DomDeanery, DeaneryExpression, DeaneryResult> {

	private static MDeanery theInstance;
	private DataSource dataSource;
	
	private MDeanery() {}
	
	public static MDeanery instance() {
		if (theInstance == null) 
			theInstance = new MDeanery();
		return theInstance;
	}	

	public void setDataSource(DataSource ds) {
		dataSource = ds;
		
	}
	

	public static List<DomDeanery> listDeaneries() throws SQLException {
		List<DomDeanery> lst = null;
		// Only id and name are selected, and the field set below must list those same two names.
		String sql = "SELECT id, name FROM v_deaneries";
		try(Connection connection = Session.sconnection();
			PreparedStatement ps = Session.prepareStatement(connection,sql);){	 
				ResultSet rs = ps.executeQuery();
				lst = fromResultSet(rs, Util.createStringSet("id", "name"));
				rs.close();
			}
		return lst;
	}
	
	/**
	 * Public so other code can map its own deanery queries; an empty result set gives an empty
	 * list.
	 */
	public static List<DomDeanery> fromResultSet(ResultSet rs, Set<String>usedFields) throws SQLException{
		List<DomDeanery> result = new ArrayList<DomDeanery>();
		while(rs.next()) {
			result.add(new DomDeanery(rs, usedFields));
		}
		return result;
	}

	public int create(DomDeanery object) throws SQLException {
		int result = 0;
		// Slot 1 receives create_deanery's integer result, which is read back after execute and
		// returned.
		String sql = "{?=call create_deanery(?)}";
		try(Connection connection = Session.sconnection();){
			try(CallableStatement cs = Session.prepareCall(connection, sql)){
				int paramIndex = 0;
				cs.registerOutParameter(++paramIndex, java.sql.Types.INTEGER);
				cs.setString(++paramIndex, object.getName());
				cs.execute();							
				result = cs.getInt(1);
		
			} catch(SQLException e) {
				// Rolls back before rethrowing so a failed call is not committed.
				connection.rollback();
				throw e;
			}
			connection.commit();
		}
		return result;
	}

	public void modify(DomDeanery object) throws SQLException {
		// Arguments are the deanery id and then the new name, bound in that order after the result
		// slot.
		String sql = "{?=call modify_deanery(?,?)}";
		try(Connection connection = Session.sconnection();){
			try(CallableStatement cs = Session.prepareCall(connection, sql)){
				int paramIndex = 0;
				cs.registerOutParameter(++paramIndex, java.sql.Types.INTEGER);
				cs.setObject(++paramIndex, object.getId(), java.sql.Types.INTEGER);
				cs.setString(++paramIndex, object.getName());
				cs.execute();							
			} catch(SQLException e) {
				connection.rollback();
				throw e;
			}
			connection.commit();
		}
	}

	public DomDeanery get(int objectID) throws SQLException, ObjectNotFound {
		return null;
	}

	public void delete(int objectID) throws SQLException, ObjectNotFound {
		String sql = "{?=call delete_deanery(?)}";
		try(Connection connection = Session.sconnection();){
			try(CallableStatement cs = Session.prepareCall(connection, sql);){
				int paramIndex = 0;
				cs.registerOutParameter(++paramIndex, java.sql.Types.INTEGER);
				// setObject with an explicit INTEGER type binds the boxed id; the function's
				// result in slot 1 is not read.
				cs.setObject(++paramIndex, objectID, java.sql.Types.INTEGER);
				cs.execute();
			} catch(SQLException e) {
				connection.rollback();
				throw e;
			}
			connection.commit();
		}
	}

	public List<DeaneryResult> search(DeaneryExpression expression) throws SQLException {
		return null;
	}
}
