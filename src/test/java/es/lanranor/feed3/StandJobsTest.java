/*
 * Drives the stand's screens through the real `MainActivity` against the stub server. Each test
 * starts the app, logs in and opens a drawer entry, or first puts rows into `server.table(...)`.
 * It then waits for the asynchronous sync with `waitFor` before reading the lists. Scans go
 * through `scan`, which delivers a result for the scanner that a button opened. Checks are made on
 * the server tables, on the local database helpers held by `FeedApp`, and on the intents that
 * `shadowOf(activity)` records. The last test follows the staff login, where each scan result
 * reopens the scanner with a prompt that reports the result.
 */
package es.lanranor.feed3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;

import es.lanranor.feed3.activities.MainActivity;
import es.lanranor.feed3.fragments.ApplicantsListFragment;
import es.lanranor.feed3.util.FeedApp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** What a stand and the staff do with the app. */
public class StandJobsTest extends JobRunner {

    @Test
    public void standProfileShowsCompanyOffersAndContact() {
        // Logged in as the stand, the profile shows its company, its number of offers and its
        // contact data.
        start();
        login(STAND);
        drawer(R.id.myUserProfileNav);
        View profile = activity.standFragment.fragmentView;
        assertEquals("Mi perfil", title());
        assertEquals("Tecnologías Alhambra", text(profile, R.id.company));
        assertEquals("2", text(profile, R.id.numOffers));
        assertEquals("Sergio Navarro", text(profile, R.id.contactName));
        assertEquals("958111222", text(profile, R.id.contactPhone));
        assertEquals("rrhh@alhambra.example", text(profile, R.id.contactEmail));
    }

