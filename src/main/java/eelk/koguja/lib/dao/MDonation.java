/*
 * Reads and writes donation records through database views and stored functions. Each query opens
 * its own connection from Session and closes it before returning. The write methods create, modify
 * and delete run in an explicit transaction: a failed call is rolled back and rethrown, and a
 * successful one is committed. Reads turn result rows into model objects, sometimes from an
 * explicit column set. listMyDonationsSumByYear builds yearly totals from listMyDonations, isDirty
 * compares a caller's copy against get, and search switches to the history search when the
 * expression asks for it.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomDonation;
import eelk.koguja.lib.model.DomDonationHistory;
import eelk.koguja.lib.model.DomDonationWithTypeName;
import eelk.koguja.lib.model.DomDonationsSum;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.DonationExpression;
import eelk.koguja.lib.search.DonationHistoryResult;
import eelk.koguja.lib.search.DonationResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

/**
 * Operatsioonide klass annetuse jaoks.
 */
public class MDonation implements IDao<DomDonation, DonationExpression, DonationResult>
{
    /**
     * The single shared instance; interface methods such as get are reached through it, for
     * example by isDirty via instance().get.
     */
    private static MDonation theInstance = null;
    private DataSource dataSource = null;

    private MDonation()
    {
    }

    /**
     * @return ainus instants.
     */
    public static MDonation instance()
    {
        // Created on the first call and handed back unchanged on every later call.
        if (theInstance == null)
        {
            theInstance = new MDonation();
        }
        return theInstance;
    }

    @Override
    public void setDataSource(DataSource ds)
    {
        this.dataSource = ds;
    }

    /**
     * Reads rows of v_donations_and_types, newest first. A null personId leaves out the WHERE
     * clause, so donations of every person are returned; otherwise only that person's rows are
     * returned.
     */
    public static List<DomDonationWithTypeName> listMyDonations(Integer personId) throws SQLException
    {
        List<DomDonationWithTypeName> lst = new ArrayList<DomDonationWithTypeName>();
        String sql = "SELECT * FROM v_donations_and_types";
        if (personId != null)
            sql += " WHERE person_id = ?";
        // The descending date order is what listMyDonationsSumByYear depends on: it makes each
        // year's donations one adjacent run.
        sql += " ORDER BY donation_date DESC";
        try (Connection connection = Session.sconnection())
        {
            try (PreparedStatement ps = Session.prepareStatement(connection, sql))
            {
                int id = 0;
                // The parameter is bound only when the WHERE clause was appended, which keeps
                // placeholders and bound values in step.
                if (personId != null)
                    ps.setObject(++id, personId, java.sql.Types.INTEGER);
                ResultSet rs = ps.executeQuery();
                while (rs.next())
                {
                    lst.add(new DomDonationWithTypeName(rs));
                }
                rs.close();
            }
        }
        return lst;

    }

    /**
     * Builds a flat display list in which every donation appears as its own DomDonationsSum row. A
     * year row is inserted in front of each year's run whenever that year's sum reports isSum().
     * Grouping by comparing each donation with the current year works only because listMyDonations
     * returns donations ordered by date descending.
     */
    public static List<DomDonationsSum> listMyDonationsSumByYear(Integer personId) throws SQLException
    {
        List<DomDonationWithTypeName> lst = MDonation.listMyDonations(personId);
        List<DomDonationsSum> sumList = new ArrayList<DomDonationsSum>();
        DomDonationsSum sumYear = null;
        for (DomDonationWithTypeName donation : lst)
        {
            // A fresh Calendar in the default time zone extracts the year, so each donation must
            // carry a non-null date here.
            Calendar cal = Calendar.getInstance();
            cal.setTime(donation.getDonationDate());
            // A new year group starts on the first donation or when the year changes; otherwise
            // the donation is added to the current year's running sum.
            if (!(sumYear != null && cal.get(Calendar.YEAR) == sumYear.getYear()))
            {
                if (sumYear != null && sumYear.isSum())
                {
                    // The finished year's row is inserted getSumOf() positions back from the end.
                    // Example: 2024 donations a and b are followed by c from 2023, so the list is
                    // [a, b] when c arrives. If getSumOf() is 2, the year row goes to index 0,
                    // giving [sum2024, a, b], and then c is appended.
                    sumList.add(sumList.size() - sumYear.getSumOf(), sumYear);
                }
                sumYear = new DomDonationsSum(donation);
            }
            else
            {
                sumYear.add(donation);
            }
            // Every donation is also appended as its own row after any insertion for the previous
            // year, so the insertion index above counts only rows already in the list.
            sumList.add(new DomDonationsSum(donation));
        }
        // The last year never meets a year change inside the loop, so its row is inserted here in
        // the same way.
        if (sumYear != null && sumYear.isSum())
        {
            sumList.add(sumList.size() - sumYear.getSumOf(), sumYear);
        }
        return sumList;
    }

