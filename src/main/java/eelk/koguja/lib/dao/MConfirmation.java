/*
 * Reads and writes confirmation records, their participants and their history through database
 * views and stored functions. Reads select from v_my_confirmations and related views and map each
 * row into DomConfirmation, DomParticipant or DomConfirmationHistory. create, modify and delete
 * call stored procedures, passing the current session's congregation id along with the record
 * fields; they commit on success and roll back and rethrow on SQLException. setParticipants
 * reconciles a new participant list with the stored one through MParticipant. isDirty compares a
 * confirmation's modified_on with the stored copy's value to detect a newer change in the
 * database.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomConfirmation;
import eelk.koguja.lib.model.DomConfirmationHistory;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.ConfirmationExpression;
import eelk.koguja.lib.search.ConfirmationResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

public class MConfirmation implements IDao<DomConfirmation, ConfirmationExpression, ConfirmationResult>
{
    private static MConfirmation theInstance = null;
    private DataSource dataSource = null;

    private MConfirmation() {
    }

    /**
     * Lazily creates the shared instance on the first call. The static isDirty goes through it to
     * reach get.
     */
    public static MConfirmation instance() {
        if (MConfirmation.theInstance == null) {
            MConfirmation.theInstance = new MConfirmation();
        }
        return MConfirmation.theInstance;
    }

    @Override
    public void setDataSource(final DataSource ds) {
        this.dataSource = ds;
    }

    /**
     * Finds a confirmation that is not linked to a person record (person_id IS NULL) by event date
     * plus the person's last name, first name and birth date. Returns the first matching row or
     * null. If any bound value is SQL NULL, its equality test is never true, so no row can match.
     */
    public static DomConfirmation getConfirmationForPerson(final Date eventDate, final DomPerson person) throws SQLException {
        DomConfirmation result = null;
        final String sql = "SELECT * FROM v_my_confirmations WHERE person_id IS NULL AND event_date = ? AND person_lastname = ? AND person_firstname = ? AND person_birthdate = ?";
        try (final Connection connection = Session.sconnection(); final PreparedStatement ps = Session.prepareStatement(connection, sql)) {
            int id = 0;
            ps.setDate(++id, eventDate);
            ps.setString(++id, person.getLastName());
            ps.setString(++id, person.getFirstName());
            ps.setDate(++id, person.getBirthDate());
            final ResultSet rs = ps.executeQuery();
            result = (rs.next() ? new DomConfirmation(rs) : null);
            rs.close();
        }
        return result;
    }

    /**
     * Returns the person's confirmation with the latest event date, because rows are sorted newest
     * first and only the first row is read. Returns null when the person has none.
     */
    public static DomConfirmation getConfirmationForPerson(final int personId) throws SQLException {
        DomConfirmation result = null;
        final String sql = "SELECT * FROM v_my_confirmations WHERE person_id = ? ORDER BY event_date DESC";
        try (final Connection connection = Session.sconnection(); final PreparedStatement ps = Session.prepareStatement(connection, sql)) {
            int id = 0;
            ps.setInt(++id, personId);
            final ResultSet rs = ps.executeQuery();
            result = (rs.next() ? new DomConfirmation(rs) : null);
            rs.close();
        }
        return result;
    }

    /**
     * Returns true only when the stored copy has a later modified_on than the given object. A null
     * argument, or a row that no longer exists, gives false. Example: a local value of 10:00
     * against a stored 10:05 gives true, while equal timestamps give false.
     */
    public static boolean isDirty(final DomConfirmation confirmation) throws SQLException {
        if (confirmation == null) {
            return false;
        }
        DomConfirmation c = null;
        try {
            c = instance().get(confirmation.getId());
        }
        catch (ObjectNotFound e) {
            return false;
        }
        return confirmation.getModified_on().before(c.getModified_on());
    }

    /**
     * Calls get_next_confirmation_doc_nr and reads its VARCHAR return value from out parameter 1.
     * The congregation is a nullable Integer, so it is bound with setObject and an explicit
     * INTEGER type instead of setInt.
     */
    public static String getNextDocNr(final Integer congregation) throws SQLException {
        String result = null;
        final String sql = "{?=call get_next_confirmation_doc_nr(?)}";
        try (final Connection connection = Session.sconnection(); final CallableStatement cs = Session.prepareCall(connection, sql)) {
            int id = 0;
            cs.registerOutParameter(++id, Types.VARCHAR);
            cs.setObject(++id, congregation, Types.INTEGER);
            cs.execute();
            result = cs.getString(1);
        }
        return result;
    }

    /**
     * Inserts a confirmation, returns the id produced by create_confirmation and stores that id on
     * the object. The document number is computed inside the same call by the nested
     * get_next_confirmation_doc_nr, so the caller never supplies one.
     */
    @Override
    public int create(final DomConfirmation confirmation) throws SQLException {
        int result = 0;
        final String sql = "{?=call create_confirmation(?, (select get_next_confirmation_doc_nr(?)),?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
        try (final Connection connection = Session.sconnection()) {
            try (final CallableStatement cs = Session.prepareCall(connection, sql)) {
                int id = 0;
                // Placeholder order must match the procedure: 1 is the returned id, 2 is the
                // session's congregation, 3 is the argument of the nested document-number
                // function, and from 4 onward come the record fields in order through the page.
                cs.registerOutParameter(++id, Types.INTEGER);
                cs.setInt(++id, Session.current().getCongregation().getId());
                // The confirmation's congregation id is bound twice: to parameter 3 for the
                // document number and to parameter 4 as the record's own congregation. Both
                // branches advance the index by two, so later positions stay aligned whether or
                // not the id is null.
                if (confirmation.getCongregationId() == null) {
                    cs.setNull(++id, Types.INTEGER);
                    cs.setNull(++id, Types.INTEGER);
                }
                else {
                    cs.setInt(++id, confirmation.getCongregationId());
                    cs.setInt(++id, confirmation.getCongregationId());
                }
                cs.setString(++id, confirmation.getCongregationName());
                cs.setDate(++id, confirmation.getApplicationDate());
                // Nullable Integer fields take setNull in their null branch, because unboxing a
                // null Integer for setInt would throw a NullPointerException.
                if (confirmation.getState() == null) {
                    cs.setNull(++id, Types.INTEGER);
                }
                else {
                    cs.setInt(++id, confirmation.getState());
                }
                cs.setDate(++id, confirmation.getEventDate());
                cs.setDate(++id, confirmation.getEventFuzzyDate());
                cs.setTime(++id, confirmation.getEventStart());
                cs.setTime(++id, confirmation.getEventEnd());
                cs.setString(++id, confirmation.getScripturalPassage());
                cs.setString(++id, confirmation.getLegitimation());
                if (confirmation.getOffciantId() == null) {
                    cs.setNull(++id, Types.INTEGER);
                }
                else {
                    cs.setInt(++id, confirmation.getOffciantId());
                }
                if (confirmation.getLocationId() == null) {
                    cs.setNull(++id, Types.INTEGER);
                }
                else {
                    cs.setInt(++id, confirmation.getLocationId());
                }
                cs.setString(++id, confirmation.getComment());
                if (confirmation.getPersonId() == null) {
                    cs.setNull(++id, Types.INTEGER);
                }
                else {
                    cs.setInt(++id, confirmation.getPersonId());
                }
                cs.setString(++id, confirmation.getMark());
                cs.setString(++id, confirmation.getBook());
                cs.setString(++id, confirmation.getPage());
                cs.execute();
                // getInt returns 0 for an SQL NULL result, so getObject is checked before copying
                // the id onto the object. On a null return the object's id is left untouched while
                // the method still returns 0.
                result = cs.getInt(1);
                if (cs.getObject(1) != null) {
                    confirmation.setId(result);
                }
            }
            catch (SQLException e) {
                // A failure while binding or executing rolls back this connection's work before
                // the exception is passed on. Commit runs only after the call has completed.
                connection.rollback();
                throw e;
            }
            connection.commit();
        }
        return result;
    }

    @Override
    public void modify(final DomConfirmation confirmation) throws SQLException {
        // Updates an existing confirmation through modify_confirmation, keyed by the object's id
        // at parameter 2 with the session congregation at parameter 3. Unlike create, the
        // congregation id is bound only once and no document number is generated. The modification
        // comment is bound as the last parameter.
        final String sql = "{?=call modify_confirmation(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
        try (final Connection connection = Session.sconnection()) {
            try (final CallableStatement cs = Session.prepareCall(connection, sql)) {
                int id = 0;
                cs.registerOutParameter(++id, Types.INTEGER);
                cs.setInt(++id, confirmation.getId());
                cs.setInt(++id, Session.current().getCongregation().getId());
                if (confirmation.getCongregationId() == null) {
                    cs.setNull(++id, Types.INTEGER);
                }
                else {
                    cs.setInt(++id, confirmation.getCongregationId());
                }
                cs.setString(++id, confirmation.getCongregationName());
                cs.setDate(++id, confirmation.getApplicationDate());
                if (confirmation.getState() == null) {
                    cs.setNull(++id, Types.INTEGER);
                }
                else {
                    cs.setInt(++id, confirmation.getState());
                }
                cs.setDate(++id, confirmation.getEventDate());
                cs.setDate(++id, confirmation.getEventFuzzyDate());
                cs.setTime(++id, confirmation.getEventStart());
                cs.setTime(++id, confirmation.getEventEnd());
                cs.setString(++id, confirmation.getScripturalPassage());
                cs.setString(++id, confirmation.getLegitimation());
                if (confirmation.getOffciantId() == null) {
                    cs.setNull(++id, Types.INTEGER);
                }
                else {
                    cs.setInt(++id, confirmation.getOffciantId());
                }
                if (confirmation.getLocationId() == null) {
                    cs.setNull(++id, Types.INTEGER);
                }
                else {
                    cs.setInt(++id, confirmation.getLocationId());
                }
                cs.setString(++id, confirmation.getComment());
                if (confirmation.getPersonId() == null) {
                    cs.setNull(++id, Types.INTEGER);
                }
                else {
                    cs.setInt(++id, confirmation.getPersonId());
                }
                cs.setString(++id, confirmation.getMark());
                cs.setString(++id, confirmation.getBook());
                cs.setString(++id, confirmation.getPage());
                cs.setString(++id, confirmation.getModifiedComment());
                cs.execute();
            }
            catch (SQLException e) {
                connection.rollback();
                throw e;
            }
            connection.commit();
        }
    }

    @Override
    public DomConfirmation get(final int objectID) throws SQLException, ObjectNotFound {
        // Loads one row from v_my_confirmations by id. When no row comes back, ObjectNotFound is
        // thrown after the connection has been closed.
        DomConfirmation result = null;
        final String sql = "SELECT * FROM v_my_confirmations WHERE id = ?";
        try (final Connection connection = Session.sconnection(); final PreparedStatement ps = Session.prepareStatement(connection, sql)) {
            int id = 0;
            ps.setInt(++id, objectID);
            final ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = new DomConfirmation(rs);
            }
            rs.close();
        }
        if (result == null) {
            throw new ObjectNotFound(objectID);
        }
        return result;
    }

    @Override
    public void delete(final int objectID) throws SQLException, ObjectNotFound {
        // Deletes through delete_confirmation using the record id and the congregation from
        // Session.congregation(). It commits on success and rolls back and rethrows on
        // SQLException.
        final String sql = "{call delete_confirmation(?, ?)}";
        try (final Connection connection = Session.sconnection()) {
            try (final CallableStatement cs = Session.prepareCall(connection, sql)) {
                int id = 0;
                cs.setInt(++id, objectID);
                cs.setInt(++id, Session.congregation().getId());
                cs.execute();
            }
            catch (SQLException e) {
                connection.rollback();
                throw e;
            }
            connection.commit();
        }
    }

    @Override
    public List<ConfirmationResult> search(final ConfirmationExpression e) throws SQLException {
        // The column list comes from ConfirmationResult.getFields(), and the rows are mapped by
        // ConfirmationResult.fromResultSet. Filters are bound strictly by position to the search
        // function's arguments, so adding a filter means adding both a placeholder and a bind at
        // the matching place.
        final String sql = "SELECT " + ConfirmationResult.getFields() + "  FROM f_search_confirmation(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (final Connection connection = Session.sconnection(); final PreparedStatement ps = Session.prepareStatement(connection, sql)) {
            int id = 0;
            ps.setString(++id, Util.emptyToNull(e.documentNumberFrom.getValue()));
            ps.setString(++id, Util.emptyToNull(e.documentNumberTo.getValue()));
            ps.setObject(++id, e.congregation.getValue(), Types.INTEGER);
            ps.setObject(++id, e.state.getValue(), Types.INTEGER);
            ps.setObject(++id, e.stateExcept.getValue(), Types.INTEGER);
            ps.setDate(++id, e.eventDateStart.getValue());
            ps.setDate(++id, e.eventDateEnd.getValue());
            ps.setDate(++id, e.appDateStart.getValue());
            ps.setDate(++id, e.appDateEnd.getValue());
            ps.setTime(++id, e.eventTimeStart.getValue());
            ps.setTime(++id, e.eventTimeEnd.getValue());
            ps.setObject(++id, e.place.getValue(), Types.INTEGER);
            ps.setString(++id, Util.metaToDb(e.lastName.getValue()));
            ps.setString(++id, Util.metaToDb(e.firstName.getValue()));
            ps.setDate(++id, e.birthDate.getValue());
            ps.setObject(++id, e.ageFrom.getValue(), Types.INTEGER);
            ps.setObject(++id, e.ageTo.getValue(), Types.INTEGER);
            ps.setObject(++id, e.sex.getValue(), Types.INTEGER);
            ps.setString(++id, Util.metaToDb(Util.emptyToNull(e.participantFirstName.getValue())));
            ps.setString(++id, Util.metaToDb(Util.emptyToNull(e.participantLastName.getValue())));
            final ResultSet rs = ps.executeQuery();
            final List<ConfirmationResult> list = ConfirmationResult.fromResultSet(rs);
            rs.close();
            return list;
        }
    }

    /**
     * Reads the participants of one confirmation from v_confirmations_participants. The column set
     * handed to MParticipant.fromResultSet names the fields that each DomParticipant is filled
     * from.
     */
    public List<DomParticipant> getParticipants(final int confirmationId) throws SQLException {
        List<DomParticipant> result = null;
        final String sql = "SELECT * FROM v_confirmations_participants WHERE confirmation_id = ?";
        try (final Connection connection = Session.sconnection(); final PreparedStatement ps = Session.prepareStatement(connection, sql)) {
            int id = 0;
            ps.setInt(++id, confirmationId);
            final ResultSet rs = ps.executeQuery();
            result = MParticipant.fromResultSet(rs, Util.createStringSet("id", "confirmation_id", "person_id", "role_id", "person_firstname", "person_lastname", "person_deathdate"));
            rs.close();
        }
        return result;
    }

    /**
     * Makes the stored participants match lstParts. The current list is read first. Stored
     * participants that lstParts does not contain are deleted, new ones are created, and ones
     * present in both lists may be modified. DomParticipant's contains and equals decide which
     * entries count as the same participant.
     */
    public void setParticipants(final int confirmationId, final List<DomParticipant> lstParts) throws SQLException {
        final List<DomParticipant> lst = getParticipants(confirmationId);
        final String insSql = "{?=call create_confirmation_participant(?, ?, ?, ?)}";
        final String modSql = "{call modify_confirmation_participant(?, ?, ?, ?, ?)}";
        final String delSql = "{call delete_confirmation_participant(?, ?)}";

        // Deletions run before creations, each through MParticipant with the matching SQL string
        // and this confirmation's id.
        for (final DomParticipant initPart : lst) {
            if (!lstParts.contains(initPart)) {
                MParticipant.instance().deleteParticipant(initPart, delSql, confirmationId);
            }
        }
        for (final DomParticipant part : lstParts) {
            if (!lst.contains(part)) {
                MParticipant.instance().createParticipant(confirmationId, part, insSql);
            }
            else { // participant already exists; modify it if its fields changed
                // Scans the stored list in order. The loop stops with no change at the first
                // stored entry whose fields equal those of part, and it calls modify at the first
                // stored entry that equals part.
                for (final DomParticipant initPart : lst) {
                    if (initPart.hasEqualFields(part)) {
                        break;
                    }
                    if (initPart.equals(part)) {
                        MParticipant.instance().modifyParticipant(confirmationId, part, modSql);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns every history row for the confirmation in the order the view yields them, since no
     * ORDER BY is given. When there are no rows the result is an empty list, never null.
     */
    public List<DomConfirmationHistory> getConfirmationHistory(final int confirmationId) throws SQLException {
        final List<DomConfirmationHistory> result = new ArrayList<DomConfirmationHistory>();
        final String sql = " SELECT * FROM v_my_confirmations_history WHERE confirmation_id = ? ";
        try (final Connection connection = Session.sconnection(); final PreparedStatement ps = Session.prepareStatement(connection, sql)) {
            int id = 0;
            ps.setObject(++id, confirmationId, Types.INTEGER);
            final ResultSet rs = ps.executeQuery();
            final Set<String> cols = Util.createStringSet("id", "confirmation_id", "congregation_id", "congregation_name",
                    "application_date", "state", "event_date", "event_date_fuzzy_end", "event_start", "event_end",
                    "donation_id", "scriptural_passage", "legitimation", "officiant_id", "location_id", "comment",
                    "person_id", "person_firstname", "person_lastname", "person_birthdate", "person_code", "mark",
                    "modified_comment", "modified_on", "modified_by", "deleted");
            while (rs.next()) {
                result.add(new DomConfirmationHistory(rs, cols));
            }
            rs.close();
        }
        return result;
    }
}
