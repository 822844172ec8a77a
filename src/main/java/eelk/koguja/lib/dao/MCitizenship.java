/*
 * Reads citizenship rows from the v_citizenships view and turns them into DomCitizenship objects.
 * listCitizenships selects the id and name of every row and hands the result set to fromResultSet,
 * which builds one object per row. get fetches a single row by id through the lazily created
 * singleton. Each query opens its own connection from Session and closes it, along with its
 * statement and result set, when done.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomCitizenship;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.CitizenshipExpression;
import eelk.koguja.lib.search.CitizenshipResult;
import eelk.koguja.lib.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

public class MCitizenship implements IDao<DomCitizenship, CitizenshipExpression, CitizenshipResult>
{
    private static MCitizenship instance = null;
    private DataSource dataSource = null;

    private MCitizenship() {
    }

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static MCitizenship instance() {
        if (MCitizenship.instance == null) {
            MCitizenship.instance = new MCitizenship();
        }
        return MCitizenship.instance;
    }

    @Override
    public void setDataSource(final DataSource ds) {
        this.dataSource = ds;
    }

    /**
     * Returns null rather than a list when Session.prepareStatement yields no statement. Otherwise
     * it returns a list, which is empty when the view has no rows.
     */
    public static List<DomCitizenship> listCitizenships() throws SQLException {
        List<DomCitizenship> lst = null;
        try (final Connection connection = Session.sconnection()) {
            final String sql = "SELECT id, name FROM v_citizenships";
            try (final PreparedStatement ps = Session.prepareStatement(connection, sql)) {
                if (ps != null) {
                    try (final ResultSet rs = ps.executeQuery()) {
                        // Only id and name are selected, so those two names form the field set
                        // passed to fromResultSet to match the SELECT list.
                        lst = fromResultSet(rs, Util.createStringSet("id", "name"));
                    }
                }
            }
        }
        return lst;
    }
    
    /**
     * Walks the result set from its current position to the end and builds one DomCitizenship per
     * row with the given field set. A result set with no rows gives an empty list.
     */
    public static List<DomCitizenship> fromResultSet(final ResultSet rs, final Set<String> fields) throws SQLException {
        final List<DomCitizenship> result = new ArrayList<DomCitizenship>();

        while (rs.next()) {
            result.add(new DomCitizenship(rs, fields));
        }

        return result;
    }

    @Override
    public int create(final DomCitizenship object) throws SQLException {
        return -1;
    }

    @Override
    public void modify(final DomCitizenship object) throws SQLException {
    }

    @Override
    public DomCitizenship get(final int objectID) throws SQLException, ObjectNotFound {
        DomCitizenship result = null;
        try (final Connection connection = Session.sconnection()) {
            final String sql = "SELECT * FROM v_citizenships WHERE id = ?";
            try (final PreparedStatement ps = Session.prepareStatement(connection, sql)) {
                int id = 0;
                ps.setInt(++id, objectID);
                final ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    result = new DomCitizenship(rs);
                }
                rs.close();
            }
        }
        // A missing row leaves result null, and that becomes ObjectNotFound after the connection
        // has already been closed.
        if (result == null) {
            throw new ObjectNotFound(objectID);
        }
        return result;
    }

    @Override
    public void delete(final int objectID) throws SQLException, ObjectNotFound {
    }

    @Override
    public List<CitizenshipResult> search(final CitizenshipExpression expression) throws SQLException {
        return null;
    }
}
