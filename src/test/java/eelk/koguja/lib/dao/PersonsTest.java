/*
 * Tests the person DAO and its related DAOs against a reloaded database: person records and
 * history, stale copies, duplicate checks, public lists, search, relatives, access per
 * congregation, addresses, attributes, memberships, family relations, a user's linked person and
 * age text. Every test works on persons it creates through TestDb, in the shared congregation held
 * in cong. Tests that switch the session congregation or log in as another user restore the
 * default in a finally block, so later tests see the same session. Many tests also check that a
 * failing call leaves earlier stored data unchanged.
 */
package eelk.koguja.lib.dao;

import static eelk.koguja.lib.dao.AdministrationTest.names;
import static org.junit.Assert.*;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.TestDb;
import eelk.koguja.lib.model.*;
import eelk.koguja.lib.search.PersonExpression;
import eelk.koguja.lib.search.PersonResult;

import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 22-27 and 29-35: persons, their addresses, attributes, memberships and families.
 */
public class PersonsTest {

	/**
	 * Congregation from the reload, which is also the session congregation that tests switch back
	 * to.
	 */
	private static DomCongregation cong;
	/**
	 * One DAO instance reused by all tests; static queries are called on MPerson directly.
	 */
	private static MPerson dao = MPerson.instance();

	@BeforeClass
	public static void reload() throws Exception {
		cong = TestDb.reload();
	}

	/**
	 * Creates a second congregation by name and loads it, for tests that need a congregation other
	 * than cong.
	 */
	static DomCongregation otherCongregation(String name) throws Exception {
		return MCongregation.instance().get(AdministrationTest.congregation(name, null));
	}

	/**
	 * Stores a relationship of the given type from person1 to person2.
	 */
	static void relate(int person1, int person2, int type) throws Exception {
		DomRelationship r = new DomRelationship();
		r.setPerson1Id(person1);
		r.setPerson2Id(person2);
		r.setTypeId(type);
		MRelationship.instance().set(r);
	}

	@Test
	public void personRecord() throws Exception {
		DomPerson p = TestDb.person("Jüri", "Jõgi", "1960-03-01");
		// The new first name and comment are saved, while the history keeps the old name Jüri.
		p.setFirstName("Jürgen");
		p.setModifiedComment("nimi parandatud");
		dao.modify(p);
		assertEquals("Jürgen", dao.get(p.getId()).getFirstName());
		// Nationality 99999 matches none, so modify and create both fail and the stored value
		// stays null.
		p.setNationalityId(99999);
		assertThrows(SQLException.class, () -> dao.modify(p));
		assertThrows(SQLException.class, () -> dao.create(p));
		assertNull(dao.get(p.getId()).getNationalityId());
		List<DomPersonHistory> history = MPerson.getPersonHistory(p.getId());
		assertEquals("Jüri", history.get(0).getFirstName());
		assertTrue(dao.exists(p.getId()));
		dao.delete(p.getId());
		// After delete, exists turns false and get throws ObjectNotFound, as it does for an id
		// that never existed.
		assertFalse(dao.exists(p.getId()));
		assertThrows(ObjectNotFound.class, () -> dao.get(p.getId()));
		assertThrows(ObjectNotFound.class, () -> dao.get(99999));
		// Deletion adds a second history row flagged as deleted.
		assertEquals(Boolean.TRUE, MPerson.getPersonHistory(p.getId()).get(1).getDeleted());
	}

	@Test
	public void isDirtyAfterAnotherUsersModify() throws Exception {
		DomPerson p = TestDb.person("Ants", "Aas", "1970-01-01");
		DomPerson copy = dao.get(p.getId());
		// A modify by the current user does not make the earlier copy stale.
		dao.modify(dao.get(p.getId()));
		assertFalse(MPerson.isDirty(copy));
		DomUser u = AdministrationTest.user("teine", null);
		// The other user needs rights on this congregation before it can log in and change the
		// person.
		MUser.setUserCong(List.of(AdministrationTest.right(u.getId(), cong.getId(), true, true, false)));
		TestDb.loginAs("teine");
		try {
			dao.modify(dao.get(p.getId()));
		} finally {
			TestDb.loginAs(TestDb.USER);
		}
		// After another user's modify the copy is stale.
		assertTrue(MPerson.isDirty(copy));
	}

