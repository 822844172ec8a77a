/*
 * Exercises the reference-data DAOs and user administration against a test database loaded once
 * for the whole class, so every test shares the rows the others create. The static cong holds the
 * congregation TestDb.reload made current. Small helpers build congregations, users and rights
 * rows. Tests that log in as another user restore the loading user and cong in a finally block so
 * later tests still run as that user.
 */
package eelk.koguja.lib.dao;

import static org.junit.Assert.*;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.TestDb;
import eelk.koguja.lib.model.*;
import eelk.koguja.lib.util.IDbUtil.Permission;

import java.sql.SQLException;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 1-21: administration and reference data.
 */
public class AdministrationTest {

	/**
	 * Congregation made current by reload; tests that switch login make it current again.
	 */
	private static DomCongregation cong;

	@BeforeClass
	public static void reload() throws Exception {
		cong = TestDb.reload();
	}

	/**
	 * Maps a DAO list to one property per element, keeping list order so assertions can check how
	 * the DAO sorted it.
	 */
	static <T, V> List<V> names(List<T> list, Function<T, V> name) {
		return list.stream().map(name).collect(Collectors.toList());
	}

	/**
	 * Creates a congregation under the given deanery, or none when null, and returns the id create
	 * gives.
	 */
	static int congregation(String name, Integer deaneryId) throws Exception {
		DomCongregation c = new DomCongregation();
		c.setName(name);
		c.setDeaneryId(deaneryId);
		return MCongregation.instance().create(c);
	}

	/**
	 * Creates a user in the session's current congregation with the fixed password secret, which
	 * the tests log in with; the returned object carries the new id.
	 */
	static DomUser user(String name, Integer personId) throws Exception {
		DomUser u = new DomUser();
		u.setUsername(name);
		u.setPassword("secret");
		u.setCongregationId(Session.congregation().getId());
		u.setPersonId(personId);
		u.setId(MUser.instance().create(u));
		return u;
	}

	/**
	 * Builds, without storing, one rights row for a user on a congregation; MUser.setUserCong
	 * stores a list of them.
	 */
	static DomUserCongregation right(int userId, int congId, boolean read, boolean write, boolean admin) {
		DomUserCongregation r = new DomUserCongregation();
		r.setUserId(userId);
		r.setCongregationId(congId);
		r.setReadAccess(read);
		r.setWriteAccess(write);
		r.setAdminAccess(admin);
		return r;
	}

	@Test
	public void deaneries() throws Exception {
		DomDeanery d = new DomDeanery();
		d.setName("Saare");
		// d keeps the id of this first deanery; later creates reuse d only for the name, so the
		// modify below renames Saare rather than Harju.
		d.setId(MDeanery.instance().create(d));
		d.setName("Lääne");
		int other = MDeanery.instance().create(d);
		d.setName("Harju");
		MDeanery.instance().create(d);
		d.setName("Saare praostkond");
		MDeanery.instance().modify(d);
		d.setName(null);
		// A null name is expected to be refused on both create and modify.
		assertThrows(SQLException.class, () -> MDeanery.instance().create(d));
		assertThrows(SQLException.class, () -> MDeanery.instance().modify(d));
		MDeanery.instance().delete(other);
		// Expects exactly Harju and the renamed deanery, in name order, with Lääne deleted.
		assertEquals(List.of("Harju", "Saare praostkond"), names(MDeanery.listDeaneries(), DomDeanery::getName));
	}

