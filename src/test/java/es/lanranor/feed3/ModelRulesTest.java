/*
 * Pins how the models turn one JSON record from the server into display fields. Each test builds a
 * model from a record that `sample` returns, often with fields overwritten through `put`, and
 * checks the derived strings. Dates of birth are built relative to today by `yearsAgo`, so the age
 * checks hold on any day the suite runs. `Attendance` is built from a pass string alone and needs
 * no JSON.
 */
package es.lanranor.feed3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.lanranor.feed3.model.Applicant;
import es.lanranor.feed3.model.Attendance;
import es.lanranor.feed3.model.Offer;
import es.lanranor.feed3.model.Presentation;
import es.lanranor.feed3.model.Professional;
import es.lanranor.feed3.util.FeedApp;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Calendar;

/** The rules by which the models read the server's JSON. */
public class ModelRulesTest extends JobRunner {

    /**
     * Returns today's date shifted back by `years` and forward by `daysLater`, as yyyy-MM-dd. For
     * example, `yearsAgo(30, 1)` is a birthday that falls tomorrow, so that person has not yet
     * turned 30.
     */
    private static String yearsAgo(int years, int daysLater) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.YEAR, -years);
        date.add(Calendar.DAY_OF_MONTH, daysLater);
        // `Calendar.MONTH` counts from zero, so one is added to get the month number.
        return String.format("%04d-%02d-%02d", date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void applicantLocationCountryJobAndLanguages() throws Exception {
        // The sample record has a region, so the region appears in brackets after the city and the
        // extra language is absent.
        Applicant withRegion = new Applicant(sample("applicants", 0));
        assertEquals("Sevilla (Andalucía)", withRegion.location);
        assertEquals("España", withRegion.country);
        assertEquals("Desarrolladora web en Webs del Sur (2 años)", withRegion.lastJob);
        assertEquals("Inglés (alto); Francés (bajo)", withRegion.idioms);

        // An empty region, an unknown country code, a different tenure and a third language show
        // the other branches. The code "ZZ" is passed through unchanged.
        JSONObject json = sample("applicants", 0).put("region", "").put("pais", "ZZ")
                .put("anos_ultima_empresa", "3 años").put("otro_idioma", "Alemán (medio)");
        Applicant plain = new Applicant(json);
        assertEquals("Sevilla", plain.location);
        assertEquals("ZZ", plain.country);
        assertEquals("Desarrolladora web en Webs del Sur (3 años)", plain.lastJob);
        // The extra language is appended after the others with the same "; " separator.
        assertEquals("Inglés (alto); Francés (bajo); Alemán (medio)", plain.idioms);
    }

    @Test
    public void applicantAgeComesWithTheBirthDateAndTheAvatarWithout() throws Exception {
        // With the birthday exactly 30 years ago the age is "30 años". The expected avatar is the
        // https form of the URL.
        Applicant birthdayToday = new Applicant(sample("applicants", 0).put("fecha_nacimiento", yearsAgo(30, 0))
                .put("avatar_url", "http://fotos.example/luciajpg"));
        assertEquals("30 años", birthdayToday.age);
        assertEquals("https://fotos.example/lucia.jpg", birthdayToday.avatarUrl);
        // A birthday one day away is not yet reached, so the age stays one year lower.
        assertEquals("29 años", new Applicant(sample("applicants", 0).put("fecha_nacimiento", yearsAgo(30, 1))).age);

        // The all-zero date stands for no birth date and leaves `age` null, while an avatar that
        // is already https is kept as it is.
        Applicant noBirthDate = new Applicant(sample("applicants", 0).put("fecha_nacimiento", "0000-00-00")
                .put("avatar_url", "https://fotos.example/lucia.jpg"));
        assertNull(noBirthDate.age);
        assertEquals("https://fotos.example/lucia.jpg", noBirthDate.avatarUrl);
        // Left as served, the sample gives a null `avatarUrl`.
        assertNull(new Applicant(sample("applicants", 0)).avatarUrl);
    }

    @Test
    public void professionalJobLocationAndAvatar() throws Exception {
        // A professional record shares the applicant's rules for location, country, age and
        // avatar. It also carries two flags.
        Professional professional = new Professional(sample("professionals", 0).put("fecha_nacimiento", yearsAgo(40, 0))
                .put("avatar_url", "http://fotos.example/carmen.jpg"));
        assertEquals("Redactora de economía en Diario Económico del Sur", professional.job);
        assertEquals("Sevilla (Andalucía)", professional.location);
        assertEquals("España", professional.country);
        assertEquals("40 años", professional.age);
        assertEquals("https://fotos.example/carmen.jpg", professional.avatarUrl);
        assertTrue(professional.isJournalist);
        assertFalse(professional.isDigitalGarden);
        assertNull(new Professional(sample("professionals", 0)).avatarUrl);
    }

    @Test
    public void presentationDayTimeAndEmptyFields() throws Exception {
        // The served sample has both a day and a time and is neither deleted nor a favourite.
        Presentation timed = new Presentation(sample("presentations", 0));
        assertEquals("27", timed.date);
        assertEquals("10:00", timed.time);
        assertEquals("Todos los públicos", timed.audience);
        assertFalse(timed.deleted);
        assertFalse(timed.isFavourite());

        // A day written as "martes 28" is reduced to "28". An empty time sorts as "23:59", every
        // empty text field becomes null, and a `deleted` value of 1 sets the flag.
        Presentation untimed = new Presentation(sample("presentations", 0).put("date", "martes 28").put("time", "")
                .put("audience", "").put("description", "").put("company_logo", "").put("deleted", 1));
        assertEquals("28", untimed.date);
        assertEquals("23:59", untimed.time);
        assertNull(untimed.audience);
        assertNull(untimed.description);
        assertNull(untimed.image);
        assertTrue(untimed.deleted);
        // A day written as "29 de noviembre" is kept whole.
        assertEquals("29 de noviembre", new Presentation(sample("presentations", 0).put("date", "29 de noviembre")).date);
    }

    @Test
    public void offerDurationAndSalaryAreOptional() throws Exception {
        Offer full = new Offer(sample("offers", 0));
        assertEquals("Indefinido", full.duration);
        assertEquals("28.000 € brutos/año", full.salary);
        // Empty strings for duration and salary become null rather than empty text.
        Offer bare = new Offer(sample("offers", 0).put("duration", "").put("salary", ""));
        assertNull(bare.duration);
        assertNull(bare.salary);
    }

    @Test
    public void attendanceTypeComesFromThePassLetter() {
        // Each of the three passes maps to its own visitor type.
        assertEquals("Candidato", new Attendance("wbe24").visitorType);
        assertEquals("Profesional", new Attendance("pd4ff").visitorType);
        assertEquals("Expositor", new Attendance("s3eb7").visitorType);
        // An unrecognised pass gets the wrong-ticket text as its type, and today's day of the
        // month as its day.
        Attendance wrong = new Attendance("x123");
        assertEquals(FeedApp.context.getString(R.string.wrong_assistance_ticket), wrong.visitorType);
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), wrong.day);
    }
}
