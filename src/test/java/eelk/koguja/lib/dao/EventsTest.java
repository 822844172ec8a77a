/*
 * Tests the DAOs for baptisms, confirmations, weddings and funerals against a reloaded database,
 * plus one person's combined event list and event history. Each test builds events with the event
 * helper, stores them, and checks document numbering, stale-copy detection, history rows,
 * rejection of invalid person or role ids, search filters, and lookups by person id and by date
 * once the person is deleted. Participant handling has the same shape for every event kind, so
 * checkParticipants drives it through each DAO's getParticipants and setParticipants passed as
 * GetParts and SetParts method references. The two roles made in the class setup are shared by all
 * tests.
 */
package eelk.koguja.lib.dao;

import static eelk.koguja.lib.dao.AdministrationTest.names;
import static org.junit.Assert.*;

import eelk.koguja.lib.TestDb;
import eelk.koguja.lib.model.*;
import eelk.koguja.lib.search.*;

import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 28 and 36-41: baptisms, confirmations, weddings, funerals and a person's events.
 */
public class EventsTest {

	/**
	 * Congregation from the reload; every event is placed in it.
	 */
	private static DomCongregation cong;
	/**
	 * Ids of the two roles created in reload; checkParticipants switches a participant between
	 * them.
	 */
	private static int role1, role2;

	/**
	 * Lets checkParticipants call any DAO's getParticipants through a method reference that may
	 * throw a checked exception.
	 */
	interface GetParts {
		List<DomParticipant> get(int eventId) throws Exception;
	}

	/**
	 * Counterpart for setParticipants; checkParticipants shows that it replaces the event's stored
	 * list rather than merging into it.
	 */
	interface SetParts {
		void set(int eventId, List<DomParticipant> parts) throws Exception;
	}

	@BeforeClass
	public static void reload() throws Exception {
		cong = TestDb.reload();
		DomRole r = new DomRole();
		r.setName("ristiisa");
		role1 = MRole.instance().create(r);
		r.setName("organist");
		role2 = MRole.instance().create(r);
	}

	/**
	 * Fills the fields each event needs and returns the same object with its own type; the
	 * modified comment uus is what baptismRecord later finds in the first history row.
	 */
	static <T extends DomEvent> T event(T e, String date) {
		e.setCongregationId(cong.getId());
		e.setEventDate(Date.valueOf(date));
		e.setModifiedComment("uus");
		return e;
	}

	/**
	 * Builds an unsaved participant; tests pass role -1 to force a database failure.
	 */
	static DomParticipant part(DomPerson person, int role) {
		DomParticipant p = new DomParticipant();
		p.setPersonId(person.getId());
		p.setRoleId(role);
		return p;
	}

	/**
	 * Adds two participants, changes the role of one, then removes the other.
	 */
	static void checkParticipants(int eventId, GetParts get, SetParts set) throws Exception {
		DomPerson a = TestDb.person("Osa", "Üks", null), b = TestDb.person("Osa", "Kaks", null);
		set.set(eventId, new ArrayList<>(List.of(part(a, role1), part(b, role1))));
		List<DomParticipant> parts = get.get(eventId);
		// Participants come back in the order they were given: Üks, then Kaks.
		assertEquals(List.of("Üks", "Kaks"), names(parts, DomParticipant::getPersonLastName));
		// Changing the first role and saving the whole list updates it in place, while Kaks keeps
		// role1.
		parts.get(0).setRoleId(role2);
		set.set(eventId, parts);
		assertEquals(List.of(role2, role1), names(get.get(eventId), DomParticipant::getRoleId));
		// Dropping Kaks from the list and saving removes Kaks from the event.
		parts.remove(1);
		set.set(eventId, parts);
		assertEquals(List.of(role2), names(get.get(eventId), DomParticipant::getRoleId));
	}

