/*
 * Checks what the agenda and the companies screens show after syncing from the test server, down
 * to each row's joined text. The agenda test switches between the day buttons and checks that
 * talks are ordered by time. The companies test waits for the first sync, adds a company on the
 * server and asks for an update, then taps a company while nobody is logged in.
 */
package es.lanranor.feed3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;


import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

/** The agenda and the companies, synced from the server. */
public class SyncJobsTest extends JobRunner {

    @Test
    public void agendaListsTheTalksOfTheChosenDayByTime() {
        start();
        View agenda = activity.presentationsListFragment.fragmentView;
        waitFor("the talks", () -> !rows(agenda).isEmpty());
        // The second button shows the other day; its three talks come in time order, and the
        // networking row has no time field.
        activity.presentationsListFragment.directionSwitch.buttons[1].performClick();
        assertEquals(Arrays.asList(
                "10:00 | Auditorio | Marca personal en LinkedIn | Carmen Delgado",
                "12:30 | Sala 1 | Jardines digitales en la empresa | Andrés Molina",
                "Zona networking | Networking abierto | Organización FEED"), rows(agenda));
        activity.presentationsListFragment.directionSwitch.buttons[0].performClick();
        assertEquals("27", activity.presentationsListFragment.day);
        // The first button returns to day 27, which holds six talks.
        assertEquals(6, rows(agenda).size());
        assertTrue(rows(agenda).get(0).startsWith("10:00 | Auditorio | Inauguración de FEED 2023"));
        assertTrue(rows(agenda).get(5).startsWith("18:00 | Sala 2 | Emprender sin miedo"));
    }

    @Test
    public void companiesAreListedByNameAndTheUpdateBringsNewOnes() throws Exception {
        start();
        drawer(R.id.standsNav);
        View stands = activity.standsListFragment.fragmentView;
        waitFor("the companies", () -> rows(stands).size() == 5);
        assertEquals("Empresas", title());
        assertEquals("Agroalimentaria Guadalquivir | 1 oferta de trabajo | 7", rows(stands).get(0));
        assertEquals("Fundación Emplea Joven | Sin ofertas de trabajo | 3", rows(stands).get(1));
        assertEquals("Tecnologías Alhambra | 2 ofertas de trabajo | 12", rows(stands).get(4));

        // Sync times are compared to the whole second, so the new row's time must fall in a later
        // second than the first sync.
        Thread.sleep(1100);
        server.table("stands").put(new JSONObject().put("id", "s00000000000000000000000000000abc").put("company", "Astilleros del Sur")
                .put("logo_url", "").put("num_offers", 0).put("deleted", 0).put("__updatedat", now())
                .put("contact_name", "Rosa").put("contact_phone", "600").put("contact_email", "rosa@astilleros.example").put("num", "30"));
        toolbar(R.id.standsUpdate);
        waitFor("the new company", () -> rows(stands).size() == 6);
        // Rows are sorted by company name, so Astilleros lands second, right after
        // Agroalimentaria.
        assertEquals("Astilleros del Sur | Sin ofertas de trabajo | 30", rows(stands).get(1));

        // Tapping a company with nobody logged in shows a dialog about who may see the job offers.
        row(stands, 0).performClick();
        assertEquals("Las vacantes de empleo de las empresas solo están accesibles para los candidatos que han cedido los datos de su perfil.",
                dialogText(android.R.id.message));
        answer(DialogInterface.BUTTON_POSITIVE);
    }
}
