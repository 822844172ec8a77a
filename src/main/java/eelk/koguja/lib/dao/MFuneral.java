/*
 * Reads and writes funeral records, their participants and their change history through database
 * views and stored procedures, and builds DomFuneral, FuneralResult, DomParticipant and
 * DomFuneralHistory objects from the result sets. Each method opens its own connection from
 * Session and closes it before returning. Each write runs a stored procedure, rolls back and
 * rethrows on SQLException, and commits otherwise. create, modify and search bind long positional
 * parameter lists whose order must match the procedure or function signature exactly.
 * setParticipants reads the stored participants through getParticipants, then deletes, creates or
 * modifies entries through MParticipant so that the stored list matches the given one.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomFuneral;
import eelk.koguja.lib.model.DomFuneralHistory;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.FuneralExpression;
import eelk.koguja.lib.search.FuneralResult;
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

/**
 * The static lookup helpers need no instance; the IDao methods are reached through instance().
 */
public class MFuneral implements IDao<DomFuneral, FuneralExpression, FuneralResult> {
	/**
	 * Shared instance, created on the first instance() call and returned unchanged by every later
	 * call.
	 */
	private static MFuneral theInstance;

	private DataSource dataSource;

	private MFuneral() {

	}

	public static MFuneral instance() {
		if (theInstance == null) {
			theInstance = new MFuneral();

		}
		return theInstance;
	}

	@Override
	public void setDataSource(DataSource ds) {
		this.dataSource = ds;
	}

