/*
 * Runs a visitor through the app, backed by the test server. It covers the agenda, favourites and
 * notification choices, the map and its location request, the stand plan download, the legal text,
 * logging in with each kind of pass, the in-app browser, the credential QR code and logging out.
 * Most tests start the app, act through the drawer, the toolbar and dialogs, and then check the
 * visible screen together with the local databases and stored preferences. Small helpers read what
 * a screen was given, so that it can be compared with bundled assets or decoded.
 */
package es.lanranor.feed3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import es.lanranor.feed3.activities.BrowserActivity;
import es.lanranor.feed3.fragments.LegalFragment;
import es.lanranor.feed3.model.Presentation;
import es.lanranor.feed3.util.CaptureActivityAnyOrientation;
import es.lanranor.feed3.util.FeedApp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;

/** What a visitor does before and around logging in. */
public class VisitorJobsTest extends JobRunner {

    // ------------------------------------------------------------------ helpers

    /** Starts the app and waits for the talks of day 27. */
    private View agendaOf27() {
        // Day 27 is picked explicitly with the first day button, so the returned agenda always
        // shows that day.
        start();
        View agenda = activity.presentationsListFragment.fragmentView;
        waitFor("the talks", () -> !rows(agenda).isEmpty());
        activity.presentationsListFragment.directionSwitch.buttons[0].performClick();
        return agenda;
    }

    /** The text that the WebView viewer of a LegalFragment shows. */
    private static String legalText(LegalFragment fragment) {
        // The WebView shadow records the last loadDataWithBaseURL call; null means the viewer was
        // never given any text.
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(fragment.viewer).getLastLoadDataWithBaseURL();
        return loaded == null ? null : loaded.data;
    }