    @Test
    public void myOffersListsTheSyncedOffersWithTheirInterestedApplicants() throws Exception {
        start();
        login(STAND);
        // The offer and an application to it are placed on the server after login, so they only
        // appear once a later sync brings them in.
        server.table("offers").put(offer(107, "Diseñador/a UX"));
        server.table("offer_applications").put(application(107, JAVIER));
        drawer(R.id.myOffersNav);
        View offers = activity.offersListFragment.fragmentView;
        // The stand already has two offers, so three rows means the new one has arrived.
        waitFor("the new offer", () -> rows(offers).size() == 3);
        assertEquals("Mis ofertas de empleo", title());
        // Each row joins title, place, vacancies and interested applicants. "vacante" and
        // "candidato" take the plural only above one, and zero reads "Ningún candidato
        // interesado".
        assertEquals(Arrays.asList(
                "Analista de datos | Granada, teletrabajo | 1 vacante | Ningún candidato interesado",
                "Desarrollador/a Android | Granada | 2 vacantes | 1 candidato interesado",
                "Diseñador/a UX | Granada | 1 vacante | 1 candidato interesado"), rows(offers));

        // Rows keep the order asserted above, so row 1 is the Android offer.
        row(offers, 1).performClick();
        idle();
        assertEquals("Detalle oferta", title());
        View detail = activity.offerFragment.fragmentView;
        assertEquals("Desarrollador/a Android", text(detail, R.id.title));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.showInterestedApplicants).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.showSuggestedApplicants).getVisibility());
    }

    @Test
    public void interestedApplicantsOfAnOfferAreSyncedFilteredAndOpened() throws Exception {
        start();
        login(STAND);
        // Marta's application is added on the server, and Lucía's is already there, so the wait
        // below is for two names.
        server.table("offer_applications").put(application(101, MARTA));
        openOffer(1).findViewById(R.id.showInterestedApplicants).performClick();
        idle();
        View list = fragment("interested_applicants").getView();
        waitFor("the applicants", () -> rows(list).size() == 2);
        assertEquals("Candidatos interesados", title());
        // `names` sorts, so this order is alphabetical whatever order the list shows.
        assertEquals(Arrays.asList("Lucía Romero Vidal", "Marta Quintero Gil"), names(list));

        ((EditText) list.findViewById(R.id.filterText)).setText("quin");
        // The filter applies as the text is set, so no wait is needed, and "quin" matches
        // "Quintero" regardless of case.
        assertEquals(Arrays.asList("Marta Quintero Gil"), names(list));
        row(list, 0).performClick();
        idle();
        assertEquals("Información del candidato", title());
        assertEquals("Marta Quintero Gil", text(fragment("applicant_info").getView(), R.id.name));
    }

    @Test
    public void suggestedApplicantsOfAnOfferAreSyncedAndFiltered() throws Exception {
        start();
        login(STAND);
        // Javier is suggested for offer 102 on the server. Lucía's suggestion is already there,
        // which makes two rows.
        server.table("offer_suggestions").put(new JSONObject().put("offer_id", 102).put("applicant_id", JAVIER).put("__updatedat", now()));
        openOffer(0).findViewById(R.id.showSuggestedApplicants).performClick();
        idle();
        View list = fragment("suggested_applicants").getView();
        waitFor("the suggested applicants", () -> rows(list).size() == 2);
        assertEquals("Candidatos sugeridos", title());
        // Row 0 is "Analista de datos", the offer the suggestions above are tied to.
        assertEquals(Arrays.asList("Javier Ortega Marín", "Lucía Romero Vidal"), names(list));

        ((EditText) list.findViewById(R.id.filterText)).setText("lucí");
        assertEquals(Arrays.asList("Lucía Romero Vidal"), names(list));
    }

    @Test
    public void applicantsSwitchShowsScannedAppliedAndAllAndTheScannerAddsOne() throws Exception {
        start();
        login(STAND);
        // One extra application and one extra suggestion reach the "applied" and "all" tabs below.
        server.table("offer_applications").put(application(102, MARTA));
        server.table("offer_suggestions").put(new JSONObject().put("offer_id", 101).put("applicant_id", JAVIER).put("__updatedat", now()));
        drawer(R.id.applicantsNav);
        ApplicantsListFragment applicants = activity.applicantsListFragment;
        View list = applicants.fragmentView;
        assertEquals("Candidatos", title());
        // Before any scan, the "scanned" tab (button 0) shows only the empty-list text.
        assertEquals("Aún no has escaneado la entrada de ningún candidato.\n\nUtiliza el botón inferior derecho para hacerlo.",
                applicants.emptyList.getText().toString());
        // Button 1 shows the applicants who applied to the stand's offers: Lucía and Marta.
        applicants.directionSwitch.buttons[1].performClick();
        waitFor("the applied ones", () -> names(list).size() == 2);
        assertEquals(Arrays.asList("Lucía Romero Vidal", "Marta Quintero Gil"), names(list));
        // Button 2 shows everyone related to the stand, adding Javier through his suggestion.
        applicants.directionSwitch.buttons[2].performClick();
        waitFor("all of them", () -> names(list).size() == 3);
        assertEquals(Arrays.asList("Javier Ortega Marín", "Lucía Romero Vidal", "Marta Quintero Gil"), names(list));

        // Back on the scanned tab the scanner button is visible. Scanning Javier sends one row to
        // the server and stores him locally.
        applicants.directionSwitch.buttons[0].performClick();
        assertEquals(View.VISIBLE, applicants.scannerFab.getVisibility());
        applicants.scannerFab.performClick();
        scan(JAVIER, "QR_CODE");
        waitFor("the scanned applicant", () -> names(list).size() == 1);
        assertEquals(Arrays.asList("Javier Ortega Marín"), names(list));
        // The server row records both the visitor and the stand that scanned him.
        assertEquals(1, server.table("scans").length());
        assertEquals(JAVIER, server.table("scans").getJSONObject(0).getString("visitor_id"));
        assertEquals(STAND, server.table("scans").getJSONObject(0).getString("stand_id"));
        assertEquals(JAVIER, FeedApp.getInstance().applicantScanDBH.getApplicants("").get(0).id);

        // The filter text stays in force across tab switches, so each tab below shows only its own
        // matches.
        applicants.filterText.setText("ar"); // Marta and Javier (Marín), not Lucía
        assertEquals(Arrays.asList("Javier Ortega Marín"), names(list));
        applicants.directionSwitch.buttons[1].performClick();
        // The applied tab hides the scanner button.
        assertEquals(View.GONE, applicants.scannerFab.getVisibility());
        assertEquals(Arrays.asList("Marta Quintero Gil"), names(list));
        applicants.directionSwitch.buttons[2].performClick();
        assertEquals(Arrays.asList("Javier Ortega Marín", "Marta Quintero Gil"), names(list));
    }

    @Test
    public void professionalsScannedAreSentStoredListedAndFiltered() throws Exception {
        // Scans two professionals one after the other. Each scan reopens the scanner from the
        // button and waits for the list to grow.
        start();
        login(STAND);
        drawer(R.id.professionalsNav);
        assertEquals("Profesionales", title());
        View list = activity.professionalsListFragment.fragmentView;
        activity.professionalsListFragment.scannerFab.performClick();
        scan(CARMEN, "QR_CODE");
        waitFor("the first professional", () -> names(list).size() == 1);
        activity.professionalsListFragment.scannerFab.performClick();
        scan(ANDRES, "QR_CODE");
        waitFor("the second professional", () -> names(list).size() == 2);
        // Sorted by `names`, Andrés comes before Carmen, although Carmen was scanned first.
        assertEquals(Arrays.asList("Andrés Molina Serrano", "Carmen Delgado Ramos"), names(list));
        assertEquals(2, server.table("scans").length());
        // The server keeps scans in the order sent, so Carmen is row 0.
        assertEquals(CARMEN, server.table("scans").getJSONObject(0).getString("visitor_id"));
        // The scan stores the full professional record locally, including the job.
        assertEquals("Redactora de economía en Diario Económico del Sur", FeedApp.getInstance().professionalsDBH.getProfessional(CARMEN).job);

        activity.professionalsListFragment.filterText.setText("carm");
        // "carm" leaves only Carmen.
        assertEquals(Arrays.asList("Carmen Delgado Ramos"), names(list));
    }

    @Test
    public void phoneAndEmailOfAPersonAskFirstThenDialOrWrite() throws Exception {
        start();
        login(STAND);
        drawer(R.id.professionalsNav);
        activity.professionalsListFragment.scannerFab.performClick();
        scan(CARMEN, "QR_CODE");
        View list = activity.professionalsListFragment.fragmentView;
        waitFor("the professional", () -> names(list).size() == 1);
        row(list, 0).performClick();
        idle();
        assertEquals("Información del profesional", title());
        // Tapping the phone asks for confirmation by first name before anything starts.
        fragment("professional_info").getView().findViewById(R.id.phone).performClick();
        assertEquals("¿Deseas llamar por teléfono a Carmen ahora?", dialogText(android.R.id.message));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming starts a dial intent with the number as a tel: URI.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:611000111", dial.getData().toString());

        drawer(R.id.applicantsNav);
        // The "all" tab holds the one applicant stored at login.
        activity.applicantsListFragment.directionSwitch.buttons[2].performClick();
        View applicants = activity.applicantsListFragment.fragmentView;
        waitFor("the applicant", () -> names(applicants).size() == 1);
        row(applicants, 0).performClick();
        idle();
        fragment("applicant_info").getView().findViewById(R.id.email).performClick();
        assertEquals("¿Deseas enviar un email a Lucía ahora?", dialogText(android.R.id.message));
        answer(DialogInterface.BUTTON_POSITIVE);
        // The email goes through a chooser that wraps a SENDTO intent with a mailto: URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:lucia.romero@correo.example", email.getData().toString());
    }

    @Test
    public void exportWritesTheStoredContactsToASharedCSVFile() throws Exception {
        start();
        login(STAND);
        drawer(R.id.professionalsNav);
        activity.professionalsListFragment.scannerFab.performClick();
        scan(ANDRES, "QR_CODE");
        // The wait is on the local table, because the export reads stored contacts rather than the
        // list.
        waitFor("the professional", () -> FeedApp.getInstance().professionalsDBH.getNumProfessionals() == 1);
        // The export asks first, and the positive answer starts the share.
        toolbar(R.id.professionalsExportCSV);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Every field is quoted and separated by ";". The age is read back from the stored record
        // because it depends on today's date.
        assertEquals(Arrays.asList("Nombre;Apellidos;Email;Teléfono;Puesto;Localización;País;Edad",
                "\"Andrés\";\"Molina Serrano\";\"andres@huerto.example\";\"611222333\";\"Consultor en Huerto Digital\";\"Málaga\";\"España\";\""
                        + FeedApp.getInstance().professionalsDBH.getProfessional(ANDRES).age + "\""), sharedLines("Listado de profesionales FEED23"));

        drawer(R.id.applicantsNav);
        toolbar(R.id.applicantsExportCSV);
        answer(DialogInterface.BUTTON_POSITIVE);
        List<String> lines = sharedLines("Listado de candidatos FEED23");
        // The applicant header adds a type column and a last-company column that the professional
        // header lacks.
        assertEquals("Nombre;Apellidos;Email;Teléfono;Tipo;Localización;País;Edad;Última empresa", lines.get(0));
        assertEquals(2, lines.size()); // the one applicant the login stored
        // Only the start of the line is checked, up to the location, so the fields that follow do
        // not need fixing.
        assertTrue(lines.get(1).startsWith("\"Lucía\";\"Romero Vidal\";\"lucia.romero@correo.example\";\"600111222\";\"Candidato\";\"Sevilla (Andalucía)\""));
    }

    @Test
    public void staffRegistersEachVisitorOnceADayAndTheScannerOpensAgain() throws Exception {
        // The login button opens the scanner, and the STAFF pass logs in as staff. The scanner
        // then opens again with no dialog in between.
        start();
        drawer(R.id.loginNav);
        activity.loginFragment.fragmentView.findViewById(R.id.loginButton).performClick();
        scan(STAFF, "QR_CODE");
        waitFor("the scanner of the staff", () -> staffScanner() != null);
        assertNull(dialog());

        scan(LUCIA, "QR_CODE");
        // `on_server` becomes 1 once the server has accepted the attendance.
        waitFor("the attendance sent", () -> onServer(LUCIA) == 1);
        JSONObject sent = server.table("attendances").getJSONObject(0);
        assertEquals(LUCIA, sent.getString("visitor_id"));
        assertEquals("Candidato", sent.getString("visitor_type"));
        assertEquals(STAFF, sent.getString("staff_id"));
        // The reopened scanner prompts with the type of the visitor just registered.
        assertEquals("Candidato", prompt());

        // A second scan of the same visitor on the same day is reported as already scanned, and an
        // unknown pass as not valid.
        scan(LUCIA, "QR_CODE");
        assertEquals("Candidato (escaneado ya hoy)", prompt());
        scan("x123", "QR_CODE");
        assertEquals("Pase no válido", prompt());
        // Once everything has run, the repeat and the invalid pass have added nothing, either on
        // the server or locally.
        idle();
        assertEquals(1, server.table("attendances").length());
        assertEquals(1, storedAttendances());

        // Under the scanner the activity stops; back from it, it starts again before the result comes
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        controller.pause().stop();
        controller.restart();
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", LUCIA).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        controller.resume();
        // The late result is still handled, and marks a repeat scan.
        assertEquals("Candidato (escaneado ya hoy)", prompt());
        // Takes the reopened scanner off the queue. If the result had opened the scanner twice,
        // one would still be pending.
        shadowOf(activity).getNextStartedActivityForResult();
        assertNull(staffScanner()); // one scanner opened again, not two

        // A fresh activity with the staff session opens the scanner with its plain prompt, since
        // there is no result yet.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals("Encuadra el pase de un asistente", prompt());
    }

    // ------------------------------------------------------------ helpers

    /** The detail of row i of the stand's own offers. */
    private View openOffer(int i) {
        // Waits for the stand's two offers before clicking, so `i` must be 0 or 1.
        drawer(R.id.myOffersNav);
        View offers = activity.offersListFragment.fragmentView;
        waitFor("the offers", () -> rows(offers).size() == 2);
        row(offers, i).performClick();
        idle();
        return activity.offerFragment.fragmentView;
    }

    private Fragment fragment(String tag) {
        // Looks the fragment up by the tag the activity gave it. The result is null if that
        // fragment is not added.
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The names (first line) of the rows shown, sorted. */
    private List<String> names(View root) {
        // `sort(null)` uses natural String order and sorts in place, so `titles` must return a
        // modifiable list.
        List<String> names = titles(root);
        names.sort(null);
        return names;
    }

    /** The lines of the file that the share intent started last hands on, read as the receiving app reads it. */
    private List<String> sharedLines(String subject) throws Exception {
        // Takes the next started activity from the queue, so each call reads the next share, in
        // order.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(subject, share.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is handed on as a content URI of the app's FileProvider, not as a file path.
        assertEquals("content", uri.getScheme());
        assertEquals("es.lanranor.feed3.fileprovider", uri.getAuthority());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads through the content resolver, as another app would have to.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            in.transferTo(out);
        }
        // `split` drops trailing empty strings, so a final newline adds no empty line.
        return Arrays.asList(out.toString(StandardCharsets.UTF_8).split("\n"));
    }

    /** The scanner started last, if it is there, consumed. */
    private ShadowActivity.IntentForResult staffScanner() {
        // Peeks without taking the intent off the queue. It returns null unless the last activity
        // started for a result used the request code of `IntentIntegrator`.
        ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
        return started != null && started.requestCode == IntentIntegrator.REQUEST_CODE ? started : null;
    }

    /** The prompt of the scanner started again. */
    private String prompt() {
        // Needs a pending scanner, since the result of `staffScanner` is used without a null
        // check.
        return staffScanner().intent.getStringExtra("PROMPT_MESSAGE");
    }

    private int onServer(String visitor) {
        // Reads the `on_server` flag of the visitor's attendance row. It returns -1 when no row
        // exists.
        Cursor c = FeedApp.getInstance().attendanceDBH.getReadableDatabase()
                .rawQuery("SELECT on_server FROM feed23_attendances WHERE visitor_id=?", new String[] {visitor});
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    private int storedAttendances() {
        // Counts every stored attendance row, whether sent or not.
        try (Cursor c = FeedApp.getInstance().attendanceDBH.getReadableDatabase().rawQuery("SELECT * FROM feed23_attendances", null)) {
            return c.getCount();
        }
    }

    private JSONObject offer(int id, String title) throws Exception {
        // A new offer of the stand. Empty duration and salary and a `deleted` of 0 make a plain
        // active offer, and `__updatedat` is set to now.
        return new JSONObject().put("id", id).put("stand_id", STAND).put("title", title).put("location", "Granada").put("positions", 1)
                .put("functions", "Diseño de interfaces.").put("requirements", "Figma.").put("duration", "").put("salary", "")
                .put("deleted", 0).put("__updatedat", now());
    }

    private JSONObject application(int offer, String applicant) throws Exception {
        // An application of `applicant` to offer `offer` with status 1. In `StorageRulesTest` a
        // status of 0 leaves an application out of the interested count.
        return new JSONObject().put("stand_id", STAND).put("offer_id", offer).put("applicant_id", applicant).put("status", 1).put("__updatedat", now());
    }
}