    /**
     * Koguduse infopäringu aruande jaoks annetused.
     *
     * @param congId
     *              koguduse numbri järgi samasse koguduseselike annetused
     *              väljatuuakse.
     * @return {@code DomDonation} loetelu.
     * @throws SQLException
     *               jõuab sinna andmehoidlast.
     */
    public static List<DomDonation> listINF4ReportDonations(int congId) throws SQLException
    {
        List<DomDonation> result = new ArrayList<DomDonation>();
        String sql = "SELECT   person_firstname,"
                + "          person_lastname,"
                + "          person_code,"
                + "          amount,"
                + "          congregation_id,"
                + "          donation_from,"
                + "          is_tax_returned"
                + "     FROM v_inf4_donations"
                + "    WHERE congregation_id = ? ORDER BY person_lastname ASC,"
                + "          person_firstname ASC";
        try (Connection connection = Session.sconnection())
        {
            try (PreparedStatement ps = Session.prepareStatement(connection, sql))
            {
                int id = 0;
                ps.setInt(++id, congId);
                ResultSet rs = ps.executeQuery();
                while (rs.next())
                {
                    // The column set repeats the SELECT list exactly; a column added to the query
                    // has to be added here as well.
                    result.add(new DomDonation(rs, Util.createStringSet("person_firstname", "person_lastname", "person_code", "amount",
                            "congregation_id", "donation_from", "is_tax_returned")));
                }
                rs.close();
            }
        }
        return result;
    }

    public static String getLastYear() throws SQLException
    {
        String result = null;
        // The year comes from the database clock rather than the JVM's: the current year minus
        // one, returned as a string under the alias current_year.
        String sql = "SELECT date_part('year',current_date)-1 as current_year";
        try (Connection connection = Session.sconnection())
        {
            try (PreparedStatement ps = Session.prepareStatement(connection, sql))
            {
                ResultSet rs = ps.executeQuery();
                // The query yields a single row; result stays null only if no row comes back.
                while (rs.next())
                {
                    result = rs.getString("current_year");
                }
                rs.close();
            }
        }
        return result;
    }

    /**
     * Kontrollitakse, kas andmebaasis on sama annetuse uuem versioon
     * kui antud annetus.
     *
     * @param donation
     *        järgmine salvestatav annetus, mida inspekteeritakse.
     * @return {@code true}, kui annetust on vahepeal muudetud;
     *         {@code false}, kui ei ole või annetust ei leitud.
     */
    public static boolean isDirty(DomDonation donation) throws SQLException
    {
        // A null donation counts as not changed.
        if (donation == null)
        {
            return false;
        }
        DomDonation d = null;
        try
        {
            // Loads the stored copy over a separate connection; a donation missing from
            // v_my_donations also counts as not changed.
            d = MDonation.instance().get(donation.getId());
        } catch (ObjectNotFound e)
        {
            return false;
        }
        // The comparison is strict, so equal timestamps mean unchanged and only a stored
        // modified_on later than the caller's reports a conflict. Both copies must carry
        // modified_on.
        return (donation.getModified_on().before(d.getModified_on()));
    }

    /**
     * Leitakse järgmine annetuse dokumendi nr.
     *
     * @param congregation
     *        koguduse täiendkood, mille kohta küsitakse järgmist annetuse
     *        dokumendi numbrit.
     * @throws SQLException kui midagi nihu.
     * @return nr, mida alla salvestada. Tagastausväärtus on
     *         DomDonation dokumendi numbri välja jaoks.
     */
    public static String getNextDocNr(Integer congregation) throws SQLException
    {
        String result = null;
        // In the JDBC call escape the function's return value takes index 1, so the congregation
        // argument is index 2.
        String sql = "{?=call get_next_donation_doc_nr(?)}";
        try (Connection connection = Session.sconnection())
        {
            try (CallableStatement cs = Session.prepareCall(connection, sql))
            {

                int id = 0;
                cs.registerOutParameter(++id, java.sql.Types.VARCHAR);
                // setObject sends a null congregation as a typed SQL NULL instead of failing on
                // unboxing.
                cs.setObject(++id, congregation, java.sql.Types.INTEGER);
                cs.execute();
                result = cs.getString(1);
            }
        }
        return result;
    }

