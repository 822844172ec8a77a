/*
 * Reads and writes wedding records. Reads select from the v_my_weddings views, and writes call
 * stored procedures. Every method opens its own connection through Session. Writing methods nest
 * the statement inside the connection's try, so a failed call is rolled back and rethrown, and a
 * commit follows only after the statement closed without error. The static helpers handle
 * person-side creation, edits, staleness checks and document numbers, while the instance methods
 * implement IDao. setParticipants compares the stored participant list with a new one and hands
 * each difference to MParticipant.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomWedding;
import eelk.koguja.lib.model.DomWeddingHistory;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.search.WeddingExpression;
import eelk.koguja.lib.search.WeddingResult;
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
 * Singleton DAO for DomWedding, searched with WeddingExpression and returning WeddingResult rows;
 * the private constructor forces callers through instance().
 */
public class MWedding implements IDao<DomWedding, WeddingExpression, WeddingResult>  {

    /**
     * Created on the first call to instance() and reused afterwards; isDirty reaches get() through
     * it.
     */
    private static MWedding theInstance;
    private DataSource dataSource;

    private MWedding() {
    }

    public static MWedding instance() {
        if (theInstance == null)
            theInstance = new MWedding();
        return theInstance;
    }

    @Override
    public void setDataSource( DataSource ds ) {
        this.dataSource = ds;
    }

	/**
	 * Finds a wedding on the given date where the person's side has no linked person id but
	 * matches by last name, first name and birth date. %1$S repeats the single argument four
	 * times, upper-cased, so sex 0 yields GROOM_id IS NULL AND GROOM_lastname = ? and so on, and
	 * any other value uses BRIDE. Returns the first row or null; with several matches no order is
	 * imposed.
	 */
	public static DomWedding getWeddingForPerson( Date eventDate,
				 								  DomPerson person ) throws SQLException {
        DomWedding result = null;
        String sql = String.format(
            "SELECT * FROM v_my_weddings WHERE event_date = ? AND %1$S_id IS NULL AND %1$S_lastname = ? AND %1$S_firstname = ? AND %1$S_birthdate = ?",
        	person.getSex() == 0 ? "groom" : "bride" 
        );
        
        try( Connection connection = Session.sconnection();
        	 PreparedStatement ps = Session.prepareStatement( connection, sql ) ) {
            // Positional counter: each ++id yields 1, 2, 3, 4 in the order of the placeholders, so
            // setters must stay in SQL order.
            int id = 0;
            ps.setDate( ++id, eventDate );
            ps.setString( ++id, person.getLastName() );
            ps.setString( ++id, person.getFirstName() );
            ps.setDate( ++id, person.getBirthDate() );
            ResultSet rs = ps.executeQuery();
            result = rs.next() ? new DomWedding( rs ) : null;
            rs.close();
        }
        return result;
    }
	