	@Test
	public void personChecks() throws Exception {
		DomPerson p = new DomPerson();
		p.setFirstName("Liis");
		p.setLastName("Lepp");
		p.setBirthDate(Date.valueOf("1985-07-07"));
		p.setCode("48507070000");
		dao.create(p);
		// Only the exact stored code is found.
		assertTrue(dao.personCodeExists("48507070000"));
		assertFalse(dao.personCodeExists("48507079999"));
		DomCongregation other = otherCongregation("Kuressaare");
		// The duplicate is created while the session points at Kuressaare, and the session goes
		// back to cong even if that fails.
		Session.current().setCongregation(other);
		try {
			TestDb.person("Liis", "Lepp", "1985-07-07");
		} finally {
			Session.current().setCongregation(cong);
		}
		// Excluding p itself leaves only the Kuressaare duplicate; id -1 excludes no one and gives
		// both congregations.
		assertEquals(List.of("Kuressaare"), dao.getDuplicatePersonsCongregations("Liis", "Lepp", Date.valueOf("1985-07-07"), p.getId()));
		assertEquals(2, dao.getDuplicatePersonsCongregations("Liis", "Lepp", Date.valueOf("1985-07-07"), -1).size());
	}

	@Test
	public void personLists() throws Exception {
		TestDb.person("Maria", "Tammik", "1991-01-01");
		TestDb.person("Mart", "Tamm", "1992-01-01");
		// With true, Mar% and Tamm% both match, and the results are ordered by last name.
		assertEquals(List.of("Tamm", "Tammik"), names(MPerson.listPublicPersons("Mar%", "Tamm%", null, null, true), DomPerson::getLastName));
		// With false, ria and amm match inside the names, so only Maria Tammik is found.
		assertEquals(List.of("Tammik"), names(MPerson.listPublicPersons("ria", "amm", null, null, false), DomPerson::getLastName));
		assertTrue(MPerson.listPublicPersons().size() >= 2);
		int address = TestDb.address("Pärnu", "80010");
		DomPersonAddress link = new DomPersonAddress();
		// Looks up Mart by exact names to link him to the new address.
		link.setPersonId(MPerson.listPublicPersons("Mart", "Tamm", null, null, true).get(0).getId());
		link.setAddressId(address);
		MPersonAddress.instance().create(link);
		assertEquals(List.of("Mart"), names(MPerson.listPublicPersonsWithAddress(address), DomPerson::getFirstName));
	}

	@Test
	public void search() throws Exception {
		DomPerson a = TestDb.person("Kalev", "Kask", "1950-12-24");
		DomPerson b = TestDb.person("Kadri", "Kaskel", "2001-06-10");
		b.setSex(1);
		dao.modify(b);
		DomAttribute volunteer = new DomAttribute();
		// Attribute 1 already exists in the reloaded data; attributes() shows its name.
		volunteer.setId(1);
		MPerson.setAttributes(a.getId(), List.of(volunteer));
		PersonExpression e = new PersonExpression();
		// Kask* matches both Kask and Kaskel.
		e.lastName.setValue("Kask*");
		assertEquals(2, dao.search(e).size());
		e.sex.setValue(1);
		assertEquals(List.of("Kadri"), names(dao.search(e), PersonResult::getFirstName));
		e.sex.setValue(null);
		// Requiring attribute 1, passed as a string, keeps only Kalev.
		e.positiveAttributes.setValue("1");
		assertEquals(List.of("Kalev"), names(dao.search(e), PersonResult::getFirstName));
		e.positiveAttributes.setValue(null);
		// Excluding attribute 1 drops Kalev; the birthday range from 1 December to July wraps the
		// year end and still holds Kadri, born 10 June.
		e.negativeAttributes.setValue("1");
		e.monthOfBirthFrom.setValue(12);
		e.dayOfBirthFrom.setValue(1);
		e.monthOfBirthTo.setValue(7);
		assertEquals(List.of("Kadri"), names(dao.search(e), PersonResult::getFirstName));
	}

