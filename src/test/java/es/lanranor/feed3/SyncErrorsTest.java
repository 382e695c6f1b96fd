/*
 * Runs the app against the test server while syncs fail, and checks two things: each failure is
 * reported, and the stored sync time is not moved on, so it still begins with 1970. Each test
 * changes the server's data or the app's settings, starts or drives the app, waits for the visible
 * result, then checks the local database and preferences. failAfterLeaving sets the order the
 * leaving tests rely on. It opens a screen, breaks every table and moves to the location screen
 * while the server is locked, lets the errors arrive, then removes the broken rows again.
 */
package es.lanranor.feed3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import es.lanranor.feed3.model.Presentation;
import es.lanranor.feed3.util.FeedApp;

import org.junit.Test;

/** The error branches of the syncs: an error status, a malformed entry, no network. */
public class SyncErrorsTest extends JobRunner {

    @Test
    public void anErrorStatusShowsTheConnectionErrorAndKeepsTheSyncTime() {
        // The base URL gets a path segment the server does not serve, so every request made by the
        // sync comes back with an error status.
        globals().edit().putString("server_url", server.url() + "gone/").commit();
        start();
        String error = FeedApp.context.getString(R.string.connection_error_message);
        // The check waits until the empty-list label shows the error text, because the sync's
        // outcome arrives after start returns.
        waitFor("the error", () -> activity.presentationsListFragment.emptyList.getText().toString().equals(error));
        assertEquals(View.VISIBLE, activity.presentationsListFragment.emptyList.getVisibility());
        // A failed sync leaves the stored update time at its initial value, which begins with
        // 1970.
        assertTrue(FeedApp.getInstance().getLastUpdateTime("presentations").startsWith("1970"));
    }

    @Test
    public void aMalformedTalkStopsTheSyncAtItKeepsTheOnesBeforeAndLeavesTheSyncTime() {
        // Index 2 is the third talk, so the first two are read before the sync reaches the row
        // that has no room.
        server.table("presentations").optJSONObject(2).remove("room");
        start();
        waitFor("the sync", () -> FeedApp.getInstance().presentationsDBH.getNumPresentations("27") == 2);
        // The day-28 talks sit after the broken row, so storing none of them shows the sync
        // stopped there instead of skipping it.
        assertEquals(0, FeedApp.getInstance().presentationsDBH.getNumPresentations("28"));
        assertTrue(FeedApp.getInstance().getLastUpdateTime("presentations").startsWith("1970"));
    }

    @Test
    public void offlineNothingIsAskedAndTheUpdateSaysSo() throws Exception {
        // Clearing the shadow's active network makes the device look offline to the app.
        ConnectivityManager connectivity = (ConnectivityManager) FeedApp.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The talk stored beforehand shows that the agenda lists what the database already holds,
        // even with no network.
        FeedApp.getInstance().presentationsDBH.add(new Presentation(sample("presentations", 6))); // a talk of the 28th kept from before
        start();
        View agenda = activity.presentationsListFragment.fragmentView;
        // Nothing is stored for day 27, so its list is empty; the second day button then shows the
        // one stored talk.
        assertTrue(rows(agenda).isEmpty());
        activity.presentationsListFragment.directionSwitch.buttons[1].performClick();
        assertEquals(1, rows(agenda).size());
        // Asking the companies screen for an update while offline must report the connection error
        // in a snackbar.
        drawer(R.id.standsNav);
        toolbar(R.id.standsUpdate);
        assertEquals(FeedApp.context.getString(R.string.connection_error_message), snackbar());
        // Neither table gets a sync time, and no stands are stored.
        assertTrue(FeedApp.getInstance().getLastUpdateTime("presentations").startsWith("1970"));
        assertTrue(FeedApp.getInstance().getLastUpdateTime("stands").startsWith("1970"));
        assertEquals(0, FeedApp.getInstance().standsDBH.getNumStands());
    }