	/**
	 * Matches the person on either side, so the id is bound twice; the descending event_date order
	 * makes the first row, if any, the most recent wedding, otherwise null.
	 */
	public static DomWedding getWeddingForPerson( int personId ) throws SQLException {
        DomWedding result = null;
        String sql = "SELECT * FROM v_my_weddings WHERE bride_id = ? OR groom_id = ? " +
        			 " ORDER BY event_date DESC";
        try( Connection connection = Session.sconnection();
        	 PreparedStatement ps = Session.prepareStatement( connection, sql ) ) {
            int id = 0;
            ps.setInt( ++id, personId );
            ps.setInt( ++id, personId );
            ResultSet rs = ps.executeQuery();
            result = rs.next() ? new DomWedding( rs ) : null;
            rs.close();
        }
        return result;
    }
	
	
	/**
	 * Creates a wedding from a person's view, with bride and groom given either by id or by name,
	 * birth date and code. Returns the new id, or 0 when the call returns NULL.
	 */
	public static int createForPerson( DomWedding wedding ) throws SQLException {
		int result = 0;
		String sql = "{?=call create_person_wedding(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
		
		// The statement sits in an inner try so that the catch still has the open connection for
		// rollback; the commit runs only when the statement finished and closed without an
		// exception.
		try( Connection connection = Session.sconnection() ) {
			try( CallableStatement cs = Session.prepareCall( connection, sql ) ) {
				int id = 0;
				// Index 1 is the function's return value, so the wedding inputs start at index 2.
				cs.registerOutParameter( ++id, Types.INTEGER );				 
				// The first input is the congregation of the current session, separate from the
				// wedding's own congregation id on the next line.
				cs.setInt( ++id, Session.current().getCongregation().getId() ); 
				// setObject with an explicit type accepts a null Integer; setInt would unbox it
				// and throw.
				cs.setObject( ++id, wedding.getCongregationId(), Types.INTEGER ); 
				cs.setString( ++id, wedding.getCongregationName() ); 
				cs.setObject( ++id, wedding.getState(), Types.INTEGER ); 
				cs.setDate( ++id, wedding.getEventDate() ); 
				cs.setObject( ++id, wedding.getBrideId(), Types.INTEGER ); 
				cs.setString( ++id, wedding.getBrideFirstName() ); 
				cs.setString( ++id, wedding.getBrideLastName() ); 
				cs.setDate( ++id, wedding.getBrideBirthdate() ); 
				cs.setString( ++id, wedding.getBrideCode() ); 
				cs.setObject( ++id, wedding.getGroomId(), Types.INTEGER ); 
				cs.setString( ++id, wedding.getGroomFirstName() ); 
				cs.setString( ++id, wedding.getGroomLastName() ); 
				cs.setDate( ++id, wedding.getGroomBirthdate() ); 
				cs.setString( ++id, wedding.getGroomCode() ); 
				cs.setObject( ++id, wedding.getMarriageIsRegistered(), Types.BOOLEAN ); 
				cs.setObject( ++id, wedding.getMarriageConvetionVerified(), Types.BOOLEAN );
				cs.execute();				
				// getInt yields 0 for SQL NULL, so the id is copied onto the wedding only when
				// getObject shows a real value.
				result = cs.getInt( 1 );
				//save id				
				if( cs.getObject( 1 ) != null )
					wedding.setId( result );
				
			} catch( SQLException e) {
				connection.rollback();
				throw e;
			}
			connection.commit();
		}
		return result;
	}
	
	/**
	 * Same argument layout as createForPerson, except that the wedding id takes the place of the
	 * return value and the session congregation, and nothing is returned.
	 */
	public static void modifyForPerson( DomWedding wedding ) throws SQLException {
		String sql = "{call modify_person_wedding(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";

		try( Connection connection = Session.sconnection() ) {
			try( CallableStatement cs = Session.prepareCall( connection, sql ) ) {
				int id = 0;
				cs.setInt( ++id, wedding.getId() ); 
				cs.setObject( ++id, wedding.getCongregationId(), Types.INTEGER ); 
				cs.setString( ++id, wedding.getCongregationName() ); 
				cs.setObject( ++id, wedding.getState(), Types.INTEGER ); 
				cs.setDate( ++id, wedding.getEventDate() ); 
				cs.setObject( ++id, wedding.getBrideId(), Types.INTEGER ); 
				cs.setString( ++id, wedding.getBrideFirstName() ); 
				cs.setString( ++id, wedding.getBrideLastName() ); 
				cs.setDate( ++id, wedding.getBrideBirthdate() ); 
				cs.setString( ++id, wedding.getBrideCode() ); 
				cs.setObject( ++id, wedding.getGroomId(), Types.INTEGER ); 
				cs.setString( ++id, wedding.getGroomFirstName() ); 
				cs.setString( ++id, wedding.getGroomLastName() ); 
				cs.setDate( ++id, wedding.getGroomBirthdate() ); 
				cs.setString( ++id, wedding.getGroomCode() ); 
				cs.setObject( ++id, wedding.getMarriageIsRegistered(), Types.BOOLEAN ); 
				cs.setObject( ++id, wedding.getMarriageConvetionVerified(), Types.BOOLEAN );
				cs.execute();
			} catch( SQLException e) {
				connection.rollback();
				throw e;
			}
			connection.commit();
		}
	}
    
    /**
     * Reloads the stored record and reports whether it was saved after this copy was read.
     * Example: a copy with modified_on 10:00 against a stored 10:05 gives true, and equal times
     * give false. A null wedding or a record that no longer exists gives false.
     */
    public static boolean isDirty( DomWedding wedding ) throws SQLException {
    	if( wedding == null )
    		return false;
    	
    	DomWedding p;
    	try {
    		p = MWedding.instance().get( wedding.getId() );
    	} catch( ObjectNotFound e ) {
    		return false;
    	}
    	
    	return ( wedding.getModified_on().before( p.getModified_on() ) );
    }
    
