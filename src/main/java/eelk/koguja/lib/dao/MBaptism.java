/*
 * Stores and queries baptism records. Reads go through the v_my_baptisms, participant, godparent
 * and history views and the f_search_baptism function. Writes call database functions with
 * positional parameters in a fixed order, and the current congregation from Session is passed to
 * create, modify, delete and the godparent changes. create, modify and delete commit on success
 * and roll back and rethrow on SQLException. setParticipants and setGodParents first read the
 * stored list, then delete what the desired list lacks and add what the stored list lacks. isDirty
 * reuses get to compare modification times.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomBaptism;
import eelk.koguja.lib.model.DomBaptismHistory;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.BaptismExpression;
import eelk.koguja.lib.search.BaptismResult;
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

public class MBaptism implements IDao<DomBaptism, BaptismExpression, BaptismResult> {

	private static MBaptism theInstance;
	private DataSource dataSource;

	private MBaptism() {
	}

	public static MBaptism instance() {
		if (theInstance == null) {
			theInstance = new MBaptism();
		}
		return theInstance;
	}

	/**
	 * Looks for a baptism not yet linked to a person record (person_id IS NULL) by event date,
	 * last name, first name and birth date. If any of these is null, no row matches, because SQL
	 * equality with NULL is never true.
	 */
	public static DomBaptism getBaptismForPerson(Date eventDate, DomPerson person) throws SQLException {

		DomBaptism result = null;
		String sql;

		try (Connection connection = Session.sconnection()) {
			sql = "SELECT *"
					+ " FROM v_my_baptisms"
					+ " WHERE person_id IS NULL AND event_date = ?"
					+ " AND person_lastname = ? AND person_firstname = ? AND person_birthdate = ?";

			try (PreparedStatement ps = Session.prepareStatement(connection,
					sql)) {
				int id = 0;
				id++;
				ps.setDate(id, eventDate);
				id++;
				ps.setString(id, person.getLastName());
				id++;
				ps.setString(id, person.getFirstName());
				id++;
				ps.setDate(id, person.getBirthDate());

				ResultSet rs = ps.executeQuery();

				// Only the first row is used, and this query sets no order, so when several rows
				// match, which one is returned is not determined. No match gives null.
				result = rs.next() ? new DomBaptism(rs) : null;

				rs.close();
			}
		}
		return result;
	}

	public static DomBaptism getBaptismForPerson(int personId) throws SQLException {

		DomBaptism result = null;
		String sql;

		try (Connection connection = Session.sconnection()) {
			// Descending event_date makes the first row the latest baptism for the person. null is
			// returned when there is none.
			sql = "SELECT *"
					+ " FROM v_my_baptisms"
					+ " WHERE person_id = ?"
					+ " ORDER BY event_date DESC";

			try (PreparedStatement ps = Session.prepareStatement(connection,
					sql)) {
				int id = 0;
				id++;
				ps.setInt(id, personId);

				ResultSet rs = ps.executeQuery();

				result = rs.next() ? new DomBaptism(rs) : null;

				rs.close();
			}
		}
		return result;
	}

	/**
	 * Reports whether the stored record was saved after this copy was loaded. Example: copy
	 * modified_on 10:00 and stored 10:05 gives true. A null argument or a record that no longer
	 * exists gives false.
	 */
	public static boolean isDirty(DomBaptism baptism) throws SQLException {
		if (baptism == null) {
			return false;
		}
		DomBaptism b = null;
		try {
			b = MBaptism.instance().get(baptism.getId());
		} catch (ObjectNotFound e) {
			return false;
		}

		return baptism.getModified_on().before(b.getModified_on());
	}

	/**
	 * Asks get_next_baptism_doc_nr for the next document number of the given congregation.
	 * setObject with Types.INTEGER sends a null congregation as SQL NULL. This call neither
	 * commits nor rolls back.
	 */
	public static String getNextDocNr(Integer congregation) throws SQLException {

		String result = null;
		String sSql;

		try (Connection connection = Session.sconnection()) {
			sSql = "{?=call get_next_baptism_doc_nr(?)}";

			try (CallableStatement cs = Session.prepareCall(connection, sSql)) {
				int id = 0;
				id++;
				cs.registerOutParameter(id, Types.VARCHAR);
				id++;
				cs.setObject(id, congregation, Types.INTEGER);
				cs.execute();

				result = cs.getString(1);
			}
		}
		return result;
	}

	@Override
	public void setDataSource(DataSource ds) {
		dataSource = ds;
	}

	@Override
	public int create(DomBaptism baptism) throws SQLException {

		int result = -1;
		String sql;

		try (Connection connection = Session.sconnection()) {

			// The document number argument is computed inside the same call by
			// get_next_baptism_doc_nr from placeholder 3. Counting the result, there are 21
			// placeholders, matching the 21 parameters set below.
			sql = "{?=call create_baptism(?, (select get_next_baptism_doc_nr(?)),?, ?, ?, ?, ?, ?, ?, ?, "
					+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
					+ "}";

			try (CallableStatement cs = Session.prepareCall(connection, sql)) {

				int id = 0;
				id++;
				cs.registerOutParameter(id, Types.INTEGER);
				id++;
				// Placeholder 2 is the session's congregation, which is separate from the
				// baptism's own congregation id.
				cs.setInt(id, Session.current().getCongregation().getId());
				// the congregation id is passed twice: once for the document number lookup, once as a value
				if (baptism.getCongregationId() == null) {
					id++;
					cs.setNull(id, Types.INTEGER);
					id++;
					cs.setNull(id, Types.INTEGER);
				} else {
					id++;
					cs.setInt(id, baptism.getCongregationId());
					id++;
					cs.setInt(id, baptism.getCongregationId());
				}
				id++;
				cs.setString(id, baptism.getCongregationName());
				id++;
				cs.setDate(id, baptism.getApplicationDate());
				// Nullable Integer fields go through setNull, because setInt takes a primitive int
				// and unboxing a null would throw NullPointerException.
				if (baptism.getState() == null) {
					id++;
					cs.setNull(id, Types.INTEGER);
				} else {
					id++;
					cs.setInt(id, baptism.getState());
				}

				id++;
				cs.setDate(id, baptism.getEventDate());
				id++;
				cs.setDate(id, baptism.getEventFuzzyDate());
				id++;
				cs.setTime(id, baptism.getEventStart());
				id++;
				cs.setTime(id, baptism.getEventEnd());
				id++;
				cs.setString(id, baptism.getScripturalPassage());
				id++;
				cs.setString(id, baptism.getLegitimation());
				if (baptism.getOffciantId() == null) {
					id++;
					cs.setNull(id, Types.INTEGER);
				} else {
					id++;
					cs.setInt(id, baptism.getOffciantId());
				}
				if (baptism.getLocationId() == null) {
					id++;
					cs.setNull(id, Types.INTEGER);
				} else {
					id++;
					cs.setInt(id, baptism.getLocationId());
				}
				id++;
				cs.setString(id, baptism.getComment());
				if (baptism.getPersonId() == null) {
					id++;
					cs.setNull(id, Types.INTEGER);
				} else {
					id++;
					cs.setInt(id, baptism.getPersonId());
				}
				if (baptism.getIsGodFather() == null) {
					id++;
					cs.setNull(id, Types.BOOLEAN);
				} else {
					id++;
					cs.setBoolean(id, baptism.getIsGodFather());
				}
				id++;
				cs.setString(id, baptism.getBook());
				id++;
				cs.setString(id, baptism.getPage());
				id++;
				cs.setString(id, baptism.getModifiedComment());

				cs.execute();
				// getInt returns 0 for SQL NULL, so getObject tells a real id apart from NULL.
				// Example: result 57 sets the id to 57 and returns 57; NULL leaves the id
				// unchanged and returns 0.
				result = cs.getInt(1);

				if (cs.getObject(1) != null) {
					baptism.setId(result);
				}

			} catch (SQLException e) {
				// On failure the baptism id is left unchanged and the exception reaches the caller.
				connection.rollback();
				throw e;
			}
			connection.commit();

		}

		return result;
	}

	@Override
	public DomBaptism get(int objectID) throws SQLException, ObjectNotFound {

		DomBaptism result = null;
		String sql;

		try (Connection connection = Session.sconnection()) {

			sql = "SELECT *"
					+ " FROM v_my_baptisms"
					+ " WHERE id = ?";

			try (PreparedStatement ps = Session.prepareStatement(connection,
					sql)) {
				int id = 0;
				id++;
				ps.setInt(id, objectID);

				ResultSet rs = ps.executeQuery();

				if (rs.next()) {
					result = new DomBaptism(rs);
				}

				rs.close();
			}
		}
		// Thrown after the connection has been closed, when the query returned no row for that id.
		if (result == null) {
			throw new ObjectNotFound(objectID);
		}
		return result;

	}

	@Override
	public void modify(DomBaptism baptism) throws SQLException {

		String sql;
		try (Connection connection = Session.sconnection()) {

			// Order of the 21 placeholders: result, baptism id, session congregation, baptism
			// congregation, then the same fields as create from congregation name to modified
			// comment. There is no document number argument, and the result is not read.
			sql = "{?=call modify_baptism(?, ?, ?, ?, ?, ?, ?, ?, ?, "
					+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?," + " ?)}";

			try (CallableStatement cs = Session.prepareCall(connection, sql)) {

				int id = 0;
				id++;
				cs.registerOutParameter(id, Types.INTEGER);

				id++;
				cs.setInt(id, baptism.getId());
				id++;
				cs.setInt(id, Session.current().getCongregation().getId());
				if (baptism.getCongregationId() == null) {
					id++;
					cs.setNull(id, Types.INTEGER);
				} else {
					id++;
					cs.setInt(id, baptism.getCongregationId());
				}
				id++;
				cs.setString(id, baptism.getCongregationName());
				id++;
				cs.setDate(id, baptism.getApplicationDate());
				if (baptism.getState() == null) {
					id++;
					cs.setNull(id, Types.INTEGER);
				} else {
					id++;
					cs.setInt(id, baptism.getState());
				}

				id++;
				cs.setDate(id, baptism.getEventDate());
				id++;
				cs.setDate(id, baptism.getEventFuzzyDate());
				id++;
				cs.setTime(id, baptism.getEventStart());
				id++;
				cs.setTime(id, baptism.getEventEnd());
				id++;
				cs.setString(id, baptism.getScripturalPassage());
				id++;
				cs.setString(id, baptism.getLegitimation());
				if (baptism.getOffciantId() == null) {
					id++;
					cs.setNull(id, Types.INTEGER);
				} else {
					id++;
					cs.setInt(id, baptism.getOffciantId());
				}
				if (baptism.getLocationId() == null) {
					id++;
					cs.setNull(id, Types.INTEGER);
				} else {
					id++;
					cs.setInt(id, baptism.getLocationId());
				}
				id++;
				cs.setString(id, baptism.getComment());
				if (baptism.getPersonId() == null) {
					id++;
					cs.setNull(id, Types.INTEGER);
				} else {
					id++;
					cs.setInt(id, baptism.getPersonId());
				}
				if (baptism.getIsGodFather() == null) {
					id++;
					cs.setNull(id, Types.BOOLEAN);
				} else {
					id++;
					cs.setBoolean(id, baptism.getIsGodFather());
				}
				id++;
				cs.setString(id, baptism.getBook());
				id++;
				cs.setString(id, baptism.getPage());

				id++;
				cs.setString(id, baptism.getModifiedComment());

				cs.execute();
			} catch (SQLException e) {
				connection.rollback();
				throw e;
			}
			connection.commit();

		}
	}

	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound {
		String sql;

		try (Connection connection = Session.sconnection()) {

			// Takes the baptism id and the session congregation, with no return value to check.
			sql = "{call delete_baptism(?, ?)}";

			try (CallableStatement cs = Session.prepareCall(connection, sql)) {

				int id = 0;
				id++;
				cs.setInt(id, objectID);

				id++;
				cs.setInt(id, Session.congregation().getId());

				cs.execute();
			} catch (SQLException e) {
				connection.rollback();
				throw e;
			}

			connection.commit();

		}
	}

	@Override
	public List<BaptismResult> search(BaptismExpression e) throws SQLException {

		List<BaptismResult> list;
		String sql;

		try (Connection connection = Session.sconnection()) {

			// The 20 placeholders follow the expression's fields in order: document number range,
			// congregation, state and excluded state, event date range, application date range,
			// event time range, place, last and first name, birth date, age range, sex, then
			// participant first and last name.
			sql = " SELECT " + BaptismResult.getFields()
					+ " FROM f_search_baptism(" + "?, ?, ?, ?, ?, " + "?, ?, "
					+ "?, ?, " + "?, ?, ?, " + "?, ?, ?, ?, " + "?, ?, ?, ?"
					+ ")";

			try (PreparedStatement ps = Session.prepareStatement(connection,
					sql)) {

				int id = 0;
				id++;
				ps.setString(id, Util.emptyToNull(e.documentNumberFrom.getValue()));
				id++;
				ps.setString(id, Util.emptyToNull(e.documentNumberTo.getValue()));
				id++;
				// setObject with Types.INTEGER sends a null filter value as SQL NULL instead of
				// failing on unboxing.
				ps.setObject(id, e.congregation.getValue(), Types.INTEGER);
				id++;
				ps.setObject(id, e.state.getValue(), Types.INTEGER);
				id++;
				ps.setObject(id, e.stateExcept.getValue(), Types.INTEGER);
				id++;
				ps.setDate(id, e.eventDateStart.getValue());
				id++;
				ps.setDate(id, e.eventDateEnd.getValue());
				id++;
				ps.setDate(id, e.appDateStart.getValue());
				id++;
				ps.setDate(id, e.appDateEnd.getValue());
				id++;
				ps.setTime(id, e.eventTimeStart.getValue());
				id++;
				ps.setTime(id, e.eventTimeEnd.getValue());
				id++;
				ps.setObject(id, e.place.getValue(), Types.INTEGER);
				id++;
				ps.setString(id, Util.metaToDb(e.lastName.getValue()));
				id++;
				ps.setString(id, Util.metaToDb(e.firstName.getValue()));
				id++;
				ps.setDate(id, e.birthDate.getValue());
				id++;
				ps.setObject(id, e.ageFrom.getValue(), Types.INTEGER);
				id++;
				ps.setObject(id, e.ageTo.getValue(), Types.INTEGER);
				id++;
				ps.setObject(id, e.sex.getValue(), Types.INTEGER);
				id++;
				ps.setString(id,
						Util.metaToDb(Util.emptyToNull(e.participantFirstName.getValue())));
				id++;
				ps.setString(id,
						Util.metaToDb(Util.emptyToNull(e.participantLastName.getValue())));

				ResultSet rs = ps.executeQuery();

				list = BaptismResult.fromResultSet(rs);

				rs.close();

			}
		}
		return list;
	}

	public List<DomParticipant> getParticipants(int baptismId)
			throws SQLException {

		List<DomParticipant> result = null;
		String sql;

		try (Connection connection = Session.sconnection()) {

			sql = "SELECT" + " *"
					+ " FROM v_baptisms_participants"
					+ " WHERE baptism_id = ?";

			try (PreparedStatement ps = Session.prepareStatement(connection,
					sql)) {
				int id = 0;
				id++;
				ps.setInt(id, baptismId);

				ResultSet rs = ps.executeQuery();

				// Only the listed view columns are read into each DomParticipant.
				result = MParticipant.fromResultSet(rs, Util.createStringSet(
						"id", "baptism_id", "person_id", "role_id",
						"person_firstname", "person_lastname",
						"person_deathdate"));

				rs.close();

			}
		}

		return result;
	}

	/**
	 * Deletions run before creations, and each participant change is a separate MParticipant call.
	 * Example: stored [A role 1], desired [A role 2, B]: A is equal but its fields differ, so it
	 * is modified; B is absent from the stored list, so it is created.
	 */
	public void setParticipants(int baptismId, List<DomParticipant> lstParts)
			throws SQLException {

		List<DomParticipant> lst = getParticipants(baptismId);

		String insSql = "{?=call create_baptism_participant(?, ?, ?, ?)}";
		String modSql = "{call modify_baptism_participant(?, ?, ?, ?, ?)}";
		String delSql = "{call delete_baptism_participant(?, ?)}";

		for (DomParticipant initPart : lst) {
			// contains relies on DomParticipant.equals, so a stored participant missing from the
			// desired list is deleted.
			if (!lstParts.contains(initPart)) {
				MParticipant.instance().deleteParticipant(initPart,
						delSql, baptismId);
			}

		}

		for (DomParticipant part : lstParts) {

			if (!lst.contains(part)) {

				MParticipant.instance().createParticipant(
						baptismId,
						part,
						insSql);

			} else {
				// Walks the stored list and stops at the first entry whose fields all match part,
				// leaving it untouched. Otherwise it stops at the first equal entry and modifies
				// it with part's values.
				for (DomParticipant initPart : lst) {

					if (initPart.hasEqualFields(part)) {
						break;
					} else

					if (initPart.equals(part)) {

						MParticipant.instance().modifyParticipant(
								baptismId,
								part,
								modSql);

						break;
					}

				}
			}
		}

	}

	public List<DomPerson> getGodParents(int baptismId) throws SQLException {

		List<DomPerson> result = null;
		String sql;

		try (Connection connection = Session.sconnection()) {

			sql = "SELECT" + " *"
					+ " FROM v_baptisms_godparents"
					+ " WHERE baptism_id = ?";

			try (PreparedStatement ps = Session.prepareStatement(connection,
					sql)) {
				int id = 0;
				id++;
				ps.setInt(id, baptismId);

				ResultSet rs = ps.executeQuery();

				// Each godparent is read as a DomPerson with only id, first name and last name
				// filled.
				result = MPerson.fromResultSet(rs,
						Util.createStringSet("id", "firstname", "lastname"));

				rs.close();

			}
		}

		return result;
	}
	
	public List<DomBaptismHistory> getBaptismHistory(int baptismId)
			throws SQLException {

		// Returns one entry per history row, in the order the view returns them, since no ordering
		// is given. A baptism without history gives an empty list.
		List<DomBaptismHistory> result = new ArrayList<DomBaptismHistory>();
		String sql;

		try (Connection connection = Session.sconnection()) {

			sql = " SELECT" + " *"
					+ " FROM v_my_baptisms_history" 
					+ " WHERE baptism_id = ? ";

			try (PreparedStatement ps = Session.prepareStatement(connection,
					sql)) {
				int id = 0;
				id++;
				ps.setObject(id, baptismId, Types.INTEGER);

				ResultSet rs = ps.executeQuery();

				Set<String> cols = Util
						.createStringSet("id", "baptism_id",
								"congregation_id", "congregation_name",
								"application_date", "state", "event_date",
								"event_date_fuzzy_end", "event_start",
								"event_end", "donation_id",
								"scriptural_passage", "legitimation",
								"officiant_id", "location_id", "comment",
								"person_id", "person_firstname",
								"person_lastname", "person_birthdate",
								"person_code", "is_godfather",
								"modified_comment", "modified_on",
								"modified_by", "deleted");

				while (rs.next()) {
					result.add(new DomBaptismHistory(rs, cols));
				}

				rs.close();

			}
		}

		return result;
	}

	public void setGodParents(int baptismId, List<DomPerson> lstGodParents) throws SQLException {

		// The stored godparents are read on their own connection before the changes start.
		List<DomPerson> lst = getGodParents(baptismId);
		String sql;
		
		try (Connection connection = Session.sconnection()) {
			
			sql = "{call remove_baptism_godparent(?, ?, ?)}";
			try (CallableStatement cs = Session.prepareCall(connection, sql)) {

				int id = 0;
				id ++;
				// Parameter 1 is set once before the loop, because a set parameter stays in place
				// across executions of the same statement.
				cs.setInt(id, Session.congregation().getId());
				
				for (DomPerson person : lst) {
					if (!lstGodParents.contains(person)) {
	
						// the statement is reused; parameters 2 and 3 are set for each person
						id = 1;
						id ++;
						cs.setInt(id, baptismId);
						id ++;
						cs.setInt(id, person.getId());
	
						cs.execute();
					} 
				}
			}

			sql = "{call add_baptism_godparent(?, ?, ?)}";
			try (CallableStatement cs = Session.prepareCall(connection, sql)) {
			
				int id = 0;
				id ++;
				cs.setInt(id, Session.congregation().getId());
				
				// Example: stored [P1, P2], desired [P2, P3]: the loop above removed P1, this loop
				// adds P3, and P2 is left untouched.
				for (DomPerson person : lstGodParents) {
					if (!lst.contains(person)) {
	
						id = 1;
						id++;
						cs.setInt(id, baptismId);
						id++;
						cs.setInt(id, person.getId());
	
						cs.execute();
					}
				}
			}
			// One commit covers both removals and additions. It is reached only if every call
			// succeeded.
			connection.commit();
		}
	}

}
