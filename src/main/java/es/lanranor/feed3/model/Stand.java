package es.lanranor.feed3.model;

import es.lanranor.feed3.util.FeedApp;

import java.text.ParseException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase Stand
 */
public class Stand implements Comparable<Stand> {

    public String id;          // ID del expositor
    public String company;     // Empresa
    public String logoUrl;     // Logotipo
    public Integer numOffers;  // Número de ofertas activas que tiene el expositor
    public Boolean deleted;    // Baja
    public Calendar updatedAt; // Fecha de última actualización
    public String contactName, contactPhone, contactEmail; // Contacto para staff
    public String num;         // Número del stand

    public Stand() {}

    public Stand(JSONObject standJSON) throws JSONException {
        this.id = standJSON.getString("id");
        this.company = standJSON.getString("company");
        // "logo_url" is required. Every "http:" in it becomes "https:".
        this.logoUrl = standJSON.getString("logo_url").replace("http:", "https:"); //logo_url
        this.numOffers = standJSON.getInt("num_offers"); //num_offers
        this.deleted = standJSON.getInt("deleted") == 1; //deleted

        Calendar updatedAt;
        try {
            updatedAt = Calendar.getInstance();
            updatedAt.setTime(FeedApp.simpleDateFormat.parse(standJSON.getString("__updatedat")));
            this.updatedAt = updatedAt;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // This needs id set first, since the lookup is by id. It runs before the contact keys are
        // read, so JSON values that are present and non-null override the local copy. Absent or
        // null ones keep the stored values.
        initWithLocalVersion();

        // Información de contacto del expositor para staff
        if (standJSON.has("contact_name") && !standJSON.isNull("contact_name"))
            contactName = standJSON.getString("contact_name");
        if (standJSON.has("contact_phone") && !standJSON.isNull("contact_phone"))
            contactPhone = standJSON.getString("contact_phone");
        if (standJSON.has("contact_email") && !standJSON.isNull("contact_email"))
            contactEmail = standJSON.getString("contact_email");
        // Número del stand
        if (standJSON.has("num") && !standJSON.isNull("num"))
            num = standJSON.getString("num");
    }

    /**
     * A null company on either side throws NullPointerException.
     */
    @Override
    public int compareTo(Stand stand) {
        // Método para ordenar los expositores alfabéticamente por el nombre de la empresa
        return this.company.compareToIgnoreCase(stand.company);
    }

    /**
     * Only the three contact fields are copied from the stored stand. If none is stored under this
     * id, nothing changes.
     */
    public void initWithLocalVersion() {
        Stand stand = FeedApp.getInstance().standsDBH.getStand(id);
        if (stand != null) {
            contactName = stand.contactName;
            contactEmail = stand.contactEmail;
            contactPhone = stand.contactPhone;
        }
    }
}
