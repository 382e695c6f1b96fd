/*
 * Pins how the local database helpers store, filter and count rows, without the UI. `storeAll`
 * copies every sample of a server table into the matching helper. The tests set `loggedUserId` on
 * `FeedApp` directly, because several queries use it to pick out the rows that belong to the
 * logged user. Lists are compared through `titles` and `names`, which reduce models to short
 * strings.
 */
package es.lanranor.feed3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import es.lanranor.feed3.model.Applicant;
import es.lanranor.feed3.model.ApplicantScan;
import es.lanranor.feed3.model.Attendance;
import es.lanranor.feed3.model.Offer;
import es.lanranor.feed3.model.OfferApplication;
import es.lanranor.feed3.model.OfferSuggestion;
import es.lanranor.feed3.model.Presentation;
import es.lanranor.feed3.model.Professional;
import es.lanranor.feed3.model.Stand;
import es.lanranor.feed3.util.FeedApp;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The rules of the local tables that the lists rest on. */
public class StorageRulesTest extends JobRunner {

    private FeedApp app() { return FeedApp.getInstance(); }

    /**
     * Reads each sample by index and adds it to the helper for `table`. Any name not listed falls
     * into the default branch and is stored as an offer application.
     */
    private void storeAll(String table) throws Exception {
        for (int i = 0; i < server.table(table).length(); i++) {
            JSONObject json = sample(table, i);
            switch (table) {
                case "presentations": app().presentationsDBH.add(new Presentation(json)); break;
                case "stands": app().standsDBH.add(new Stand(json)); break;
                case "offers": app().offersDBH.add(new Offer(json)); break;
                case "applicants": app().applicantsDBH.add(new Applicant(json)); break;
                case "professionals": app().professionalsDBH.add(new Professional(json)); break;
                default: app().offerApplicationsDBH.add(new OfferApplication(json));
            }
        }
    }

    private static List<String> titles(List<Presentation> presentations) {
        List<String> titles = new ArrayList<>();
        for (Presentation p : presentations)
            titles.add(p.time + " " + p.title);
        return titles;
    }

    private static List<String> names(List<Applicant> applicants) {
        List<String> names = new ArrayList<>();
        for (Applicant a : applicants)
            names.add(a.firstname);
        return names;
    }

    @Test
    public void talksOfADayLeaveDeletedOnesOutAndKeepOneRowAnId() throws Exception {
        storeAll("presentations");
        // Three talks on day 28, with deleted ones not counted.
        assertEquals(3, app().presentationsDBH.getNumPresentations("28"));
        assertEquals(List.of("10:00 Marca personal en LinkedIn", "12:30 Jardines digitales en la empresa", "23:59 Networking abierto"),
                titles(app().presentationsDBH.getPresentations("28", false)));

        // Sample 7 is stored again with a new title and marked as a favourite. The count staying
        // at 3 shows that it replaced its row instead of adding one.
        Presentation again = new Presentation(sample("presentations", 7).put("title", "Jardines digitales (nueva sala)"));
        again.favourite = true;
        app().presentationsDBH.add(again);
        // With `true` only favourites are returned, and the replacing row's title and favourite
        // flag have taken effect.
        assertEquals(List.of("12:30 Jardines digitales (nueva sala)"), titles(app().presentationsDBH.getPresentations("28", true)));
        assertEquals(3, app().presentationsDBH.getNumPresentations("28"));
        assertEquals(0, app().presentationsDBH.getPresentations("27", true).size());
    }

    @Test
    public void standsAreSortedWithoutDeletedOnesAndFilteredBySuggestedOffers() throws Exception {
        storeAll("stands");
        // A copy of a stand with a new id and `deleted` set to 1 must appear neither in the list
        // nor in the count.
        app().standsDBH.add(new Stand(sample("stands", 1).put("id", "s0deleted").put("company", "Antigua S.A.").put("deleted", 1)));
        List<String> companies = new ArrayList<>();
        for (Stand stand : app().standsDBH.getStands(false))
            companies.add(stand.company);
        // Stands come out sorted by company name.
        assertEquals(List.of("Agroalimentaria Guadalquivir", "Fundación Emplea Joven", "Hoteles Costa de la Luz", "Staff FEED", "Tecnologías Alhambra"), companies);
        assertEquals(5, app().standsDBH.getNumStands());

        app().loggedUserId = LUCIA;
        storeAll("offers");
        // Offer 101 is suggested to Lucía and offer 105 to Javier. With Lucía logged in, only her
        // suggestion counts.
        app().offerSuggestionsDBH.add(new OfferSuggestion(app().offersDBH.getOffer("101"), LUCIA));
        app().offerSuggestionsDBH.add(new OfferSuggestion(app().offersDBH.getOffer("105"), JAVIER));
        // `true` keeps only the stands whose offers are suggested to the logged user, here the one
        // stand.
        List<Stand> suggested = app().standsDBH.getStands(true);
        assertEquals(1, suggested.size());
        assertEquals(STAND, suggested.get(0).id);
    }

