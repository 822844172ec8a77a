/*
 * Writes links between persons and addresses, each with validity dates, through stored functions.
 * Most of these calls also receive the Session's current congregation. create and modify handle
 * one link. modifyAll passes one address id with a date range to modify_persons_addresses, and
 * changePerson passes an old and a new person id to modify_address_person. Each call opens its own
 * Session connection and commits at the end. create and changePerson handle errors differently
 * from the other methods, as noted at each.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomPersonAddress;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.PersonAddressExpression;
import eelk.koguja.lib.search.PersonAddressResult;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import javax.sql.DataSource;

public class MPersonAddress implements IDao<DomPersonAddress, PersonAddressExpression, PersonAddressResult>{

	private static MPersonAddress theInstance;
	private DataSource dataSource;
	
	private MPersonAddress()
	{
	}
	
	public static MPersonAddress instance()
	{
		// The first call creates the instance, and later calls return that same one.
		if(theInstance == null) {
			theInstance = new MPersonAddress();
		}
		return theInstance;
	}
	
	@Override
	public void setDataSource(DataSource ds) {
		this.dataSource = ds;
	}
		
	/**
	 * Unlike the other write methods, this one does not catch errors: SQL errors reach the caller
	 * without a rollback of its own, and the connection closes uncommitted.
	 */
	@Override
	public int create(DomPersonAddress address) throws SQLException 
	{
		String sql = "{?=call create_person_address(?, ?, ?, ?, ?)}";
		try(Connection connection = Session.sconnection())
		{
			try (CallableStatement cs = Session.prepareCall(connection, sql)) 
            {
            	int id = 0;
            	cs.registerOutParameter(++id, Types.INTEGER);
            	 
            	// A missing person id is sent as SQL NULL; address id, validFrom, validTo and
            	// congregation id follow as indices 3 to 6.
            	if(address.getPersonId()==null)
            		cs.setNull(++id, Types.INTEGER);
            	else 
            		cs.setInt(++id, address.getPersonId());
            	
            	cs.setInt(++id, address.getAddressId());
            	cs.setDate(++id, address.getValidFrom());
            	cs.setDate(++id, address.getValidTo());
            	cs.setInt(++id, Session.congregation().getId());            	 
            	cs.execute();
            	// If the function returns SQL NULL, the id is set to -1, so create returns -1;
            	// otherwise it holds the returned integer.
            	address.setId(cs.getObject(1)==null ? -1 : cs.getInt(1));
            } 
			connection.commit();
		}
		return address.getId();
	}

	@Override
	public DomPersonAddress get(int objectID) throws SQLException,
			ObjectNotFound {
		return null;
	}

	@Override
	public void modify(DomPersonAddress address) throws SQLException 
	{
		// No return value is registered and no address id is sent. The order is link id,
		// validFrom, validTo, person id and congregation id.
		String sql = "{call modify_person_address(?, ?, ?, ?, ?)}";
		try(Connection connection = Session.sconnection())
		{
            try (CallableStatement cs = Session.prepareCall(connection, sql)) 
            {
            	int id = 0;            
            	cs.setInt(++id, address.getId());
            	cs.setDate(++id, address.getValidFrom());
            	cs.setDate(++id, address.getValidTo());
            	if(address.getPersonId()==null)
            		cs.setNull(++id, Types.INTEGER);
            	else 
            		cs.setInt(++id, address.getPersonId());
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
	public void delete(int addressId) throws SQLException  
	{
		// The link id is index 1 and the session congregation is index 2.
		String sql = "{call delete_person_address(?, ?)}";
		try(Connection connection = Session.sconnection())
		{
            try (CallableStatement cs = Session.prepareCall(connection, sql)) 
            {
            	int id = 0;
            	cs.setInt(++id, addressId);
            	cs.setInt(++id, Session.congregation().getId());            	 
            	cs.execute();
            } catch(SQLException e) {
                connection.rollback();
                throw e;
            }
            connection.commit();
        }
	}
	
	/**
	 * Sends one address id, the new validFrom and validTo, and then the current congregation, in
	 * that order.
	 */
	public void modifyAll(int addressId, Date validFrom, Date validTo) throws SQLException 
	{
		String sql = "{call modify_persons_addresses(?, ?, ?, ?)}";
		try(Connection connection = Session.sconnection())
		{
            try (CallableStatement cs = Session.prepareCall(connection, sql)) 
            {
            	int id = 0;            
            	cs.setInt(++id, addressId);
            	cs.setDate(++id, validFrom);
            	cs.setDate(++id, validTo);
            	cs.setInt(++id, Session.congregation().getId());            	 
            	cs.execute();            	
            } catch(SQLException e) {
                connection.rollback();
                throw e;
            }
            connection.commit();
        }
	}
	
	/**
	 * Declares no exception: SQL errors from the call or the connection are caught and printed.
	 * Only the two person ids are bound, old first, with no congregation id.
	 */
	public void changePerson(int oldPersonId, int newPersonId)
	{
	    String sql = "{call modify_address_person(?, ?)}";
        try(Connection connection = Session.sconnection())
        {
            try (CallableStatement cs = Session.prepareCall(connection, sql)) 
            {
                int id = 0;            
                cs.setInt(++id, oldPersonId);
                cs.setInt(++id, newPersonId);
                cs.execute();           
            } catch(SQLException e) {
                connection.rollback();
                e.printStackTrace();
            }
            connection.commit();
        } catch (SQLException e) {
            e.printStackTrace();
        }
	}
	
	@Override
	public List<PersonAddressResult> search(PersonAddressExpression expression) throws SQLException {
		return null;
	}
}
