/*
 * Reads and writes groups and the membership of persons in them through views and stored
 * procedures; each method opens its own connection from Session. Static helpers list a
 * congregation's groups, list a person's memberships or group roles, and store membership flags.
 * The instance methods create, modify and delete groups, committing on success and rolling back
 * and rethrowing on SQLException. The instance also keeps a map of groups by id.
 * populateCashedCongs fills that map for the current session's congregation and getCashed reads
 * it, so the fill must run first.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomGroup;
import eelk.koguja.lib.model.DomGroupMember;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.GroupExpression;
import eelk.koguja.lib.search.GroupResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

public class MGroup implements IDao<DomGroup, GroupExpression, GroupResult> {
	/**
	 * Shared instance, created on the first instance() call.
	 */
	private static MGroup theInstance;
	/**
	 * Groups keyed by id. The map stays null until populateCashedCongs first runs, so calling
	 * getCashed before then throws NullPointerException.
	 */
	private HashMap<Integer, DomGroup> cashedGroups;
	private DataSource dataSource;

	protected MGroup() {

	}

	public static MGroup instance() {
		if (theInstance == null) {
			theInstance = new MGroup();
		}
		return theInstance;
	}

	@Override
	public void setDataSource(DataSource ds) {
		this.dataSource = ds;
	}

	/**
	 * Lists the groups of one congregation through fromResultSet, filling only id, name, name_id
	 * and congregation_id.
	 */
	public static List<DomGroup> listGroups(int congregationId) throws SQLException {
		List<DomGroup> lst = null;

		String sql = "SELECT id, name, name_id, congregation_id FROM v_groups  WHERE congregation_id = ?";
		try (Connection connection = Session.sconnection(); PreparedStatement ps = Session.prepareStatement(connection, sql)) {
			int id = 0;
			ps.setObject(++id, congregationId, Types.INTEGER);
			ResultSet rs = ps.executeQuery();
			lst = fromResultSet(rs, Util.createStringSet("id", "name", "name_id", "congregation_id"));
			rs.close();
		}
		return lst;
	}

	/**
	 * Sends each membership change through set_person_group, reusing one prepared call for all
	 * entries. It commits once at the end, so the commit is reached only if every call succeeded.
	 * A null list does nothing, and an empty list commits with no calls made.
	 */
	public static void setMemberShip(List<DomGroupMember> mbs) throws SQLException {
		if (mbs == null) {
			return;
		}

		String sql = "{call set_person_group(?, ?, ?, ?)}";
		try (Connection connection = Session.sconnection()) {
			try (CallableStatement cs = Session.prepareCall(connection, sql);) {
				for (DomGroupMember d : mbs) {
					int id = 0;
					id++;
					cs.setBoolean(id, d.isMember());
					id++;
					cs.setInt(id, d.getPersonId());
					id++;
					cs.setInt(id, d.getGroupId());
					id++;
					// The role id may be null, so it is bound with setObject and an explicit type.
					cs.setObject(id, d.getRoleId(), Types.INTEGER);
					cs.execute();
				}

			}
			connection.commit();
		}
	}

	/**
	 * Lists a person's active group memberships. When congId is given, a second placeholder limits
	 * the result to that congregation's groups, and the bind index follows the same condition.
	 * Example: a null congId binds only personId as parameter 1, while congId 5 binds 5 as
	 * parameter 2.
	 */
	public static List<DomGroupMember> listMembership(int personId, Integer congId) throws SQLException {
		List<DomGroupMember> lst = new ArrayList<>();
		Set<String> cols = Util.createStringSet("group_id", "group_name", "person_id", "is_member", "role_id");
		String sql = "SELECT " + Util.setToStr(cols) + " FROM v_person_active_groups  WHERE person_id = ?";
		if (congId != null) {
			sql += " AND group_cong_id = ?";
		}
		try (Connection connection = Session.sconnection(); PreparedStatement ps = Session.prepareStatement(connection, sql)) {
			int id = 0;
			ps.setInt(++id, personId);
			if (congId != null) {
				ps.setInt(++id, congId);
			}
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				lst.add(new DomGroupMember(rs, cols));
			}
			rs.close();
		}
		return lst;

	}

	/**
	 * Works like listMembership, but reads v_active_groups_roles and also fills role_name.
	 */
	public static List<DomGroupMember> listGroupsRoles(int personId, Integer congId) throws SQLException {
		List<DomGroupMember> lst = new ArrayList<>();
		Set<String> cols = Util.createStringSet("group_id", "group_name", "person_id", "is_member", "role_id", "role_name");
		String sql = "SELECT " + Util.setToStr(cols) + " FROM v_active_groups_roles  WHERE person_id = ?";
		if (congId != null) {
			sql += " AND group_cong_id = ?";
		}
		try (Connection connection = Session.sconnection(); PreparedStatement ps = Session.prepareStatement(connection, sql)) {
			int id = 0;
			ps.setInt(++id, personId);
			if (congId != null) {
				ps.setInt(++id, congId);
			}
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				lst.add(new DomGroupMember(rs, cols));
			}
			rs.close();
		}
		return lst;

	}

	/**
	 * Reads every remaining row of rs into a group built from the given column set. It does not
	 * close rs; the caller does.
	 */
	public static List<DomGroup> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException {
		List<DomGroup> result = new ArrayList<>();
		while (rs.next()) {
			result.add(new DomGroup(rs, fields));
		}
		return result;
	}

	/**
	 * Inserts a group through create_group and returns the procedure's result as the new id. The
	 * passed object is not given that id.
	 */
	@Override
	public int create(DomGroup object) throws SQLException {

		int result = 0;
		String sql = "{?=call create_group(?,?,?)}";
		try (

				Connection connection = Session.sconnection();) {
			try (CallableStatement cs = Session.prepareCall(connection, sql);) {
				int id = 0;
				id++;
				cs.registerOutParameter(id, Types.INTEGER);
				id++;
				cs.setString(id, object.getName());
				id++;
				cs.setObject(id, object.getNameId(), Types.INTEGER);
				id++;
				cs.setObject(id, object.getCongregationId(), Types.INTEGER);
				cs.execute();
				// getInt returns 0 when the procedure returned NULL.
				result = cs.getInt(1);
			} catch (SQLException e) {
				connection.rollback();
				throw e;
			}
			connection.commit();
		}
		return result;
	}

	@Override
	public DomGroup get(int objectID) throws SQLException, ObjectNotFound {
		return null;
	}

	/**
	 * Returns the cached group, or null when the id is not in the map.
	 */
	public DomGroup getCashed(int objectId) {
		return this.cashedGroups.get(objectId);
	}

	// loads the current congregation's groups into the cache
	public void populateCashedCongs() throws SQLException {

		if (this.cashedGroups == null) {
			this.cashedGroups = new HashMap<>();
		}

		// Existing entries are kept and entries with matching ids are overwritten, so groups that
		// a later query no longer returns stay in the map.
		for (DomGroup group : listGroups(Session.current().getCongregation().getId())) {
			this.cashedGroups.put(group.getId(), group);
		}
	}

	/**
	 * Updates the name, name_id and congregation through modify_group, keyed by the object's id.
	 * The cache is not changed.
	 */
	@Override
	public void modify(DomGroup object) throws SQLException {

		String sql = "{?=call modify_group(?,?,?,?)}";
		try (Connection connection = Session.sconnection();) {
			try (CallableStatement cs = Session.prepareCall(connection, sql);) {
				int id = 0;
				id++;
				cs.registerOutParameter(id, Types.INTEGER);
				id++;
				cs.setObject(id, object.getId(), Types.INTEGER);
				id++;
				cs.setString(id, object.getName());
				id++;
				cs.setObject(id, object.getNameId(), Types.INTEGER);
				id++;
				cs.setObject(id, object.getCongregationId(), Types.INTEGER);
				cs.execute();
			} catch (SQLException e) {
				connection.rollback();
				throw e;
			}
			connection.commit();
		}
	}

	/**
	 * Deletes a group through delete_group. Any cached entry for that id stays in the map.
	 */
	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound {
		String sql = "{?=call delete_group(?)}";
		try (

				Connection connection = Session.sconnection();) {
			try (CallableStatement cs = Session.prepareCall(connection, sql);) {
				int id = 0;
				id++;
				cs.registerOutParameter(id, Types.INTEGER);
				id++;
				cs.setObject(id, objectID, Types.INTEGER);
				cs.execute();
			} catch (SQLException e) {
				connection.rollback();
				throw e;
			}

			connection.commit();
		}

	}

	@Override
	public List<GroupResult> search(GroupExpression expression) throws SQLException {
		return null;
	}

}