	/**
	 * Finds a funeral that is not yet linked to a person record by matching the event date and the
	 * person's last name, first name and birth date. It returns the first matching row, or null
	 * when no row matches. The query has no ORDER BY, so the database decides which row comes
	 * first when several match.
	 */
	public static DomFuneral getFuneralForPerson(Date eventDate, DomPerson person) throws SQLException {
		DomFuneral result = null;
		String sql = "SELECT *" +
				" FROM v_my_funerals" +
				" WHERE person_id IS NULL" +
				" AND event_date = ?" +
				" AND person_lastname = ?" +
				" AND person_firstname = ?" +
				" AND person_birthdate = ?";
		try (Connection connection = Session.sconnection(); PreparedStatement ps = Session.prepareStatement(connection, sql)) {
			int id = 0;
			ps.setDate(++id, eventDate);
			ps.setString(++id, person.getLastName());
			ps.setString(++id, person.getFirstName());
			ps.setDate(++id, person.getBirthDate());
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				result = new DomFuneral(rs);
			}
			rs.close();
		}
		return result;
	}

	/**
	 * Returns the funeral linked to the person that has the latest event_date, or null when the
	 * person has none.
	 */
	public static DomFuneral getFuneralForPerson(int personId) throws SQLException {
		DomFuneral result = null;
		String sql = "SELECT *" +
				" FROM v_my_funerals" +
				" WHERE person_id = ?" +
				" ORDER BY event_date DESC";
		try (Connection connection = Session.sconnection(); PreparedStatement ps = Session.prepareStatement(connection, sql)) {
			int id = 0;
			ps.setInt(++id, personId);
			ResultSet rs = ps.executeQuery();
			// latest funeral first
			if (rs.next()) {
				result = new DomFuneral(rs);
			}

			rs.close();
		}
		return result;
	}

	/**
	 * Reloads the stored copy with get and compares modified_on to find out whether the stored
	 * copy changed after the given in-memory one. A null argument or a record that no longer
	 * exists gives false. Equal timestamps also give false, so only a strictly later stored time
	 * counts. Example: local 10:00 and stored 10:05 give true.
	 */
	public static boolean isDirty(DomFuneral funeral) throws SQLException {
		if (funeral == null) {
			return false;
		}
		DomFuneral f = null;
		try {
			f = MFuneral.instance().get(funeral.getId());
		} catch (ObjectNotFound e) {
			return false;
		}

		if (funeral.getModified_on().before(f.getModified_on())) {
			return true;
		}

		return false;
	}

	/**
	 * Calls the database function for the next document number of a congregation and returns it as
	 * a string. setObject with Types.INTEGER lets a null congregation pass through as SQL NULL.
	 */
	public static String getNextDocNr(Integer congregation) throws SQLException {
		String result = null;
		String sql = "{?=call get_next_funeral_doc_nr(?)}";
		try (Connection connection = Session.sconnection(); CallableStatement cs = Session.prepareCall(connection, sql)) {
			int id = 0;
			id++;
			cs.registerOutParameter(id, Types.VARCHAR);
			id++;
			cs.setObject(id, congregation, Types.INTEGER);
			cs.execute();
			result = cs.getString(1);
		}
		return result;
	}

	/**
	 * Inserts a funeral through create_funeral and commits on success. It returns the procedure's
	 * result and also writes that value into funeral as its id when the procedure returned
	 * non-null.
	 */
	@Override
	public int create(DomFuneral funeral) throws SQLException {
		int result = 0;
		// The nested get_next_funeral_doc_nr computes the document number inside the same call. So
		// parameter 2 is the session congregation, parameter 3 is the argument of the nested
		// function, and parameter 4 is the next create_funeral argument.
		String sql = "{?=call create_funeral(?, (select get_next_funeral_doc_nr(?)),?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
		try (
				Connection connection = Session.sconnection();) {
			try (CallableStatement cs = Session.prepareCall(connection, sql);) {
				int id = 0;
				id++;
				cs.registerOutParameter(id, Types.INTEGER);
				id++;
				cs.setInt(id, Session.current().getCongregation().getId());
				// The funeral's own congregation id fills both parameter 3 and parameter 4, so the
				// document number comes from that congregation. When the id is null, both
				// parameters are bound as NULL.
				if (funeral.getCongregationId() == null) {
					id++;
					cs.setNull(id, Types.INTEGER);
					id++;
					cs.setNull(id, Types.INTEGER);
				} else {
					id++;
					cs.setInt(id, funeral.getCongregationId());
					id++;
					cs.setInt(id, funeral.getCongregationId());
				}

				id++;
				cs.setString(id, funeral.getCongregationName());
				id++;
				cs.setDate(id, funeral.getApplicationDate());
				// Nullable Integer and Boolean fields need setNull with an explicit type, because
				// setInt and setBoolean take primitives and unboxing a null would throw.
				if (funeral.getState() == null) {
					id++;
					cs.setNull(id, Types.INTEGER);
				} else {
					id++;
					cs.setInt(id, funeral.getState());
				}

				id++;
				cs.setDate(id, funeral.getEventDate());
				id++;
				cs.setDate(id, funeral.getEventFuzzyDate());
				id++;
				cs.setTime(id, funeral.getEventStart());
				id++;
				cs.setTime(id, funeral.getEventEnd());
				id++;
				cs.setString(id, funeral.getScripturalPassage());
				id++;
				cs.setString(id, funeral.getLegitimation());
				if (funeral.getOffciantId() == null) {
					id++;
					cs.setNull(id, Types.INTEGER);
				} else {
					id++;
					cs.setInt(id, funeral.getOffciantId());
				}

				if (funeral.getLocationId() == null) {
					id++;
					cs.setNull(id, Types.INTEGER);
				} else {
					id++;
					cs.setInt(id, funeral.getLocationId());
				}

				id++;
				cs.setString(id, funeral.getComment());
				if (funeral.getPersonId() == null) {
					id++;
					cs.setNull(id, Types.INTEGER);
				} else {
					id++;
					cs.setInt(id, funeral.getPersonId());
				}

				id++;
				cs.setDate(id, funeral.getDeathDate());
				id++;
				cs.setString(id, funeral.getDeathPlace());
				id++;
				cs.setString(id, funeral.getDeathCertNo());
				id++;
				cs.setString(id, funeral.getDeathReason());
				if (funeral.getBurialPermission() == null) {
					id++;
					cs.setNull(id, Types.BOOLEAN);
				} else {
					id++;
					cs.setBoolean(id, funeral.getBurialPermission());
				}

				id++;
				cs.setDate(id, funeral.getCremationTime());
				id++;
				cs.setDate(id, funeral.getBurialTime());
				id++;
				cs.setString(id, funeral.getGraveLocation());
				if (funeral.getIsReburial() == null) {
					id++;
					cs.setNull(id, Types.BOOLEAN);
				} else {
					id++;
					cs.setBoolean(id, funeral.getIsReburial());
				}

				id++;
				cs.setString(id, funeral.getBook());
				id++;
				cs.setString(id, funeral.getPage());
				id++;
				cs.setString(id, funeral.getModifiedComment());
				cs.execute();
				// getInt gives 0 for SQL NULL, so getObject decides whether the value is a real id
				// before it is stored on funeral. The method still returns the 0.
				result = cs.getInt(1);
				if (cs.getObject(1) != null) {
					funeral.setId(result);
				}

			} catch (SQLException e) {
				// Roll back before rethrowing so the failed call leaves nothing pending on the
				// connection. The commit below runs only after the statement executed and closed
				// without error.
				connection.rollback();
				throw e;
			}
			connection.commit();
		}
		return result;
	}

	/**
	 * Updates a funeral through modify_funeral, binding the fields in the same order as create.
	 * Here the record id is the first input, and there is one congregation slot because no
	 * document number is generated.
	 */
	@Override
	public void modify(DomFuneral funeral) throws SQLException {
		String sql = "{?=call modify_funeral(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
		try (
				Connection connection = Session.sconnection();) {
			try (CallableStatement cs = Session.prepareCall(connection, sql);) {
				int id = 0;
				id++;
				cs.registerOutParameter(id, Types.INTEGER);
				id++;
				cs.setInt(id, funeral.getId());
				id++;
				cs.setInt(id, Session.current().getCongregation().getId());
				if (funeral.getCongregationId() == null) {
					id++;
					cs.setNull(id, Types.INTEGER);
				} else {
					id++;
					cs.setInt(id, funeral.getCongregationId());
				}

				id++;
				cs.setString(id, funeral.getCongregationName());
				id++;
				cs.setDate(id, funeral.getApplicationDate());
				if (funeral.getState() == null) {
					id++;
					cs.setNull(id, Types.INTEGER);
				} else {
					id++;
					cs.setInt(id, funeral.getState());
				}

				id++;
				cs.setDate(id, funeral.getEventDate());
				id++;
				cs.setDate(id, funeral.getEventFuzzyDate());
				id++;
				cs.setTime(id, funeral.getEventStart());
				id++;
				cs.setTime(id, funeral.getEventEnd());
				id++;
				cs.setString(id, funeral.getScripturalPassage());
				id++;
				cs.setString(id, funeral.getLegitimation());
				if (funeral.getOffciantId() == null) {
					id++;
					cs.setNull(id, Types.INTEGER);
				} else {
					id++;
					cs.setInt(id, funeral.getOffciantId());
				}

				if (funeral.getLocationId() == null) {
					id++;
					cs.setNull(id, Types.INTEGER);
				} else {
					id++;
					cs.setInt(id, funeral.getLocationId());
				}

				id++;
				cs.setString(id, funeral.getComment());
				if (funeral.getPersonId() == null) {
					id++;
					cs.setNull(id, Types.INTEGER);
				} else {
					id++;
					cs.setInt(id, funeral.getPersonId());
				}

				id++;
				cs.setDate(id, funeral.getDeathDate());
				id++;
				cs.setString(id, funeral.getDeathPlace());
				id++;
				cs.setString(id, funeral.getDeathCertNo());
				id++;
				cs.setString(id, funeral.getDeathReason());
				if (funeral.getBurialPermission() == null) {
					id++;
					cs.setNull(id, Types.BOOLEAN);
				} else {
					id++;
					cs.setBoolean(id, funeral.getBurialPermission());
				}

				id++;
				cs.setDate(id, funeral.getCremationTime());
				id++;
				cs.setDate(id, funeral.getBurialTime());
				id++;
				cs.setString(id, funeral.getGraveLocation());
				if (funeral.getIsReburial() == null) {
					id++;
					cs.setNull(id, Types.BOOLEAN);
				} else {
					id++;
					cs.setBoolean(id, funeral.getIsReburial());
				}

				id++;
				cs.setString(id, funeral.getBook());
				id++;
				cs.setString(id, funeral.getPage());
				id++;
				cs.setString(id, funeral.getModifiedComment());
				cs.execute();
			} catch (SQLException e) {
				connection.rollback();
				throw e;
			}
			connection.commit();
		}
	}

	/**
	 * Loads one funeral from v_my_funerals by id. When no row matches, it throws ObjectNotFound
	 * instead of returning null, and isDirty relies on that.
	 */
	@Override
	public DomFuneral get(int objectID) throws SQLException, ObjectNotFound {
		DomFuneral result = null;
		String sql = "SELECT * FROM v_my_funerals WHERE id = ?";
		try (Connection connection = Session.sconnection(); PreparedStatement ps = Session.prepareStatement(connection, sql)) {
			int id = 0;
			ps.setInt(++id, objectID);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				result = new DomFuneral(rs);
			}

			rs.close();
		}
		if (result == null) {
			throw new ObjectNotFound(objectID);
		}
		return result;
	}

	/**
	 * Deletes through delete_funeral, passing the session congregation as the second argument. It
	 * rolls back and rethrows on failure and commits otherwise.
	 */
	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound {
		String sql = "{call delete_funeral(?, ?)}";
		try (Connection connection = Session.sconnection()) {
			try (CallableStatement cs = Session.prepareCall(connection, sql);) {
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

	/**
	 * Runs the f_search_funeral table function with the expression's 20 criteria in that
	 * function's parameter order. It selects the columns that FuneralResult.getFields names and
	 * maps the rows with FuneralResult.fromResultSet.
	 */
	@Override
	public List<FuneralResult> search(FuneralExpression e) throws SQLException {
		List<FuneralResult> list = null;

		String sql = "SELECT " + FuneralResult.getFields() + "  FROM f_search_funeral(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		try (Connection connection = Session.sconnection(); PreparedStatement ps = Session.prepareStatement(connection, sql)) {
			int id = 0;
			id++;
			ps.setString(id, Util.emptyToNull(e.documentNumberFrom.getValue()));
			id++;
			ps.setString(id, Util.emptyToNull(e.documentNumberTo.getValue()));
			id++;
			// setObject with Types.INTEGER accepts a null Integer, which setInt could not, so
			// unset criteria reach the function as NULL.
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
			// Participant names pass through Util.emptyToNull before metaToDb, but the person names above go
			// straight to metaToDb.
			ps.setString(id, Util.metaToDb(Util.emptyToNull(e.participantFirstName.getValue())));
			id++;
			ps.setString(id, Util.metaToDb(Util.emptyToNull(e.participantLastName.getValue())));
			ResultSet rs = ps.executeQuery();

			list = FuneralResult.fromResultSet(rs);
			rs.close();
		}

		return list;
	}

	/**
	 * Loads the stored participants of one funeral from v_funerals_participants.
	 * MParticipant.fromResultSet reads only the listed columns.
	 */
	public List<DomParticipant> getParticipants(Integer funeralId) throws SQLException {
		List<DomParticipant> result = null;
		String sql = "SELECT * FROM v_funerals_participants WHERE funeral_id = ?";
		try (Connection connection = Session.sconnection(); PreparedStatement ps = Session.prepareStatement(connection, sql)) {
			int id = 0;
			ps.setInt(++id, funeralId);
			ResultSet rs = ps.executeQuery();

			result = MParticipant.fromResultSet(rs, Util.createStringSet("id", "funeral_id", "person_id", "role_id", "person_firstname", "person_lastname", "person_deathdate"));

			rs.close();
		}
		return result;

	}

	/**
	 * Brings the stored participants of a funeral in line with lstParts. Stored entries missing
	 * from lstParts are deleted first. Then entries not yet stored are created, and stored entries
	 * whose fields differ are modified. Membership is tested with contains, so it follows
	 * DomParticipant.equals.
	 */
	public void setParticipants(Integer funeralId, List<DomParticipant> lstParts) throws SQLException {
		List<DomParticipant> lst = getParticipants(funeralId);
		// MParticipant runs these call strings; each one must match its procedure's parameter
		// count.
		String insSql = "{?=call create_funeral_participant(?, ?, ?, ?)}";
		String modSql = "{call modify_funeral_participant(?, ?, ?, ?, ?)}";
		String delSql = "{call delete_funeral_participant(?, ?)}";

		// deleted only those that are no more in new list 
		for (DomParticipant initPart : lst) {
			if (!lstParts.contains(initPart)) {
				MParticipant.instance().deleteParticipant(initPart, delSql, funeralId);
			}
		}

		for (DomParticipant part : lstParts) {
			if (!lst.contains(part)) {
				MParticipant.instance().createParticipant(funeralId, part, insSql);
			} else {
				// already stored; modify only if its fields changed
				for (DomParticipant initPart : lst) {
					// Scans the stored entries in order. The scan stops with no change at the
					// first entry whose fields all equal part, or it modifies at the first entry
					// that equals part. Example: stored A with role 2 and new A with role 3, where
					// equals holds but hasEqualFields fails, lead to one modify call.
					if (initPart.hasEqualFields(part)) {
						break;
					} else if (initPart.equals(part)) {
						MParticipant.instance().modifyParticipant(funeralId, part, modSql);
						break;
					}
				}
			}
		}

	}

	/**
	 * Returns every history row for a funeral from v_my_funerals_history, each built from the
	 * listed columns. The list is created before the query, so no rows gives an empty list, not
	 * null.
	 */
	public List<DomFuneralHistory> getFuneralHistory(int funeralId) throws SQLException {
		List<DomFuneralHistory> result = null;
		String sql = " SELECT * FROM v_my_funerals_history WHERE funeral_id = ? ";
		try (Connection connection = Session.sconnection(); PreparedStatement ps = Session.prepareStatement(connection, sql)) {
			int id = 0;
			ps.setObject(++id, funeralId, Types.INTEGER);
			result = new ArrayList<DomFuneralHistory>();
			ResultSet rs = ps.executeQuery();
			Set<String> cols = Util.createStringSet(
					"id", "funeral_id", "congregation_id", "congregation_name", "application_date", "state", "event_date", "event_date_fuzzy_end",
					"event_start", "event_end", "donation_id", "scriptural_passage", "legitimation", "officiant_id",
					"location_id", "comment", "person_id", "person_firstname", "person_lastname", "person_birthdate",
					"person_code", "death_time", "death_place", "death_cert_no", "death_reason", "burial_permission",
					"cremation_time", "burial_time", "grave_location", "is_reburial", "modified_comment", "modified_on",
					"modified_by", "deleted");

			while (rs.next()) {
				result.add(new DomFuneralHistory(rs, cols));
			}
			rs.close();

		}
		return result;
	}
}
