/*
 * Manages roles: a static listing reads id and name from the v_roles view, and create, modify and
 * delete call the create_role, modify_role and delete_role database functions. Each write runs on
 * its own Session connection and commits after the call succeeds. On SQLException a write rolls
 * back and rethrows. All three use the {?=call ...} form, so index 1 is the registered return
 * value and the inputs start at index 2.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomRole;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.RoleExpression;
import eelk.koguja.lib.search.RoleResult;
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

public class MRole implements IDao<DomRole, RoleExpression, RoleResult>
{
	private static MRole theInstance;
	private DataSource dataSource;
	
	
	private MRole(){}
	
	
	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static MRole instance(){
		if (theInstance == null){
			theInstance = new MRole();
		}
		return theInstance;
	}


	@Override
	public void setDataSource(DataSource ds) {
		dataSource = ds;
	}
	

	/** Küsib rollide nimekirja.
	 * @return Rollide nimekiri.
	 */
	public static List<DomRole> listRoles() throws SQLException {
		List<DomRole> lst = null;
		String sql = "SELECT id, name FROM v_roles";
		
		try(Connection connection = Session.sconnection(); 
			PreparedStatement ps = Session.prepareStatement(connection, sql)){
			ResultSet rs = ps.executeQuery();
			// Only id and name are selected, and the same names form the field set passed to the
			// converter.
			lst = fromResultSet(rs, Util.createStringSet("id", "name"));
			rs.close();
		}	
		return lst;
	}
	
	
	/** ResultSeti konverteerimine rollide nimekirjaks.
	 * @param rs Andmebaasi vastus.
	 * @param fields Nimekiri väljadest, mida soovin peale laadimist.
	 */
	public static List<DomRole> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException {
		List<DomRole> result = new ArrayList<>();
		while (rs.next()){
			result.add(new DomRole(rs, fields));
		}
		return result;
	}


	@Override
	public int create(DomRole object) throws SQLException {
		int result = 0;
		String sql = "{?=call create_role(?)}";		
		try(Connection connection = Session.sconnection()){
			try(CallableStatement cs = Session.prepareCall(connection, sql)) {
				int id = 0;
				cs.registerOutParameter(++id, Types.INTEGER);  // id
				cs.setString(++id, object.getName());  // name
				cs.execute();
				// Index 1 holds the function's return value, which create passes on to its caller.
				result = cs.getInt(1);
			} catch (SQLException e){
				// This catch runs after try-with-resources has closed the statement, so the
				// rollback is issued on the still-open connection.
				connection.rollback();
				throw e;
			}
			connection.commit();
		}
		return result;
	}


	@Override
	public DomRole get(int objectID) throws SQLException, ObjectNotFound {
		return null;  // Ei lae rolli andmeid.
	}


	@Override
	public void modify(DomRole object) throws SQLException {
		String sql = "{?=call modify_role(?,?)}";		
		try(Connection connection = Session.sconnection()){
			try(CallableStatement cs = Session.prepareCall(connection, sql)) {
				int id = 0;
				cs.registerOutParameter(++id, Types.INTEGER);  // mis väärtust tagastada
				// setObject with an explicit INTEGER type sends a null id as SQL NULL.
				cs.setObject(++id, object.getId(), Types.INTEGER);  // id
				cs.setString(++id, object.getName());  // name
				// The registered return value is not read after the call.
				cs.execute();
			} catch (SQLException e){
				connection.rollback();
				throw e;
			}
			connection.commit();
		}
	}


	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound {
		// The delete_role return value is registered but ignored.
		String sql = "{?=call delete_role(?)}";
		try(Connection connection = Session.sconnection()){
			try(CallableStatement cs = Session.prepareCall(connection, sql)) {
				int id = 0;
				cs.registerOutParameter(++id, Types.INTEGER);  // id
				cs.setObject(++id, objectID, Types.INTEGER);
				cs.execute();
			} catch (SQLException e){
				connection.rollback();
				throw e;
			}
			connection.commit();
		}
	}


	@Override
	public List<RoleResult> search(RoleExpression expression) throws SQLException {
		return null;
	}
}