	@Test
	public void congregations() throws Exception {
		DomDeanery d = new DomDeanery();
		d.setName("Tartu");
		int deanery = MDeanery.instance().create(d);
		int b = congregation("Tartu Pauluse", deanery);
		int a = congregation("Tartu Jaani", deanery);
		// By deanery the list is in name order; passing b as well puts that congregation first.
		assertEquals(List.of("Tartu Jaani", "Tartu Pauluse"), names(MCongregation.listCongregations(deanery), DomCongregation::getName));
		assertEquals(List.of("Tartu Pauluse", "Tartu Jaani"), names(MCongregation.listCongregations(deanery, b), DomCongregation::getName));
		// Without a deanery every congregation is listed, including Test made by reload.
		assertTrue(names(MCongregation.listCongregations(), DomCongregation::getName).containsAll(List.of("Test", "Tartu Jaani")));
		DomCongregation c = MCongregation.instance().get(a);
		c.setEMail("jaani@eelk.ee");
		MCongregation.instance().modify(c);
		assertEquals("jaani@eelk.ee", MCongregation.instance().get(a).getEMail());
		c.setName(null);
		// The null name must be refused, and the checks below expect the stored name kept.
		assertThrows(SQLException.class, () -> MCongregation.instance().modify(c));
		// A deanery that still has congregations cannot be deleted.
		assertThrows(SQLException.class, () -> MDeanery.instance().delete(deanery));
		DomDonation gift = new DomDonation();
		gift.setCongregationId(a);
		MDonation.instance().create(gift);
		// A donation that refers to the congregation blocks its deletion.
		assertThrows(SQLException.class, () -> MCongregation.instance().delete(a));
		assertEquals("Tartu Jaani", MCongregation.instance().get(a).getName());
		assertEquals(deanery, (int) MCongregation.instance().get(a).getDeaneryId());
		// Fills the cache that getCashed reads.
		MCongregation.instance().populateCashedCongs();
		assertEquals("Tartu Pauluse", MCongregation.instance().getCashed(b).getName());
		MCongregation.instance().delete(b);
		// get of a deleted congregation is expected to return null, whereas location and
		// donation-method lookups throw ObjectNotFound.
		assertNull(MCongregation.instance().get(b));
	}

	@Test
	public void myCongregationsByPermission() throws Exception {
		int read = congregation("Loetav", null), write = congregation("Kirjutatav", null), admin = congregation("Hallatav", null);
		// The loading user is expected to have write and admin access on every congregation it
		// lists.
		assertTrue(MCongregation.listMyCongregations().stream().allMatch(c -> c.isWriteAccess() && c.isAdminAccess()));
		DomUser u = user("kati", null);
		// Grants one level per congregation: read only, read and write, and all three.
		MUser.setUserCong(List.of(right(u.getId(), read, true, false, false), right(u.getId(), write, true, true, false),
				right(u.getId(), admin, true, true, true)));
		try {
			Session.login(TestDb.URL, "kati", "secret");
			// The expected list follows creation order, not name order.
			assertEquals(List.of("Loetav", "Kirjutatav", "Hallatav"), names(MCongregation.listMyCongregations(), DomCongregation::getName));
			assertEquals(3, MCongregation.listMyCongregations(Permission.Read).size());
			assertEquals(List.of("Kirjutatav", "Hallatav"), names(MCongregation.listMyCongregations(Permission.Write), DomCongregation::getName));
			// Each level keeps the congregations that have at least that right, so Read gives
			// three, Write two and Admin one.
			assertEquals(List.of("Hallatav"), names(MCongregation.listMyCongregations(Permission.Admin), DomCongregation::getName));
		} finally {
			// Logs back in as the loading user and makes cong current again, even if an assertion
			// failed.
			Session.login(TestDb.URL, TestDb.USER, TestDb.PASSWORD).setCongregation(cong);
		}
	}

	@Test
	public void locations() throws Exception {
		DomLocation l = new DomLocation();
		l.setCongregationId(cong.getId());
		l.setName("");
		// Create with an empty name is expected to return 0 rather than a new id.
		assertEquals(0, MLocation.instance().create(l));
		l.setName("Kirik");
		int church = MLocation.instance().create(l);
		l.setName("Kabel");
		int chapel = MLocation.instance().create(l);
		// Listed in name order.
		assertEquals(List.of("Kabel", "Kirik"), names(MLocation.listCurrentCongLocations(), DomLocation::getName));
		// An id the test takes to belong to no congregation; create and modify are then expected
		// to fail.
		l.setCongregationId(cong.getId() + 1000);
		assertThrows(SQLException.class, () -> MLocation.instance().create(l));
		assertThrows(SQLException.class, () -> MLocation.instance().modify(l));
		l.setCongregationId(cong.getId());
		l.setName("Kalmistu kabel");
		MLocation.instance().modify(l);
		assertEquals("Kalmistu kabel", MLocation.instance().get(chapel).getName());
		MLocation.instance().delete(church);
		// A missing location throws ObjectNotFound instead of giving null.
		assertThrows(ObjectNotFound.class, () -> MLocation.instance().get(church));
	}