    /**
     * Asks the database for the next document number of a congregation. A null congregation is
     * passed as SQL NULL, and the function's string comes back unchanged; nothing is committed
     * because nothing is written.
     */
    public static String getNextDocNr( Integer congregation ) throws SQLException {
	    String result = null;
		String sql = "{?=call get_next_wedding_doc_nr(?)}";
		
		try( Connection connection = Session.sconnection();
			 CallableStatement cs = Session.prepareCall( connection, sql ) ) {
			int id = 0;
			cs.registerOutParameter( ++id, Types.VARCHAR );
			cs.setObject( ++id, congregation, Types.INTEGER );
			cs.execute();
			
			result = cs.getString( 1 );
        }
        return result;
    }

	/**
	 * The second argument of create_wedding is filled by the nested get_next_wedding_doc_nr call,
	 * so the document number is produced inside the same call.
	 */
	@Override
	public int create( DomWedding wedding ) throws SQLException {
		int result = 0;	
		String sql = "{?=call create_wedding(?, (select get_next_wedding_doc_nr(?)), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}"; 		
		
		try( Connection connection = Session.sconnection() ) {
			try( CallableStatement cs = Session.prepareCall( connection, sql ) ) {
				int id = 0;

				cs.registerOutParameter( ++id, Types.INTEGER );				 
				// Parameter 2 is the session congregation, parameter 3 feeds the document-number
				// subselect, and parameter 4 is the wedding's congregation column.
				cs.setInt( ++id, Session.current().getCongregation().getId() ); 
				
				// Both the document-number lookup and the congregation column get the wedding's
				// congregation id, or both get NULL. The explicit setNull branches here and below
				// avoid unboxing a null Integer or Boolean.
				if( wedding.getCongregationId() == null ) {
					cs.setNull( ++id, Types.INTEGER );				 
					cs.setNull( ++id, Types.INTEGER );
				} else {
					cs.setInt( ++id, wedding.getCongregationId() );
					cs.setInt( ++id, wedding.getCongregationId() );
				}
				
				cs.setString( ++id, wedding.getCongregationName() ); 
				cs.setDate( ++id, wedding.getApplicationDate() ); 
				
				if( wedding.getState() == null )
					cs.setNull( ++id, Types.INTEGER );
				else
					cs.setInt( ++id, wedding.getState() );
					
				cs.setDate( ++id, wedding.getEventDate() ); 
				cs.setDate( ++id, wedding.getEventFuzzyDate() ); 
	
				cs.setTime( ++id, wedding.getEventStart() ); 
				cs.setTime( ++id, wedding.getEventEnd() ); 
				cs.setString( ++id, wedding.getScripturalPassage() ); 
				cs.setString( ++id, wedding.getLegitimation() );

				if( wedding.getOffciantId() == null )
					cs.setNull( ++id, Types.INTEGER );
				else
					cs.setInt( ++id, wedding.getOffciantId() );

				if( wedding.getLocationId() == null )
					cs.setNull( ++id, Types.INTEGER );
				else
					cs.setInt( ++id, wedding.getLocationId() );

				cs.setString( ++id, wedding.getComment() ); 
				
				if( wedding.getBrideId() == null )
					cs.setNull( ++id, Types.INTEGER );
				else
					cs.setInt( ++id, wedding.getBrideId() );
				
				if( wedding.getBrideMaritalStatus() == null )
					cs.setNull( ++id, Types.INTEGER );
				else
					cs.setInt( ++id, wedding.getBrideMaritalStatus() );

				if( wedding.getGroomId() == null )
					cs.setNull( ++id, Types.INTEGER );
				else
					cs.setInt( ++id, wedding.getGroomId() );

				if( wedding.getGroomMaritalStatus() == null )
					cs.setNull( ++id, Types.INTEGER );
				else
					cs.setInt( ++id, wedding.getGroomMaritalStatus() );

				if( wedding.getNewCongregationId() == null )
					cs.setNull( ++id, Types.INTEGER );
				else
					cs.setInt( ++id, wedding.getNewCongregationId() );

				if( wedding.getMarriageIsRegistered() == null )
					cs.setNull( ++id, Types.BOOLEAN );
				else
					cs.setBoolean( ++id, wedding.getMarriageIsRegistered() );
				
				cs.setDate( ++id, wedding.getMarriageRegDate() ); 
				cs.setString( ++id, wedding.getMarriageRegPlace() ); 
				cs.setString( ++id, wedding.getMarriageCertNo() );
				
				if( wedding.getMarriageConvetionVerified() == null )
					cs.setNull( ++id, Types.BOOLEAN );
				else 
					cs.setBoolean( ++id, wedding.getMarriageConvetionVerified() );
				
				cs.setString( ++id, wedding.getBook() );
				cs.setString( ++id, wedding.getPage() );
				
				cs.execute();				 	
				// Same NULL check as createForPerson: the id is set on the wedding only if the
				// function returned a value, and 0 is returned otherwise.
				result = cs.getInt( 1 );

				//save id				
				if( cs.getObject( 1 ) != null )
					wedding.setId( result );
				
			} catch( SQLException e) {
				connection.rollback();
				throw e;
			}
			connection.commit();
		}
		return result;
	}

