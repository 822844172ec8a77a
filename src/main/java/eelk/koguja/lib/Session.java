package eelk.koguja.lib;

import eelk.koguja.lib.model.DomCongregation;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The logged-in user of a calling program. The application user is a PostgreSQL login role, so
 * the database checks the password; every DAO call opens its own connection as that user.
 */
public class Session {

	/**
	 * One session per process, shared by all static helpers. Each login replaces it.
	 */
	private static Session theSession;
	private final String url;
	private final String username;
	private final String password;
	private DomCongregation congregation;

	private Session(String url, String username, String password) {
		this.url = url;
		this.username = username;
		this.password = password;
	}

	/**
	 * Logs in with the given JDBC URL, user name and password and makes this the current session.
	 * A wrong password fails here with the database's SQLException.
	 */
	public static Session login(String url, String username, String password) throws SQLException {
		Session session = new Session(url, username, password);
		// This connection is opened only to check the credentials, and it is closed at once.
		DriverManager.getConnection(url, username, password).close();
		// This is set only after the check succeeds, so a failed login keeps the previous session.
		theSession = session;
		return session;
	}

	/**
	 * This is null until the first successful login.
	 */
	public static Session current() {
		return theSession;
	}

	/**
	 * The congregation the current user works in.
	 */
	public static DomCongregation congregation() {
		// This throws NullPointerException before login. It returns null until setCongregation is
		// called.
		return theSession.getCongregation();
	}

	public DomCongregation getCongregation() {
		return congregation;
	}

	public void setCongregation(DomCongregation congregation) {
		this.congregation = congregation;
	}

	/**
	 * Opens a new connection as the current user, with auto-commit off: the DAOs commit and roll
	 * back themselves.
	 */
	public static Connection sconnection() throws SQLException {
		// Each call opens a new connection, which the caller must close. It needs a prior login.
		Connection connection = DriverManager.getConnection(theSession.url, theSession.username, theSession.password);
		// Nothing is stored until the caller commits on this connection.
		connection.setAutoCommit(false);
		return connection;
	}

	public static PreparedStatement prepareStatement(Connection connection, String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}

	public static CallableStatement prepareCall(Connection connection, String sql) throws SQLException {
		return connection.prepareCall(sql);
	}
}
