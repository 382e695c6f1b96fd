package es.lanranor.feed3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import es.lanranor.feed3.util.FeedApp;

import org.junit.Test;

/** The error branches of the syncs: an error status, a malformed entry, no network. */
public class SyncErrorsTest extends JobRunner {

    @Test
    public void anErrorStatusShowsTheConnectionErrorAndKeepsTheSyncTime() {
        globals().edit().putString("server_url", server.url() + "gone/").commit();
        start();
        String error = FeedApp.context.getString(R.string.connection_error_message);
        waitFor("the error", () -> activity.presentationsListFragment.emptyList.getText().toString().equals(error));
        assertEquals(View.VISIBLE, activity.presentationsListFragment.emptyList.getVisibility());
        assertTrue(FeedApp.getInstance().getLastUpdateTime("presentations").startsWith("1970"));
    }

    @Test
    public void aMalformedTalkStopsTheSyncAtItButKeepsTheOnesBefore() {
        server.table("presentations").optJSONObject(2).remove("room");
        start();
        waitFor("the sync", () -> !FeedApp.getInstance().getLastUpdateTime("presentations").startsWith("1970"));
        assertEquals(2, FeedApp.getInstance().presentationsDBH.getNumPresentations("27"));
        assertEquals(0, FeedApp.getInstance().presentationsDBH.getNumPresentations("28"));
    }

    @Test
    public void offlineNothingIsAskedAndTheUpdateSaysSo() {
        ConnectivityManager connectivity = (ConnectivityManager) FeedApp.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start();
        drawer(R.id.standsNav);
        toolbar(R.id.standsUpdate);
        assertEquals(FeedApp.context.getString(R.string.connection_error_message), snackbar());
        assertTrue(FeedApp.getInstance().getLastUpdateTime("presentations").startsWith("1970"));
        assertTrue(FeedApp.getInstance().getLastUpdateTime("stands").startsWith("1970"));
        assertEquals(0, FeedApp.getInstance().standsDBH.getNumStands());
    }

    @Test
    public void aRefusedApplicationLeavesTheOfferOpenToApplyAgain() {
        start();
        login(LUCIA);
        globals().edit().putString("app_token", "not-issued").commit();
        drawer(R.id.standsNav);
        View stands = activity.standsListFragment.fragmentView;
        waitFor("the companies", () -> rows(stands).size() == 5);
        row(stands, 4).performClick(); // Tecnologías Alhambra: its offers came with the login
        idle();
        row(activity.offersListFragment.fragmentView, 0).performClick();
        idle();
        toolbar(R.id.applyToJob);
        String error = FeedApp.context.getString(R.string.connection_error_message);
        waitFor("the refusal", () -> error.equals(snackbar()));
        assertTrue(activity.activityMenu.findItem(R.id.applyToJob).isEnabled());
        assertFalse(FeedApp.getInstance().offerApplicationsDBH.isAppliedTo(102));
        assertEquals(3, server.table("offer_applications").length());
    }
}