	/**
	 * Unlike create, the wedding id comes second, no document number is generated, and the
	 * modified comment is the last argument. The registered return value is not read.
	 */
	@Override
	public void modify( DomWedding wedding ) throws SQLException {
		String sql = "{?=call modify_wedding(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";
		
		try( Connection connection = Session.sconnection() ) {
			try( CallableStatement cs = Session.prepareCall( connection, sql ) ) {
				int id = 0;
				cs.registerOutParameter( ++id, Types.INTEGER );				 
				cs.setInt( ++id, wedding.getId() ); 
				cs.setInt( ++id, Session.current().getCongregation().getId() ); 
				
				if( wedding.getCongregationId() == null )
					cs.setNull( ++id, Types.INTEGER );				 
				else
					cs.setInt( ++id, wedding.getCongregationId() );
				
				cs.setString( ++id, wedding.getCongregationName() ); 
				cs.setDate( ++id, wedding.getApplicationDate() ); 
				
				if( wedding.getState() == null )
					cs.setNull( ++id, Types.INTEGER );
				else
					cs.setInt( ++id, wedding.getState() );
					
				cs.setDate( ++id, wedding.getEventDate() ); 
				cs.setDate( ++id, wedding.getEventFuzzyDate() ); 
	
				cs.setTime( ++id, wedding.getEventStart() ); 
				cs.setTime( ++id, wedding.getEventEnd() ); 
				cs.setString( ++id, wedding.getScripturalPassage() );
				cs.setString( ++id, wedding.getLegitimation() );
				
				if( wedding.getOffciantId() == null )
					cs.setNull( ++id, Types.INTEGER );
				else
					cs.setInt( ++id, wedding.getOffciantId() );

				if( wedding.getLocationId() == null )
					cs.setNull( ++id, Types.INTEGER );
				else
					cs.setInt( ++id, wedding.getLocationId() );
				
				cs.setString( ++id, wedding.getComment() ); 
				
				if( wedding.getBrideId() == null )
					cs.setNull( ++id, Types.INTEGER );
				else
					cs.setInt( ++id, wedding.getBrideId() );
				
				if( wedding.getBrideMaritalStatus() == null )
					cs.setNull( ++id, Types.INTEGER );
				else
					cs.setInt( ++id, wedding.getBrideMaritalStatus() );

				if( wedding.getGroomId() == null )
					cs.setNull( ++id, Types.INTEGER );
				else
					cs.setInt( ++id, wedding.getGroomId() );
				
				if( wedding.getGroomMaritalStatus() == null )
					cs.setNull( ++id, Types.INTEGER );
				else
					cs.setInt( ++id, wedding.getGroomMaritalStatus() );
				
				if( wedding.getNewCongregationId() == null )
					cs.setNull( ++id, Types.INTEGER );
				else
					cs.setInt( ++id, wedding.getNewCongregationId() );
				
				if( wedding.getMarriageIsRegistered() == null )
					cs.setNull( ++id, Types.BOOLEAN );
				else
					cs.setBoolean( ++id, wedding.getMarriageIsRegistered() ); 
				
				cs.setDate( ++id, wedding.getMarriageRegDate() ); 
				cs.setString( ++id, wedding.getMarriageRegPlace() ); 
				cs.setString( ++id, wedding.getMarriageCertNo() );
				
				if( wedding.getMarriageConvetionVerified() == null )
					cs.setNull( ++id, Types.BOOLEAN ); 
				else
					cs.setBoolean( ++id, wedding.getMarriageConvetionVerified() );
				
				cs.setString( ++id, wedding.getBook() );
				cs.setString( ++id, wedding.getPage() );
				
				// The edit comment goes last, matching the final placeholder of modify_wedding.
				cs.setString( ++id, wedding.getModifiedComment() ); 
				cs.execute();
				
			} catch( SQLException e) {
				connection.rollback();
				throw e;
			}
			connection.commit();
		}		
	}

