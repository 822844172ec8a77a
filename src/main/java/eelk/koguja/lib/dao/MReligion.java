/*
 * Reads religions from the v_religions view. The static listing selects only id and name and hands
 * the result set to fromResultSet together with the same two column names. get reads a full row by
 * id and turns a missing row into ObjectNotFound. Connections come from Session and are closed by
 * try-with-resources.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomReligion;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.ReligionExpression;
import eelk.koguja.lib.search.ReligionResult;
import eelk.koguja.lib.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

public class MReligion implements IDao<DomReligion, ReligionExpression, ReligionResult> 
{
	private static MReligion theInstance;
	private DataSource dataSource;
	
	
	private MReligion(){}
	
	
	public static MReligion instance(){
		if (theInstance == null){
			theInstance = new MReligion();
		}
		return theInstance;
	}


	@Override
	public void setDataSource(DataSource ds) {
		dataSource = ds;		
	}
	

	/** Küsib usutunnistuste nimekirja.
	 * @return Usutunnistuste nimekiri.
	 */
	public static List<DomReligion> listNamesOfReligions() throws SQLException {
		List<DomReligion> lst = null;
		String sql = "SELECT id, name FROM v_religions";
		
		try(Connection connection = Session.sconnection(); 
			PreparedStatement ps = Session.prepareStatement(connection, sql)){
			ResultSet rs = ps.executeQuery();
			// The field set names exactly the two selected columns, keeping the query and the
			// loaded fields in step.
			lst = fromResultSet(rs, Util.createStringSet("id", "name"));
			rs.close();
		}	
		return lst;
	}
	
	
	/** ResultSeti konverteerimine usutunnistuste nimekirjaks.
	 * @param rs Andmebaasi vastus.
	 * @param fields Nimekiri väljadest, mida soovin peale laadimist.
	 */
	public static List<DomReligion> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException {
		List<DomReligion> result = new ArrayList<>();
		// Consumes the result set from its current position to the end. Closing it stays the
		// caller's job.
		while (rs.next()){
			result.add(new DomReligion(rs, fields));
		}
		return result;
	}


	@Override
	public int create(DomReligion object) throws SQLException {
		return 0;  // Ei kasuta usutunnistuste loomine.
	}


	@Override
	public DomReligion get(int objectID) throws SQLException, ObjectNotFound {
		DomReligion result = null;
		// Selects every column, so the single-argument DomReligion constructor is used instead of
		// one taking a field set.
		String sql = "SELECT * FROM v_religions WHERE id = ?";
		
		try(Connection connection = Session.sconnection(); 
			PreparedStatement ps = Session.prepareStatement(connection, sql)){
			int id = 0;
			ps.setInt(++id, objectID);  // id
			ResultSet rs = ps.executeQuery();
			if (rs.next()){
				result = new DomReligion(rs);
			}
			rs.close();
		}
		// The check runs after the connection is closed. E.g. id 7 with no matching row throws
		// ObjectNotFound(7) instead of returning null.
		if (result == null){
			throw new ObjectNotFound(objectID);
		}
		return result;
	}


	@Override
	public void modify(DomReligion object) throws SQLException {
	}


	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound {
	}


	@Override
	public List<ReligionResult> search(ReligionExpression expression)
			throws SQLException {
		return null;
	}
}