	@Test
	public void eventLocations() throws Exception {
		DomLocation l = new DomLocation();
		l.setName("Altar");
		int otherCong = congregation("Muu", null);
		l.setCongregationId(otherCong);
		int other = MLocation.instance().create(l);
		l.setName("Pühakoda");
		l.setCongregationId(cong.getId());
		int own = MLocation.instance().create(l);
		// By congregation only that congregation's locations are listed; null lists them all, so
		// at least the two made here.
		assertEquals(List.of("Altar"), names(MEventLocation.listEventLocations(otherCong), DomLocation::getName));
		assertTrue(MEventLocation.listEventLocations(null).size() >= 2);
		// Fills the cache for all congregations; the cached entries keep each location's
		// congregation id.
		MEventLocation.instance().populateCashedLocations(null);
		assertEquals("Altar", MEventLocation.instance().getCashed(other).getName());
		assertEquals(cong.getId(), MEventLocation.instance().getCashed(own).getCongregationId());
	}

	@Test
	public void roles() throws Exception {
		DomRole r = new DomRole();
		r.setName("ristiisa");
		// As with deaneries, r keeps the first id, so the modify renames ristiisa to vaimulik.
		r.setId(MRole.instance().create(r));
		r.setName("leer");
		int other = MRole.instance().create(r);
		r.setName("laulja");
		MRole.instance().create(r);
		r.setName("vaimulik");
		MRole.instance().modify(r);
		r.setName(null);
		assertThrows(SQLException.class, () -> MRole.instance().create(r));
		assertThrows(SQLException.class, () -> MRole.instance().modify(r));
		MRole.instance().delete(other);
		List<String> roles = names(MRole.listRoles(), DomRole::getName);
		// Other tests can add roles, so only inclusion and exclusion are checked.
		assertTrue(roles.containsAll(List.of("vaimulik", "laulja")) && !roles.contains("leer") && !roles.contains("ristiisa"));
	}

	@Test
	public void religions() throws Exception {
		// The five rows of each fixed list come from schema.sql; id 1 is expected to exist and 99
		// not.
		assertEquals(5, MReligion.listNamesOfReligions().size());
		assertEquals("luterlane", MReligion.instance().get(1).getName());
		assertThrows(ObjectNotFound.class, () -> MReligion.instance().get(99));
	}

	@Test
	public void nationalities() throws Exception {
		assertEquals(5, MNationality.listNationalities().size());
		assertEquals("eestlane", MNationality.instance().get(1).getName());
		assertThrows(ObjectNotFound.class, () -> MNationality.instance().get(99));
	}

	@Test
	public void citizenships() throws Exception {
		assertEquals(5, MCitizenship.listCitizenships().size());
		assertEquals("Eesti", MCitizenship.instance().get(1).getName());
		assertThrows(ObjectNotFound.class, () -> MCitizenship.instance().get(99));
	}

	@Test
	public void relationshipTypes() throws Exception {
		// Only the first three types, in list order, are checked.
		assertEquals(List.of("isa", "ema", "abikaasa"),
				names(MRelationshipType.listRelationshipTypes(), DomRelationshipType::getName).subList(0, 3));
	}