    /**
     * These are the tables broken by failAfterLeaving; they feed the agenda, the companies, the
     * offers and both applicant lists opened by the leaving tests.
     */
    private static final String[] TABLES = {"presentations", "stands", "offers", "offer_suggestions", "offer_applications"};

    /** Opens a screen while the server holds its replies and leaves it; then every route fails, so the errors come to a screen already left. */
    private void failAfterLeaving(Runnable open) throws InterruptedException {
        // The move to the location screen happens inside the lock, so it is done before any reply
        // to the opened screen can be sent.
        synchronized (server) {
            open.run();
            for (String table : TABLES)
                server.table(table).put(0); // a malformed row: the routes that read it answer 500
            drawer(R.id.locationNav);
        }
        // For about a second idle is called every 20 ms, so the failed replies reach the screen
        // that was already left.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20))
            idle();
        // Removing the last row of each table undoes the put(0); this is also done under the lock,
        // so the next round sees the original data.
        synchronized (server) {
            for (String table : TABLES)
                server.table(table).remove(server.table(table).length() - 1);
        }
    }

    @Test
    public void errorsOfTheAgendaCompaniesAndMyOffersAfterLeavingThemAreDropped() throws Exception {
        // Passing start opens the agenda itself; afterwards its list fragment must no longer be
        // added.
        failAfterLeaving(this::start);
        assertFalse(activity.presentationsListFragment.isAdded());
        failAfterLeaving(() -> drawer(R.id.standsNav));
        // An applicant session is needed before My offers can be opened.
        login(LUCIA);
        failAfterLeaving(() -> drawer(R.id.myOffersNav)); // its suggestions and its offers
        // Still being on the location screen after three rounds shows that none of the late errors
        // moved the app elsewhere.
        assertTrue(activity.locationFragment.isAdded());
    }

    @Test
    public void errorsOfAStandsOffersAndApplicantsAfterLeavingThemAreDropped() throws Exception {
        start();
        // Logged in as the stand, My offers lists the stand's own offers.
        login(STAND);
        failAfterLeaving(() -> drawer(R.id.myOffersNav));
        // Each applicant button on an offer's detail is tried in turn. My offers and its first
        // offer are reopened every time, because the previous round ended on the location screen.
        for (int button : new int[] {R.id.showInterestedApplicants, R.id.showSuggestedApplicants}) {
            drawer(R.id.myOffersNav);
            View offers = activity.offersListFragment.fragmentView;
            // Waiting for both offers keeps the click from landing on an empty list.
            waitFor("the offers", () -> rows(offers).size() == 2);
            row(offers, 0).performClick();
            idle();
            failAfterLeaving(() -> {
                activity.offerFragment.fragmentView.findViewById(button).performClick();
                idle();
            });
        }
        assertTrue(activity.locationFragment.isAdded());
    }

    @Test
    public void aRefusedApplicationLeavesTheOfferOpenToApplyAgain() {
        start();
        login(LUCIA);
        // A token the server never issued makes the authorised request for the application fail,
        // even after an ordinary login.
        globals().edit().putString("app_token", "not-issued").commit();
        drawer(R.id.standsNav);
        View stands = activity.standsListFragment.fragmentView;
        waitFor("the companies", () -> rows(stands).size() == 5);
        row(stands, 4).performClick(); // Tecnologías Alhambra: its offers came with the login
        idle();
        row(activity.offersListFragment.fragmentView, 0).performClick();
        idle();
        // Applying sends the request, and the refusal must show up as the connection error.
        toolbar(R.id.applyToJob);
        String error = FeedApp.context.getString(R.string.connection_error_message);
        waitFor("the refusal", () -> error.equals(snackbar()));
        // After the refusal the apply action stays enabled, offer 102 is not marked as applied to,
        // and the server's applications table still has its 3 rows.
        assertTrue(activity.activityMenu.findItem(R.id.applyToJob).isEnabled());
        assertFalse(FeedApp.getInstance().offerApplicationsDBH.isAppliedTo(102));
        assertEquals(3, server.table("offer_applications").length());
    }
}