	@Test
	public void findRelatives() throws Exception {
		DomPerson grandfather = TestDb.person("Vana", "Sepp", "1930-01-01");
		DomPerson father = TestDb.person("Isa", "Sepp", "1960-01-01");
		DomPerson child = TestDb.person("Laps", "Sepp", "1990-01-01");
		relate(grandfather.getId(), father.getId(), 1);
		relate(father.getId(), child.getId(), 1);
		// Depth 1 from the grandfather reaches only his son; depth 2 also reaches the grandson,
		// giving 2.
		assertEquals(List.of("Isa"), names(dao.findRelatives(grandfather.getId(), 1), PersonResult::getFirstName));
		assertEquals(2, dao.findRelatives(grandfather.getId(), 2).size());
	}

	@Test
	public void personAccessByCongregation() throws Exception {
		DomPerson p = TestDb.person("Jaak", "Jalakas", "1975-05-05");
		DomCongregation other = otherCongregation("Haapsalu");
		// With true only congregations that have access are listed, here just Test; with false all
		// are listed, Haapsalu included.
		assertEquals(List.of("Test"), names(MPerson.listCongregationPersons(p.getId(), true), DomCongregationPerson::getCongregationName));
		DomCongregationPerson access = MPerson.listCongregationPersons(p.getId(), false).stream()
				.filter(x -> x.getCongregationId().equals(other.getId())).findFirst().get();
		access.setReadAccess(true);
		// Granting read access to Haapsalu adds it to the accessible list.
		MPerson.setCongPersonAccess(List.of(access));
		assertEquals(2, MPerson.listCongregationPersons(p.getId(), true).size());
		Session.current().setCongregation(other);
		try {
			// From Haapsalu's session the person now shows in the public list.
			assertEquals(List.of("Jaak"), names(MPerson.listPublicPersons("Jaak", "Jalakas", null, null, false), DomPerson::getFirstName));
		} finally {
			Session.current().setCongregation(cong);
		}
	}

