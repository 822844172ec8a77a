/*
 * Runs the parameterless update_fully_qualified database procedure in its own transaction through
 * a static method. The other IDao members perform no database work.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.ObjectNotFound;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

public class MUpdateIsFullyQualified implements IDao<Object, Object, Object> 
{
	private static MUpdateIsFullyQualified theInstance;
	
	private DataSource dataSource;
	
	
	private MUpdateIsFullyQualified(){}
	
	
	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static MUpdateIsFullyQualified instance(){
		if(theInstance == null){
			theInstance = new MUpdateIsFullyQualified();
		}
		return theInstance;
	}
	
	
	public void setDataSource(DataSource ds){
		dataSource = ds;
	}

	
	/**
	 * Takes no parameters. Failures are rolled back and reach the caller.
	 */
	public static void UpdateIsFullyQualified() throws SQLException {
		// Uses a Session connection, which try-with-resources closes after either the commit or
		// the rollback.
		try(Connection connection = Session.sconnection()){
			try(CallableStatement cs = Session.prepareCall(connection, "{call update_fully_qualified()}")) {
				cs.execute();
			} catch (SQLException e){
				connection.rollback();
				throw e;
			}
			connection.commit();
		}
	}
	

	@Override
	public int create(Object object) throws SQLException {
		return 0;
	}


	@Override
	public Object get(int objectID) throws SQLException, ObjectNotFound {
		return null;
	}


	@Override
	public void modify(Object object) throws SQLException {}


	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound {}


	@Override
	public List<Object> search(Object expression) throws SQLException {
		return null;  // Esialt ei otsi.
	}
}
