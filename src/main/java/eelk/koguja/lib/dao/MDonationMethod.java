/*
 * Manages bank account records, which serve as donation collection methods, through SQL tables and
 * stored functions, with a new connection from Session for each call. create, modify and delete
 * each run in a transaction that is rolled back and rethrown on failure and committed otherwise.
 * Each of them also passes the current session's congregation id as its last argument, so a
 * session congregation must be set before writing. Reads build DomDonationMethod objects, and
 * listDonationMethods does so through fromResultSet.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomDonationMethod;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.DonationMethodExpression;
import eelk.koguja.lib.search.DonationMethodResult;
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

/**
 * (annetuse) kogumise vahendi operatsioonid.
 */
public class MDonationMethod implements IDao<DomDonationMethod, DonationMethodExpression, DonationMethodResult>
{
    /**
     * The single shared instance, created on the first call to instance().
     */
    private static MDonationMethod theInstance = null;
    private DataSource dataSource = null;

    private MDonationMethod()
    {
    }

    /**
     * @return ainus instants.
     */
    public static MDonationMethod instance()
    {
        if (theInstance == null)
        {
            theInstance = new MDonationMethod();
        }
        return theInstance;
    }

    @Override
    public void setDataSource(DataSource ds)
    {
        this.dataSource = ds;
    }

    /**
     * Returns accounts shared by all congregations, where congregation_id is null, together with
     * the given congregation's own accounts, and skips rows flagged deleted. With no ORDER BY, row
     * order is whatever the database returns.
     */
    public static List<DomDonationMethod> listDonationMethods(int congregationId) throws SQLException
    {
        List<DomDonationMethod> lst = null;
        String sql = "SELECT id, name, congregation_id, bank_id, bank_account_no, comment FROM bank_accounts WHERE (congregation_id is null or congregation_id = ?) AND deleted=false";
        try (Connection connection = Session.sconnection())
        {
            try (PreparedStatement ps = Session.prepareStatement(connection, sql))
            {
                int id = 0;
                ps.setObject(++id, congregationId, java.sql.Types.INTEGER);
                ResultSet rs = ps.executeQuery();
                // The field set repeats the SELECT list; both have to change together.
                lst = fromResultSet(rs, Util.createStringSet("id", "name", "congregation_id", "bank_id", "bank_account_no", "comment"));
                rs.close();
            }
        }
        return lst;

    }

    /**
     * Väljavõte tulemustes asuva objekti kuju järgi.
     *
     * @param rs
     *          järjekorda määrab tulemte hulga välja hulk (resultset).
     * @param fields loetavate väljade nimed.
     * @return {@code DomDonationMethod} objektid.
     * @throws SQLException andmebaasi vea korral.
    */
    public static List<DomDonationMethod> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException
    {
        // Reads until the cursor is exhausted, so rs is used up afterwards; closing it is left to
        // the caller.
        List<DomDonationMethod> result = new ArrayList<DomDonationMethod>();
        while (rs.next())
        {
          result.add(new DomDonationMethod(rs, fields));
        }
        return result;
    }

    /**
     * The account's own congregation and the session congregation are separate arguments. The
     * result is the function's integer, 0 when it returns NULL, and unlike MDonation.create the id
     * is not copied back onto the object.
     */
    @Override
    public int create(DomDonationMethod object) throws SQLException
    {
        int result = 0;
        String sql = "{?=call create_bank_account(?,?,?,?,?,?)}";
        try (Connection connection = Session.sconnection())
        {
          try (CallableStatement cs = Session.prepareCall(connection, sql))
          {
            int id=0;
            cs.registerOutParameter(++id,java.sql.Types.INTEGER);
            // setObject lets a null congregation or bank id go out as a typed SQL NULL.
            cs.setObject(++id, object.getCongregationId(),java.sql.Types.INTEGER);
            cs.setObject(++id, object.getBankId(),java.sql.Types.INTEGER);
            cs.setString(++id, object.getName());
            cs.setString(++id, object.getBankAccountNo());
            cs.setString(++id, object.getComment());
            cs.setObject(++id, Session.congregation().getId(),java.sql.Types.INTEGER);
            cs.execute();
            result = cs.getInt(1);
          }
          catch (SQLException e)
          {
            connection.rollback();
            throw e;
          }
          connection.commit();
        }
        return result;
    }

    /**
     * Loads one row by id with the full-row DomDonationMethod constructor; ObjectNotFound is
     * thrown after the connection closes when no row matches.
     */
    @Override
    public DomDonationMethod get(int objectID) throws SQLException, ObjectNotFound
    {
        DomDonationMethod result = null;
        String sql = "SELECT * FROM bank_account WHERE id = ?";
        try (Connection connection = Session.sconnection())
        {
          try (PreparedStatement ps = Session.prepareStatement(connection, sql))
          {
            int id=0;
            ps.setInt(++id, objectID);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
                result = new DomDonationMethod(rs);
            rs.close();
          }
        }
        if (result == null)
            throw new ObjectNotFound(objectID);
        return result;
    }

    /**
     * Uses the same argument layout as create, with the account id inserted first; the session
     * congregation is again passed last.
     */
    @Override
    public void modify(DomDonationMethod object) throws SQLException
    {
        String sql = "{?=call modify_bank_account(?,?,?,?,?,?,?)}";
        try (Connection connection = Session.sconnection())
        {
          try (CallableStatement cs = Session.prepareCall(connection, sql))
          {
            int id=0;
            cs.registerOutParameter(++id,java.sql.Types.INTEGER);
            cs.setObject(++id, object.getId(),java.sql.Types.INTEGER);
            cs.setObject(++id, object.getCongregationId(),java.sql.Types.INTEGER);
            cs.setObject(++id, object.getBankId(),java.sql.Types.INTEGER);
            cs.setString(++id, object.getName());
            cs.setString(++id, object.getBankAccountNo());
            cs.setString(++id, object.getComment());
            // setInt needs a non-null session congregation id here, unlike the setObject binding
            // used in create.
            cs.setInt(++id, Session.congregation().getId());
            cs.execute();
          }
          catch (SQLException e)
          {
            connection.rollback();
            throw e;
          }
          connection.commit();
        }
    }

    /**
     * Passes the account id and the session congregation id to remove_bank_account; whether the
     * removal succeeds is decided by that function.
     */
    @Override
    public void delete(int objectID) throws SQLException, ObjectNotFound
    {
      String sql="{call remove_bank_account(?, ?)}";
      try (Connection connection = Session.sconnection())
      {
        try (CallableStatement cs = Session.prepareCall(connection, sql))
        {
          int id=0;
          cs.setObject(++id, objectID, java.sql.Types.INTEGER);
          cs.setInt(++id, Session.congregation().getId());
          cs.execute();
        }
        catch (SQLException e)
        {
          connection.rollback();
          throw e;
        }
        connection.commit();
      }
    }

    @Override
    public List<DonationMethodResult> search(DonationMethodExpression expression) throws SQLException
    {
        return null;
    }

}