	/**
	 * Reads one row of v_my_weddings by id. ObjectNotFound is thrown only after the statement and
	 * connection are closed, so a missing row never leaks resources.
	 */
	@Override
	public DomWedding get( int objectID ) throws SQLException, ObjectNotFound {
		DomWedding result = null;
        
		String sql = "SELECT * FROM v_my_weddings WHERE id = ?";		
		try( Connection connection = Session.sconnection();
			 PreparedStatement ps = Session.prepareStatement( connection, sql ); ) {
			int id = 0;
			ps.setInt( ++id, objectID );
			ResultSet rs = ps.executeQuery();
			if( rs.next() ) {
				result = new DomWedding( rs );
			}
			
			rs.close();			
		}		
		
		if( result == null ){
			throw new ObjectNotFound( objectID );
		}
		
		return result;
	}

	@Override
	public void delete( int objectID ) throws SQLException, ObjectNotFound {
		String sql = "{call delete_wedding(?, ?)}";
		
		try( Connection connection = Session.sconnection() ) {
			try( CallableStatement cs = Session.prepareCall( connection, sql ) ) {
				int id = 0;				 
				cs.setInt( ++id, objectID );
				cs.setInt( ++id, Session.congregation().getId() );
				cs.execute();
				
			} catch( SQLException e) {
				connection.rollback();
				throw e;
			}
			connection.commit();
		}
	}

	@Override
	public List<WeddingResult> search( WeddingExpression e ) throws SQLException {
		List<WeddingResult> list = null;
		String sql = 
			"SELECT " + WeddingResult.getFields() + 
			"   FROM f_search_wedding(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		
		try( Connection connection = Session.sconnection();
			 PreparedStatement ps = Session.prepareStatement( connection, sql ) ) {
			
			int id = 0;
			// Document number bounds go through Util.emptyToNull, while name fields go through
			// Util.metaToDb. The participant names use both. The order of the twenty setters must
			// match f_search_wedding's arguments.
			ps.setString( ++id, Util.emptyToNull( e.documentNumberFrom.getValue() ) );
			ps.setString( ++id, Util.emptyToNull( e.documentNumberTo.getValue() ) );
			// Integer criteria use setObject with a type so that an unset criterion reaches the
			// function as NULL.
			ps.setObject( ++id, e.congregation.getValue(), Types.INTEGER );
			ps.setObject( ++id, e.state.getValue(), Types.INTEGER );
			ps.setObject( ++id, e.stateExcept.getValue(), Types.INTEGER );
			ps.setDate( ++id, e.eventDateStart.getValue() );
			ps.setDate( ++id, e.eventDateEnd.getValue() );
			ps.setDate( ++id, e.appDateStart.getValue() );
			ps.setDate( ++id, e.appDateEnd.getValue() );
			ps.setTime( ++id, e.eventTimeStart.getValue() );
			ps.setTime( ++id, e.eventTimeEnd.getValue() );			
			ps.setObject( ++id, e.place.getValue(), Types.INTEGER );

			ps.setString( ++id, Util.metaToDb( e.brideLastName.getValue() ) );
			ps.setString( ++id, Util.metaToDb( e.brideFirstName.getValue() ) );
			ps.setDate( ++id, e.brideBirthDate.getValue() );				

			ps.setString( ++id, Util.metaToDb( e.groomLastName.getValue() ) );
			ps.setString( ++id, Util.metaToDb( e.groomFirstName.getValue() ) );
			ps.setDate( ++id, e.groomBirthDate.getValue() );								

			ps.setString( ++id, Util.metaToDb( Util.emptyToNull( e.participantFirstName.getValue() ) ) );
			ps.setString( ++id, Util.metaToDb( Util.emptyToNull( e.participantLastName.getValue() ) ) );
			
			ResultSet rs = ps.executeQuery();
			list = WeddingResult.fromResultSet( rs );
			rs.close();
		}
		
		
		return list;
	}
	
