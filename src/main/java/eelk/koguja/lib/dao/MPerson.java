/*
 * Reads and writes person records and their linked data (addresses, attributes, congregation
 * access, events, revision history, relatives, citizenship, congregation and marital status)
 * through database views, set-returning functions and stored procedures, turning each result row
 * into a model object. Each query method opens its own connection from Session.sconnection() and
 * closes it with try-with-resources, and most writing methods commit on that connection after the
 * call, rolling back and rethrowing on failure. Rows become objects by passing the ResultSet,
 * often with a set of column names, to model constructors, with fromResultSet as the shared loop
 * for DomPerson. The IDao operations run on a lazily created singleton, while many list and sync
 * helpers are static. Parameters are bound positionally with a running counter, so setter order
 * must match placeholder order in the SQL.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomAttribute;
import eelk.koguja.lib.model.DomCongregationPerson;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomPersonAddress;
import eelk.koguja.lib.model.DomPersonEventHistory;
import eelk.koguja.lib.model.DomPersonHistory;
import eelk.koguja.lib.model.DomPersonWithRelationType;
import eelk.koguja.lib.model.DomShortEvent;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.PersonExpression;
import eelk.koguja.lib.search.PersonResult;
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

public class MPerson implements IDao<DomPerson, PersonExpression, PersonResult>
{
	/**
	 * Single shared instance, created on the first call to instance() and returned by every later
	 * call.
	 */
	static private MPerson theInstance = null;
	private javax.sql.DataSource dataSource;

	protected MPerson()
	{
	}

	/**
	 * Creates the instance on first use; instance methods such as get, exists and
	 * getPersonsActiveAddress are reached through it, including from the static isDirty and from
	 * modify.
	 */
	static public MPerson instance()
	{
		if (theInstance == null)
			theInstance = new MPerson();

		return theInstance;
	}

	@Override
	public void setDataSource(javax.sql.DataSource ds)
	{
		dataSource = ds;
	}

	/**
	 * Lists persons, which may be displayed to certain congregation
	 * 
	 * @param firstName
	 * @param lastName
	 * @param date
	 * @param code
	 * @param all
	 * @return List of basic DomPerson objects
	 * @throws SQLException
	 */
	public static List<DomPerson> listPublicPersons(String firstName, String lastName, java.sql.Date date, String code, boolean all)
			throws SQLException
	{
		// Chooses between two search functions by the all flag: f_search_all_persons takes five
		// parameters, while f_search_cong_access_persons takes a sixth, the current congregation
		// id.
		List<DomPerson> lst = null;
		String sql;
		// Example: lastName "Ann" is bound as "%Ann%" when all is false, and as "Ann" when all is
		// true.
		if (!all)
		{
			// Only the congregation-restricted search wraps the names for substring matching; the
			// all-persons search passes them through as given. Util.nullToEmpty is applied only on this
			// path.
			firstName = "%" + Util.nullToEmpty(firstName) + "%";
			lastName = "%" + Util.nullToEmpty(lastName) + "%";
		}
		sql = "SELECT id, firstname, lastname, birthdate, deathdate, code, sex FROM "
				+ (all ? "f_search_all_persons(?, ?, ?, ?, ?)" : "f_search_cong_access_persons(?, ?, ?, ?, ?, ?)");

		try (Connection connection = Session.sconnection(); PreparedStatement ps = Session.prepareStatement(connection, sql))
		{
			int id = 0;
			ps.setString(++id, firstName);
			ps.setString(++id, lastName);
			ps.setDate(++id, date);
			ps.setString(++id, code);
			// The fifth argument is bound as SQL NULL in both searches.
			ps.setNull(++id, java.sql.Types.INTEGER);

			if (!all) // set allowed cong_id
				ps.setInt(++id, Session.congregation().getId());

			// Only the seven listed columns are read into each DomPerson; the ResultSet is closed
			// here, the statement and connection by try-with-resources.
			ResultSet rs = ps.executeQuery();
			lst = fromResultSet(rs, Util.createStringSet("id", "firstname", "lastname", "birthdate", "deathdate", "code", "sex"));
			rs.close();
		}
		return lst;
	}

	/**
	 * Convenience overload that runs the all-persons search with "%" for first name, last name and
	 * code and a null date.
	 */
	public static List<DomPerson> listPublicPersons() throws SQLException
	{
		return listPublicPersons("%", "%", null, "%", true);
	}

	public static List<DomPerson> listPublicPersonsWithAddress(Integer address_id) throws SQLException
	{
		// Lists persons linked to one address through f_get_address_persons, reading only id and
		// names; address_id is unboxed by setInt, so a null argument throws before any query runs.
		List<DomPerson> lst = null;
		String sql = "SELECT id, firstname, lastname FROM f_get_address_persons(?);";
		try (Connection connection = Session.sconnection(); PreparedStatement ps = Session.prepareStatement(connection, sql))
		{
			int id = 0;
			ps.setInt(++id, address_id);
			ResultSet rs = ps.executeQuery();
			lst = fromResultSet(rs, Util.createStringSet("id", "firstname", "lastname"));
			rs.close();
		}
		return lst;
	}

	public static List<DomCongregationPerson> listCongregationPersons(int PersonId, boolean authorized) throws SQLException
	{
		List<DomCongregationPerson> lst = new ArrayList<DomCongregationPerson>();
		// The same column set drives both the SELECT list and the DomCongregationPerson
		// constructor, so a column added here appears in the query and in the mapping together.
		Set<String> cols = Util.createStringSet("congregation_id", "congregation_name", "person_id", "read_access", "write_access",
				"admin_access");
		// Rows are filtered on read_access equal to the authorized flag, so passing false lists
		// the congregations where the person has no read access.
		String sql = " SELECT " + Util.setToStr(cols)
				+ " FROM v_cong_person_access "
				+ " WHERE person_id = ? "
				+ " AND read_access = ?";
		ResultSet rs = null;

		try (Connection connection = Session.sconnection(); PreparedStatement ps = Session.prepareStatement(connection, sql))
		{
			int id = 0;
			ps.setObject(++id, PersonId, java.sql.Types.INTEGER);
			ps.setBoolean(++id, authorized);
			rs = ps.executeQuery();
			while (rs.next())
				lst.add(new DomCongregationPerson(rs, cols));

			if (rs != null)
				rs.close();
		}
		return lst;
	}

	public static void setCongPersonAccess(List<DomCongregationPerson> list) throws SQLException
	{
		// Runs set_cong_person once per entry, reusing one CallableStatement with fresh parameters
		// each time, and commits once after the loop.
		String sql = "{?=call set_cong_person(?, ?, ?)}";

		Integer permission = null;
		try (Connection connection = Session.sconnection())
		{
			try (CallableStatement cs = Session.prepareCall(connection, sql))
			{
				for (DomCongregationPerson object : list)
				{
					int id = 0;
					cs.registerOutParameter(++id, java.sql.Types.INTEGER);
					cs.setObject(++id, object.getCongregationId(), java.sql.Types.INTEGER);
					cs.setObject(++id, object.getPersonId(), java.sql.Types.INTEGER);
					// The bound permission is the highest level granted: admin gives 2, write 1,
					// read 0, and none leaves null. Example: read and write set without admin
					// yields 1.
					permission = null;
					if (object.isReadAccess())
						permission = 0;
					if (object.isWriteAccess())
						permission = 1;
					if (object.isAdminAccess())
						permission = 2;

					cs.setObject(++id, permission, java.sql.Types.INTEGER);
					cs.execute();
				}
			}
			// Reached only after every entry has executed; an exception from execute leaves the
			// block before the commit.
			connection.commit();
		}
	}

	/**
	 * Lists events most related to a particular person
	 * 
	 * @param personId
	 * @return List of DomShortEvent objects
	 * @throws SQLException
	 * @throws ObjectNotFound
	 */
	public static List<DomShortEvent> listEvents(int personId) throws SQLException, ObjectNotFound
	{
		// Each row of v_all_events for the person becomes a DomShortEvent built from five columns;
		// a person with no events gives an empty list.
		List<DomShortEvent> lst = new ArrayList<DomShortEvent>();
		String sql = "SELECT id, state, type, event_date, event_date_fuzzy_end FROM v_all_events WHERE person_id = ?";
		ResultSet rs = null;

		try (Connection connection = Session.sconnection(); PreparedStatement ps = Session.prepareStatement(connection, sql))
		{
			int id = 0;

			ps.setObject(++id, personId, java.sql.Types.INTEGER);
			rs = ps.executeQuery();
			Set<String> cols = Util.createStringSet("id", "state", "type", "event_date", "event_date_fuzzy_end");
			while (rs.next())
				lst.add(new DomShortEvent(rs, cols));

			if (rs != null)
				rs.close();
		}
		return lst;
	}

	public static List<DomPersonEventHistory> listEventHistory(int personId) throws SQLException, ObjectNotFound
	{
		// Each row of v_all_person_history for the person becomes a DomPersonEventHistory built
		// from the four selected columns; no rows gives an empty list.
		List<DomPersonEventHistory> lst = new ArrayList<DomPersonEventHistory>();
		String sql = " SELECT event_type, time_type, event_date, target_name "
				+ " FROM v_all_person_history WHERE person_id = ?";

		ResultSet rs = null;

		try (Connection connection = Session.sconnection(); PreparedStatement ps = Session.prepareStatement(connection, sql))
		{
			int id = 0;

			ps.setObject(++id, personId, java.sql.Types.INTEGER);
			rs = ps.executeQuery();
			Set<String> cols = Util.createStringSet("event_type", "time_type", "event_date", "target_name");
			while (rs.next())
				lst.add(new DomPersonEventHistory(rs, cols));

			if (rs != null)
				rs.close();
		}
		return lst;
	}

	/**
	 * Returns list of the target person's revisions.
	 * 
	 * @param personId
	 * @return List of DomPersonHistory objects
	 * @throws SQLException
	 */
	public static List<DomPersonHistory> getPersonHistory(int personId) throws SQLException
	{
		// Every column is selected, but DomPersonHistory is built from the listed column set; each
		// row is one stored revision of the person.
		List<DomPersonHistory> result = new ArrayList<DomPersonHistory>();
		String sql = " SELECT * FROM v_my_persons_history WHERE person_id = ? ";

		try (Connection connection = Session.sconnection(); PreparedStatement ps = Session.prepareStatement(connection, sql))
		{
			int id = 0;
			ps.setObject(++id, personId, java.sql.Types.INTEGER);

			ResultSet rs = ps.executeQuery();
			Set<String> cols = Util.createStringSet("id", "person_id", "firstname", "lastname", "code", "sex", "birthplace",
					"birthdate", "birthdate_fuzzy_end", "deathdate", "deathdate_fuzzy_end", "membercard", "profession", "email",
					"link", "phone", "nationality_id", "religion_id", "comment", "modified_comment", "modified_on", "modified_by",
					"deleted");
			while (rs.next())
				result.add(new DomPersonHistory(rs, cols));

			rs.close();
		}
		return result;
	}

	/**
	 * Consumes the ResultSet from its current position to the end, one DomPerson per row built
	 * from the given field set. It does not close the ResultSet, which stays the caller's job, and
	 * an empty ResultSet gives an empty list.
	 */
	public static List<DomPerson> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException
	{
		List<DomPerson> result = new ArrayList<DomPerson>();
		while (rs.next())
			result.add(new DomPerson(rs, fields));
		return result;
	}

	public static List<DomPersonAddress> getPersonAddresses(int personId) throws SQLException
	{
		// The list is created only after the parameter is bound, so a failing query propagates its
		// exception and returns no list; an empty result gives an empty list.
		List<DomPersonAddress> result = null;
		String sql = "SELECT * FROM v_persons_address WHERE person_id = ?";
		try (Connection connection = Session.sconnection(); PreparedStatement ps = Session.prepareStatement(connection, sql))
		{
			int id = 0;
			ps.setInt(++id, personId);
			result = new ArrayList<DomPersonAddress>();
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				result.add(new DomPersonAddress(rs));
			rs.close();
		}
		return result;

	}

	/**
	 * Validates the list of the person's addresses agains the database list, inserts new, modifies the changed. Removes
	 * missing.
	 * 
	 * @param personId
	 * @param addresses
	 * @throws SQLException
	 */
	public static void setPersonAddresses(int personId, List<DomPersonAddress> addresses) throws SQLException
	{
		// Reconciles in two passes against the stored list, matching by getAddress().equals: the
		// first pass creates or modifies given entries, the second deletes stored ones no longer
		// given.
		List<DomPersonAddress> lst = getPersonAddresses(personId);
		for (DomPersonAddress current : addresses)
		{
			// Example: stored A and B, given A with a changed validity period plus C: A is
			// modified, C is created with this personId, and B is deleted by its stored id.
			boolean isNew = true;
			for (DomPersonAddress prev : lst)
				if (current.getAddress().equals(prev.getAddress()))
				{
					isNew = false;
					// A matched address is written only when its validity period differs; an
					// unchanged match causes no call.
					if (!current.hasEqualValidityPeriod(prev))
						MPersonAddress.instance().modify(current);
					break;
				}
			// Matching is only against the stored list, so two given entries with the same new
			// address both count as new and each is created.
			if (isNew)
			{
				current.setPersonId(personId);
				MPersonAddress.instance().create(current);
			}
		}

		// Second pass: any stored address with no equal address in the given list is removed.
		for (DomPersonAddress prev : lst)
		{
			boolean removed = true;
			for (DomPersonAddress current : addresses)
				if (prev.getAddress().equals(current.getAddress()))
				{
					removed = false;
					break;
				}
			if (removed)
				MPersonAddress.instance().delete(prev.getId());
		}
	}

	/**
	 * Returns specified person's attributes.
	 * 
	 * @param personId
	 * @return List of DomAttribute objects belong to a given person
	 * @throws SQLException
	 */
	public static List<DomAttribute> getAttributes(int personId) throws SQLException
	{
		// Each row of v_person_attributes for the person becomes a DomAttribute; no rows gives an
		// empty list.
		List<DomAttribute> result = new ArrayList<DomAttribute>();
		String sql = "SELECT * FROM v_person_attributes WHERE person_id = ?";
		try (Connection connection = Session.sconnection(); PreparedStatement ps = Session.prepareStatement(connection, sql))
		{
			int id = 0;
			ps.setInt(++id, personId);

			ResultSet rs = ps.executeQuery();
			while (rs.next())
				result.add(new DomAttribute(rs));
			rs.close();
		}
		return result;
	}

	public static String getAge(DomPerson person)
	{
		// A missing fuzzy end falls back to the exact date, so with no fuzzy ends both ages below
		// come from the same pair of dates.
		java.util.Date birth = person.getBirthDate();
		java.util.Date birthFuzzyEnd;
		if (person.getBirthDateFuzzyEnd() != null)
		{
			birthFuzzyEnd = person.getBirthDateFuzzyEnd();
		}
		else
		{
			birthFuzzyEnd = birth;
		}
		java.util.Date death = person.getDeathDate();
		java.util.Date deathFuzzyEnd;
		if (person.getDeathDateFuzzyEnd() != null)
		{
			deathFuzzyEnd = person.getDeathDateFuzzyEnd();
		}
		else
		{
			deathFuzzyEnd = death;
		}
		// The youngest possible age pairs the latest birth with the earliest death; the oldest
		// pairs the earliest birth with the latest death. Example: if Util.age gives 49 for the
		// first pair and 50 for the second, the result is "49-50"; equal values give one number
		// such as "50".
		int youngest = Util.age(birthFuzzyEnd, death);
		int oldest = Util.age(birth, deathFuzzyEnd);
		if (youngest == oldest)
			return "" + youngest;
		return youngest + "-" + oldest;
	}

	public static void setAttributes(int personId, List<DomAttribute> attributes) throws SQLException
	{
		// Diffs the given list against the stored one with contains, so DomAttribute equality
		// decides matches; new ones are added, missing ones removed, both phases on one connection
		// with a single commit at the end.
		List<DomAttribute> old = getAttributes(personId);
		String sql = "{call add_person_attribute(?, ?, ?)}";
		try (Connection connection = Session.sconnection())
		{
			try (CallableStatement cs = Session.prepareCall(connection, sql))
			{
				// Person and congregation ids are bound once; only the third parameter, index id +
				// 1 = 3, changes for each attribute.
				int id = 0;
				cs.setInt(++id, personId);
				cs.setInt(++id, Session.congregation().getId());
				for (DomAttribute attr : attributes)
					if (!old.contains(attr))
					{
						cs.setInt(id + 1, attr.getId());
						cs.execute();
					}
			}
			catch (SQLException e)
			{
				// On failure in the add phase, the work is rolled back and the exception reaches
				// the caller without running the remove phase.
				connection.rollback();
				throw e;
			}
			// The remove phase starts only after every add succeeded; a failure here also rolls
			// back on this connection before rethrowing.
			sql = "{call remove_person_attribute(?, ?, ?)}";
			try (CallableStatement cs = Session.prepareCall(connection, sql))
			{
				int id = 0;
				cs.setInt(++id, personId);
				cs.setInt(++id, Session.congregation().getId());
				for (DomAttribute attr : old)
					if (!attributes.contains(attr))
					{
						cs.setInt(id + 1, attr.getId());
						cs.execute();
					}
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
	 * Checks whether the passed person was modified in the database after it was selected.
	 * 
	 * @param person
	 * @return a true value in case of modification
	 * @throws SQLException
	 */
	public static boolean isDirty(DomPerson person) throws SQLException
	{
		// A null person and a person no longer found through get both count as not dirty.
		if (person == null)
			return false;
		DomPerson p = null;
		try
		{
			p = MPerson.instance().get(person.getId());
		}
		catch (ObjectNotFound e)
		{
			return false;
		}
		// True only when the stored modified_on is later than the held one and modified_by
		// differs, so a later change by the same user is not reported. Example: held 10:00 by user
		// X, stored 10:05 by user Y gives true; stored 10:05 by user X gives false.
		return person.getModified_on().before(p.getModified_on()) && !person.getModified_by().equals(p.getModified_by());
	}

	/**
	 * Creates a new person.
	 * 
	 * @param object
	 *            Person parameters
	 * @return personId
	 * @throws SQLException
	 */
	@Override
	public int create(DomPerson object) throws SQLException
	{
		// Placeholder 1 receives the new person id; the 23 inputs follow in the order
		// create_person expects, so inserting a field means shifting every later setter.
		int result = 0;
		String sql = "{?=call create_person(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
		try (Connection connection = Session.sconnection())
		{
			try (CallableStatement cs = Session.prepareCall(connection, sql))
			{
				int id = 0;
				cs.registerOutParameter(++id, Types.INTEGER);
				if (Session.current().getCongregation().getId() >= 0) // negative id: no congregation
					cs.setInt(++id, Session.current().getCongregation().getId());
				else
					cs.setNull(++id, Types.INTEGER);

				cs.setString(++id, object.getFirstName());
				cs.setString(++id, object.getLastName());
				cs.setString(++id, object.getMaidenName());
				cs.setString(++id, object.getCode());
				// Nullable Integer fields use setNull when absent, since setInt takes a primitive
				// and unboxing null would throw.
				if (object.getSex() != null)
					cs.setInt(++id, object.getSex());
				else
					cs.setNull(++id, Types.INTEGER);

				cs.setString(++id, object.getBirthPlace());
				cs.setDate(++id, object.getBirthDate());
				cs.setDate(++id, object.getBirthDateFuzzyEnd());
				cs.setDate(++id, object.getDeathDate());
				cs.setDate(++id, object.getDeathDateFuzzyEnd());
				cs.setString(++id, object.getMembercard());
				if (object.getMaritalStatus() != null)
					cs.setInt(++id, object.getMaritalStatus());
				else
					cs.setNull(++id, Types.INTEGER);

				cs.setString(++id, object.getProfession());
				cs.setString(++id, object.getEmail());
				cs.setString(++id, object.getLink());
				cs.setString(++id, object.getPhone());
				if (object.getNationalityId() != null)
					cs.setInt(++id, object.getNationalityId());
				else
					cs.setNull(++id, Types.INTEGER);
				if (object.getReligionId() != null)
					cs.setInt(++id, object.getReligionId());
				else
					cs.setNull(++id, Types.INTEGER);
				cs.setString(++id, object.getComment());
				cs.setString(++id, object.getBook());
				cs.setString(++id, object.getPage());
				cs.setString(++id, object.getModifiedComment());
				cs.execute();
				// getInt returns 0 for an SQL NULL, so the id is copied to the object only when
				// the function actually returned a value.
				result = cs.getInt(1);
				if (cs.getObject(1) != null)
				{
					object.setId(result);
				}
			}
			catch (SQLException e)
			{
				connection.rollback();
				throw e;
			}
			connection.commit();
		}
		// A return of 0 means create_person gave no id.
		return result;
	}

	/**
	 * Modifies the person.
	 * 
	 * @param object
	 *            Person parameters
	 * @throws SQLException
	 */
	@Override
	public void modify(DomPerson object) throws SQLException
	{
		// Takes two more inputs than create: the person id goes second and the id of the person's
		// active address goes just before the modified comment. The returned value is registered
		// but not read.
		String sql = "{?=call modify_person(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
		try (Connection connection = Session.sconnection())
		{
			try (CallableStatement cs = Session.prepareCall(connection, sql))
			{
				int id = 0;
				cs.registerOutParameter(++id, Types.INTEGER);
				cs.setInt(++id, object.getId());
				// The session congregation id is bound as it is here, without the negative-id
				// check that create applies.
				cs.setInt(++id, Session.current().getCongregation().getId());
				cs.setString(++id, object.getFirstName());
				cs.setString(++id, object.getLastName());
				cs.setString(++id, object.getMaidenName());
				cs.setString(++id, object.getCode());
				if (object.getSex() != null)
					cs.setInt(++id, object.getSex());
				else
					cs.setNull(++id, Types.INTEGER);
				cs.setString(++id, object.getBirthPlace());
				cs.setDate(++id, object.getBirthDate());
				cs.setDate(++id, object.getBirthDateFuzzyEnd());
				cs.setDate(++id, object.getDeathDate());
				cs.setDate(++id, object.getDeathDateFuzzyEnd());
				cs.setString(++id, object.getMembercard());
				if (object.getMaritalStatus() != null)
					cs.setInt(++id, object.getMaritalStatus());
				else
					cs.setNull(++id, Types.INTEGER);
				cs.setString(++id, object.getProfession());
				cs.setString(++id, object.getEmail());
				cs.setString(++id, object.getLink());
				cs.setString(++id, object.getPhone());
				if (object.getNationalityId() != null)
					cs.setInt(++id, object.getNationalityId());
				else
					cs.setNull(++id, Types.INTEGER);
				if (object.getReligionId() != null)
					cs.setInt(++id, object.getReligionId());
				else
					cs.setNull(++id, Types.INTEGER);
				cs.setString(++id, object.getComment());
				cs.setString(++id, object.getBook());
				cs.setString(++id, object.getPage());
				// The active address is looked up through getPersonsActiveAddress on its own
				// connection before the call; null means no active address and is sent as SQL
				// NULL.
				DomAddress mostRecentAddress = MPerson.instance().getPersonsActiveAddress(object.getId());
				if (mostRecentAddress != null)
					cs.setInt(++id, mostRecentAddress.getId());
				else
					cs.setNull(++id, Types.INTEGER);
				cs.setString(++id, object.getModifiedComment());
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
	 * Returns person parameters.
	 * 
	 * @param objectID
	 *            (personId)
	 * @return DomPerson object
	 * @throws SQLException
	 * @throws ObjectNotFound
	 */
	@Override
	public DomPerson get(int objectID) throws SQLException, ObjectNotFound
	{
		// Maps every column of the first row from v_my_persons; no row raises ObjectNotFound
		// carrying the id.
		return get(objectID, "SELECT * FROM v_my_persons WHERE id = ?");
	}

	/**
	 * Deletes person object.
	 * 
	 * @param objectID
	 * @throws SQLException
	 * @throws ObjectNotFound
	 */
	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound
	{
		// Passes the session congregation id along with the person id to delete_person; a failure
		// rolls back and rethrows, success commits.
		String sql = "{call delete_person(?, ?)}";
		try (Connection connection = Session.sconnection())
		{
			try (CallableStatement cs = Session.prepareCall(connection, sql))
			{
				int id = 0;
				cs.setInt(++id, objectID);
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
	 * Returns person, related with specified userId.
	 * 
	 * @param relatedUserId
	 * @return DomPerson object
	 * @throws SQLException
	 * @throws ObjectNotFound
	 */
	public DomPerson getUserRelatedPerson(int relatedUserId) throws SQLException, ObjectNotFound
	{
		// Reuses the private get, so the id bound to the single placeholder is a user id and any
		// ObjectNotFound carries that user id, not a person id.
		String sql = " SELECT p.* " + " FROM v_my_persons p JOIN v_my_users u ON (p.id = u.person_id) " + " WHERE u.id = ?";

		return get(relatedUserId, sql);
	}

	/**
	 * Returns person, related with specified username.
	 * 
	 * @param userName
	 * @return DomPerson object
	 * @throws SQLException
	 * @throws ObjectNotFound
	 */
	public DomPerson getUserRelatedPerson(String userName) throws SQLException, ObjectNotFound
	{
		String sql = " SELECT p.* " + " FROM v_my_persons p JOIN v_my_users u ON (p.id = u.person_id) " + " WHERE u.username = ?";
		DomPerson result = null;
		try (Connection connection = Session.sconnection(); PreparedStatement ps = Session.prepareStatement(connection, sql))
		{
			int id = 0;
			ps.setString(++id, userName);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
				result = new DomPerson(rs);
			rs.close();
		}
		// There is no numeric id to report for a username, so a miss throws ObjectNotFound with 0.
		if (result == null)
			throw new ObjectNotFound(0);

		return result;
	}

	/**
	 * Returns specified person without any accessibility check.
	 * 
	 * @param personId
	 * @return DomPerson object
	 */
	public DomPerson getFromAll(int personId) throws SQLException, ObjectNotFound
	{
		// Reads through f_get_person and maps only seven basic columns, so the returned object
		// lacks the other fields that get fills.
		return get(personId, "SELECT * FROM f_get_person(?)", "id", "firstname", "lastname", "birthdate", "code", "sex",
				"marital_status");
	}

	/**
	 * Selects person by it's id from the specified select query
	 * 
	 * @param objid
	 * @param sql
	 *            select query taking the id as its only parameter
	 * @param fields
	 *            if omitted all fields will be included
	 * @return DomPerson object
	 * @throws SQLException
	 * @throws ObjectNotFound
	 */
	private DomPerson get(int objid, String sql, String... fields) throws SQLException, ObjectNotFound
	{
		// Only the first row is mapped; any further rows are ignored.
		DomPerson result = null;
		try (Connection connection = Session.sconnection(); PreparedStatement ps = Session.prepareStatement(connection, sql))
		{
			int id = 0;
			ps.setInt(++id, objid);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				// No field names selects the full DomPerson constructor; any names restrict
				// mapping to that set.
				result = fields.length == 0 ? new DomPerson(rs) : new DomPerson(rs, Util.createStringSet(fields));
			}
			rs.close();
		}
		if (result == null)
			throw new ObjectNotFound(objid);

		return result;
	}

	public boolean exists(int objectId) throws SQLException
	{
		boolean result = false;
		// check_person is called with false as its second argument; getBoolean maps an SQL NULL
		// result to false.
		String sql = "{?=call check_person(?, ?)}";
		try (Connection connection = Session.sconnection(); CallableStatement cs = Session.prepareCall(connection, sql))
		{
			int id = 0;
			cs.registerOutParameter(++id, Types.BOOLEAN);
			cs.setInt(++id, objectId);
			cs.setBoolean(++id, false);
			cs.execute();
			result = cs.getBoolean(1);
		}
		return result;
	}

	public DomAddress getPersonsActiveAddress(int personId) throws SQLException
	{
		DomAddress result = null;
		// The same column set forms the SELECT list and drives the DomAddress mapping.
		Set<String> cols = Util.createStringSet("id", "county", "country", "city", "street", "house", "postcode", "phone", "comment");
		String sql = " SELECT " + Util.setToStr(cols) + " FROM get_person_address(?)";
		try (Connection connection = Session.sconnection(); PreparedStatement ps = Session.prepareStatement(connection, sql))
		{
			int id = 0;
			ps.setObject(++id, personId, java.sql.Types.INTEGER);
			ResultSet rs = ps.executeQuery();
			rs.next();
			result = new DomAddress(rs, cols);
			// Only the first row of get_person_address is read; an address whose id is 0 is taken
			// as no active address and returned as null.
			if (result.getId() == 0)
				result = null;
			rs.close();
		}
		return result;
	}

	public Integer getCitizenshipId(int person_id) throws ObjectNotFound, SQLException
	{
		// Delegates to getPersonMembership, so a NULL result from get_person_citizenship comes
		// back as null.
		return getPersonMembership("{?=call get_person_citizenship(?)}", person_id);

	}

	public Integer setCitizenship(int person_id, Integer citizenship_id) throws SQLException
	{
		// Returns what set_person_citizenship returns; a null citizenship_id is sent as SQL NULL.
		// Failure rolls back and rethrows, success commits.
		Integer result = 0;
		String sql = "{?=call set_person_citizenship(?, ?)}";
		try (Connection connection = Session.sconnection())
		{
			try (CallableStatement cs = Session.prepareCall(connection, sql))
			{

				int id = 0;
				cs.registerOutParameter(++id, Types.INTEGER);
				cs.setInt(++id, person_id);
				if (citizenship_id != null)
					cs.setInt(++id, citizenship_id);
				else
					cs.setNull(++id, Types.INTEGER);
				cs.execute();
				// An SQL NULL result is returned as null rather than 0.
				result = cs.getObject(1) == null ? null : cs.getInt(1);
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

	public Integer getCongregation(int person_id) throws SQLException
	{
		// Delegates to getPersonMembership, so a NULL result from get_person_cong comes back as
		// null.
		return getPersonMembership("{?=call get_person_cong(?)}", person_id);
	}

	public Integer setCongregation(int person_id, Integer cong_id) throws SQLException
	{
		// Sets the person's congregation through set_person_cong, sending SQL NULL for a null
		// cong_id, and returns the function's result, null when it returns NULL.
		Integer result = 0;
		String sql = "{?=call set_person_cong(?, ?)}";
		try (Connection connection = Session.sconnection())
		{
			try (CallableStatement cs = Session.prepareCall(connection, sql))
			{
				int id = 0;
				cs.registerOutParameter(++id, Types.INTEGER);
				cs.setInt(++id, person_id);
				if (cong_id == null)
					cs.setNull(++id, Types.INTEGER);
				else
					cs.setInt(++id, cong_id);

				cs.execute();
				result = cs.getObject(1) == null ? null : cs.getInt(1);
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

	public void alterPersonCongregations(int oldPersonId, int newPersonId)
	{
		// Moves congregation links from one person id to another through
		// person_cong_change_person.
		String sql = "{call person_cong_change_person(?, ?)}";
		try (Connection connection = Session.sconnection())
		{
			try (CallableStatement cs = Session.prepareCall(connection, sql))
			{
				int id = 0;
				cs.setInt(++id, oldPersonId);
				cs.setInt(++id, newPersonId);

				cs.execute();
			}
			catch (SQLException e)
			{
				connection.rollback();
				// Errors are printed and not thrown, so the method returns normally and callers
				// get no signal of failure.
				e.printStackTrace();
			}
			connection.commit();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	public Integer setMaritalStatus(int person_id, Integer marital_status) throws SQLException
	{
		// Sets the marital status through set_person_marital_status, sending SQL NULL for a null
		// value, and returns the function's result, null when it returns NULL.
		Integer result = 0;
		String sql = "{?=call set_person_marital_status(?, ?)}";
		try (Connection connection = Session.sconnection())
		{
			try (CallableStatement cs = Session.prepareCall(connection, sql))
			{
				int id = 0;
				cs.registerOutParameter(++id, Types.INTEGER);
				cs.setInt(++id, person_id);
				if (marital_status == null)
					cs.setNull(++id, Types.INTEGER);
				else
					cs.setInt(++id, marital_status);
				cs.execute();
				result = cs.getObject(1) == null ? null : cs.getInt(1);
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

	@Override
	public List<PersonResult> search(PersonExpression e) throws SQLException
	{
		// Runs prepare_person_search first and then the select over f_search_person_test on the
		// same connection, binding the same 29 values to both through setPersonSearchParameters;
		// the prepare call must come first.
		List<PersonResult> list;
		try (Connection connection = Session.sconnection())
		{
			preparePersonSearch(connection, e);
			// DISTINCT drops duplicate result rows before PersonResult maps them.
			String sql = " SELECT distinct " + PersonResult.getFields()
					+ "   FROM f_search_person_test(?, ?, ?, ?, ?, ?, ?, ?, ? ,? ,?, ?, ?, ?, "
					+ "        ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

			try (PreparedStatement ps = Session.prepareStatement(connection, sql))
			{
				setPersonSearchParameters(ps, e);
				ResultSet rs = ps.executeQuery();
				list = PersonResult.fromResultSet(rs);
			}
		}
		return list;
	}

	public List<PersonResult> findRelatives(int person_id, int level) throws SQLException
	{
		List<PersonResult> list;
		// level is passed straight to f_search_person_relatives; results are deduplicated with
		// DISTINCT and mapped by PersonResult.
		String sql = " SELECT DISTINCT " + PersonResult.getFields()
				+ " FROM f_search_person_relatives(?, ?)";

		try (Connection connection = Session.sconnection(); PreparedStatement ps = Session.prepareStatement(connection, sql))
		{
			int id = 0;
			ps.setObject(++id, person_id, java.sql.Types.INTEGER);
			ps.setObject(++id, level, java.sql.Types.INTEGER);
			ResultSet rs = ps.executeQuery();
			list = PersonResult.fromResultSet(rs);
			rs.close();
		}
		return list;
	}

	private Integer getPersonMembership(String sql, int person_id) throws SQLException
	{
		// Shared by getCitizenshipId and getCongregation: the sql must hold one out placeholder
		// followed by one person id input. Returns null when the function returns SQL NULL.
		Integer result = 0;
		try (Connection connection = Session.sconnection(); CallableStatement cs = Session.prepareCall(connection, sql))
		{
			int id = 0;
			cs.registerOutParameter(++id, Types.INTEGER);
			cs.setInt(++id, person_id);

			cs.execute();
			result = cs.getObject(1) == null ? null : cs.getInt(1);
		}
		return result;

	}

	/**
	 * Selects person by direct relation father of given person
	 * 
	 * @param personId
	 * @return DomPerson with basic fields or null if person - father doesn't exist
	 * @throws SQLException
	 * @throws ObjectNotFound
	 */
	public DomPerson getFather(int personId) throws SQLException, ObjectNotFound
	{
		// Two steps: get_father_id returns the id on one connection, then getFromAll loads basic
		// fields on another; null means no father, while an id with no row from f_get_person
		// raises ObjectNotFound.
		Integer result = 0;
		String sql = "{?=call get_father_id(?)}";
		try (Connection connection = Session.sconnection(); CallableStatement cs = Session.prepareCall(connection, sql))
		{
			int id = 0;
			cs.registerOutParameter(++id, Types.INTEGER);
			cs.setInt(++id, personId);
			cs.execute();
			result = cs.getObject(1) == null ? null : cs.getInt(1);
		}
		if (result == null)
			return null;
		else
			return getFromAll(result);
	}

	/**
	 * Selects person by direct relation mother of given person
	 * 
	 * @param personId
	 * @return DomPerson with basic fields or null if person - mother doesn't exist
	 * @throws SQLException
	 * @throws ObjectNotFound
	 */
	public DomPerson getMother(int personId) throws SQLException, ObjectNotFound
	{
		// Same two steps as getFather, using get_mother_id; a NULL id returns null.
		Integer result = 0;
		String sql = "{?=call get_mother_id(?)}";
		try (Connection connection = Session.sconnection(); CallableStatement cs = Session.prepareCall(connection, sql))
		{
			int id = 0;
			cs.registerOutParameter(++id, Types.INTEGER);
			cs.setInt(++id, personId);
			cs.execute();
			result = cs.getObject(1) == null ? null : cs.getInt(1);
		}
		if (result == null)
			return null;
		else
			return getFromAll(result);
	}

	/**
	 * Selects person by direct relation spouse of given person
	 * 
	 * @param personId
	 * @return DomPerson with basic fields or null if person - spouse doesn't exist
	 * @throws SQLException
	 * @throws ObjectNotFound
	 */
	public DomPerson getSpouse(int personId) throws SQLException, ObjectNotFound
	{
		// Same two steps as getFather, using get_partner_id; a NULL id returns null.
		Integer result = 0;
		String sql = "{?=call get_partner_id(?)}";
		try (Connection connection = Session.sconnection(); CallableStatement cs = Session.prepareCall(connection, sql))
		{
			int id = 0;
			cs.registerOutParameter(++id, Types.INTEGER);
			cs.setInt(++id, personId);
			cs.execute();
			result = cs.getObject(1) == null ? null : cs.getInt(1);
		}
		if (result == null)
			return null;
		else
			return getFromAll(result);
	}

	/**
	 * Selects persons related by direct relation children of given person
	 * 
	 * @param personId
	 * @return list of persons with basic fields, empty if person has no children in database
	 * @throws SQLException
	 * @throws ObjectNotFound
	 */
	public List<DomPerson> getChildren(int personId) throws SQLException, ObjectNotFound
	{
		// Maps id and names only; a person with no children gives an empty list from
		// fromResultSet.
		List<DomPerson> result = null;

		String sql = "SELECT * FROM get_children_persons(?)";
		try (Connection connection = Session.sconnection(); PreparedStatement ps = Session.prepareStatement(connection, sql))
		{
			int id = 0;
			ps.setObject(++id, personId, java.sql.Types.INTEGER);

			ResultSet rs = ps.executeQuery();
			result = fromResultSet(rs, Util.createStringSet("id", "firstname", "lastname"));
		}
		return result;
	}

	/**
	 * Selects other persons (not father/mother/spouse) related to given person
	 * 
	 * @param personId
	 * @return list of related persons with their relation types
	 * @throws SQLException
	 */
	public List<DomPersonWithRelationType> getOtherRelatives(int personId) throws SQLException
	{
		// Each v_other_relatives row where the person is main_person_id becomes a
		// DomPersonWithRelationType; no rows gives an empty list.
		List<DomPersonWithRelationType> result = new ArrayList<DomPersonWithRelationType>();

		String sql = "SELECT * FROM v_other_relatives WHERE main_person_id = ?";
		try (Connection connection = Session.sconnection(); PreparedStatement ps = Session.prepareStatement(connection, sql))
		{
			int id = 0;
			ps.setInt(++id, personId);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				result.add(new DomPersonWithRelationType(rs));

			rs.close();
		}
		return result;
	}

	/**
	 * Searches for persons in other congregations that have the same name and birth date
	 * 
	 * @param firstName
	 * @param lastName
	 * @param birthDate
	 * @param personId
	 *            - Optional id to exclude it from duplicated check, set -1 to ignore
	 * @return List of congregation names of duplicated persons
	 * @throws SQLException
	 */
	public List<String> getDuplicatePersonsCongregations(String firstName, String lastName, Date birthDate, int personId)
			throws SQLException
	{
		// Each result row contributes its first column, a congregation name, in the order the
		// function returns them.
		List<String> lst = new ArrayList<String>();
		String sql = "select * FROM find_duplicate_persons_congregations(?, ?, ?, ?)";

		try (Connection connection = Session.sconnection(); PreparedStatement ps = Session.prepareStatement(connection, sql))
		{

			int id = 0;
			ps.setString(++id, firstName);
			ps.setString(++id, lastName);
			ps.setDate(++id, birthDate);
			// Only -1 binds SQL NULL so no person is excluded; any other value, including 0, is
			// bound as given.
			if (personId != -1)
				ps.setInt(++id, personId);
			else
				ps.setNull(++id, java.sql.Types.INTEGER);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				lst.add(rs.getString(1));
		}
		return lst;
	}

	/**
	 * Checks up if given person code already exists.
	 * 
	 * @param code
	 *            Person code
	 * @return true in case of existing code, false if not
	 * @throws SQLException
	 */
	public boolean personCodeExists(String code) throws SQLException
	{
		// Calls check_not_person_code with the code, null and false, reads the boolean in the
		// first column of its single row, and returns it unchanged.
		boolean result = false;
		String sql = "select * from check_not_person_code(?, null, false)";
		try (Connection connection = Session.sconnection(); PreparedStatement ps = Session.prepareStatement(connection, sql))
		{
			int id = 0;
			ps.setString(++id, code);
			ResultSet rs = ps.executeQuery();
			rs.next();
			result = rs.getBoolean(1);
		}
		return result;
	}

	/**
	 * Prepares parameters for query related to search service
	 * 
	 * @param ps
	 * @param e
	 * @throws SQLException
	 */
	private void setPersonSearchParameters(PreparedStatement ps, PersonExpression e) throws SQLException
	{
		// Binds exactly 29 values in the order both search SQL strings expect; adding a criterion
		// means a placeholder in both strings and a setter here at the same position.
		int id = 0;
		// Only the name fields pass through Util.metaToDb; code, city, postcode and comment are
		// bound as given.
		ps.setString(++id, Util.metaToDb(e.lastName.getValue()));
		ps.setString(++id, Util.metaToDb(e.firstName.getValue()));
		ps.setString(++id, e.code.getValue());
		ps.setObject(++id, e.congregation.getValue(), java.sql.Types.INTEGER);
		// An unchecked full-member flag is sent as SQL NULL, not FALSE, so false switches the
		// criterion off rather than asking for non-members; only true is sent as a value.
		if (!e.fullMemberLastYear.getValue())
			ps.setObject(++id, null, java.sql.Types.BOOLEAN);
		else
			ps.setObject(++id, e.fullMemberLastYear.getValue(), java.sql.Types.BOOLEAN);
		if (!e.fullMemberThisYear.getValue())
			ps.setObject(++id, null, java.sql.Types.BOOLEAN);
		else
			ps.setObject(++id, e.fullMemberThisYear.getValue(), java.sql.Types.BOOLEAN);
		ps.setObject(++id, e.ageFrom.getValue(), java.sql.Types.INTEGER);
		ps.setObject(++id, e.ageTo.getValue(), java.sql.Types.INTEGER);
		ps.setObject(++id, e.dayOfBirthFrom.getValue(), java.sql.Types.INTEGER);
		ps.setObject(++id, e.monthOfBirthFrom.getValue(), java.sql.Types.INTEGER);
		ps.setObject(++id, e.dayOfBirthTo.getValue(), java.sql.Types.INTEGER);
		ps.setObject(++id, e.monthOfBirthTo.getValue(), java.sql.Types.INTEGER);
		ps.setString(++id, e.city.getValue());
		ps.setString(++id, e.postcode.getValue());
		ps.setString(++id, e.comment.getValue());
		ps.setObject(++id, e.sex.getValue(), java.sql.Types.INTEGER);

		ps.setString(++id, e.positiveAttributes.getValue());
		ps.setString(++id, e.negativeAttributes.getValue());
		ps.setObject(++id, e.group.getValue(), java.sql.Types.INTEGER);

		// Donation amounts are bound as REAL; donationType uses setObject without a type, leaving
		// the SQL type to the driver.
		ps.setObject(++id, e.donationFrom.getValue(), java.sql.Types.REAL);
		ps.setObject(++id, e.donationTo.getValue(), java.sql.Types.REAL);
		ps.setDate(++id, e.donationDateFrom.getValue());
		ps.setDate(++id, e.donationDateTo.getValue());
		ps.setObject(++id, e.donationType.getValue());
		ps.setDate(++id, e.deathDateFrom.getValue());
		ps.setDate(++id, e.deathDateTo.getValue());
		ps.setObject(++id, e.eventType.getValue(), java.sql.Types.INTEGER);
		ps.setDate(++id, e.eventDateFrom.getValue());
		ps.setDate(++id, e.eventDateTo.getValue());
	}

	private void preparePersonSearch(Connection connection, PersonExpression e) throws SQLException
	{
		// Executes prepare_person_search with the same parameters as the later search and discards
		// any result; search calls it first on the shared connection.
		String sql = "SELECT prepare_person_search(?, ?, ?, ?, ?, ?, ?, ?, ? ,? ,?, ?, ?, ?,       "
				+ " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		try (PreparedStatement ps = Session.prepareStatement(connection, sql))
		{
			setPersonSearchParameters(ps, e);
			ps.execute();
		}
	}
}