    @Test
    public void offersLeaveDeletedOnesOutAndCountActiveApplications() throws Exception {
        storeAll("offers");
        storeAll("offer_applications");
        // A status-0 application by Marta to the same offer as sample 0 must not raise its count
        // of interested applicants.
        app().offerApplicationsDBH.add(new OfferApplication(sample("offer_applications", 0).put("applicant_id", MARTA).put("status", 0)));
        assertEquals(1, app().offersDBH.getNumOffers("s2234221d5b2c4ef9a58c8ae6e37f7cf1"));
        // `null` counts offers of every stand.
        assertEquals(5, app().offersDBH.getNumOffers(null));
        List<Offer> offers = app().offersDBH.getOffers(STAND);
        // The stand's offers come in the order shown in its list, with the data analyst offer
        // first.
        assertEquals("Analista de datos", offers.get(0).title);
        assertEquals(Integer.valueOf(0), offers.get(0).numInterestedApplicants);
        assertEquals(Integer.valueOf(1), offers.get(1).numInterestedApplicants);
    }

    @Test
    public void applicationsAreThoseOfTheLoggedUser() throws Exception {
        storeAll("applicants");
        storeAll("offers");
        storeAll("offer_applications");
        app().loggedUserId = LUCIA;
        // Lucía has applied to offer 101 and not to 105, which makes one application in all.
        assertTrue(app().offerApplicationsDBH.isAppliedTo(101));
        assertFalse(app().offerApplicationsDBH.isAppliedTo(105));
        assertEquals(1, app().offerApplicationsDBH.getNumOfferApplications());

        // As the HOTELES stand, only applicants to its own offers are listed.
        app().loggedUserId = HOTELES;
        assertEquals(List.of("Javier"), names(app().offerApplicationsDBH.getApplicants("")));
        // Adds Lucía's application to the offer of sample 1, which is the second applicant counted
        // below.
        app().offerApplicationsDBH.add(new OfferApplication(sample("offer_applications", 1).put("applicant_id", LUCIA)));
        assertEquals(2, app().offerApplicationsDBH.getNumApplicants());
        // "Ort" narrows the interested applicants of offer 105 to Javier, while "O" keeps both.
        assertEquals(List.of("Javier"), names(app().offerApplicationsDBH.getInterestedApplicants(105, "Ort")));
        assertEquals(2, app().offerApplicationsDBH.getInterestedApplicants(105, "O").size());
    }

    @Test
    public void applicationsAndSuggestionsOfOffersNotStoredHereAreLeftOut() throws Exception {
        storeAll("applicants");
        // No offers are stored, so every query below that joins applications or suggestions to
        // offers finds nothing.
        storeAll("offer_applications"); // offers not synced yet
        app().offerSuggestionsDBH.add(new OfferSuggestion(new Offer(sample("offers", 0)), LUCIA));
        app().loggedUserId = LUCIA;
        assertEquals(0, app().offerApplicationsDBH.getOffers().size());
        assertEquals(0, app().offerSuggestionsDBH.getOffers().size());
        assertEquals(0, app().offerApplicationsDBH.getInterestedApplicants(101, "").size());
        app().loggedUserId = STAND;
        assertEquals(0, app().offerSuggestionsDBH.getApplicants("").size());
    }

    @Test
    public void applicantFiltersMatchNamesEmailsAndPlaces() throws Exception {
        storeAll("applicants");
        assertEquals(List.of("Javier", "Lucía", "Marta"), names(app().applicantsDBH.getApplicants("")));
        // The filter matches surnames ("romero") and places ("cádiz"), and an empty filter lists
        // everyone.
        assertEquals(List.of("Lucía"), names(app().applicantsDBH.getApplicants("romero")));
        assertEquals(List.of("Javier"), names(app().applicantsDBH.getApplicants("cádiz")));

        app().loggedUserId = STAND;
        app().applicantScanDBH.add(new ApplicantScan(STAND, LUCIA));
        app().applicantScanDBH.add(new ApplicantScan(STAND, JAVIER));
        // Javier's scan is added twice, and Marta is scanned by another stand.
        app().applicantScanDBH.add(new ApplicantScan(STAND, JAVIER));
        app().applicantScanDBH.add(new ApplicantScan(HOTELES, MARTA));
        // With the stand logged in, the repeat counts once and the other stand's scan is left out.
        assertEquals(2, app().applicantScanDBH.getNumApplicants());
        assertEquals(List.of("Javier", "Lucía"), names(app().applicantScanDBH.getApplicants("")));
        assertEquals(2, app().applicantScanDBH.getApplicants("a").size());
        assertEquals(List.of("Lucía"), names(app().applicantScanDBH.getApplicants("lu")));

        storeAll("professionals");
        // "diario" matches one of the two stored professionals.
        assertEquals(1, app().professionalsDBH.getProfessionals("diario").size());
        assertEquals(2, app().professionalsDBH.getProfessionals("").size());
    }

    @Test
    public void oneAttendanceAVisitorADayMarkedOnceSent() {
        app().loggedUserId = "s3af009a4dfde44dca5f8a023ab80aeb8";
        Attendance attendance = new Attendance(LUCIA);
        // `add` returns true when it stores a row, and false for the same visitor on the same day.
        assertTrue(app().attendanceDBH.add(attendance));
        assertFalse(app().attendanceDBH.add(new Attendance(LUCIA)));
        assertTrue(app().attendanceDBH.add(new Attendance(JAVIER)));
        // `update` marks only the given attendance as sent, so exactly one row has `on_server=1`
        // and it is Lucía's.
        app().attendanceDBH.update(attendance);
        Cursor sent = app().attendanceDBH.getReadableDatabase().rawQuery("SELECT visitor_id FROM feed23_attendances WHERE on_server=1", null);
        assertEquals(1, sent.getCount());
        sent.moveToFirst();
        assertEquals(LUCIA, sent.getString(0));
        sent.close();
    }
}