	@Test
	public void baptismRecord() throws Exception {
		MBaptism dao = MBaptism.instance();
		DomPerson child = TestDb.person("Ristitu", "Laps", "2024-01-01");
		// Read before create; the new baptism must get this number, and the next number must then
		// be one higher.
		String nr = MBaptism.getNextDocNr(cong.getId());
		DomBaptism b = event(new DomBaptism(), "2024-03-01");
		b.setPersonId(child.getId());
		// The return value is ignored; the test relies on create storing the new id in b.
		dao.create(b);
		DomBaptism copy = dao.get(b.getId()), changed = dao.get(b.getId());
		assertEquals(nr, copy.getDocNr());
		assertEquals("Ristitu", copy.getPersonFirstName());
		// Document numbers are numeric strings: if nr is 1, the next becomes 2.
		assertEquals(String.valueOf(Integer.parseInt(nr) + 1), MBaptism.getNextDocNr(cong.getId()));
		changed.setComment("muudetud");
		dao.modify(changed);
		// copy predates the modify, so isDirty reports it stale.
		assertTrue(MBaptism.isDirty(copy));
		// History row 0 keeps the values from before the modify, including the helper's modified
		// comment.
		assertEquals("uus", dao.getBaptismHistory(b.getId()).get(0).getModifiedComment());
		changed.setPersonId(-1);
		// Person id -1 is rejected, and the stored comment stays muudetud, as the next line
		// checks.
		assertThrows(SQLException.class, () -> dao.modify(changed));
		assertEquals("muudetud", MBaptism.getBaptismForPerson(child.getId()).getComment());
		MPerson.instance().delete(child.getId());
		// After the person is deleted, the baptism is still found by event date and the person's
		// data.
		assertEquals(b.getId(), MBaptism.getBaptismForPerson(Date.valueOf("2024-03-01"), child).getId());
		dao.delete(b.getId());
		assertThrows(ObjectNotFound.class, () -> dao.get(b.getId()));
		// Deleting adds a second history row, after the one from the modify, flagged as deleted.
		assertEquals(Boolean.TRUE, dao.getBaptismHistory(b.getId()).get(1).getDeleted());
	}

	@Test
	public void baptismSearch() throws Exception {
		for (String name : new String[] {"Risto", "Ristiina", "Mati"}) {
			// Risto is baptised in 2020 and the others in 2023, so the date filter can separate
			// the two Rist names.
			DomBaptism b = event(new DomBaptism(), name.equals("Risto") ? "2020-05-05" : "2023-05-05");
			b.setPersonId(TestDb.person(name, "Otsitav", "2000-01-01").getId());
			MBaptism.instance().create(b);
		}
		BaptismExpression e = new BaptismExpression();
		// Rist* matches Risto and Ristiina but not Mati, and the 2021 start date then drops Risto.
		e.firstName.setValue("Rist*");
		e.lastName.setValue("Otsitav");
		e.eventDateStart.setValue(Date.valueOf("2021-01-01"));
		assertEquals(List.of("Ristiina"), names(MBaptism.instance().search(e), BaptismResult::getPersonFirstName));
	}

	@Test
	public void baptismParticipantsAndGodparents() throws Exception {
		// This baptism has no person; only participants and godparents are checked.
		DomBaptism b = event(new DomBaptism(), "2024-06-01");
		int id = MBaptism.instance().create(b);
		checkParticipants(id, MBaptism.instance()::getParticipants, MBaptism.instance()::setParticipants);
		DomPerson g1 = TestDb.person("Ristiisa", "Üks", null), g2 = TestDb.person("Ristiema", "Kaks", null);
		// setGodParents replaces the set: two godparents, then only g2.
		MBaptism.instance().setGodParents(id, List.of(g1, g2));
		assertEquals(2, MBaptism.instance().getGodParents(id).size());
		MBaptism.instance().setGodParents(id, List.of(g2));
		assertEquals(List.of("Ristiema"), names(MBaptism.instance().getGodParents(id), DomPerson::getFirstName));
		List<DomParticipant> parts = MBaptism.instance().getParticipants(id);
		// Role -1 on the added participant makes the whole save fail.
		parts.add(part(g1, -1));
		assertThrows(SQLException.class, () -> MBaptism.instance().setParticipants(id, parts));
		// Takes the bad participant out again and breaks the remaining one instead.
		parts.remove(1);
		parts.get(0).setRoleId(-1);
		assertThrows(SQLException.class, () -> MBaptism.instance().setParticipants(id, parts));
		// Neither failing save changed the stored list; it still holds the single role2
		// participant left by checkParticipants.
		assertEquals(List.of(role2), names(MBaptism.instance().getParticipants(id), DomParticipant::getRoleId));
	}