    /**
     * Reads a whole bundled asset as UTF-8 text; try-with-resources closes the stream even when
     * the read fails.
     */
    private static String asset(String name) throws Exception {
        try (InputStream in = FeedApp.context.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Expects the plan view to hold a BitmapDrawable; the cast fails otherwise.
     */
    private Bitmap plan() {
        return ((BitmapDrawable) activity.planFragment.planTouchImageView.getDrawable()).getBitmap();
    }

    @Test
    public void talkDetailStoresTheFavouriteWhichSurvivesTheNextSync() throws Exception {
        View agenda = agendaOf27();
        // The repeated tap before idling must not break navigation: once idle, the detail screen
        // is shown.
        View first = row(agenda, 0);
        first.performClick();
        first.performClick(); // a second tap before the detail shows
        idle();
        assertEquals("Detalle ponencia", title());
        View detail = activity.presentationFragment.fragmentView;
        assertEquals("27 de noviembre | 10:00 | Auditorio | Inauguración de FEED 2023 | Ayuntamiento de Sevilla | Ana Beltrán"
                + " | Todos los públicos | Apertura oficial de la feria y presentación del programa.", texts(detail));

        // The no-favourite icon marks the talk and the menu swaps to the favourite icon, which
        // unmarks it again; the last tap leaves the talk marked for the sync check below.
        toolbar(R.id.presentationNoFav);
        assertTrue(FeedApp.getInstance().presentationsDBH.getPresentation("1").isFavourite());
        assertFalse(activity.activityMenu.findItem(R.id.presentationNoFav).isVisible());
        assertTrue(activity.activityMenu.findItem(R.id.presentationFav).isVisible());
        toolbar(R.id.presentationFav);
        assertFalse(FeedApp.getInstance().presentationsDBH.getPresentation("1").isFavourite());
        assertTrue(activity.activityMenu.findItem(R.id.presentationNoFav).isVisible());
        toolbar(R.id.presentationNoFav);

        // The pause puts the changed talk's time in a later second than the last sync.
        Thread.sleep(1100);
        JSONObject talk = server.table("presentations").getJSONObject(0);
        // The title and update time are changed in the server's live row, so the next sync sends
        // that row as updated.
        talk.put("title", "Inauguración oficial de FEED 2023").put("__updatedat", FeedApp.simpleDateFormat.format(Calendar.getInstance().getTime()));
        // Leaving for the plan and coming back to the agenda makes the app fetch the talks again.
        drawer(R.id.planNav);
        drawer(R.id.scheduleNav);
        waitFor("the changed talk", () -> "Inauguración oficial de FEED 2023".equals(FeedApp.getInstance().presentationsDBH.getPresentation("1").title));
        // The incoming row replaces the title, but the local favourite flag survives.
        assertTrue(FeedApp.getInstance().presentationsDBH.getPresentation("1").isFavourite());
    }

    @Test
    public void favouritesOnlyListsTheFavouritesOfTheDayThenAllAgain() {
        View agenda = agendaOf27();
        // Talk 3 is marked as a favourite straight in the database, without going through its
        // detail screen.
        Presentation talk = FeedApp.getInstance().presentationsDBH.getPresentation("3");
        talk.favourite = true;
        FeedApp.getInstance().presentationsDBH.add(talk);

        // With the favourites filter on, day 27 lists only that talk, and the menu swaps the two
        // filter icons.
        toolbar(R.id.presentationsNoFav);
        assertEquals(1, rows(agenda).size());
        assertTrue(rows(agenda).get(0).contains(talk.title));
        assertTrue(activity.activityMenu.findItem(R.id.presentationsFav).isVisible());
        assertFalse(activity.activityMenu.findItem(R.id.presentationsNoFav).isVisible());

        toolbar(R.id.presentationsFav);
        // Turning the filter off brings back all six talks of the day.
        assertEquals(6, rows(agenda).size());
        assertTrue(activity.activityMenu.findItem(R.id.presentationsNoFav).isVisible());
    }

    @Test
    public void notificationChoicesAreStoredAndShownCheckedNextTime() {
        agendaOf27();
        // The notification choices are opened here through the first menu item by position, and
        // later through its id.
        activity.activityMenu.performIdentifierAction(activity.activityMenu.getItem(0).getItemId(), 0);
        idle();
        ListView choices = dialog().getListView();
        // Of the five choices, the first and the third are ticked.
        assertEquals(5, choices.getCount());
        choices.performItemClick(null, 0, 0);
        choices.performItemClick(null, 2, 2);
        answer(DialogInterface.BUTTON_POSITIVE);

        // Each choice is stored under its own key. The defaults passed are the opposite of the
        // expected values, so a missing key fails the check.
        assertTrue(globals().getBoolean("favouriteNotifications", false));
        assertFalse(globals().getBoolean("candidateNotifications", true));
        assertTrue(globals().getBoolean("professionalNotifications", false));
        assertFalse(globals().getBoolean("entrepeneurNotifications", true));
        assertFalse(globals().getBoolean("allNotifications", true));

        // Reopening the dialog shows the stored choices ticked.
        toolbar(R.id.presentationsNotifications);
        choices = dialog().getListView();
        assertTrue(choices.isItemChecked(0));
        assertFalse(choices.isItemChecked(1));
        assertTrue(choices.isItemChecked(2));
    }

    @Test
    public void howToGetThereShowsTheMapAndAsksForTheLocation() {
        start();
        drawer(R.id.locationNav);
        // Opening the map asks for fine location with request code 27.
        assertEquals("Cómo llegar", title());
        assertTrue(activity.getVisibleFragment() instanceof SupportMapFragment);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(27, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));

        // A last known GPS fix is planted and the permission granted before the result callback
        // runs, so the activity finds a location when it handles the grant.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.4);
        here.setLongitude(-3.7);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(27, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // The activity's location now holds the planted latitude.
        assertEquals(40.4, activity.actualLocation.getLatitude(), 1e-9);
    }

    @Test
    public void standPlanShowsTheBundledPlanThenTheDownloadedOne() {
        start();
        drawer(R.id.planNav);
        assertEquals("Organización de stands", title());
        // At first the plan view shows the drawable bundled as R.drawable.plano.
        assertEquals(R.drawable.plano, shadowOf(activity.planFragment.planTouchImageView.getDrawable()).getCreatedFromResId());

        // A broken server URL makes the plan download fail: the snackbar reports it and the very
        // same drawable object stays in place.
        android.graphics.drawable.Drawable bundled = activity.planFragment.planTouchImageView.getDrawable();
        globals().edit().putString("server_url", server.url() + "gone/").commit();
        toolbar(R.id.planUpdate);
        waitFor("the failed download", () -> FeedApp.context.getString(R.string.connection_error_message).equals(snackbar()));
        assertSame(bundled, activity.planFragment.planTouchImageView.getDrawable());
        // With the URL restored, the download replaces the drawable; the plan is 400 by 300 and is
        // saved as the file plano among the app's files.
        globals().edit().putString("server_url", server.url()).commit();
        toolbar(R.id.planUpdate);
        waitFor("the downloaded plan", () -> activity.planFragment.planTouchImageView.getDrawable() != bundled);
        assertEquals(400, plan().getWidth());
        assertEquals(300, plan().getHeight());
        assertTrue(new File(FeedApp.context.getFilesDir(), "plano").isFile());

        // Leaving and coming back shows the saved file, not the bundled drawable.
        drawer(R.id.scheduleNav);
        drawer(R.id.planNav);
        assertTrue(shadowOf(activity.planFragment.planTouchImageView.getDrawable()).getCreatedFromResId() != R.drawable.plano);
        assertEquals(400, plan().getWidth());
    }

    @Test
    public void legalTextsAreShownFromTheDrawerAndFromTheWelcomeDialog() throws Exception {
        start();
        drawer(R.id.legalNav);
        assertEquals("Cesión de datos", title());
        assertEquals(asset("legal_texts.txt"), legalText(activity.legalFragment));
        LegalFragment.fileName = null; // as after the process was killed in the background
        // recreate rebuilds the activity while the static field stays null, and the legal screen
        // must still open from the drawer afterwards.
        recreate();
        assertEquals("Agenda", title()); // the app starts again at its first screen
        drawer(R.id.legalNav);

        // A candidate pass brings up the welcome dialog; its neutral button opens the legal text,
        // looked up by the fragment tag legal.
        loginButtonScan(LUCIA);
        waitForWelcome();
        answer(DialogInterface.BUTTON_NEUTRAL);
        LegalFragment shown = (LegalFragment) activity.getSupportFragmentManager().findFragmentByTag("legal");
        assertEquals(asset("legal_texts.txt"), legalText(shown));
        // Reading the legal text from the welcome dialog does not open a session.
        assertFalse(FeedApp.getInstance().isOpenedSession());
    }

    @Test
    public void professionalPassLogsInLocally() {
        start();
        drawer(R.id.loginNav);
        assertEquals("Iniciar sesión", title());
        // The login button starts the scanner activity for a result; scan then returns the CARMEN
        // id as a QR code.
        activity.loginFragment.fragmentView.findViewById(R.id.loginButton).performClick();
        assertEquals(CaptureActivityAnyOrientation.class.getName(), shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        scan(CARMEN, "QR_CODE");

        // A professional pass is accepted on the device: the dialog titles it, the id is stored,
        // and the drawer swaps login for the credential, for seven items.
        assertEquals("Entrada profesional", dialogText(androidx.appcompat.R.id.alertTitle));
        assertEquals(CARMEN, globals().getString("logged_user_id", null));
        assertNotNull(activity.navigationView.getMenu().findItem(R.id.myCredential));
        assertNull(activity.navigationView.getMenu().findItem(R.id.loginNav));
        assertEquals(7, activity.navigationView.getMenu().size());
    }

    @Test
    public void applicantPassLogsInAtTheServerAndStoresTheApplicantsData() {
        start();
        // The login reply brings the applicant's profile, 2 suggested offers and 1 application,
        // all stored locally. The drawer gains My offers but not the applicants list, for nine
        // items.
        login(LUCIA);
        assertEquals(LUCIA, FeedApp.getInstance().loggedUserId);
        assertEquals(LUCIA, globals().getString("app_user", null));
        assertEquals("Lucía", FeedApp.getInstance().applicantsDBH.getApplicant(LUCIA).firstname);
        assertEquals(2, FeedApp.getInstance().offerSuggestionsDBH.getNumOfferSuggestions());
        assertEquals(1, FeedApp.getInstance().offerApplicationsDBH.getNumOfferApplications());
        assertEquals("Desarrollador/a Android", FeedApp.getInstance().offersDBH.getOffer("101").title);
        assertNotNull(activity.navigationView.getMenu().findItem(R.id.myOffersNav));
        assertNull(activity.navigationView.getMenu().findItem(R.id.applicantsNav));
        assertEquals(9, activity.navigationView.getMenu().size());
    }

    @Test
    public void standPassAnsweredNoLeavesNobodyLoggedInAndYesOpensTheStandSession() {
        start();
        // Answering no to the welcome dialog of a stand pass opens no session and keeps the login
        // entry in the drawer.
        loginButtonScan(STAND);
        waitForWelcome();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(FeedApp.getInstance().isOpenedSession());
        assertNotNull(activity.navigationView.getMenu().findItem(R.id.loginNav));

        // A full stand login stores its 2 offers, the one applicant of their applications and that
        // applicant's profile; the drawer grows to eleven items, including the applicants list.
        login(STAND);
        assertEquals(STAND, FeedApp.getInstance().loggedUserId);
        assertEquals(2, FeedApp.getInstance().offersDBH.getNumOffers(STAND));
        assertEquals(1, FeedApp.getInstance().offerApplicationsDBH.getNumApplicants());
        assertNotNull(FeedApp.getInstance().applicantsDBH.getApplicant(LUCIA));
        assertEquals(11, activity.navigationView.getMenu().size());
        assertNotNull(activity.navigationView.getMenu().findItem(R.id.applicantsNav));
    }

    @Test
    public void unknownCancelledOrNonQrScansShowTheirErrors() {
        start();
        // An id the server does not know gives the message about an invalid pass.
        loginButtonScan("w00000000000000000000000000000000");
        waitFor("the error", () -> "El código no pertenece a un pase de candidato o expositor válido para FEED 2023".equals(snackbar()));

        activity.loginFragment.fragmentView.findViewById(R.id.loginButton).performClick();
        // A cancelled scan, with neither content nor format, reports that no code was read.
        scan(null, null);
        assertEquals("Código no leído", snackbar());

        activity.loginFragment.fragmentView.findViewById(R.id.loginButton).performClick();
        // A barcode that is not a QR code gets a differently worded message, and no session opens.
        scan("12345678", "CODE_128");
        assertEquals("El código no pertenece a un pase válido de candidato o expositor para FEED 2023", snackbar());
        assertFalse(FeedApp.getInstance().isOpenedSession());
    }

    @Test
    public void browserLoadsTheLinkAndFollowsItsHistory() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("WEB_LINK", "feed.example/programa");
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        WebView web = controller.get().findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("http://feed.example/programa", shadow.getLastLoadedUrl());

        // The shadow keeps no history of its own, so each page is pushed by hand; back and forward
        // then move between the two pushed URLs.
        shadow.pushEntryToHistory("http://feed.example/programa");
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://feed.example/empresas");
        shadow.pushEntryToHistory("https://feed.example/empresas");
        controller.get().findViewById(R.id.backwardButton).performClick();
        assertEquals("http://feed.example/programa", web.getUrl());
        controller.get().findViewById(R.id.forwardButton).performClick();
        assertEquals("https://feed.example/empresas", web.getUrl());

        // An app link opens its web fallback here; a fallback to another app's scheme is not loaded
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "intent://feed.example/app#Intent;scheme=feed;S.browser_fallback_url=https%3A%2F%2Ffeed.example%2Fapp;end");
        // The fallback parameter is percent-decoded from the intent link and loaded as an https
        // page.
        assertEquals("https://feed.example/app", shadow.getLastLoadedUrl());
        // For a fallback to the market scheme, the last loaded URL stays the intent link itself.
        String store = "intent://details?id=es.example#Intent;scheme=market;S.browser_fallback_url=market%3A%2F%2Fdetails%3Fid%3Des.example;end";
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, store);
        assertEquals(store, shadow.getLastLoadedUrl());

        controller.recreate(); // a rotation: one browser, on the link
        // After recreating, one fragment holds the browser, and the new WebView loads the original
        // link, not the last page visited.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        assertEquals("http://feed.example/programa", shadowOf((WebView) controller.get().findViewById(R.id.webView)).getLastLoadedUrl());

        // Cancel finishes the activity with RESULT_CANCELED.
        controller.get().findViewById(R.id.cancelButton).performClick();
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());

