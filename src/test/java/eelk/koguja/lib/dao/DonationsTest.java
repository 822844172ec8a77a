/*
 * Exercises the donation DAO against a reloaded test database: creating, reading, modifying and
 * deleting donation records, yearly sums, the INF4 tax report, donation search with history, and
 * donation-based person searches. A one-time setup creates one membership donation type and one
 * plain donation type. Every test records its donations through the donation helper, which reads
 * the next document number for the shared congregation. Each test uses its own person, so lookups
 * by person or last name are not affected by other tests. donationRecord logs in as a second user
 * and switches back in a finally block, so later tests run as the default user.
 */
package eelk.koguja.lib.dao;

import static eelk.koguja.lib.dao.AdministrationTest.names;
import static org.junit.Assert.*;

import eelk.koguja.lib.TestDb;
import eelk.koguja.lib.model.*;
import eelk.koguja.lib.search.*;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 42-46: donations, the INF4 report and full membership.
 */
public class DonationsTest {

	/**
	 * Congregation returned by the reload; all donations and document numbers are scoped to it.
	 */
	private static DomCongregation cong;
	/**
	 * Ids of the two donation types created in reload: mbs is flagged as a membership donation,
	 * gift is not.
	 */
	private static int mbs, gift;
	/**
	 * Current calendar year, fixed when the class loads; inf4Report and fullMembership build dates
	 * from it, so their data moves with the clock.
	 */
	private static final int YEAR = LocalDate.now().getYear();

	@BeforeClass
	public static void reload() throws Exception {
		cong = TestDb.reload();
		DomDonationType t = new DomDonationType();
		t.setName("Liikmeannetus");
		t.setIsMbsDonation(true);
		mbs = MDonationType.instance().create(t);
		// Reusing t for the second type works because only the id returned by each create is kept.
		t.setName("Annetus");
		t.setIsMbsDonation(false);
		gift = MDonationType.instance().create(t);
	}

	/**
	 * Creates and stores a donation for person in the shared congregation and returns it with its
	 * new id; amount must parse as a BigDecimal and date as yyyy-mm-dd for Date.valueOf.
	 */
	static DomDonation donation(DomPerson person, int type, String amount, String date) throws Exception {
		DomDonation d = new DomDonation();
		d.setCongregationId(cong.getId());
		// The number is only read here, not reserved; donationRecord shows that the create is what
		// makes getNextDocNr move on.
		d.setDocNr(MDonation.getNextDocNr(cong.getId()));
		d.setDonationFrom(1);
		d.setPersonId(person.getId());
		d.setTypeId(type);
		d.setAmount(new BigDecimal(amount));
		d.setDonationDate(Date.valueOf(date));
		// Every helper donation is marked tax-returned, which inf4Report checks on the summed row.
		d.setIsTaxReturned(true);
		// create returns the generated id; keeping it on the object lets tests reload, modify and
		// delete the record.
		d.setId(MDonation.instance().create(d));
		return d;
	}

	@Test
	public void donationRecord() throws Exception {
		MDonation dao = MDonation.instance();
		// Read before the helper runs; the helper reads the same value, so the stored document
		// number must equal it.
		String nr = MDonation.getNextDocNr(cong.getId());
		DomDonation d = donation(TestDb.person("Andja", "Annetaja", null), gift, "25.50", "2024-01-10");
		DomDonation copy = dao.get(d.getId());
		assertEquals(nr, copy.getDocNr());
		assertNotEquals(nr, MDonation.getNextDocNr(cong.getId()));
		assertEquals("Andja", copy.getPersonFirstName());
		// A separate loaded copy is made invalid, so neither the saved record nor copy is touched.
		DomDonation bad = dao.get(d.getId());
		bad.setTypeId(-1);
		// Type id -1 matches no donation type, so both modify and create must fail with
		// SQLException.
		assertThrows(SQLException.class, () -> dao.modify(bad));
		assertThrows(SQLException.class, () -> dao.create(bad));
		assertEquals(List.of(gift), names(MDonation.listMyDonations(d.getPersonId()), x -> x.getTypeId()));
		DomUser u = AdministrationTest.user("laekur", null);
		// The second user needs rights on this congregation before it can change the donation.
		MUser.setUserCong(List.of(AdministrationTest.right(u.getId(), cong.getId(), true, true, false)));
		TestDb.loginAs("laekur");
		try {
			DomDonation changed = dao.get(d.getId());
			changed.setAmount(new BigDecimal("30.00"));
			dao.modify(changed);
		} finally {
			// Restores the default user even if the modify fails, so the remaining tests keep
			// running as it.
			TestDb.loginAs(TestDb.USER);
		}
		// copy was loaded before the other user's change, so isDirty reports it stale.
		assertTrue(MDonation.isDirty(copy));
		// The first history row holds the state before the 30.00 change: amount 25.50 and the
		// non-membership flag of the gift type.
		DomDonationHistory h = MDonation.getDonationHistory(d.getId()).get(0);
		assertEquals(new BigDecimal("25.50"), h.getAmount());
		assertEquals(Boolean.FALSE, h.getIsMbsDonation());
		dao.delete(d.getId());
		// Once deleted, get reports the record as missing by throwing rather than returning null.
		assertThrows(ObjectNotFound.class, () -> dao.get(d.getId()));
	}