	@Test
	public void confirmations() throws Exception {
		MConfirmation dao = MConfirmation.instance();
		DomConfirmation c = event(new DomConfirmation(), "2024-05-19");
		DomPerson p = TestDb.person("Leeri", "Laps", "2008-01-01");
		c.setPersonId(p.getId());
		c.setMark("hea");
		dao.create(c);
		DomConfirmation bad = event(new DomConfirmation(), "2024-05-20");
		bad.setPersonId(-1);
		assertThrows(SQLException.class, () -> dao.create(bad));
		// One create succeeded and one failed, and the next number is 2, so the failed create did
		// not use up a number.
		assertEquals("2", MConfirmation.getNextDocNr(cong.getId()));
		DomConfirmation copy = dao.get(c.getId()), changed = dao.get(c.getId());
		changed.setMark("väga hea");
		dao.modify(changed);
		assertTrue(MConfirmation.isDirty(copy));
		changed.setPersonId(-1);
		assertThrows(SQLException.class, () -> dao.modify(changed));
		// History row 0 holds the mark from before the modify.
		assertEquals("hea", dao.getConfirmationHistory(c.getId()).get(0).getMark());
		ConfirmationExpression e = new ConfirmationExpression();
		e.lastName.setValue("Laps");
		// The person born in 2008 and confirmed in 2024 passes an age lower bound of 16.
		e.ageFrom.setValue(16);
		assertEquals(List.of(c.getId()), names(dao.search(e), ConfirmationResult::getId));
		checkParticipants(c.getId(), dao::getParticipants, dao::setParticipants);
		assertEquals(c.getId(), MConfirmation.getConfirmationForPerson(p.getId()).getId());
		MPerson.instance().delete(p.getId());
		// After deletion the confirmation is still found by date and the person's data.
		assertEquals(c.getId(), MConfirmation.getConfirmationForPerson(Date.valueOf("2024-05-19"), p).getId());
		dao.delete(c.getId());
		assertThrows(ObjectNotFound.class, () -> dao.get(c.getId()));
	}

	@Test
	public void weddings() throws Exception {
		MWedding dao = MWedding.instance();
		DomPerson groom = TestDb.person("Peigmees", "Paar", "1990-01-01"), bride = TestDb.person("Pruut", "Paar", "1992-01-01");
		DomWedding w = event(new DomWedding(), "2024-07-07");
		w.setBrideId(bride.getId());
		w.setGroomId(groom.getId());
		dao.create(w);
		DomWedding copy = dao.get(w.getId()), changed = dao.get(w.getId());
		assertEquals("Pruut", copy.getBrideFirstName());
		// The next wedding number is one above this wedding's number.
		assertEquals(String.valueOf(Integer.parseInt(copy.getDocNr()) + 1), MWedding.getNextDocNr(cong.getId()));
		changed.setMarriageCertNo("A-1");
		dao.modify(changed);
		assertTrue(MWedding.isDirty(copy));
		changed.setBrideId(-1);
		assertThrows(SQLException.class, () -> dao.modify(changed));
		DomWedding bad = event(new DomWedding(), "2024-07-08");
		bad.setBrideId(-1);
		assertThrows(SQLException.class, () -> dao.create(bad));
		// createForPerson rejects the invalid bride id, as create does.
		assertThrows(SQLException.class, () -> MWedding.createForPerson(bad));
		// History row 0 keeps the bride as she was linked before the modify.
		assertEquals("Pruut", dao.getWeddingHistory(w.getId()).get(0).getBrideFirstName());
		// Wedding stored with bride and groom names only, without person ids.
		DomWedding byNames = event(new DomWedding(), "2024-08-08");
		byNames.setBrideFirstName("Kaie");
		byNames.setBrideLastName("Kirik");
		byNames.setBrideBirthdate(Date.valueOf("1995-02-02"));
		byNames.setGroomFirstName("Kalle");
		byNames.setGroomLastName("Kirik");
		MWedding.createForPerson(byNames);
		// Unsaved persons that serve only as lookup keys by name, birth date and sex.
		DomPerson kaie = new DomPerson(), kalle = new DomPerson();
		kaie.setFirstName("Kaie");
		kaie.setLastName("Kirik");
		kaie.setBirthDate(Date.valueOf("1995-02-02"));
		kaie.setSex(1);
		kalle.setFirstName("Kalle");
		kalle.setLastName("Kirik");
		kalle.setSex(0);
		assertEquals(byNames.getId(), MWedding.getWeddingForPerson(Date.valueOf("2024-08-08"), kaie).getId());
		// The lookup finds the wedding for Kaie as bride, with sex 1 and a birth date, but returns
		// null for Kalle, with sex 0 and no birth date.
		assertNull(MWedding.getWeddingForPerson(Date.valueOf("2024-08-08"), kalle));
		// modifyForPerson links the named wedding to the real bride and groom.
		byNames.setBrideId(bride.getId());
		byNames.setGroomId(groom.getId());
		MWedding.modifyForPerson(byNames);
		byNames.setGroomId(-1);
		assertThrows(SQLException.class, () -> MWedding.modifyForPerson(byNames));
		// Both weddings now link this groom, and the lookup by his id is expected to return
		// byNames.
		assertEquals(byNames.getId(), MWedding.getWeddingForPerson(groom.getId()).getId());
		// The bride's first name now comes from the linked person, Pruut, not the stored name
		// Kaie.
		assertEquals("Pruut", dao.get(byNames.getId()).getBrideFirstName());
		WeddingExpression e = new WeddingExpression();
		e.groomFirstName.setValue("Peig*");
		// Peig* now matches the groom of both weddings; the end date 2024-07-31 leaves only w.
		e.eventDateEnd.setValue(Date.valueOf("2024-07-31"));
		assertEquals(List.of(w.getId()), names(dao.search(e), WeddingResult::getId));
		checkParticipants(w.getId(), dao::getParticipants, dao::setParticipants);
		dao.delete(w.getId());
		assertThrows(ObjectNotFound.class, () -> dao.get(w.getId()));
	}

