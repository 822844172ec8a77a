/*
 * Reads and writes person-to-person relationships through the v_relationships view, the
 * f_get_relationship function and the set_relationship and end_relationship procedures. Reads run
 * a query over a connection from Session and wrap each row in a DomRelationship. Writes pass the
 * current congregation's id as the first argument. After a successful call they commit; on
 * SQLException they roll back and rethrow. The single instance is created by instance() on its
 * first call.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomRelationship;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.RelationshipExpression;
import eelk.koguja.lib.search.RelationshipResult;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

public class MRelationship implements IDao<DomRelationship, RelationshipExpression, RelationshipResult> 
{
	private static MRelationship theInstance;
	
	private DataSource dataSource;
	
	
	private MRelationship(){}
	
	
	public static MRelationship instance(){
		if(theInstance == null){
			theInstance = new MRelationship();
		}
		return theInstance;
	}
	
	
	public void setDataSource(DataSource ds){
		dataSource = ds;
	}
	
	
	/** Listib antud inimese kohta olevad seosed.
	 */
	public static List<DomRelationship> listMyRelationships(final Integer personId) throws SQLException {
		List<DomRelationship> lst = new ArrayList<>();
		String sql = "SELECT * FROM v_relationships";
		if(personId != null){
			// A person may be on either side of a relationship, so both columns are matched.
			// Without a person id the query has no WHERE clause and returns every row of the view.
			sql += " WHERE person1_id = ? or  person2_id = ?";
		}
		
		try(Connection connection = Session.sconnection();
			PreparedStatement ps = Session.prepareStatement(connection, sql)){
			int id = 0;
			if(personId != null){
				// The same id fills both placeholders in order. E.g. personId 5 binds 5 to
				// person1_id and 5 to person2_id, so rows with 5 on either side are found.
				ps.setObject(++id, personId, Types.INTEGER);
				ps.setObject(++id, personId, Types.INTEGER);
			}
			ResultSet rs = ps.executeQuery();
			while(rs.next()){
				lst.add(new DomRelationship(rs));
			}
			rs.close();
		}
		
		return lst;
	}
	
	
	@Override
	public int create(final DomRelationship relationship) throws SQLException {
		return 0;
	}

	
	@Override
	public DomRelationship get(final int objectID) throws SQLException, ObjectNotFound {
		return null;
	}

	
	/**
	 * Only the first row returned by f_get_relationship is used. When the function returns no row
	 * the result stays null and nothing is thrown.
	 */
	public DomRelationship get(final int person1Id, final int person2Id) throws SQLException {
		DomRelationship result = null;
		String sql = "SELECT * FROM f_get_relationship(?, ?)";
		
		try(Connection connection = Session.sconnection();
			PreparedStatement ps = Session.prepareStatement(connection, sql)){
			int id = 0;
			ps.setInt(++id, person1Id);
			ps.setInt(++id, person2Id);
			ResultSet rs = ps.executeQuery();
			if(rs.next()){
				result = new DomRelationship(rs);
			}
			rs.close();
		}
		
		return result;
	}
	
	
	public void set(final DomRelationship relationship) throws SQLException {
		// Arguments in procedure order: the session's congregation id, first person, second
		// person, relationship type, comment.
		String sql = "{call set_relationship(?, ?, ?, ?, ?)}";
		
		try(Connection connection = Session.sconnection()){
			try(CallableStatement cs = Session.prepareCall(connection, sql)) {
				int id = 0;
				cs.setInt(++id, Session.congregation().getId());
				// Null Integer fields are bound as SQL NULL of type INTEGER. Calling setInt on a
				// null Integer would instead throw a NullPointerException during unboxing.
				if(relationship.getPerson1Id() == null){
					cs.setNull(++id, Types.INTEGER);
				}else{
					cs.setInt(++id, relationship.getPerson1Id());
				}
				if(relationship.getPerson2Id() == null){
					cs.setNull(++id, Types.INTEGER);
				}else{
					cs.setInt(++id, relationship.getPerson2Id());
				}
				if(relationship.getTypeId() == null){
					cs.setNull(++id, Types.INTEGER);
				}else{
					cs.setInt(++id, relationship.getTypeId());
				}
				cs.setString(++id, relationship.getComment());
				cs.execute();
			} catch (SQLException e){
				// On failure the work is rolled back and the error reaches the caller.
				connection.rollback();
				throw e;
			}
			// Reached only when the call succeeded, since the catch rethrows.
			connection.commit();
		}
	}

	
	@Override
	public void modify(final DomRelationship object) throws SQLException {
	}
	

	@Override
	public void delete(final int objectID) throws SQLException, ObjectNotFound {
	}

	
	@Override
	public List<RelationshipResult> search(final RelationshipExpression expression) throws SQLException {
		return null;
	}
	

	/**
	 * Same error handling as set: failures are rolled back and thrown.
	 */
	public void end(final int person1Id, final int person2Id) throws SQLException {
		// Argument order is the session's congregation id, then the first person, then the second
		// person.
		String sql = "{call end_relationship(?, ?, ?)}";
		
		try(Connection connection = Session.sconnection()){
			try(CallableStatement cs = Session.prepareCall(connection, sql)) {
				int id = 0;
				cs.setInt(++id, Session.congregation().getId());
				cs.setInt(++id, person1Id);
				cs.setInt(++id, person2Id);
				cs.execute();
			} catch (SQLException e){
				connection.rollback();
				throw e;
			}
			connection.commit();
		}
	}
}