	/**
	 * weddingId is unboxed by setInt, so it must not be null. The column set tells
	 * MParticipant.fromResultSet which view columns to read.
	 */
	public List<DomParticipant> getParticipants( Integer weddingId ) throws SQLException {	
		List<DomParticipant> result = null;
		String sql = "SELECT * FROM v_weddings_participants WHERE wedding_id = ?";
        
		try( Connection connection = Session.sconnection();
			 PreparedStatement ps = Session.prepareStatement( connection, sql ) ) {
			int id = 0;
			ps.setInt( ++id, weddingId );
			ResultSet rs = ps.executeQuery();
            
            result = MParticipant.fromResultSet( rs, Util.createStringSet( 
            	"id",
            	"wedding_id",
            	"person_id",
            	"role_id",
            	"person_firstname",
            	"person_lastname",
            	"person_deathdate" ) );
			
			rs.close();			
		}
		return result;
	}
	
	/**
	 * Brings stored participants in line with lstParts using DomParticipant.equals and
	 * hasEqualFields. Removals run first. Example: stored {A, B} and given {B2, C}, where B2
	 * equals B but differs in fields, deletes A, modifies B and creates C.
	 */
	public void setParticipants( Integer weddingId, List<DomParticipant> lstParts ) throws SQLException {
		List<DomParticipant> lst = getParticipants( weddingId );
		
		String insSql = "{?=call create_wedding_participant(?, ?, ?, ?)}";
		String modSql = "{call modify_wedding_participant(?, ?, ?, ?, ?)}";
		String delSql = "{call delete_wedding_participant(?, ?)}";

		// Any stored participant not found in the new list is deleted.
		for( DomParticipant initPart : lst )
			if( !lstParts.contains( initPart ) ) //initPart was removed
				MParticipant.instance().deleteParticipant( initPart, delSql, weddingId );
		
		for( DomParticipant part : lstParts ) {
			// Any participant missing from the stored list is created for this wedding.
			if( !lst.contains( part ) ) { //new participant
				MParticipant.instance().createParticipant( weddingId, part, insSql );
			} else {
			//participand was changed or unchanged
				for( DomParticipant initPart : lst ) {
					// Stored entries are scanned in order: an entry with identical fields ends the
					// scan with no call, and the first entry equal to the participant but with
					// other field values triggers one modify.
					if( initPart.hasEqualFields( part ) )
						break; //participand was unchanged
					else if( initPart.equals( part ) ) {
						MParticipant.instance().modifyParticipant( weddingId, part, modSql ); 
						break;
					}
				}
			}			
		}
	}
	
    /**
     * Get all historyRecords
     *
     * @return list of historyRecords
     */
    public List<DomWeddingHistory> getWeddingHistory( int weddingId ) throws SQLException {
		// Starts as an empty list, so a wedding without history yields an empty list rather than
		// null.
		List<DomWeddingHistory> result = new ArrayList<>();
		String sql = 
			" SELECT * FROM v_my_weddings_history" +
			" WHERE wedding_id = ? ";
		try( Connection connection = Session.sconnection() ) {
			try( PreparedStatement ps = Session.prepareStatement( connection, sql ) ) {		
				int id = 0;
				// setObject with an explicit INTEGER type binds the id; rows come back in the
				// view's own order, as no ORDER BY is given.
				ps.setObject( ++id, weddingId, Types.INTEGER );			
				
				ResultSet rs = ps.executeQuery();			
			
				// Column names DomWeddingHistory reads from each history row; a column renamed in
				// the view must change here too.
				Set<String> cols = Util.createStringSet(
					"id", "wedding_id",	"congregation_id", "congregation_name", "application_date",
					"state", "event_date", "event_date_fuzzy_end", "event_start", "event_end",
					"donation_id", "scriptural_passage", "legitimation", "officiant_id", "location_id",
					"comment", "bride_id", "bride_firstname", "bride_lastname", "bride_birthdate", "bride_code",
					"bride_marital_status", "groom_id", "groom_firstname", "groom_lastname", "groom_birthdate",
					"groom_code", "groom_marital_status", "new_congregation_id", "marriage_is_registered",
					"marriage_reg_date", "marriage_reg_place", "marriage_cert_no", "marriage_convention_verified",
					"modified_comment", "modified_on", "modified_by", "deleted" ); 
				
				while( rs.next() ) {
					result.add( new DomWeddingHistory( rs, cols ) );
				}
				rs.close();
			} catch( SQLException e) {
				// Failures while reading are rolled back and reach the caller.
				connection.rollback();
				throw e;
			}
			// Commits even though only a read ran, closing out the transaction the connection
			// used.
			connection.commit();
		}
		return result;
	}
}