	@Test
	public void addresses() throws Exception {
		int person = TestDb.person("Aadu", "Aadressiga", null).getId();
		int a1 = TestDb.address("Tallinn", "10111"), a2 = TestDb.address("Tartu", "50090"), a3 = TestDb.address("Narva", "20308");
		for (int address : new int[] {a1, a2}) {
			DomPersonAddress link = new DomPersonAddress();
			link.setPersonId(person);
			link.setAddressId(address);
			// a1 is valid from 2020-01-01 and a2 from 2020-01-02.
			link.setValidFrom(Date.valueOf("2020-01-0" + (address == a1 ? 1 : 2)));
			MPersonAddress.instance().create(link);
		}
		// The active address is the one with the later start date, a2.
		assertEquals(a2, (int) dao.getPersonsActiveAddress(person).getId());
		List<DomPersonAddress> links = new ArrayList<>(MPerson.getPersonAddresses(person));
		// Ends a1, drops a2 and adds a3 without a person id; setPersonAddresses then stores the
		// list as the person's full set.
		links.get(0).setValidTo(Date.valueOf("2020-12-31"));
		links.remove(1);
		DomPersonAddress added = new DomPersonAddress();
		added.setAddressId(a3);
		links.add(added);
		MPerson.setPersonAddresses(person, links);
		links = MPerson.getPersonAddresses(person);
		assertEquals(List.of(a1, a3), names(links, DomPersonAddress::getAddressId));
		assertEquals(Date.valueOf("2020-12-31"), links.get(0).getValidTo());
		// a1 ended in 2020, so Narva, a3, is the active address.
		assertEquals("Narva", dao.getPersonsActiveAddress(person).getCity());
		// After modifyAll changes the a3 links with a 2030 date, no address counts as active.
		MPersonAddress.instance().modifyAll(a3, Date.valueOf("2030-01-01"), null);
		assertNull(dao.getPersonsActiveAddress(person));
		int other = TestDb.person("Teine", "Aadressiga", null).getId();
		// Moves both address links to the other person.
		MPersonAddress.instance().changePerson(person, other);
		assertEquals(2, MPerson.getPersonAddresses(other).size());
		// links still holds the list read before the move, and its first entry is the a1 link.
		MPersonAddress.instance().delete(links.get(0).getId());
		assertEquals(List.of(a3), names(MPerson.getPersonAddresses(other), DomPersonAddress::getAddressId));
		DomPersonAddress link = MPerson.getPersonAddresses(other).get(0);
		link.setPersonId(99999);
		// An unknown person id fails and the link stays with other.
		assertThrows(SQLException.class, () -> MPersonAddress.instance().modify(link));
		assertEquals(1, MPerson.getPersonAddresses(other).size());
		// A null person id is accepted, and the link no longer shows for other.
		link.setPersonId(null);
		MPersonAddress.instance().modify(link);
		assertTrue(MPerson.getPersonAddresses(other).isEmpty());
	}

	@Test
	public void attributes() throws Exception {
		int person = TestDb.person("Atribuut", "Mees", null).getId();
		List<DomAttribute> attributes = new ArrayList<>();
		for (int id = 1; id <= 3; id++) {
			attributes.add(new DomAttribute());
			attributes.get(id - 1).setId(id);
		}
		MPerson.setAttributes(person, attributes.subList(0, 2));
		// Ids 1 and 2 already exist in the reloaded data with these names, returned in id order.
		assertEquals(List.of("vabatahtlik", "koduõnnistuse soov"), names(MPerson.getAttributes(person), DomAttribute::getName));
		// setAttributes replaces the set: 1 and 2 become 2 and 3.
		MPerson.setAttributes(person, attributes.subList(1, 3));
		assertEquals(List.of(2, 3), names(MPerson.getAttributes(person), DomAttribute::getId));
		DomAttribute missing = new DomAttribute();
		missing.setId(99);
		// An unknown id fails the whole call, so attribute 1 is not added either.
		assertThrows(SQLException.class, () -> MPerson.setAttributes(person, List.of(attributes.get(0), missing)));
		assertEquals(List.of(2, 3), names(MPerson.getAttributes(person), DomAttribute::getId));
	}

	@Test
	public void memberships() throws Exception {
		int person = TestDb.person("Liige", "Üks", null).getId(), other = TestDb.person("Liige", "Kaks", null).getId();
		dao.setCitizenship(person, 2);
		assertEquals(Integer.valueOf(2), dao.getCitizenshipId(person));
		dao.setCongregation(person, cong.getId());
		assertEquals(cong.getId(), dao.getCongregation(person));
		// Moves the membership from person to other.
		dao.alterPersonCongregations(person, other);
		assertNull(dao.getCongregation(person));
		assertEquals(cong.getId(), dao.getCongregation(other));
		// An unknown congregation fails, and other keeps its membership.
		assertThrows(SQLException.class, () -> dao.setCongregation(other, 99999));
		assertEquals(cong.getId(), dao.getCongregation(other));
		assertThrows(SQLException.class, () -> dao.setCitizenship(person, 99999));
		assertEquals(Integer.valueOf(2), dao.getCitizenshipId(person));
		// setMaritalStatus returns the value it stored.
		assertEquals(Integer.valueOf(3), dao.setMaritalStatus(person, 3));
		assertEquals(Integer.valueOf(3), dao.get(person).getMaritalStatus());
	}