	@Test
	public void sumByYear() throws Exception {
		DomPerson p = TestDb.person("Aasta", "Annetaja", null);
		donation(p, gift, "10", "2023-05-01");
		donation(p, gift, "20", "2024-03-01");
		donation(p, mbs, "5", "2024-06-01");
		// Donations come back newest first with two decimals: 2024-06-01 gives 5.00, 2024-03-01
		// gives 20.00, 2023-05-01 gives 10.00.
		assertEquals(List.of("5.00", "20.00", "10.00"),
				names(MDonation.listMyDonations(p.getId()), d -> d.getAmount().toString()));
		List<DomDonationsSum> sums = MDonation.listMyDonationsSumByYear(p.getId());
		// The list starts with a 2024 sum row (5 + 20 = 25.00), then the two 2024 donations newest
		// first, then the single 2023 donation, which gets no sum row.
		assertEquals(List.of(true, false, false, false), names(sums, DomDonationsSum::isSum));
		assertEquals(new BigDecimal("25.00"), sums.get(0).getAmount());
		assertEquals(List.of(2024, 2024, 2024, 2023), names(sums, DomDonationsSum::getYear));
		// Index 1 is the newest 2024 donation, the membership one, so it carries the mbs type
		// name.
		assertEquals("Liikmeannetus", sums.get(1).getDonation().getTypeName());
	}

	@Test
	public void inf4Report() throws Exception {
		// The report year is the previous calendar year, returned as a string.
		assertEquals(String.valueOf(YEAR - 1), MDonation.getLastYear());
		DomPerson p = TestDb.person("Maksu", "Tagastus", null);
		// Two last-year donations of both types and one this-year donation exercise the year
		// filter.
		donation(p, gift, "40", (YEAR - 1) + "-02-01");
		donation(p, mbs, "60", (YEAR - 1) + "-11-01");
		donation(p, gift, "99", YEAR + "-01-01");
		List<DomDonation> report = MDonation.listINF4ReportDonations(cong.getId());
		DomDonation row = report.stream().filter(r -> r.getPersonLastName().equals("Tagastus")).findFirst().get();
		// Only last year counts: 40 + 60 = 100.00 on one row for the person, with membership and
		// plain donations added together and the 99 from this year left out.
		assertEquals(new BigDecimal("100.00"), row.getAmount());
		assertEquals(Boolean.TRUE, row.getIsTaxReturned());
	}

	@Test
	public void search() throws Exception {
		DomPerson p = TestDb.person("Otsi", "Annetus", null);
		DomDonation small = donation(p, gift, "7.77", "2024-04-01");
		DomDonation big = donation(p, gift, "25.10", "2024-04-02");
		DonationExpression e = new DonationExpression();
		// The trailing * lets the pattern match the last name Annetus.
		e.lastName.setValue("Annet*");
		// The lower bound is inclusive: 25.10 keeps big and drops small at 7.77.
		e.amountFrom.setValue(new BigDecimal("25.10"));
		assertEquals(List.of(big.getId()), names(MDonation.instance().search(e), DonationResult::getId));
		e.amountFrom.setValue(null);
		// The upper bound is inclusive too: 7.77 keeps only small.
		e.amountTo.setValue(new BigDecimal("7.77"));
		assertEquals(List.of(small.getId()), names(MDonation.instance().search(e), DonationResult::getId));
		small.setAmount(new BigDecimal("70"));
		MDonation.instance().modify(small);
		// Once small is 70, neither current donation is at most 7.77.
		assertTrue(MDonation.instance().search(e).isEmpty());
		// Searching history with today's range matches the row written before the change, which
		// still holds 7.77.
		e.searchHistory.setValue(true);
		e.historyFrom.setValue(Date.valueOf(LocalDate.now()));
		e.historyTo.setValue(Date.valueOf(LocalDate.now()));
		assertEquals(List.of(new BigDecimal("7.77")), names(MDonation.instance().search(e), DonationResult::getAmount));
		// Ending the range yesterday excludes the history row written today.
		e.historyTo.setValue(Date.valueOf(LocalDate.now().minusDays(1)));
		assertTrue(MDonation.instance().search(e).isEmpty());
	}

	@Test
	public void fullMembership() throws Exception {
		DomPerson p = TestDb.person("Täis", "Liige", null);
		donation(p, mbs, "12.10", YEAR + "-01-02");
		PersonExpression e = new PersonExpression();
		e.lastName.setValue("Liige");
		e.fullMemberThisYear.setValue(true);
		// Creating the donation does not set the full-member flag; it stays unset until
		// recomputed.
		assertTrue(MPerson.instance().search(e).isEmpty());
		// Recomputes the stored flag; only after this does this year's membership donation count.
		MUpdateIsFullyQualified.UpdateIsFullyQualified();
		assertEquals(List.of("Täis"), names(MPerson.instance().search(e), PersonResult::getFirstName));
		e.fullMemberLastYear.setValue(true);
		// Also requiring last-year membership drops the person, who gave nothing last year.
		assertTrue(MPerson.instance().search(e).isEmpty());
		e.fullMemberLastYear.setValue(false);
		// Both donation bounds are inclusive: 12.10 to 12.10 of type mbs finds the one person, and
		// raising the lower bound to 12.11 finds none.
		e.donationFrom.setValue(new BigDecimal("12.10"));
		e.donationTo.setValue(new BigDecimal("12.10"));
		e.donationType.setValue(mbs);
		assertEquals(1, MPerson.instance().search(e).size());
		e.donationFrom.setValue(new BigDecimal("12.11"));
		assertTrue(MPerson.instance().search(e).isEmpty());
	}
}