        // A link that already has a scheme is loaded exactly as given; putExtra replaces the
        // earlier link in the same intent.
        intent.putExtra("WEB_LINK", "https://feed.example/");
        WebView other = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get().findViewById(R.id.webView);
        assertEquals("https://feed.example/", shadowOf(other).getLastLoadedUrl());
    }

    @Test
    public void myCredentialShowsTheQrOfTheLoggedUser() throws Exception {
        start();
        login(CARMEN);
        drawer(R.id.myCredential);
        assertEquals("Mi acreditación", title());
        // The credential image is decoded with ZXing to show that it encodes the logged user's id;
        // the 400 by 400 pixels are read row by row with a stride of 400.
        Bitmap qr = ((BitmapDrawable) ((ImageView) activity.credentialFragment.fragmentView.findViewById(R.id.qrImage)).getDrawable()).getBitmap();
        assertEquals(400, qr.getWidth());
        int[] pixels = new int[400 * 400];
        qr.getPixels(pixels, 0, 400, 0, 0, 400, 400);
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(400, 400, pixels)))).getText();
        assertEquals(CARMEN, read);
    }

    @Test
    public void logOutRemovesTheSessionAndShowsTheMainMenuAndTheAgenda() {
        start();
        // Scanning the staff pass opens a staff session, which is then logged out from the drawer.
        loginButtonScan(STAFF);
        waitFor("the staff session", () -> FeedApp.getInstance().isStaffSession());
        start(); // the app opened again, in the staff's session
        drawer(R.id.exitNav);

        // Each stored session key must be gone, and the key names the failure when one remains.
        for (String key : new String[]{"app_user", "app_token", "logged_user_id", "staff"})
            assertFalse(key, globals().contains(key));
        assertFalse(FeedApp.getInstance().isOpenedSession());
        // The drawer returns to its six items for nobody logged in, and the agenda is the visible
        // fragment.
        assertEquals(6, activity.navigationView.getMenu().size());
        assertNotNull(activity.navigationView.getMenu().findItem(R.id.loginNav));
        assertEquals("Agenda", title());
        assertSame(activity.presentationsListFragment, activity.getVisibleFragment());
    }
}
