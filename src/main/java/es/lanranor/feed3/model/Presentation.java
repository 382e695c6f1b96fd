package es.lanranor.feed3.model;

import es.lanranor.feed3.util.FeedApp;

import java.text.ParseException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase Presentation
 */
public class Presentation {

    public Integer id;         // ID de la presentación
    public String date;        // Día de la presentación
    public String room;        // Espacio o plató en el que se celebra la presentación
    public String time;        // Hora de la sesión que albergará la conferencia
    public String title;       // Título de la presentación
    public String speakers;    // Ponentes de la presentación
    public String company;     // Empresa o entidad que presenta la ponencia
    public String audience;    // Público al que está destinada
    public String description; // Descripción de la presentación
    public String image;       // URL de la imagen
    public String speakerAvatar; // Avatar del ponente
    public Boolean deleted;    // Baja
    public Calendar updatedAt; // Fecha de última actualización
    public Boolean favourite;

    public Presentation() {
    }

    /**
     * All keys read here are required, even the ones whose empty value is turned into null.
     */
    public Presentation(JSONObject presentationJSON) throws JSONException {

        this.id = presentationJSON.getInt("id");        // Integer
        this.room = presentationJSON.getString("room"); // String
        this.time = presentationJSON.getString("time"); // String
        // An empty time becomes "23:59", the latest "HH:mm" value. In a string ordering of
        // getTime, such sessions fall after every timed one.
        if (this.time.compareTo("") == 0)
            this.time = "23:59";
        // The date is reduced to "27" or "28" when the text contains either one anywhere,
        // including in the year. "27" is checked first. Any other text is kept whole.
        if (presentationJSON.getString("date").contains("27"))
            this.date = "27";
        else if (presentationJSON.getString("date").contains("28"))
            this.date = "28";
        else
            this.date = presentationJSON.getString("date");
        this.title = presentationJSON.getString("title");  // String
        this.speakers = presentationJSON.getString("speakers"); // String
        this.company = presentationJSON.getString("company"); // String
        // audience, description, image and speakerAvatar stay null when the value is an empty
        // string.
        if (presentationJSON.getString("audience").compareTo("")!=0)
            this.audience = presentationJSON.getString("audience");
        if (presentationJSON.getString("description").compareTo("")!=0)
            this.description = presentationJSON.getString("description");  // String
        if (presentationJSON.getString("company_logo").compareTo("")!=0)
            this.image = presentationJSON.getString("company_logo"); // String
        if (presentationJSON.getString("speaker_avatar").compareTo("")!=0)
            this.speakerAvatar = presentationJSON.getString("speaker_avatar");
        this.deleted = presentationJSON.getInt("deleted") == 1; // Boolean

        Calendar updatedAt;
        try {
            updatedAt = Calendar.getInstance();
            updatedAt.setTime(FeedApp.simpleDateFormat.parse(presentationJSON.getString("__updatedat") ));
            this.updatedAt = updatedAt;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // favourite does not come from the JSON. It always starts as false.
        this.favourite = false;
    }

    public String getTime() { return this.time; }

    public Boolean isFavourite() { return this.favourite; }
}