    /**
     * Annetuse ajaloo nimekiri.
     *
     * @param donationId
     *          annetuse id, mille 'ajaloo' nimekiri soovitakse.
     * @return annetuse ajaloo elemendid {@code DomDonationHistory}.
     * @throws SQLException
     */
    public static List<DomDonationHistory> getDonationHistory(int donationId) throws SQLException
    {
        List<DomDonationHistory> result = new ArrayList<DomDonationHistory>();
        String sql = " SELECT * FROM v_my_donations_history WHERE donation_id = ? ";
        try (Connection connection = Session.sconnection())
        {
            try (PreparedStatement ps = Session.prepareStatement(connection, sql))
            {
                int id = 0;
                ps.setObject(++id, donationId, java.sql.Types.INTEGER);
                ResultSet rs = ps.executeQuery();
                // Built once before the loop and passed to every DomDonationHistory made from this
                // result set.
                Set<String> cols = Util.createStringSet("id",
                        "donation_id",
                        "doc_nr",
                        "type_id",
                        "is_mbs_donation",
                        "intended_use_id",
                        "donation_from",
                        "person_id",
                        "person_firstname",
                        "person_lastname",
                        "person_birthdate",
                        "person_code",
                        "group_id",
                        "group_name",
                        "congregation_id",
                        "donation_date",
                        "donation_object",
                        "amount",
                        "is_approx_amount",
                        "is_tax_returned",
                        "payment_method",
                        "book",
                        "page",
                        "comment",
                        "modified_comment",
                        "modified_on",
                        "modified_by");

                while (rs.next())
                {
                    result.add(new DomDonationHistory(rs, cols));
                }
                rs.close();
            }
        }
        return result;
    }

    /**
     * Inserts through create_donation. Its 17 arguments are bound in placeholder order through the
     * running index id, so moving any setter shifts every later argument. Nullable Integer and
     * Boolean fields are sent as typed NULLs because setInt and setBoolean take primitives, and
     * unboxing null would throw.
     */
    @Override
    public int create(DomDonation donation) throws SQLException
    {
        int result = 0;
        String sql = "{?=call create_donation(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
        try (Connection connection = Session.sconnection())
        {
            try (CallableStatement cs = Session.prepareCall(connection, sql))
            {
                int id = 0;
                cs.registerOutParameter(++id, java.sql.Types.INTEGER);
                if (donation.getCongregationId() == null)
                    cs.setNull(++id, java.sql.Types.INTEGER);
                else
                    cs.setInt(++id, donation.getCongregationId());
                // The document number is bound only on create; modify has no argument for it.
                cs.setString(++id, donation.getDocNr());
                if (donation.getTypeId() == null)
                    cs.setNull(++id, java.sql.Types.INTEGER);
                else
                    cs.setInt(++id, donation.getTypeId());
                if (donation.getIntendedUseId() == null)
                    cs.setNull(++id, java.sql.Types.INTEGER);
                else
                    cs.setInt(++id, donation.getIntendedUseId());
                if (donation.getDonationFrom() == null)
                    cs.setNull(++id, java.sql.Types.INTEGER);
                else
                    cs.setInt(++id, donation.getDonationFrom());
                if (donation.getPersonId() == null)
                    cs.setNull(++id, java.sql.Types.INTEGER);
                else
                    cs.setInt(++id, donation.getPersonId());
                if (donation.getGroupId() == null)
                    cs.setNull(++id, java.sql.Types.INTEGER);
                else
                    cs.setInt(++id, donation.getGroupId());
                cs.setString(++id, donation.getGroupName());
                cs.setDate(++id, donation.getDonationDate());
                cs.setString(++id, donation.getDonationObject());
                // A missing amount is sent as a REAL-typed NULL, while a present amount is sent as
                // a BigDecimal.
                if (donation.getAmount() == null)
                    cs.setNull(++id, java.sql.Types.REAL);
                else
                    cs.setBigDecimal(++id, donation.getAmount());
                if (donation.getIsApproxAmount() == null)
                    cs.setNull(++id, java.sql.Types.BOOLEAN);
                else
                    cs.setBoolean(++id, donation.getIsApproxAmount());
                if (donation.getIsTaxReturned() == null)
                    cs.setNull(++id, java.sql.Types.BOOLEAN);
                else
                    cs.setBoolean(++id, donation.getIsTaxReturned());
                if (donation.getPaymentMethod() == null)
                    cs.setNull(++id, java.sql.Types.INTEGER);
                else
                    cs.setInt(++id, donation.getPaymentMethod());
                cs.setString(++id, donation.getComment());
                cs.setString(++id, donation.getBook());
                cs.setString(++id, donation.getPage());
                cs.execute();
                // getInt returns 0 for SQL NULL, so getObject decides whether the function really
                // produced an id. Only then is the id written back into the donation; the method
                // still returns 0 in the NULL case.
                result = cs.getInt(1);
                if (cs.getObject(1) != null)
                    donation.setId(result);
            } catch (SQLException e)
            {
                // The rollback also covers a failure while closing the statement, and it happens
                // before the exception leaves. Commit runs only after the whole call succeeded.
                // JDBC commit and rollback need the connection from Session.sconnection to be out
                // of auto-commit mode.
                connection.rollback();
                throw e;
            }
            connection.commit();
        }
        return result;
    }

