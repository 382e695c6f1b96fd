/*
 * Holds one job offer of a stand, built from a JSON object. Offers sort by title without regard to
 * case, and compareTo and getCompByTitle give the same order.
 */
package es.lanranor.feed3.model;

import es.lanranor.feed3.util.FeedApp;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase Offer
 */
public class Offer implements Comparable<Offer> {

    public Integer id;         // ID de la oferta
    public String standId;     // ID del expositor
    public String title;       // Nombre de puesto ofrecido
    public String location;    // Ubicación/es requerida/s
    public Integer positions;  // Número de plazas
    public String functions;   // Funciones
    public String requirements; // Requisitos
    public String duration;    // Duración de contrato del puesto
    public String salary;      // Salario
    public Boolean deleted;    // Baja
    public Calendar updatedAt; // Fecha de última actualización

    /**
     * The JSON constructor does not set this field, so it stays null until other code assigns it.
     */
    public Integer numInterestedApplicants; // Número de personas interesadas algún momento en la oferta

    public Offer() {}

    public Offer(JSONObject offerJSON) throws JSONException {

        this.id = offerJSON.getInt("id");
        this.standId = offerJSON.getString("stand_id");
        this.title = offerJSON.getString("title");
        this.location = offerJSON.getString("location");
        this.positions = offerJSON.getInt("positions");
        this.functions = offerJSON.getString("functions");
        this.requirements = offerJSON.getString("requirements");
        // An empty duration or salary is left null, so display code must test for null rather than
        // empty.
        if (offerJSON.getString("duration").compareTo("")!=0)
            this.duration = offerJSON.getString("duration");
        if (offerJSON.getString("salary").compareTo("")!=0)
            this.salary = offerJSON.getString("salary");
        // Only 1 counts as deleted; 0 or any other number gives false.
        this.deleted = offerJSON.getInt("deleted") == 1;

        Calendar updatedAt;
        try {
            updatedAt = Calendar.getInstance();
            // If the __updatedat text does not parse, the trace is printed and updatedAt stays
            // null.
            updatedAt.setTime(FeedApp.simpleDateFormat.parse(offerJSON.getString("__updatedat") ));
            this.updatedAt = updatedAt;
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int compareTo(Offer offer) { return title.compareToIgnoreCase(offer.title); }

    public static Comparator<Offer> getCompByTitle() {
        return new Comparator<Offer>() {
            @Override
            public int compare(final Offer o1, final Offer o2) {
                return o1.title.compareToIgnoreCase(o2.title);
            }
        };
    }
}
