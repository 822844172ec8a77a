/*
 * Reads nationalities from the v_nationalities view, either as a full id-and-name list through
 * fromResultSet or as one row by id through get. A lazily created single instance serves the IDao
 * interface, and static helpers do the listing. Each query opens its own connection from Session
 * and closes it with try-with-resources.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomNationality;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.NationalityExpression;
import eelk.koguja.lib.search.NationalityResult;
import eelk.koguja.lib.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

public class MNationality implements IDao<DomNationality, NationalityExpression, NationalityResult> {

	private static MNationality theInstance;
	private DataSource dataSource;

	private MNationality()
	{
	}

	public static MNationality instance()
	{
		// The first call creates the instance, and later calls return that same one.
		if(theInstance == null) {
			theInstance = new MNationality();
		}
		return theInstance;
	}

	@Override
	public void setDataSource(DataSource ds) {
		this.dataSource = ds;
	}

	public static List<DomNationality> listNationalities()
			throws SQLException
	{
		List<DomNationality> lst = null;
		String sql = "SELECT id, name FROM v_nationalities";
		try(Connection connection = Session.sconnection()) {
			try (PreparedStatement ps = Session.prepareStatement(connection, sql))
            {
				ResultSet rs = ps.executeQuery();
				lst = fromResultSet(rs, Util.createStringSet("id", "name"));
				rs.close();
			}
		}
		return lst;
	}

	/**
	 * Consumes rs up to its end and wraps each row in a DomNationality limited to fields; no rows
	 * gives an empty list.
	 */
	public static List<DomNationality> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException
	{
		List<DomNationality> result = new ArrayList<DomNationality>();
		while(rs.next())
		{
			result.add(new DomNationality(rs, fields));
		}
		return result;
	}

	@Override
	public int create(DomNationality object) throws SQLException {
		return 0;
	}

	@Override
	public DomNationality get(int objectID) throws SQLException, ObjectNotFound {
		DomNationality result = null;

		// SELECT * lets the single-argument DomNationality constructor read the columns it needs;
		// an unknown id ends in ObjectNotFound instead of a null return.
		String sql = "SELECT * FROM v_nationalities WHERE id = ?";
		try(Connection connection = Session.sconnection()) {
			try (PreparedStatement ps = Session.prepareStatement(connection, sql))
            {
				int id = 0;
				ps.setInt(++id, objectID);
				ResultSet rs = ps.executeQuery();
				if(rs.next()) {
					result = new DomNationality(rs);
				}
                rs.close();
			}
		}

		if(result == null)
			throw new ObjectNotFound(objectID);

		return result;
	}

	@Override
	public void modify(DomNationality object) throws SQLException {
	}

	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound {
	}

	@Override
	public List<NationalityResult> search(NationalityExpression expression) throws SQLException {

		return null;
	}
}