    /**
     * Updates through modify_donation with 18 arguments. The donation id comes first, then the
     * same fields as create without the document number, and the modification comment last. The
     * transaction handling matches create.
     */
    @Override
    public void modify(DomDonation donation) throws SQLException
    {
        String sql = "{?=call modify_donation(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
        try (Connection connection = Session.sconnection())
        {
            try (CallableStatement cs = Session.prepareCall(connection, sql))
            {
                int id = 0;
                cs.registerOutParameter(++id, java.sql.Types.INTEGER);
                // The donation must already refer to a stored row, as returned by create or loaded
                // by get.
                cs.setInt(++id, donation.getId());
                if (donation.getCongregationId() == null)
                    cs.setNull(++id, java.sql.Types.INTEGER);
                else
                    cs.setInt(++id, donation.getCongregationId());
                if (donation.getTypeId() == null)
                    cs.setNull(++id, java.sql.Types.INTEGER);
                else
                    cs.setInt(++id, donation.getTypeId());
                if (donation.getIntendedUseId() == null)
                    cs.setNull(++id, java.sql.Types.INTEGER);
                else
                    cs.setInt(++id, donation.getIntendedUseId());
                if (donation.getDonationFrom() == null)
                    cs.setNull(++id, java.sql.Types.INTEGER);
                else
                    cs.setInt(++id, donation.getDonationFrom());
                if (donation.getPersonId() == null)
                    cs.setNull(++id, java.sql.Types.INTEGER);
                else
                    cs.setInt(++id, donation.getPersonId());
                if (donation.getGroupId() == null)
                    cs.setNull(++id, java.sql.Types.INTEGER);
                else
                    cs.setInt(++id, donation.getGroupId());
                cs.setString(++id, donation.getGroupName());
                cs.setDate(++id, donation.getDonationDate());
                cs.setString(++id, donation.getDonationObject());
                if (donation.getAmount() == null)
                    cs.setNull(++id, java.sql.Types.REAL);
                else
                    cs.setBigDecimal(++id, donation.getAmount());
                if (donation.getIsApproxAmount() == null)
                    cs.setNull(++id, java.sql.Types.BOOLEAN);
                else
                    cs.setBoolean(++id, donation.getIsApproxAmount());
                if (donation.getIsTaxReturned() == null)
                    cs.setNull(++id, java.sql.Types.BOOLEAN);
                else
                    cs.setBoolean(++id, donation.getIsTaxReturned());
                if (donation.getPaymentMethod() == null)
                    cs.setNull(++id, java.sql.Types.INTEGER);
                else
                    cs.setInt(++id, donation.getPaymentMethod());
                cs.setString(++id, donation.getComment());
                cs.setString(++id, donation.getBook());
                cs.setString(++id, donation.getPage());
                cs.setString(++id, donation.getModifiedComment());
                cs.execute();
            } catch (SQLException e)
            {
                connection.rollback();
                throw e;
            }
            connection.commit();
        }
    }

    /**
     * Reads v_my_donations by id and maps the first row with the full-row DomDonation constructor.
     * When no row matches, ObjectNotFound is thrown after the connection has been closed.
     */
    @Override
    public DomDonation get(int objectID) throws SQLException, ObjectNotFound
    {
        DomDonation result = null;
        String sql = "SELECT * FROM v_my_donations WHERE id = ?";
        try (Connection connection = Session.sconnection())
        {
            try (PreparedStatement ps = Session.prepareStatement(connection, sql))
            {
                int id = 0;
                ps.setInt(++id, objectID);
                ResultSet rs = ps.executeQuery();
                if (rs.next())
                {
                    result = new DomDonation(rs);
                }
                rs.close();
            }
        }
        if (result == null)
        {
            throw new ObjectNotFound(objectID);
        }

        return result;
    }

