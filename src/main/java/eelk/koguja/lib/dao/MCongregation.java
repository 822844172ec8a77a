/*
 * Data access for congregations: each method opens a connection through Session, runs one SQL
 * query or stored-function call, and turns rows into DomCongregation objects through fromResultSet
 * or the DomCongregation constructor. List queries pass a set of column names so DomCongregation
 * knows which fields the query supplied, and automailer_enabled is always selected as the constant
 * 0. Writes call database functions and commit on success or roll back and rethrow on failure. A
 * single instance also keeps an id-keyed map of congregations, filled by populateCashedCongs and
 * read by getCashed.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.CongregationExpression;
import eelk.koguja.lib.search.CongregationResult;
import eelk.koguja.lib.util.IDbUtil;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

public class MCongregation implements IDao<DomCongregation, CongregationExpression, CongregationResult> {

	private static MCongregation theInstance = null;
	/**
	 * Map from congregation id to congregation; stays null until populateCashedCongs runs.
	 */
	private HashMap<Integer, DomCongregation> cashedCongregations;
	private DataSource dataSource;
	private MCongregation() {}
	
	public static MCongregation instance() {
		if (theInstance == null) 
			theInstance = new MCongregation();
		return theInstance;
	}	
	
	public void setDataSource(DataSource ds) {
		dataSource = ds;		
	}
	
	/**
	 * Lists the caller's congregations with their write and admin access flags, as decided by the
	 * v_my_congregations view.
	 */
	public static List<DomCongregation> listMyCongregations() throws SQLException {
		List<DomCongregation> lst = null;
		String sql = "SELECT id, name, location, email, write_access, admin_access, deanery_id, address_id, 0 as automailer_enabled"+
					 " FROM v_my_congregations";
		try(Connection connection = Session.sconnection();
			PreparedStatement ps = Session.prepareStatement(connection, sql);){		 
				ResultSet rs = ps.executeQuery();
				// The name set must match the selected columns so DomCongregation reads only those
				// that exist in this row.
				lst = fromResultSet(rs, Util.createStringSet("id", "name", "location", "email", 
																				   "write_access", 
                                                                                                                                                                   "admin_access", "deanery_id",
                                                                                                                                                                   "address_id", "automailer_enabled"));
				rs.close();
		}
		return lst;
	}
	
	/**
	 * Leiab kõik kogudused
	 * @return
	 * @throws SQLException
	 */
	public static List<DomCongregation> listCongregations() throws SQLException {
		return listCongregations(null);
	}
	
	/**
	 * Leiab esperuse kõik kogudused 
	 * @param deaneryId kui NULL, leitakse kõik
	 * @return
	 * @throws SQLException
	 */
	public static List<DomCongregation> listCongregations(Integer deaneryId) throws SQLException {
		return listCongregations(deaneryId, null);
	}
	
	/**
	 * Lists congregations, optionally only those of one deanery
	 * @param deaneryId if null, all congregations are listed
	 * @param orderByCongId if not null, this congregation comes first, the rest by name
	 * @return
	 * @throws SQLException
	 */
	public static List<DomCongregation> listCongregations(Integer deaneryId, Integer orderByCongId) throws SQLException {
		List<DomCongregation> lst = null;
		// Selects no access flags, so the field set below leaves them out.
		String sql = "SELECT id, name, location, email, deanery_id, address_id, 0 as automailer_enabled FROM v_congregations";
		// The WHERE clause must come before ORDER BY, so that placeholder is always bound first.
		if (deaneryId != null) sql += " WHERE deanery_id = ?";
		if (orderByCongId != null)
			sql += " ORDER BY id <> ?, name asc";
		else
			sql += " ORDER BY name asc";
		try(Connection connection = Session.sconnection();
			PreparedStatement ps = Session.prepareStatement(connection, sql);){
			// Counting placeholders keeps bindings in order whichever ones are present: with
			// deaneryId 2 and orderByCongId 5, 2 goes to index 1 and 5 to index 2; with deaneryId
			// null, 5 goes to index 1.
			int paramIndex = 0;
			if (deaneryId != null) {
				ps.setObject(++paramIndex, deaneryId, java.sql.Types.INTEGER);
			} 
			if (orderByCongId != null)
				ps.setObject(++paramIndex, orderByCongId, java.sql.Types.INTEGER);
			ResultSet rs = ps.executeQuery();
			lst = fromResultSet(rs, Util.createStringSet("id", "name", "location", "email", "deanery_id", "address_id", "automailer_enabled"));
			rs.close();
		}
		return lst;
	}
	
	/**
	 * Found all congregations, that I have access to
	 * @param permission {@link IDbUtil.Permission#Read}, {@link IDbUtil.Permission#Write}, 
	 *                         {@link IDbUtil.Permission#Admin}
	 * @return list of {@link DomCongregation}s 
	 * @throws SQLException
	 */
	public static List<DomCongregation> listMyCongregations(IDbUtil.Permission permission) throws SQLException {
		List<DomCongregation> lst = null;
		String sql = "SELECT id, name, location, email, deanery_id, 0 as automailer_enabled FROM v_my_congregations ";
		// Read, or any other value including null, adds no filter and returns every congregation
		// from the view.
		if (permission == IDbUtil.Permission.Write)
			sql += " WHERE write_access = TRUE ";
		else if (permission == IDbUtil.Permission.Admin)
			sql += " WHERE admin_access = TRUE ";
		// else return all my congregations
		try(Connection connection = Session.sconnection();
			PreparedStatement ps = Session.prepareStatement(connection, sql);){		 
				ResultSet rs = ps.executeQuery();
				// This query has no address_id, so it is left out of the field set.
				lst = fromResultSet(rs, Util.createStringSet("id", "name", "location", "email", "deanery_id", "automailer_enabled"));
				rs.close();
		}
		return lst;
	}
	
	/**
	 * Creates one DomCongregation per row; an empty result set gives an empty list, never null.
	 */
	private static List<DomCongregation> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException {
		List<DomCongregation> result = new ArrayList<DomCongregation>();
		while(rs.next()) {
			result.add(new DomCongregation(rs, fields));
		}
		return result;
	}
	
	public int create(DomCongregation object) throws SQLException {
		int result = 0;
		// Slot 1 receives the function's integer result; the remaining five slots must follow
		// create_congregation's argument order.
		String sql = "{?=call create_congregation(?, ?, ?, ?, ?)}";	
		try(Connection connection = Session.sconnection();){
			try(CallableStatement cs = Session.prepareCall(connection, sql);){							
				int paramIndex = 0;
				cs.registerOutParameter(++paramIndex, java.sql.Types.INTEGER);
				cs.setString(++paramIndex, object.getName());
				// setObject with an explicit type lets a null deanery or address id be sent as SQL
				// NULL.
				cs.setObject(++paramIndex, object.getDeaneryId(), java.sql.Types.INTEGER);				
				cs.setString(++paramIndex, object.getLocation());
				cs.setString(++paramIndex, object.getEMail());
				cs.setObject(++paramIndex, object.getAddressId(), java.sql.Types.INTEGER);
				
				cs.execute();							
				result = cs.getInt(1);

			} catch(SQLException e) {
				// Rolls back before rethrowing, so a failed call leaves no partial change; commit
				// is reached only when the call succeeded.
				connection.rollback();
				throw e;
			}			
			connection.commit();
		}
		return result;
    }

	public void modify(DomCongregation object) throws SQLException {
		// The deanery is not passed, so this call cannot move a congregation to another deanery;
		// the registered result is never read.
		String sql = "{?=call modify_congregation(?, ?, ?, ?, ?)}";	
		try(Connection connection = Session.sconnection();){
			try(CallableStatement cs = Session.prepareCall(connection, sql)){
				int paramIndex = 0;
				cs.registerOutParameter(++paramIndex, java.sql.Types.INTEGER);
				cs.setObject(++paramIndex, object.getId(), java.sql.Types.INTEGER);
				cs.setString(++paramIndex, object.getName());
				cs.setString(++paramIndex, object.getLocation());
				cs.setString(++paramIndex, object.getEMail());
				cs.setObject(++paramIndex, object.getAddressId(), java.sql.Types.INTEGER);
				cs.execute();							
			} catch(SQLException e) {
				connection.rollback();
				throw e;
			}
			connection.commit();
		}
	}

	public DomCongregation get(int objectID) throws SQLException, ObjectNotFound {
		DomCongregation result = null;
		// Selects all view columns, so the full DomCongregation constructor is used instead of a
		// field set.
		String sql = "SELECT *, 0 as automailer_enabled FROM v_congregations WHERE id = ?"; 
		try(Connection connection = Session.sconnection();
			PreparedStatement ps = Session.prepareStatement(connection, sql);){		 
			int paramIndex = 0;
			ps.setInt(++paramIndex, objectID);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				result = new DomCongregation(rs);
				rs.close();
				return result;
			}
			rs.close();
		}
		// Returns null when no row has this id.
		return null;
	}
	
	/**
	 * Get congregation object from 
	 * cashedCongregations list
	 */	
	public DomCongregation getCashed(int objectId) {
		// Needs populateCashedCongs to have run first, since the map is null until then; an id not
		// in the map gives null.
		return cashedCongregations.get(objectId);
	}
	
	/**
	 * Load and populate object of
	 * cashed congregations
	 */
	public void populateCashedCongs() throws SQLException {
		if (cashedCongregations == null)
			cashedCongregations = new HashMap<Integer, DomCongregation>();
		// put overwrites existing ids with fresh data, but entries for congregations no longer
		// listed stay in the map.
		for (DomCongregation cong: listCongregations())
			cashedCongregations.put(cong.getId(), cong);
	}

	public void delete(int objectID) throws SQLException, ObjectNotFound {
		String sql = "{?=call delete_congregation(?)}";
		try(Connection connection = Session.sconnection();){
			try(CallableStatement cs = Session.prepareCall(connection, sql);){
				int paramIndex = 0;
				cs.registerOutParameter(++paramIndex, java.sql.Types.INTEGER);
				// The database function's result in slot 1 is registered but not read.
				cs.setObject(++paramIndex, objectID, java.sql.Types.INTEGER);
				cs.execute();
			} 
			catch(SQLException e) {
				connection.rollback();
				throw e;
			}
			connection.commit();
		}
		
	}

	public List<CongregationResult> search(CongregationExpression expression) throws SQLException {
		return null;
	}
}