	@Test
	public void family() throws Exception {
		DomPerson father = TestDb.person("Peeter", "Pere", "1950-01-01"), mother = TestDb.person("Pille", "Pere", "1952-01-01");
		DomPerson child = TestDb.person("Priit", "Pere", "1980-01-01"), grandma = TestDb.person("Vanaema", "Pere", "1925-01-01");
		// Each relation gets its own type id; getFather, getMother, getSpouse and
		// getOtherRelatives are checked against them below.
		relate(father.getId(), child.getId(), 1);
		relate(mother.getId(), child.getId(), 2);
		relate(father.getId(), mother.getId(), 3);
		relate(grandma.getId(), child.getId(), 5);
		assertEquals("Peeter", dao.getFather(child.getId()).getFirstName());
		assertEquals("Pille", dao.getMother(child.getId()).getFirstName());
		assertEquals("Peeter", dao.getSpouse(mother.getId()).getFirstName());
		// The father has no stored father, so the lookup gives null.
		assertNull(dao.getFather(father.getId()));
		assertEquals(List.of("Priit"), names(dao.getChildren(mother.getId()), DomPerson::getFirstName));
		List<DomPersonWithRelationType> others = dao.getOtherRelatives(child.getId());
		// The grandparent relation is not returned as father, mother or spouse, so it is listed
		// here with its type name.
		assertEquals("Vanaema", others.get(0).getFirstName());
		assertEquals("vanavanem", others.get(0).getTypeName());
		dao.delete(father.getId());
		// After delete, even getFromAll does not find the father.
		assertThrows(ObjectNotFound.class, () -> dao.getFromAll(father.getId()));
	}

	@Test
	public void usersPerson() throws Exception {
		DomPerson p = TestDb.person("Kasutaja", "Isik", null);
		// Creates a user linked to p, found below by user id and by login name.
		DomUser u = AdministrationTest.user("isik", p.getId());
		assertEquals("Kasutaja", dao.getUserRelatedPerson(u.getId()).getFirstName());
		assertEquals(p.getId(), dao.getUserRelatedPerson("isik").getId());
		// An unknown login throws rather than returning null.
		assertThrows(ObjectNotFound.class, () -> dao.getUserRelatedPerson("puudub"));
	}

	@Test
	public void relationships() throws Exception {
		int a = TestDb.person("Suhe", "Üks", null).getId(), b = TestDb.person("Suhe", "Kaks", null).getId();
		relate(a, b, 4);
		relate(b, a, 6);
		// An unknown type id fails.
		assertThrows(SQLException.class, () -> relate(a, b, 99));
		// After both calls a has one relationship listed, and its type name from a to b is
		// eestkostja.
		assertEquals(1, MRelationship.listMyRelationships(a).size());
		assertEquals("eestkostja", MRelationship.instance().get(a, b).getTypeName());
		MRelationship.instance().end(a, b);
		// Ending the relationship removes it in both directions.
		assertNull(MRelationship.instance().get(b, a));
		assertTrue(MRelationship.listMyRelationships(b).isEmpty());
	}

	@Test
	public void age() {
		DomPerson p = new DomPerson();
		p.setBirthDate(Date.valueOf("1950-06-15"));
		p.setDeathDate(Date.valueOf("2020-06-14"));
		// Died one day before the 70th birthday, so the age is 69.
		assertEquals("69", MPerson.getAge(p));
		p.setBirthDate(Date.valueOf("1900-01-01"));
		p.setBirthDateFuzzyEnd(Date.valueOf("1902-01-01"));
		p.setDeathDate(Date.valueOf("1980-06-01"));
		// A fuzzy birth date gives a range: from 1902-01-01 the age at death is 78, and from
		// 1900-01-01 it is 80.
		assertEquals("78-80", MPerson.getAge(p));
	}
}
