/*
 * Reads and changes users, their per-congregation permissions and the people who are users of a
 * congregation. Queries run over connections from Session against views such as v_my_users and
 * v_user_cong_admin_access. Rows are converted by fromResultSet, MPerson.fromResultSet or the
 * DomUserCongregation constructor. Writes call the create_user, modify_user, delete_user and
 * set_user_cong routines. They commit after success and roll back and rethrow on SQLException. The
 * constructor is protected, so subclasses can be created besides the lazily made instance.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomUser;
import eelk.koguja.lib.model.DomUserCongregation;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.UserExpression;
import eelk.koguja.lib.search.UserResult;
import eelk.koguja.lib.util.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

/** Andmebaasipoole kasutajate ja seonduvate infode küsimine. */
public class MUser implements IDao<DomUser, UserExpression, UserResult> 
{
	private static MUser theInstance;
	private DataSource dataSource;
	
	
	protected MUser(){}
	
	
	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static MUser instance(){
		if(theInstance == null){
			theInstance = new MUser();
		}
		return theInstance;
	}
	
	
	public void setDataSource(DataSource ds){
		dataSource = ds;
	}
	

	/** Küsib oma kasutajate nimekirja.
	 * @return Oma kasutajate nimekiri.
	 */
	public static List<DomUser> listMyUsers() throws SQLException {
		List<DomUser> lst = null;
		
		// Only users with admin access in the view are listed. The five selected columns are the
		// same five passed as the field set.
		String sql = 
				"SELECT id, username, person_id, access_level, congregation_id " 
				+ "  FROM v_my_users "
				+ " WHERE admin_access = TRUE";
		
		try(Connection connection = Session.sconnection(); PreparedStatement ps = Session.prepareStatement(connection, sql)){
			ResultSet rs = ps.executeQuery();			
			lst = fromResultSet(rs, Util.createStringSet("id", "username", "person_id", "access_level", "congregation_id"));
			rs.close();
		}
		return lst;
	}
	
	
	/** Küsib kasutaja oigusi mõnede koguduste kohta.
	 * @param userId Kasutaja id, kelle kohta koguduste õigused küsitakse.
	 * @return Kogduste õiguste nimekiri.
	 */
	public static List<DomUserCongregation> listUserCongregations(int userId) throws SQLException{
		List<DomUserCongregation> lst = new ArrayList<>();
		// One set serves both as the column list of the SELECT and as the fields each
		// DomUserCongregation reads, so the query and the loaded fields stay in step.
		final Set<String> cols = Util.createStringSet("congregation_id", "congregation_name", "user_id", 
				"read_access", "write_access", "admin_access");
		
		String sql = " SELECT " + Util.setToStr(cols) + " FROM v_user_cong_admin_access  WHERE user_id = ?";
		
		try(Connection connection = Session.sconnection(); PreparedStatement ps = Session.prepareStatement(connection, sql)){
			int id = 0;
			// The single placeholder takes the user id. Every matching row becomes a
			// DomUserCongregation, and no match gives an empty list.
			ps.setObject(++id, userId, Types.INTEGER);
			ResultSet rs = ps.executeQuery();
			
			while(rs.next()){
				lst.add(new DomUserCongregation(rs, cols));
			}
			rs.close();
		}
		return lst;
	}
	
	
	/** Listib mõnes koguduses olevaid kasutajaid.
	 * @param congId Koguduse id, kelle kasutajaid soovitakse kuvada.
	 * @param firstName Otsitav eesnimi.
	 * @param lastName Otsitav perekonnanimi.
	 */
	public static List<DomPerson> congregationUsers(final Integer congId, final String firstName, final String lastName) throws SQLException {
		List<DomPerson> lst = null;
		
		String sql = "SELECT id, firstname, lastname, birthdate FROM v_cong_users_persons WHERE ";
		// The congregation condition is optional. When present, its placeholder comes first,
		// before the two name patterns.
		if(congId != null){
			sql += "congregation_id = ? AND ";
		}
		// LOWER on both sides makes the match case-insensitive, and the % wrapping turns each name
		// into a substring search.
		sql += "LOWER(firstname) LIKE LOWER(?) AND LOWER(lastname) LIKE LOWER(?)";
		
		try(Connection connection = Session.sconnection(); PreparedStatement ps = Session.prepareStatement(connection, sql)){
			int id = 0;
			// Bindings follow placeholder order. E.g. congId 3, firstName "an" and lastName "mets"
			// bind 3, "%an%" and "%mets%"; with congId null the same two patterns take positions 1
			// and 2. When the helper yields an empty string, the pattern %% matches any non-null
			// name.
			if (congId != null){
				ps.setInt(++id, congId);
				ps.setString(++id, '%' + Util.nullToEmpty(firstName) + '%');
				ps.setString(++id, '%' + Util.nullToEmpty(lastName) + '%');
			}else{
				ps.setString(++id, '%' + Util.nullToEmpty(firstName) + '%');
				ps.setString(++id, '%' + Util.nullToEmpty(lastName) + '%');
			}
			ResultSet rs = ps.executeQuery();
			lst = MPerson.fromResultSet(rs, Util.createStringSet("id", "firstname", "lastname", "birthdate"));
			rs.close();
		}
		return lst;
	}
	
	
	/** Muudetakse oma kasutaja õigusi erinevate koguduste suhtes.
	 * @param list Kogduste õiguste nimekiri, mida on vaja muuta.
	 */
	public static int setUserCong(List<DomUserCongregation> list) throws SQLException{
		// A null or empty list does nothing. Otherwise all entries share one connection: the
		// single commit comes after the loop, and an SQLException on any entry triggers the
		// rollback instead.
		if(list != null && !list.isEmpty()){
			String sql = "{call set_user_cong(?,?,?)}";
			Integer permission = null;
			try(Connection connection = Session.sconnection()){
				try(CallableStatement cs = Session.prepareCall(connection, sql)) {
					int id = 0;
					for(DomUserCongregation object : list){
						// The counter restarts at 0 for each entry because the one
						// CallableStatement is reused with fresh bindings.
						id = 0;
						cs.setObject(++id, object.getUserId(), Types.INTEGER);
						cs.setObject(++id, object.getCongregationId(), Types.INTEGER);
						// Later checks overwrite earlier ones, so the highest flag wins: admin
						// gives 2, write 1, read 0, and none leaves null. E.g. read and write both
						// set gives 1.
						permission = null;
						if(object.isReadAccess()){
							permission = 0;
						}
						if(object.isWriteAccess()){
							permission = 1;
						}
						if(object.isAdminAccess()){
							permission = 2;
						}
						cs.setObject(++id, permission, Types.INTEGER);
						cs.execute();
					}
				} catch (SQLException e){
					connection.rollback();
					throw e;
				}
				connection.commit();
			}
		}
		// The return value is 0 in every case.
		return 0;
	}
	
	
	/** ResultSeti konverteerimine kasutajate listiks.
	 * @param rs Andmebaasi vastus.
	 * @param fields Nimekiri väljadest, mida tagastada.
	 */
	public static List<DomUser> fromResultSet(ResultSet rs, Set<String> fields) throws SQLException {
		List<DomUser> result = new ArrayList<>();
		while (rs.next()){
			result.add(new DomUser(rs, fields));
		}
		return result;
	}
	