	@Test
	public void groupNamesAndGroups() throws Exception {
		DomGroupName n = new DomGroupName();
		n.setName("Koor");
		int choir = MGroupName.instance().create(n);
		n.setName("Leerirühm");
		// n keeps the id of Leerirühm, so the modify renames it to Noored while choir stays Koor.
		n.setId(MGroupName.instance().create(n));
		n.setName("Noored");
		MGroupName.instance().modify(n);
		n.setName(null);
		assertThrows(SQLException.class, () -> MGroupName.instance().create(n));
		assertThrows(SQLException.class, () -> MGroupName.instance().modify(n));
		assertTrue(names(MGroupName.listGroupNames(), DomGroupName::getName).containsAll(List.of("Koor", "Noored")));
		DomGroup g = new DomGroup();
		g.setName("Segakoor");
		g.setNameId(choir);
		g.setCongregationId(cong.getId());
		g.setId(MGroup.instance().create(g));
		// Koor is now used by a group in cong, so only Noored is expected as usable there.
		assertEquals(List.of("Noored"), names(MGroupName.getCongUsableGroupNames(cong.getId()), DomGroupName::getName));
		g.setName("Kammerkoor");
		MGroup.instance().modify(g);
		// A group name still used by a group cannot be deleted.
		assertThrows(SQLException.class, () -> MGroupName.instance().delete(choir));
		g.setName(null);
		assertThrows(SQLException.class, () -> MGroup.instance().create(g));
		assertThrows(SQLException.class, () -> MGroup.instance().modify(g));
		g.setName("Teine");
		int second = MGroup.instance().create(g);
		// Filled after the rename, so the cache is expected to hold Kammerkoor.
		MGroup.instance().populateCashedCongs();
		assertEquals("Kammerkoor", MGroup.instance().getCashed(g.getId()).getName());
		MGroup.instance().delete(second);
		List<String> groups = names(MGroup.listGroups(cong.getId()), DomGroup::getName);
		assertTrue(groups.contains("Kammerkoor") && !groups.contains("Teine"));
		// Noored has no group, so its deletion succeeds.
		MGroupName.instance().delete(n.getId());
		assertFalse(names(MGroupName.listGroupNames(), DomGroupName::getName).contains("Noored"));
	}

	@Test
	public void groupMembership() throws Exception {
		int person = TestDb.person("Mari", "Maasikas", "1990-05-01").getId();
		DomGroup g = new DomGroup();
		g.setCongregationId(cong.getId());
		g.setName("Diakoonia");
		int a = MGroup.instance().create(g);
		g.setName("Pühapäevakool");
		int b = MGroup.instance().create(g);
		DomRole r = new DomRole();
		r.setName("juht");
		int leader = MRole.instance().create(r);
		DomGroupMember m = new DomGroupMember();
		m.setPersonId(person);
		m.setGroupId(a);
		m.setMember(true);
		m.setRoleId(leader);
		// Stores one membership row: the person is a member of a with the leader role.
		MGroup.setMemberShip(List.of(m));
		// Expects a row for each of the two groups, with only a marked as member.
		List<DomGroupMember> all = MGroup.listMembership(person, cong.getId());
		assertEquals(2, all.size());
		assertEquals(List.of(a), all.stream().filter(DomGroupMember::isMember).map(DomGroupMember::getGroupId).collect(Collectors.toList()));
		// A null congregation still finds the role.
		assertEquals(List.of("juht"), names(MGroup.listGroupsRoles(person, null), DomGroupMember::getRoleName));
		m.setMember(false);
		// Storing the row again with member false removes the role from the listing.
		MGroup.setMemberShip(List.of(m));
		assertTrue(MGroup.listGroupsRoles(person, cong.getId()).isEmpty());
		assertFalse(all.stream().anyMatch(x -> x.getGroupId() == b && x.isMember()));
	}

	@Test
	public void banksAndSearchAttributes() throws Exception {
		DomBank bank = new DomBank();
		bank.setName("Swedbank");
		bank.setSwift("HABAEE2X");
		// bank keeps the Swedbank id, so the later modify renames it to Coop; LHV is then deleted.
		bank.setId(MBank.instance().create(bank));
		bank.setName("SEB");
		int seb = MBank.instance().create(bank);
		bank.setName("LHV");
		int lhv = MBank.instance().create(bank);
		bank.setName(null);
		assertThrows(SQLException.class, () -> MBank.instance().create(bank));
		assertThrows(SQLException.class, () -> MBank.instance().modify(bank));
		bank.setName("Coop");
		MBank.instance().modify(bank);
		MBank.instance().delete(lhv);
		// Name order; both remaining banks are also listed for search.
		assertEquals(List.of("Coop", "SEB"), names(MBank.listBanks(), DomBank::getName));
		assertEquals(2, MBank.listBanksForSearch().size());
		// Fills the cache before getCashed and getCashedSearchAttributes are read.
		MBank.instance().populateCashedSearchAttributes();
		assertEquals("SEB", MBank.instance().getCashed(seb).getName());
		List<DomBankSearch> copies = MBank.instance().getCashedSearchAttributes();
		assertEquals(List.of("Coop", "SEB"), names(copies, DomBank::getName));
		// The test expects the search-attribute list to be separate from the cache: flagging its
		// first entry leaves the cached bank unflagged.
		copies.get(0).setUsedInSearch(true);
		assertFalse(MBank.instance().getCashed(bank.getId()).isUsedInSearch());
	}

