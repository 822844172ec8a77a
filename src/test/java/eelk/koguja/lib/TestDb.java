package eelk.koguja.lib;

import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomPerson;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * The tests' base: reloads schema.sql into the test database, logs in through Session and makes a
 * new congregation current. The settings come from the environment, as the README says.
 */
public class TestDb {

	/**
	 * Each setting falls back to a local default when its environment variable is unset.
	 */
	public static final String URL = env("KOGUJA_DB_URL", "jdbc:postgresql://localhost:5432/test");
	public static final String USER = env("KOGUJA_DB_USER", "postgres");
	public static final String PASSWORD = env("KOGUJA_DB_PASSWORD", "");

	private static String env(String name, String fallback) {
		String value = System.getenv(name);
		return value == null ? fallback : value;
	}

	/**
	 * Drops the schema and the login roles of earlier runs, loads schema.sql, logs in as the
	 * loading user and makes a new congregation current.
	 */
	public static DomCongregation reload() throws Exception {
		// A missing schema.sql resource makes this throw NullPointerException.
		String schema = new String(TestDb.class.getResourceAsStream("/db/schema.sql").readAllBytes(), StandardCharsets.UTF_8);
		try (Connection connection = DriverManager.getConnection(URL, USER, PASSWORD);
				Statement st = connection.createStatement()) {
			// Login roles belong to the whole cluster, not to the schema, so they would outlive
			// the schema drop. Without this step, a rerun could not create the same user names
			// again.
			st.execute("DO $$ DECLARE r text; BEGIN FOR r IN SELECT m.rolname FROM pg_auth_members a"
					+ " JOIN pg_roles m ON m.oid = a.member JOIN pg_roles g ON g.oid = a.roleid"
					+ " WHERE g.rolname = 'koguja_users' LOOP EXECUTE format('DROP ROLE %I', r); END LOOP; END $$");
			// Dropping with CASCADE removes every table, so ids start over. Assertions such as "id
			// 1, document 1" rely on that.
			st.execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
			st.execute(schema);
		}
		// Logs in only after the schema is loaded, so the session works against the new tables.
		Session session = Session.login(URL, USER, PASSWORD);
		DomCongregation congregation = new DomCongregation();
		congregation.setName("Test");
		// create returns only the new id; get reads the stored row back.
		session.setCongregation(MCongregation.instance().get(MCongregation.instance().create(congregation)));
		return session.getCongregation();
	}

	/**
	 * A new person of the current congregation.
	 */
	public static DomPerson person(String firstName, String lastName, String birthDate) throws Exception {
		DomPerson person = new DomPerson();
		person.setFirstName(firstName);
		person.setLastName(lastName);
		// Null leaves the birth date unset. Otherwise the text must be yyyy-mm-dd, or Date.valueOf
		// throws IllegalArgumentException.
		person.setBirthDate(birthDate == null ? null : Date.valueOf(birthDate));
		person.setSex(0);
		// The returned id is dropped here; callers read the id from the person object.
		MPerson.instance().create(person);
		return person;
	}

	/**
	 * Logs in as the given user, working in the same congregation as before.
	 */
	public static void loginAs(String user) throws Exception {
		// Read before logging in, because the new login replaces the session this came from.
		DomCongregation congregation = Session.congregation();
		Session.login(URL, user, PASSWORD).setCongregation(congregation);
	}

	/**
	 * A new address; address rows come from outside the library.
	 */
	public static int address(String city, String postcode) throws Exception {
		// Connects directly as the loading user, outside Session.
		try (Connection connection = DriverManager.getConnection(URL, USER, PASSWORD);
				PreparedStatement ps = connection.prepareStatement("INSERT INTO addresses (city, postcode) VALUES (?, ?) RETURNING id")) {
			ps.setString(1, city);
			ps.setString(2, postcode);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * The stored password hash of a login role.
	 */
	public static String passwordHash(String role) throws Exception {
		// pg_authid can be read only by a superuser, so the loading user must be one. An unknown
		// role gives null.
		try (Connection connection = DriverManager.getConnection(URL, USER, PASSWORD);
				PreparedStatement ps = connection.prepareStatement("SELECT rolpassword FROM pg_authid WHERE rolname = ?")) {
			ps.setString(1, role);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
