/*
 * Drives the app as a logged-in applicant through JobRunner, against the stub server. It covers
 * the profile, the CV and portfolio viewer, applying to offers, the my-offers lists and sending a
 * CV to a stand. Each test starts MainActivity and logs in with a simulated pass scan. It then
 * taps drawer items, toolbar items, list rows and dialog buttons, and compares the texts shown.
 * Where the app talks to the server, the test polls with waitFor until the local tables, the saved
 * sync times or the stub's tables show the result. Some tests edit the stub's tables first, to
 * shape what the app syncs.
 */
package es.lanranor.feed3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import es.lanranor.feed3.activities.PDFViewerActivity;
import es.lanranor.feed3.util.FeedApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;
import java.time.Period;
import java.util.Arrays;

/** What an applicant who logged in with a w… pass does. */
public class ApplicantJobsTest extends JobRunner {

    @Test
    public void profileShowsTheLoggedApplicantsData() {
        // start must come first, because login taps the drawer of the activity that start creates.
        start();
        login(LUCIA);
        drawer(R.id.myUserProfileNav);
        View profile = activity.applicantFragment.fragmentView;
        assertEquals("Mi perfil", title());
        // texts joins every visible text of the profile, in view order, with " | ", so the split
        // gives one entry per field shown. The age is computed from the birth date at run time, so
        // the expected value stays right as years pass.
        assertEquals(Arrays.asList("CV", "Portfolio", "Lucía Romero Vidal", "Candidato", "600111222", "lucia.romero@correo.example", "España",
                        Period.between(LocalDate.of(1996, 4, 12), LocalDate.now()).getYears() + " años", "Sevilla (Andalucía)",
                        "Sevilla, Granada", "Sí", "Sí", "Grado en Ingeniería Informática", "Inglés (alto); Francés (bajo)", "3",
                        "Desarrolladora web en Webs del Sur (2 años)", "No"),
                Arrays.asList(texts(profile).split(" \\| ")));

        // Logs out, so that a second pass can log in within the same activity.
        drawer(R.id.exitNav);
        login(JAVIER);
        drawer(R.id.myUserProfileNav);
        // The profile view is read again, in case the fragment inflated a new one.
        profile = activity.applicantFragment.fragmentView;
        assertEquals("Javier Ortega Marín", text(profile, R.id.name));
        // JAVIER's data give an empty age and a hidden header, unlike LUCIA's.
        assertEquals("", text(profile, R.id.age));
        assertEquals("Cádiz", text(profile, R.id.location));
        assertEquals(View.GONE, profile.findViewById(R.id.header).getVisibility());
    }

    @Test
    public void cvAndPortfolioButtonsOpenTheViewerOnTheApplicantsFiles() {
        start();
        login(LUCIA);
        drawer(R.id.myUserProfileNav);
        View profile = activity.applicantFragment.fragmentView;

        profile.findViewById(R.id.cv).performClick();
        // Robolectric does not launch the viewer by itself; the started intent is taken from the
        // shadow, checked, and then built into an activity by hand.
        Intent cv = shadowOf(activity).getNextStartedActivity();
        assertEquals(PDFViewerActivity.class.getName(), cv.getComponent().getClassName());
        assertEquals(LUCIA, cv.getStringExtra("APPLICANT_ID"));
        assertEquals("Lucía Romero Vidal", cv.getStringExtra("APPLICANT_NAME"));
        assertTrue(cv.getBooleanExtra("IS_CV", false));
        ActivityController<PDFViewerActivity> rotated = Robolectric.buildActivity(PDFViewerActivity.class, cv).setup();
        rotated.recreate(); // a rotation: one viewer, on the same file
        // After recreate, the restored activity must still hold exactly one fragment, not a second
        // one added on top.
        assertEquals(1, rotated.get().getSupportFragmentManager().getFragments().size());
        PDFViewerActivity viewer = rotated.get();
        View page = viewer.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertEquals("CV de Lucía Romero Vidal", text(page, R.id.title));
        // The stub's file path, under the stub server's address, is encoded into the embedded
        // viewer address, because server_url replaces the fair host.
        assertEquals(viewerUrl("wp-content/uploads/feed23_applicant_cvs/" + LUCIA + ".pdf"), shadowOf((WebView) page.findViewById(R.id.viewer)).getLastLoadedUrl());
        page.findViewById(R.id.cancelButton).performClick();
        // Cancel must finish the viewer activity.
        assertTrue(viewer.isFinishing());

        profile.findViewById(R.id.porfolio).performClick();
        Intent porfolio = shadowOf(activity).getNextStartedActivity();
        // The default is true, so a missing extra would fail this check too.
        assertFalse(porfolio.getBooleanExtra("IS_CV", true));
        viewer = Robolectric.buildActivity(PDFViewerActivity.class, porfolio).setup().get();
        page = viewer.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertEquals("Portfolio de Lucía Romero Vidal", text(page, R.id.title));
        assertEquals(viewerUrl("wp-content/uploads/feed23_applicant_portfolios/" + LUCIA + ".pdf"), shadowOf((WebView) page.findViewById(R.id.viewer)).getLastLoadedUrl());
    }

