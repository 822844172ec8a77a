/*
 * Creates, modifies and deletes participants using SQL text supplied by the caller, so the
 * caller's statement decides which stored function runs. Each method binds a fixed parameter order
 * that the statement must match, and two of them add the Session's current congregation. Writes
 * use a fresh Session connection, roll back and rethrow on SQLException, and commit on success.
 * fromResultSet turns query rows into DomParticipant objects.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.ObjectNotFound;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

public class MParticipant implements IDao<Object, Object, Object> 
{
    private static MParticipant theInstance;
    private DataSource dataSource;
    
    private MParticipant() {
    }

    public static MParticipant instance() {

        if (theInstance == null) {
            theInstance = new MParticipant();
        }

        return theInstance;
    }

    @Override
    public void setDataSource(DataSource ds) {
        this.dataSource = ds;
    }

    /**
     * Each row becomes one DomParticipant built from the columns named in fields; rs stays open
     * for the caller to close.
     */
    public static List<DomParticipant> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException
    {
        List<DomParticipant> result = new ArrayList<>();
        while(rs.next())
        {
            result.add(new DomParticipant(rs, fields));
        }
        return result;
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
    public void modify(Object object) throws SQLException {
    }

    @Override
    public void delete(int objectID) throws SQLException, ObjectNotFound {
    }

    @Override
    public List<Object> search(Object expression) throws SQLException {
        return null;
    }

    /**
     * sql needs five placeholders in this order: the returned id, objectId, person id, role id and
     * congregation id. A null person id or role id is sent as SQL NULL.
     */
    public int createParticipant(int objectId, DomParticipant part, String sql) throws SQLException {

        try(Connection connection = Session.sconnection()) {
            try (CallableStatement cs = Session.prepareCall(connection, sql))
            {
                int id = 0;
                cs.registerOutParameter(++id, Types.INTEGER);
                cs.setInt(++id, objectId);

                if(part.getPersonId()==null) {
                    cs.setNull(++id, Types.INTEGER);
                } else {
                    cs.setInt(++id, part.getPersonId());
                }

                if(part.getRoleId()==null) {
                    cs.setNull(++id, Types.INTEGER);
                } else {
                    cs.setInt(++id, part.getRoleId());
                }
                cs.setInt(++id, Session.congregation().getId());
                cs.execute();
                // The id is copied into part only when the function returned a non-null value;
                // otherwise part keeps the id it already had, and that id is returned.
                if(cs.getObject(1) != null) {
                    part.setId(cs.getInt(1));
                }
            } catch(SQLException e) {
                // Errors are rolled back and rethrown, so the commit below runs only on success.
                connection.rollback();
                throw e;
            }
            connection.commit();
        }
        return part.getId();
    }


    /**
     * part must already carry its id. The order is part id, objectId, person id, role id and
     * congregation id, with no return placeholder.
     */
    public void modifyParticipant(int objectId, DomParticipant part, String sql)
            throws SQLException
    {
        try(Connection connection = Session.sconnection()) {
            try (CallableStatement cs = Session.prepareCall(connection, sql))
            {
                int id = 0;
                cs.setInt(++id, part.getId());
                cs.setInt(++id, objectId);

                if(part.getPersonId()==null) {
                    cs.setNull(++id, Types.INTEGER);
                } else {
                    cs.setInt(++id, part.getPersonId());
                }

                if(part.getRoleId()==null) {
                    cs.setNull(++id, Types.INTEGER);
                } else {
                    cs.setInt(++id, part.getRoleId());
                }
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
     * Binds only the participant id and eventId, in that order; no congregation id is sent.
     */
    public void deleteParticipant(DomParticipant part, String sql, int eventId)
            throws SQLException
    {
        try(Connection connection = Session.sconnection()) {
            try (CallableStatement cs = Session.prepareCall(connection, sql))
            {
                int id = 0;
                cs.setInt(++id, part.getId());
                cs.setInt(++id, eventId);
                cs.execute();
            } catch(SQLException e) {
                connection.rollback();
                throw e;
            }
            connection.commit();
        }
    }
}