	@Test
	public void donationMethods() throws Exception {
		DomDonationMethod m = new DomDonationMethod();
		m.setName("Kassa");
		m.setCongregationId(cong.getId());
		// m keeps the id of Kassa; the shared method has no congregation and Võõras belongs to
		// another one.
		m.setId(MDonationMethod.instance().create(m));
		m.setName("Ühine konto");
		m.setCongregationId(null);
		int shared = MDonationMethod.instance().create(m);
		m.setName("Võõras");
		m.setCongregationId(congregation("Võõras", null));
		MDonationMethod.instance().create(m);
		// A congregation's list holds its own and the shared methods, in name order, but not
		// another congregation's.
		assertEquals(List.of("Kassa", "Ühine konto"), names(MDonationMethod.listDonationMethods(cong.getId()), DomDonationMethod::getName));
		DomDonationMethod own = MDonationMethod.instance().get(m.getId());
		own.setBankAccountNo("EE123");
		MDonationMethod.instance().modify(own);
		assertEquals("EE123", MDonationMethod.instance().get(own.getId()).getBankAccountNo());
		own.setName(null);
		assertThrows(SQLException.class, () -> MDonationMethod.instance().modify(own));
		// The failed modify left the stored name as it was.
		assertEquals("Kassa", MDonationMethod.instance().get(own.getId()).getName());
		MDonationMethod.instance().delete(shared);
		assertThrows(ObjectNotFound.class, () -> MDonationMethod.instance().get(shared));
	}

	@Test
	public void donationTypes() throws Exception {
		DomDonationType t = new DomDonationType();
		t.setName("Annetus");
		t.setIsMbsDonation(false);
		t.setId(MDonationType.instance().create(t));
		t.setName("Liikmeannetus");
		t.setIsMbsDonation(true);
		MDonationType.instance().create(t);
		t.setName("Kolmas");
		int third = MDonationType.instance().create(t);
		MDonationType.instance().delete(third);
		// With true the type created with setIsMbsDonation(true) comes first; with false the list
		// is in name order. The third type was deleted.
		assertEquals(List.of("Liikmeannetus", "Annetus"), names(MDonationType.listDonationTypes(true), DomDonationType::getName));
		assertEquals(List.of("Annetus", "Liikmeannetus"), names(MDonationType.listDonationTypes(false), DomDonationType::getName));
		// Annetus, first by name, is renamed; since it is not flagged it is second in the true
		// list.
		t = MDonationType.listDonationTypes(false).get(0);
		t.setName("Ühekordne annetus");
		MDonationType.instance().modify(t);
		assertEquals("Ühekordne annetus", MDonationType.listDonationTypes(true).get(1).getName());
		DomDonationType used = MDonationType.listDonationTypes(true).get(1);
		used.setName(null);
		assertThrows(SQLException.class, () -> MDonationType.instance().modify(used));
		DomDonation d = new DomDonation();
		d.setTypeId(used.getId());
		MDonation.instance().create(d);
		// A type used by a donation cannot be deleted.
		assertThrows(SQLException.class, () -> MDonationType.instance().delete(used.getId()));
		assertEquals(List.of("Liikmeannetus", "Ühekordne annetus"), names(MDonationType.listDonationTypes(true), DomDonationType::getName));
	}

	@Test
	public void donationUses() throws Exception {
		DomDonationUse u = new DomDonationUse();
		u.setName("Remont");
		u.setCongregationId(cong.getId());
		// u keeps the Remont id, so the modify renames Remont to Katus; Orel is then deleted.
		u.setId(MDonationUse.instance().create(u));
		u.setName("Orel");
		int organ = MDonationUse.instance().create(u);
		u.setName("Kellad");
		MDonationUse.instance().create(u);
		u.setName("Katus");
		MDonationUse.instance().modify(u);
		MDonationUse.instance().delete(organ);
		u.setName(null);
		assertThrows(SQLException.class, () -> MDonationUse.instance().modify(u));
		DomDonation d = new DomDonation();
		d.setIntendedUseId(u.getId());
		MDonation.instance().create(d);
		// A use referred to by a donation cannot be deleted, and the null-name modify left Katus
		// in place.
		assertThrows(SQLException.class, () -> MDonationUse.instance().delete(u.getId()));
		assertEquals(List.of("Katus", "Kellad"), names(MDonationUse.listDonationUses(cong.getId()), DomDonationUse::getName));
	}

