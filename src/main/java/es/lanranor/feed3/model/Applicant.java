/*
 * Builds a candidate record from one JSON object and turns raw server fields into display text.
 * The country code becomes a name from app resources, the birth date becomes an age, and the job
 * and language fields are joined into sentences. The constructor reads resources and a shared date
 * format through FeedApp, so that context must be ready before any object is built. Two factory
 * methods return comparators that sort by first name or surname, ignoring case.
 */
package es.lanranor.feed3.model;

import es.lanranor.feed3.R;
import es.lanranor.feed3.util.FeedApp;
import es.lanranor.feed3.util.StringUtil;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase Applicant
 */
public class Applicant {

    public String id;         // ID del candidato
    public String firstname;  // Nombre
    public String surname;    // Apellidos
    public String email;      // Email

    public Calendar createdAt; // Fecha de creación
    public String location;    // Ubicación
    public String country;     // País
    public String phone;       // Teléfono
    public String age;         // Edad
    public String avatarUrl;   // Foto de perfil (avatar)
    public Boolean cv;         // Currículum
    public String porfolio;    // Porfolio
    public String visitorType; // Tipo de visitante

    // Preferencias
    public String wishedLocation;   // Localizaciones de interés
    public String drivingLicence;   // Carnet de conducir
    public String freelance;        // Disponibilidad autónoma
    public String studies;          // Estudios
    public String experienceYears;  // Años de experiencia
    public String traveling;        // Disponibilidad para viajar
    public String lastJob;          // Última empresa
    public String idioms;           // Idiomas

    public Applicant() {}

    /**
     * Each getString or getInt throws JSONException when its key is absent, so one missing field
     * stops the whole build.
     */
    public Applicant(JSONObject applicantJSON) throws JSONException {

        this.id = applicantJSON.getString("id");
        this.firstname = applicantJSON.getString("nombre");
        this.surname = applicantJSON.getString("apellidos");
        this.email = applicantJSON.getString("email");
        this.location = applicantJSON.getString("ciudad");
        if (applicantJSON.getString("region").compareTo("") != 0)
            this.location += " (" + applicantJSON.getString("region") + ")";
        this.country = applicantJSON.getString("pais");
        // The two arrays are matched by index: the code at position c maps to the name at the same
        // position. If no code matches, country keeps the raw JSON value.
        String[] countryCodes = FeedApp.context.getResources().getStringArray(R.array.country_codes_array);
        String[] countryNames = FeedApp.context.getResources().getStringArray(R.array.countries_array);
        for (int c = 0; c < countryCodes.length; c++) {
            if (countryCodes[c].compareTo(country) == 0) {
                country = countryNames[c];
                // Setting c to the array length ends the loop after the first match.
                c = countryCodes.length;
            }
        }
        this.phone = applicantJSON.getString("telefono");
        String birthDate = applicantJSON.getString("fecha_nacimiento");
        // "0000-00-00" marks a missing birth date. In that case age stays null.
        if (birthDate.compareTo("0000-00-00") != 0){
            // Expects a yyyy-MM-dd shape: characters 0-3, 5-6 and 8-9 become year, month and day,
            // so "1990-04-15" gives "1990", "04" and "15".
            this.age = StringUtil.getAge(birthDate.substring(0,4), birthDate.substring(5,7), birthDate.substring(8,10)) + " años";
        }
        // The literal text "null" means no avatar and leaves avatarUrl null; otherwise http: is
        // swapped for https:.
        if (applicantJSON.getString("avatar_url").compareTo("null") != 0) {
            this.avatarUrl = applicantJSON.getString("avatar_url").replace("http:", "https:");
            // Inserts the missing dot, so "img42jpg" becomes "img42.jpg"; replace changes every
            // "jpg" in the URL.
            if (avatarUrl.contains("jpg") && ! avatarUrl.contains(".jpg"))
                avatarUrl = avatarUrl.replace("jpg", ".jpg");
        }
        this.cv = applicantJSON.getInt("cv") == 1;
        this.porfolio = applicantJSON.getString("porfolio");
        this.visitorType = applicantJSON.getString("tipo");
        this.wishedLocation = applicantJSON.getString("localizacion_deseada");
        this.drivingLicence = applicantJSON.getString("carnet_conducir");
        this.freelance = applicantJSON.getString("autonomo");
        this.studies = applicantJSON.getString("educacion");
        this.experienceYears = applicantJSON.getString("anos_experiencia");
        this.traveling = applicantJSON.getString("disponibilidad_viajar");
        String lastJobYears = applicantJSON.getString("anos_ultima_empresa");
        // Gives e.g. "Jefe en Empresa (3 años)". When the years text already holds "ñ", only ")"
        // is added so the unit is not doubled.
        this.lastJob = applicantJSON.getString("puesto_ultima_empresa") + " en " + applicantJSON.getString("ultima_empresa") + " (" + lastJobYears + (lastJobYears.contains("ñ") ? ")" : " años)");
        // Level texts are lowercased; another language is appended after "; " only when it is
        // non-empty.
        this.idioms = "Inglés (" + applicantJSON.getString("ingles").toLowerCase() + "); Francés (" + applicantJSON.getString("frances").toLowerCase() + ")";
        if (applicantJSON.getString("otro_idioma").compareTo("") != 0)
            this.idioms += "; " + applicantJSON.getString("otro_idioma");

        Calendar createdAt = null;
        try {
            createdAt = Calendar.getInstance();
            // On a ParseException the trace is printed and createdAt stays null.
            createdAt.setTime(FeedApp.simpleDateFormat.parse(applicantJSON.getString("__createdat") ));
            this.createdAt = createdAt;
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public String getName() { return firstname + " " + surname; }

    public static Comparator<Applicant> getCompByName() {
        return new Comparator<Applicant>() {
            @Override
            public int compare(final Applicant o1, final Applicant o2) {
                // Case-insensitive order on firstname alone; surname does not break ties.
                return o1.firstname.compareToIgnoreCase(o2.firstname);
            }
        };
    }

    public static Comparator<Applicant> getCompBySurname() {
        return new Comparator<Applicant>() {
            @Override
            public int compare(final Applicant o1, final Applicant o2) {
                // Case-insensitive order on surname alone; first names do not break ties.
                return o1.surname.compareToIgnoreCase(o2.surname);
            }
        };
    }
}
