/*
 * Lists relationship types from the v_relationship_types view over a connection obtained from
 * Session. Each row becomes a DomRelationshipType. The IDao methods shown run no queries, so the
 * static listing is the only database access.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomRelationshipType;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.RelationshipTypeExpression;
import eelk.koguja.lib.search.RelationshipTypeResult;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

public class MRelationshipType implements IDao<DomRelationshipType, RelationshipTypeExpression, RelationshipTypeResult> 
{
	private static MRelationshipType theInstance;
	
	private DataSource dataSource;
	
	
	private MRelationshipType(){}
	
	
	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static MRelationshipType instance(){
		if(theInstance == null){
			theInstance = new MRelationshipType();
		}
		return theInstance;
	}
	
	
	public void setDataSource(DataSource ds){
		dataSource = ds;
	}
	
	
	/** Listib seosete tüübid.
	 */
	public static List<DomRelationshipType> listRelationshipTypes() throws SQLException {
		// An empty view yields an empty list, never null.
		List<DomRelationshipType> result = new ArrayList<>();
		String sql = "SELECT * FROM v_relationship_types";
		
		try(Connection connection = Session.sconnection();
			PreparedStatement ps = Session.prepareStatement(connection, sql)){
			ResultSet rs = ps.executeQuery();
			// Each remaining row of the result set becomes one DomRelationshipType, in the order
			// the view returns them.
			while(rs.next()){
				result.add(new DomRelationshipType(rs));
			}
			rs.close();
		}
		
		return result;
	}
	

	@Override
	public int create(final DomRelationshipType object) throws SQLException {
		return 0;
	}

	
	@Override
	public DomRelationshipType get(final int objectID) throws SQLException, ObjectNotFound {
		return null;
	}
	

	@Override
	public void modify(final DomRelationshipType object) throws SQLException {
	}

	
	@Override
	public void delete(final int objectID) throws SQLException, ObjectNotFound {
	}

	
	@Override
	public List<RelationshipTypeResult> search(final RelationshipTypeExpression expression) throws SQLException {
		return null;  // Ei kasuta praegu otsimist seosete tüüpide vahel.
	}
}