	@Test
	public void users() throws Exception {
		DomUser u = user("jaan", null);
		// A second user with the same name is refused.
		assertThrows(SQLException.class, () -> user("jaan", null));
		assertTrue(names(MUser.listMyUsers(), DomUser::getUsername).contains("jaan"));
		String hash = TestDb.passwordHash("jaan");
		// An empty password on modify is expected to leave the stored hash unchanged; a non-empty
		// one replaces it.
		u.setPassword("");
		u.setAccessLevel(1);
		MUser.instance().modify(u);
		assertEquals(hash, TestDb.passwordHash("jaan"));
		u.setPassword("uus");
		MUser.instance().modify(u);
		assertNotEquals(hash, TestDb.passwordHash("jaan"));
		u.setPassword("vale");
		// A congregation id the test takes to be unused makes modify fail.
		u.setCongregationId(cong.getId() + 1000);
		assertThrows(SQLException.class, () -> MUser.instance().modify(u));
		// Logs in with the new password; after the access level set above, this user is expected
		// to administer more than one congregation yet be unable to delete itself.
		Session.login(TestDb.URL, "jaan", "uus");
		try {
			assertTrue(MCongregation.listMyCongregations(Permission.Admin).size() > 1);
			assertThrows(SQLException.class, () -> MUser.instance().delete(u.getId()));
		} finally {
			// Restores the loading user and cong, under whom the deletion below succeeds.
			Session.login(TestDb.URL, TestDb.USER, TestDb.PASSWORD).setCongregation(cong);
		}
		MUser.instance().delete(u.getId());
		assertFalse(names(MUser.listMyUsers(), DomUser::getUsername).contains("jaan"));
		// A deleted user can no longer log in.
		assertThrows(java.sql.SQLException.class, () -> Session.login(TestDb.URL, "jaan", "uus"));
	}

	@Test
	public void userRights() throws Exception {
		DomUser u = user("peeter", null);
		// Grants read and write but not admin.
		MUser.setUserCong(List.of(right(u.getId(), cong.getId(), true, true, false)));
		// The list includes a congregation id the test takes to be unused, so the call fails, and
		// the check below expects admin still false on cong.
		assertThrows(SQLException.class, () -> MUser.setUserCong(List.of(right(u.getId(), cong.getId(), true, true, true),
				right(u.getId(), cong.getId() + 1000, true, false, false))));
		DomUserCongregation r = MUser.listUserCongregations(u.getId()).stream()
				.filter(x -> x.getCongregationId().equals(cong.getId())).findFirst().get();
		assertTrue(r.isReadAccess() && r.isWriteAccess() && !r.isAdminAccess());
		// All three rights false leaves no congregation with read access for this user.
		MUser.setUserCong(List.of(right(u.getId(), cong.getId(), false, false, false)));
		assertFalse(MUser.listUserCongregations(u.getId()).stream().anyMatch(DomUserCongregation::isReadAccess));
	}

	@Test
	public void congregationUsers() throws Exception {
		// Each user is tied to a new person of the current congregation.
		user("tiit", TestDb.person("Tiit", "Tamm", null).getId());
		user("tiina", TestDb.person("Kristiina", "Tammela", null).getId());
		// TAMM finds Tamm and Tammela, so the last-name match ignores case; results are expected
		// in creation order.
		assertEquals(List.of("Tiit", "Kristiina"), names(MUser.congregationUsers(cong.getId(), "ti", "TAMM"), DomPerson::getFirstName));
		// A null congregation and last name still find Kristiina through tiina.
		assertEquals(List.of("Kristiina"), names(MUser.congregationUsers(null, "tiina", null), DomPerson::getFirstName));
		// An unused congregation id gives an empty list even with empty filters.
		assertTrue(MUser.congregationUsers(cong.getId() + 1000, "", "").isEmpty());
	}
}