	@Test
	public void funerals() throws Exception {
		MFuneral dao = MFuneral.instance();
		DomFuneral f = event(new DomFuneral(), "2024-02-10");
		DomPerson p = TestDb.person("Lahkunu", "Matus", "1930-01-01");
		f.setPersonId(p.getId());
		f.setDeathDate(Date.valueOf("2024-02-01"));
		f.setBurialTime(Date.valueOf("2024-02-10"));
		dao.create(f);
		DomFuneral bad = event(new DomFuneral(), "2024-02-11");
		bad.setPersonId(-1);
		assertThrows(SQLException.class, () -> dao.create(bad));
		// As with confirmations, the failed create did not take a number.
		assertEquals("2", MFuneral.getNextDocNr(cong.getId()));
		DomFuneral copy = dao.get(f.getId()), changed = dao.get(f.getId());
		changed.setGraveLocation("Rahumäe");
		dao.modify(changed);
		assertTrue(MFuneral.isDirty(copy));
		changed.setPersonId(-1);
		assertThrows(SQLException.class, () -> dao.modify(changed));
		DomFuneralHistory h = dao.getFuneralHistory(f.getId()).get(0);
		assertEquals(Date.valueOf("2024-02-01"), h.getDeathDate());
		// The history row records the logged-in default user as the one who made the change.
		assertEquals(TestDb.USER, h.getModified_by());
		FuneralExpression e = new FuneralExpression();
		// The ? stands for one character, so Mat?s matches Matus; a person born in 1930 and buried
		// in 2024 passes the age lower bound of 90.
		e.lastName.setValue("Mat?s");
		e.ageFrom.setValue(90);
		assertEquals(List.of(f.getId()), names(dao.search(e), FuneralResult::getId));
		checkParticipants(f.getId(), dao::getParticipants, dao::setParticipants);
		assertEquals(f.getId(), MFuneral.getFuneralForPerson(p.getId()).getId());
		MPerson.instance().delete(p.getId());
		assertEquals(f.getId(), MFuneral.getFuneralForPerson(Date.valueOf("2024-02-10"), p).getId());
		dao.delete(f.getId());
		assertThrows(ObjectNotFound.class, () -> dao.get(f.getId()));
	}

	@Test
	public void personEvents() throws Exception {
		DomPerson p = TestDb.person("Sündmus", "Rikas", "2000-01-01");
		// The person is the baptised child here and the bride below, and also gets a membership
		// from setCongregation.
		DomBaptism b = event(new DomBaptism(), "2000-02-02");
		b.setPersonId(p.getId());
		MBaptism.instance().create(b);
		DomWedding w = event(new DomWedding(), "2025-05-05");
		w.setBrideId(p.getId());
		MWedding.instance().create(w);
		MPerson.instance().setCongregation(p.getId(), cong.getId());
		// Events are listed with type codes; the baptism is expected as 1 and the wedding as 3.
		assertEquals(List.of(1, 3), names(MPerson.listEvents(p.getId()), DomShortEvent::getType));
		List<DomPersonEventHistory> history = MPerson.listEventHistory(p.getId());
		// The event history adds the membership after the two events: baptism, wedding,
		// membership.
		assertEquals(List.of("baptism", "wedding", "membership"), names(history, DomPersonEventHistory::getEventType));
		// The first entry's target name is the reloaded congregation's name, Test.
		assertEquals("Test", history.get(0).getTargetName());
		PersonExpression e = new PersonExpression();
		e.eventType.setValue(3);
		// Event type 3 with a start date of 2025-01-01 finds the person through the 2025-05-05
		// wedding.
		e.eventDateFrom.setValue(Date.valueOf("2025-01-01"));
		assertEquals(List.of("Sündmus"), names(MPerson.instance().search(e), PersonResult::getFirstName));
	}
}