    @Test
    public void applicantAppliesToAnOfferOfACompany() throws Exception {
        start();
        login(LUCIA);
        View stands = openStands();
        row(stands, 1).performClick(); // Fundación Emplea Joven, no offers
        assertEquals("La empresa aún no ha creado ninguna vacante.", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // The dialog is dismissed before the next row is tapped.
        answer(DialogInterface.BUTTON_POSITIVE);

        row(stands, 2).performClick(); // Hoteles Costa de la Luz, whose offers only the server has
        // idle lets the fragment change run; the offers themselves come back from server threads,
        // hence the waitFor.
        idle();
        View offers = activity.offersListFragment.fragmentView;
        waitFor("the company's offers", () -> rows(offers).size() == 2);
        assertEquals("Ofertas de empleo", title());
        assertEquals(Arrays.asList("Ayudante de cocina | Hoteles Costa de la Luz | Chiclana | 4 vacantes",
                "Recepcionista bilingüe | Hoteles Costa de la Luz | Cádiz | 2 vacantes"), rows(offers));

        View tapped = row(offers, 1);
        // Row 1 is Recepcionista bilingüe. The detail checks below expect this first tap to win
        // over the second one.
        tapped.performClick();
        row(offers, 0).performClick(); // another tap before the detail shows
        idle();
        View offer = activity.offerFragment.fragmentView;
        assertEquals("Detalle oferta", title());
        assertEquals("Hoteles Costa de la Luz", text(offer, R.id.company));
        assertEquals("Recepcionista bilingüe", text(offer, R.id.title));
        // Applying is possible before the application is sent; afterwards the item is disabled.
        assertTrue(activity.activityMenu.findItem(R.id.applyToJob).isEnabled());

        toolbar(R.id.applyToJob);
        // Offer 105 belongs to HOTELES. The test waits until the local table records the
        // application, then looks for the copy that reached the stub.
        waitFor("the application stored", () -> FeedApp.getInstance().offerApplicationsDBH.isAppliedTo(105));
        assertFalse(activity.activityMenu.findItem(R.id.applyToJob).isEnabled());
        // applicationTo fails the test if no matching record reached the server.
        JSONObject sent = applicationTo(105, LUCIA);
        assertEquals(HOTELES, sent.getString("stand_id"));
        assertEquals("Android", sent.getString("platform"));
    }

    @Test
    public void myOffersListsAppliedAllAndSuggestedOffersFromTheServer() throws Exception {
        JSONArray applications = server.table("offer_applications");
        applications.remove(0); // Lucía's only application: she has none
        start();
        login(LUCIA);
        // The suggestion is stamped now, so the stub reports it as a change in the sync that the
        // drawer item starts.
        server.table("offer_suggestions").put(new JSONObject().put("offer_id", 105).put("applicant_id", LUCIA).put("__updatedat", now()));
        drawer(R.id.myOffersNav);
        View mine = activity.applicantOffersListFragment.fragmentView;
        // The list is read only after both sync times have left the epoch default, that is, after
        // both syncs have saved a time.
        waitFor("the offers of the fair", () -> !FeedApp.getInstance().getLastUpdateTime("offers").startsWith("1970")
                && !FeedApp.getInstance().getLastUpdateTime("applicant_offers").startsWith("1970"));
        assertEquals("Ofertas de empleo", title());
        // Switch index 0 lists the applied offers, which are empty here, so the empty-list text
        // shows.
        assertEquals("Aún no has aplicado a ninguna oferta.", activity.applicantOffersListFragment.emptyList.getText().toString());
        assertTrue(rows(mine).isEmpty());

        // Index 1 shows all five offers of the fair; index 2 shows only the three suggested,
        // including offer 105 added above.
        activity.applicantOffersListFragment.directionSwitch.buttons[1].performClick();
        assertEquals(Arrays.asList("Analista de datos", "Ayudante de cocina", "Desarrollador/a Android", "Recepcionista bilingüe", "Técnico/a de calidad"), titles(mine));

        activity.applicantOffersListFragment.directionSwitch.buttons[2].performClick();
        assertEquals(Arrays.asList("Analista de datos", "Desarrollador/a Android", "Recepcionista bilingüe"), titles(mine));
        idle();
        View first = row(mine, 0); // Analista de datos, of Tecnologías Alhambra; the rows after it are bound later
        // Binding every row after taking the first checks that later binds do not change what the
        // first row opens.
        rows(mine);
        first.performClick();
        idle();
        assertEquals("Tecnologías Alhambra", ((TextView) activity.offerFragment.fragmentView.findViewById(R.id.company)).getText().toString());

        // The wait exceeds one second because __updatedat is written to the second. The new
        // application is then later than the applicant_offers sync time saved before.
        Thread.sleep(1100);
        applications.put(new JSONObject().put("stand_id", HOTELES).put("offer_id", 105).put("applicant_id", LUCIA).put("status", 1).put("__updatedat", now()));
        // Going to the schedule and back reopens the list. That syncs again and returns the switch
        // to index 0.
        drawer(R.id.scheduleNav);
        drawer(R.id.myOffersNav);
        View again = activity.applicantOffersListFragment.fragmentView;
        waitFor("the new application", () -> FeedApp.getInstance().offerApplicationsDBH.isAppliedTo(105));
        assertEquals(0, activity.applicantOffersListFragment.directionSwitch.checkedIndex);
        // The one applied row ends with the applied status text.
        assertEquals(Arrays.asList("Recepcionista bilingüe | Hoteles Costa de la Luz | Cádiz | 2 vacantes | Ya has aplicado"), rows(again));
    }

    @Test
    public void applicantSendsTheCvToACompany() throws Exception {
        start();
        login(LUCIA);
        row(openStands(), 2).performClick(); // Hoteles Costa de la Luz
        idle();
        toolbar(R.id.standEmail);
        // The question is set as the dialog title, so it is read from appcompat's alertTitle view.
        assertEquals("¿Quieres enviar tu CV a esta empresa?", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Waits until the stub's cv_sends table holds exactly one record.
        waitFor("the CV sent", () -> server.table("cv_sends").length() == 1);
        assertEquals("send_cv", server.table("cv_sends").getJSONObject(0).getString("action"));

        toolbar(R.id.standEmail);
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Answering no, then sleeping and running the looper, gives any stray request time to
        // arrive; the count must stay at one.
        Thread.sleep(300);
        idle();
        assertEquals(1, server.table("cv_sends").length());
    }

    private View openStands() {
        drawer(R.id.standsNav);
        View stands = activity.standsListFragment.fragmentView;
        // The stub's sample data have five stands.
        waitFor("the companies", () -> rows(stands).size() == 5);
        return stands;
    }

    private JSONObject applicationTo(int offerId, String applicantId) throws Exception {
        // Locks the server object during the scan, so the read does not interleave with other code
        // that synchronizes on it.
        synchronized (server) {
            JSONArray applications = server.table("offer_applications");
            for (int i = 0; i < applications.length(); i++)
                if (applications.getJSONObject(i).getInt("offer_id") == offerId && applications.getJSONObject(i).getString("applicant_id").equals(applicantId))
                    return applications.getJSONObject(i);
        }
        throw new AssertionError("no application of " + applicantId + " to offer " + offerId + " reached the server");
    }

    private String viewerUrl(String path) {
        // Uri.encode turns the file address into a single query value of the viewer address.
        return "https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(server.url() + path);
    }
}
