/*
 * Runs one pass through the library end to end. It logs in, takes the user's first congregation
 * and creates one if the list is empty, then stores it on the session. It then creates two persons
 * and a baptism of the first with the second as participant, reads the baptism back and prints it,
 * and runs a search. The order matters: the login must come first, and the session congregation
 * must be set before the baptism is built, because the baptism takes its congregation id from the
 * session.
 */
package eelk.koguja.example;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.dao.MBaptism;
import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.model.DomBaptism;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.search.BaptismExpression;
import eelk.koguja.lib.search.BaptismResult;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

/**
 * A program using the library: logs in, chooses a congregation, registers a person and a baptism
 * with a participant, searches for the baptism and prints what came back. The settings are the
 * arguments URL USER PASSWORD, or else KOGUJA_DB_URL, KOGUJA_DB_USER and KOGUJA_DB_PASSWORD.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// Each connection setting comes from setting(): a command-line argument if one is given at
		// that position, else the environment variable, else the built-in default.
		String url = setting(args, 0, "KOGUJA_DB_URL", "jdbc:postgresql://localhost:5432/koguja");
		Session session = Session.login(url, setting(args, 1, "KOGUJA_DB_USER", "postgres"),
				setting(args, 2, "KOGUJA_DB_PASSWORD", ""));

		// The first congregation the user may work in; a new database has none yet.
		List<DomCongregation> congregations = MCongregation.listMyCongregations();
		// After the create, the list is read again, so the element taken below comes from the
		// query and not from the local object.
		if (congregations.isEmpty()) {
			DomCongregation congregation = new DomCongregation();
			congregation.setName("Näidiskogudus");
			MCongregation.instance().create(congregation);
			congregations = MCongregation.listMyCongregations();
		}
		// The list entry is used only for its id; get loads the full record, and that record
		// becomes the session congregation.
		session.setCongregation(MCongregation.instance().get(congregations.get(0).getId()));
		System.out.println("Congregation: " + session.getCongregation().getName());

		// The child's birth date is three months before the day the program runs.
		DomPerson child = person("Mari", "Näide", LocalDate.now().minusMonths(3));
		DomPerson godmother = person("Kadri", "Ristiema", LocalDate.of(1990, 5, 1));

		DomBaptism baptism = new DomBaptism();
		baptism.setCongregationId(session.getCongregation().getId());
		baptism.setEventDate(Date.valueOf(LocalDate.now()));
		// The ids are read from the objects after their create calls; the int that create returns
		// is ignored here.
		baptism.setPersonId(child.getId());
		MBaptism.instance().create(baptism);
		DomParticipant participant = new DomParticipant();
		participant.setPersonId(godmother.getId());
		// Participants are attached by baptism id, so this can only run after the baptism has been
		// created.
		MBaptism.instance().setParticipants(baptism.getId(), List.of(participant));

		// Names were never set on the baptism object, so the names printed come from the copy read
		// back.
		DomBaptism stored = MBaptism.instance().get(baptism.getId());
		System.out.println("Stored baptism: id " + stored.getId() + ", document " + stored.getDocNr() + ", "
				+ stored.getEventDate() + ", " + stored.getPersonFirstName() + " " + stored.getPersonLastName());
		for (DomParticipant p : MBaptism.instance().getParticipants(baptism.getId()))
			System.out.println("Participant: " + p.getPersonFirstName() + " " + p.getPersonLastName());

		// Two criteria are set: one on the baptised person's last name and one on a participant's
		// last name.
		BaptismExpression search = new BaptismExpression();
		search.lastName.setValue("Näi*");
		search.participantLastName.setValue("Ristiema");
		for (BaptismResult found : MBaptism.instance().search(search))
			System.out.println("Found baptism: id " + found.getId() + ", document " + found.getDocNr() + ", "
					+ found.getEventDate() + ", " + found.getPersonFirstName() + " " + found.getPersonLastName());
	}

	/**
	 * Stores the person and returns the same object that create was given, with the id it printed.
	 */
	private static DomPerson person(String firstName, String lastName, LocalDate birthDate) throws Exception {
		DomPerson person = new DomPerson();
		person.setFirstName(firstName);
		person.setLastName(lastName);
		person.setBirthDate(Date.valueOf(birthDate));
		MPerson.instance().create(person);
		System.out.println("Person: id " + person.getId() + ", " + firstName + " " + lastName + ", born " + birthDate);
		return person;
	}

	/**
	 * With one argument, index 0 takes args[0], while index 1 falls through to KOGUJA_DB_USER, or
	 * "postgres" when that variable is unset.
	 */
	private static String setting(String[] args, int index, String variable, String fallback) {
		if (args.length > index)
			return args[index];
		String value = System.getenv(variable);
		return value == null ? fallback : value;
	}
}