    /**
     * No row count is checked here; what happens for an unknown id depends on delete_donation.
     */
    @Override
    public void delete(int objectID) throws SQLException, ObjectNotFound
    {
        String sql = "{call delete_donation(?)}";
        try (Connection connection = Session.sconnection())
        {
            // Errors from the delete call are rolled back and rethrown.
            try (CallableStatement cs = Session.prepareCall(connection, sql))
            {
                int id = 0;
                cs.setInt(++id, objectID);
                cs.execute();
            } catch (SQLException e)
            {
                connection.rollback();
                throw e;
            }
            connection.commit();
        }

    }

    @Override
    public List<DonationResult> search(DonationExpression e) throws SQLException
    {
        // A null searchHistory flag is treated like false and runs the current-state search.
        if (e.searchHistory.getValue() != null && e.searchHistory.getValue())
        {
            return this.searchHistory(e);
        }
        String sql = " SELECT " + DonationResult.getFields() + " FROM f_search_donation(?, ?, ?, ?, ?, ?, ?, ?, ?)";
        List<DonationResult> list;
        try (Connection connection = Session.sconnection())
        {
            try (PreparedStatement ps = Session.prepareStatement(connection, sql))
            {
                int id = 0;
                // The nine criteria are bound in f_search_donation's parameter order. Empty
                // numeric criteria go through setObject as typed NULLs, and names pass through
                // Util.metaToDb first.
                ps.setObject(++id, e.donationFrom.getValue(), java.sql.Types.INTEGER);
                ps.setString(++id, Util.metaToDb(e.lastName.getValue()));
                ps.setString(++id, Util.metaToDb(e.firstName.getValue()));
                ps.setObject(++id, e.group.getValue(), java.sql.Types.INTEGER);
                ps.setDate(++id, e.dateFrom.getValue());
                ps.setDate(++id, e.dateTo.getValue());
                ps.setObject(++id, e.congregation.getValue(), java.sql.Types.INTEGER);
                ps.setObject(++id, e.amountFrom.getValue(), java.sql.Types.REAL);
                ps.setObject(++id, e.amountTo.getValue(), java.sql.Types.REAL);

                ResultSet rs = ps.executeQuery();
                // Both the selected column list, from getFields, and the row mapping, from
                // fromResultSet, come from DonationResult, so the two stay in step.
                list = DonationResult.fromResultSet(rs);
                rs.close();
            }
        }
        return list;
    }

    /**
     * Takes the same nine criteria in the same order as search, plus historyFrom and historyTo as
     * arguments ten and eleven of f_search_donation_history. Columns are chosen by
     * DonationResult.getFields(), but rows are built by
     * DonationHistoryResult.historyFromResultSet, whose list is returned as DonationResult
     * entries.
     */
    public List<DonationResult> searchHistory(DonationExpression e) throws SQLException
    {
        String sql = " SELECT " + DonationResult.getFields() + " FROM f_search_donation_history(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        List<DonationResult> list;
        try (Connection connection = Session.sconnection())
        {
            try (PreparedStatement ps = Session.prepareStatement(connection, sql))
            {
                int id = 0;
                ps.setObject(++id, e.donationFrom.getValue(), java.sql.Types.INTEGER);
                ps.setString(++id, Util.metaToDb(e.lastName.getValue()));
                ps.setString(++id, Util.metaToDb(e.firstName.getValue()));
                ps.setObject(++id, e.group.getValue(), java.sql.Types.INTEGER);
                ps.setDate(++id, e.dateFrom.getValue());
                ps.setDate(++id, e.dateTo.getValue());
                ps.setObject(++id, e.congregation.getValue(), java.sql.Types.INTEGER);
                ps.setObject(++id, e.amountFrom.getValue(), java.sql.Types.REAL);
                ps.setObject(++id, e.amountTo.getValue(), java.sql.Types.REAL);
                ps.setDate(++id, e.historyFrom.getValue());  // ajaloo kujutise alguse kuup.
                ps.setDate(++id, e.historyTo.getValue());  // ajaloo kujutise lõpu kuup.

                ResultSet rs = ps.executeQuery();
                list = DonationHistoryResult.historyFromResultSet(rs);
                rs.close();
            }
        }
        return list;
    }

}