	/** Kasutaja lisamine andmebaasi.
	 * @param object Objekt domeenimudeli klassist.
	 * @return Andmebaasi funktsiooni tagastatud väärtus.
	 */
	@Override
	public int create(DomUser object) throws SQLException {
		int result = 0;
		String sql = "{?=call create_user(?,?,?,?,?)}";
		
		try(Connection connection = Session.sconnection()){
			try(CallableStatement cs = Session.prepareCall(connection, sql)) {
				int id = 0;
				cs.registerOutParameter(++id, Types.INTEGER);  // id
				cs.setObject(++id, object.getCongregationId(), Types.INTEGER);  // congregation_id
				cs.setObject(++id, object.getPersonId(), Types.INTEGER);  // person_id
				cs.setString(++id, object.getUsername());  // username
				// Access level 1 is sent as true, every other level as false.
				if(object.getAccessLevel() == 1){
					cs.setObject(++id, true, Types.BOOLEAN);
				}else{
					cs.setObject(++id, false, Types.BOOLEAN);
				}
				// The password is passed as given here, while modify passes it through Util.emptyToNull.
				cs.setString(++id, object.getPassword());  // password
				cs.execute();
				// Reads the return value of create_user from index 1 after execute.
				result = cs.getInt(1);
			} catch (SQLException e){
				connection.rollback();
				throw e;
			}
			connection.commit();
		}
		
		return result;
	}


	@Override
	public DomUser get(int objectID) throws SQLException, ObjectNotFound {
		return null;  // Ei lae kasutaja andmeid.
	}


	/** Kasutaja muutmine.
	 * @param object Objekt domeenimudeli klassist.
	 */
	@Override
	public void modify(DomUser object) throws SQLException {
		String sql = "{?=call modify_user(?,?,?,?,?)}";
		
		try(Connection connection = Session.sconnection()){
			try(CallableStatement cs = Session.prepareCall(connection, sql)) {
				int id = 0;				
				// The argument order differs from create_user: user id, password, congregation id,
				// person id, then the access flag. The return value is registered but not read.
				cs.registerOutParameter(++id, Types.INTEGER);  // id
				cs.setObject(++id, object.getId(), Types.INTEGER);  // user_id
				cs.setString(++id, Util.emptyToNull(object.getPassword()));  // password
				cs.setObject(++id, object.getCongregationId(), Types.INTEGER);  // congregation_id
				cs.setObject(++id, object.getPersonId(), Types.INTEGER);  // person_id
				if(object.getAccessLevel() == 1){
					cs.setObject(++id, true, Types.BOOLEAN);
				}else{
					cs.setObject(++id, false, Types.BOOLEAN);
				}
				cs.execute();
			} catch (SQLException e){
				connection.rollback();
				throw e;
			}
			connection.commit();
		}
	}

	
	/** Kasutaja kustutamine.
	 * @param objectID Kustutatava kasutaja id.
	 */
	@Override
	public void delete(int objectID) throws SQLException, ObjectNotFound {
		// Unlike create and modify, delete_user is called without a return value, so the id is
		// parameter 1.
		String sql = "{call delete_user(?)}";
		
		try(Connection connection = Session.sconnection()){
			try(CallableStatement cs = Session.prepareCall(connection, sql)) {
				int id = 0;
				cs.setObject(++id, objectID, Types.INTEGER);
				cs.execute();
			} catch (SQLException e){
				connection.rollback();
				throw e;
			}
			connection.commit();
		}
	}

	
	@Override
	public List<UserResult> search(UserExpression expression) throws SQLException {
		return null;
	}
}
