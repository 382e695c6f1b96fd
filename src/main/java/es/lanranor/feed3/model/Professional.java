/*
 * Builds a professional visitor's record from one JSON object, with the same steps as the
 * candidate record for location, country name, avatar URL and creation date. It adds a job line
 * and two flags. Country names and the date format come from FeedApp, so its context must be set
 * before construction.
 */
package es.lanranor.feed3.model;

import es.lanranor.feed3.R;
import es.lanranor.feed3.util.FeedApp;
import es.lanranor.feed3.util.StringUtil;

import java.text.ParseException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase Professional
 */
public class Professional {

    public String id;          // ID del profesional
    public String firstname;   // Nombre
    public String surname;     // Apellidos
    public String email;       // Email

    public Calendar createdAt; // Fecha de creación
    public String location;    // Ubicación
    public String country;     // País
    public String phone;       // Teléfono
    public String age;         // Edad
    public String avatarUrl;   // Foto de perfil (avatar)
    public String job;         // Puesto
    public Boolean isJournalist; // ¿Es periodista?
    public Boolean isDigitalGarden; // Jardinero digital

    public Professional(){}

    public Professional(JSONObject professionalJSON) throws JSONException {
        this.id = professionalJSON.getString("id");
        this.firstname = professionalJSON.getString("nombre");
        this.surname = professionalJSON.getString("apellidos");
        this.email = professionalJSON.getString("email");
        this.location = professionalJSON.getString("ciudad");
        if (professionalJSON.getString("region").compareTo("") != 0)
            this.location += " (" + professionalJSON.getString("region") + ")";
        this.country = professionalJSON.getString("pais");
        String[] countryCodes = FeedApp.context.getResources().getStringArray(R.array.country_codes_array);
        String[] countryNames = FeedApp.context.getResources().getStringArray(R.array.countries_array);
        // The code and name arrays are matched by index. The first matching code swaps in the name
        // at the same position, and c = length stops the loop. If nothing matches, the raw code is
        // kept.
        for (int c = 0; c < countryCodes.length; c++)
            if (countryCodes[c].compareTo(country) == 0) {
                country = countryNames[c];
                c = countryCodes.length;
            }
        this.phone = professionalJSON.getString("telefono");
        String birthDate = professionalJSON.getString("fecha_nacimiento");
        // Every birth date is cut at fixed positions 0-4, 5-7 and 8-10 for year, month and day. A
        // value shorter than 10 characters therefore throws StringIndexOutOfBoundsException.
        this.age = StringUtil.getAge(birthDate.substring(0, 4), birthDate.substring(5, 7), birthDate.substring(8, 10)) + " años";
        if (professionalJSON.getString("avatar_url").compareTo("null") != 0) {
            this.avatarUrl = professionalJSON.getString("avatar_url").replace("http:", "https:");
            // Inserts the missing dot, so "img42jpg" becomes "img42.jpg".
            if (avatarUrl.contains("jpg") && ! avatarUrl.contains(".jpg"))
                avatarUrl = avatarUrl.replace("jpg", ".jpg");
        }
        // Joins position and company with " en ", e.g. "Editor en Diario".
        this.job = professionalJSON.getString("puesto_empresa") + " en " + professionalJSON.getString("empresa");
        // Each flag is true only when the JSON integer is exactly 1.
        this.isJournalist = professionalJSON.getInt("es_periodista") == 1;
        this.isDigitalGarden = professionalJSON.getInt("es_digital_garden") == 1;

        Calendar createdAt = null;
        try {
            createdAt = Calendar.getInstance();
            createdAt.setTime(FeedApp.simpleDateFormat.parse(professionalJSON.getString("__createdat")));
            this.createdAt = createdAt;
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public String getName() { return firstname + " " + surname; }
}
