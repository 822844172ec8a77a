/*
 * Reads event locations from the v_locations view, optionally limited to one congregation, and
 * keeps an id-keyed in-memory map of them in the single lazily created instance.
 * populateCashedLocations fills that map from listEventLocations, and getCashed looks locations up
 * in it, so populate must run before any lookup.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomEventLocation;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.EventLocationExpression;
import eelk.koguja.lib.search.EventLocationResult;
import eelk.koguja.lib.util.Util;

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

public class MEventLocation implements IDao<DomEventLocation, EventLocationExpression, EventLocationResult>
{
	private static MEventLocation theInstance;
	/**
	 * Shared by all callers of the single instance; stays null until populateCashedLocations first
	 * runs.
	 */
	private HashMap<Integer, DomEventLocation> cashedLocations;
	private DataSource dataSource;
	
	private MEventLocation()
	{		
	}
	
	public static MEventLocation instance()
	{
		if (theInstance == null) { theInstance = new MEventLocation(); }
		return theInstance;
	}

	@Override
	public void setDataSource(DataSource ds)
	{
		dataSource = ds;
	}

	/** Issue SQL select that lists event locations, all of them when congregationId is null
	 * @param congregationId congregation whose locations are listed, or null
	 * @throws SQLException
	 */
	public static List<DomEventLocation> listEventLocations(Integer congregationId) throws SQLException
	{
		List<DomEventLocation> lst = null;
		// A null congregationId leaves out the WHERE clause and binds no parameter, so every
		// location is listed; otherwise the one placeholder is bound at position 1.
		String sql = "SELECT id, name, congregation_id FROM v_locations";
		if (congregationId != null) {
			sql += " WHERE congregation_id = ?";
		}
		try (Connection connection = Session.sconnection();
				PreparedStatement ps = Session.prepareStatement(connection, sql);) {
			int id = 0;
			if (congregationId != null) {
				id++; ps.setObject(id, congregationId, Types.INTEGER);
			}
			ResultSet rs = ps.executeQuery();
			lst = fromResultSet(rs, Util.createStringSet("id", "name", "congregation_id"));
			rs.close();
		}
		return lst;
	}

	public static List<DomEventLocation> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException
	{
		List<DomEventLocation> result = new ArrayList<DomEventLocation>();
		// One DomEventLocation per remaining row, read from the columns named in fields; an empty
		// result gives an empty list.
		while(rs.next()) { result.add(new DomEventLocation(rs, fields)); }
		return result;
	}

	/**
	 * Returns null for an id not held in the map.
	 */
	public DomEventLocation getCashed(int objectId)
	{
		return cashedLocations.get(objectId);
	}

	public void populateCashedLocations(Integer congregationId) throws SQLException
	{
		// The map is created once and then only added to: a later call for another congregation
		// merges its locations with those already held, and an id already present is replaced by
		// the newly read location.
		if (cashedLocations == null) {
			cashedLocations = new HashMap<>();
		}
		for (DomEventLocation loc : listEventLocations(congregationId)) {
			cashedLocations.put(loc.getId(), loc);
		}
	}

	@Override
	public int create(DomEventLocation object) throws SQLException
	{
		return 0;
	}

	@Override
	public DomEventLocation get(int objectID) throws SQLException, ObjectNotFound
	{
		return null;
	}

	@Override
	public void modify(DomEventLocation object) throws SQLException
	{
	}

	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound
	{
	}

	@Override
	public List<EventLocationResult> search(EventLocationExpression expression) throws SQLException
	{
		return null;
	}
}
