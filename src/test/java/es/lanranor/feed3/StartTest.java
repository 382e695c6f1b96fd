/*
 * Checks the launcher screen with an empty agenda. All presentations are removed from the stub
 * server before start, and the test waits until the agenda sync has set its time stamp. It then
 * expects the Agenda screen with no session, the six-item drawer with login shown, and the
 * empty-agenda message.
 */
package es.lanranor.feed3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import es.lanranor.feed3.util.FeedApp;

import org.junit.Test;

public class StartTest extends JobRunner {

    @Test
    public void launcherShowsTheAgendaOfTheMainMenu() {
        // Removes items from the front until the table is empty.
        while (server.table("presentations").length() > 0)
            server.table("presentations").remove(0);
        start();
        // A last update time still in 1970 means the epoch, which is to say the agenda has never
        // synced. A sync that brings nothing still moves the time stamp.
        waitFor("the agenda sync", () -> !FeedApp.getInstance().getLastUpdateTime("presentations").startsWith("1970"));

        assertEquals("Agenda", title());
        assertFalse(FeedApp.getInstance().isOpenedSession());
        assertEquals(6, activity.navigationView.getMenu().size());
        assertTrue(activity.navigationView.getMenu().findItem(R.id.loginNav).isVisible());
        assertTrue(activity.navigationView.getMenu().findItem(R.id.scheduleNav).isChecked());
        assertEquals(View.VISIBLE, activity.presentationsListFragment.emptyList.getVisibility());
        assertEquals("La agenda estará disponible próximamente", activity.presentationsListFragment.emptyList.getText().toString());
    }
}
