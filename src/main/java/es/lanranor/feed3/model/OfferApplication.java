/*
 * Records a candidate's application to one offer of a stand, built from a JSON object. status is
 * true only when the JSON value is 1, and updatedAt stays null when the __updatedat text does not
 * parse.
 */
package es.lanranor.feed3.model;

import es.lanranor.feed3.util.FeedApp;

import java.text.ParseException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase OfferApplication
 */
public class OfferApplication {

    public String standId; // ID del expositor
    public Integer offerId;    // Id de la oferta
    public String applicantId; // ID del candidato
    public Boolean status;     // Estado
    public Calendar updatedAt; // Fecha de última actualización

    public OfferApplication() {}

    public OfferApplication(JSONObject offerAppJSON) throws JSONException {

        this.standId = offerAppJSON.getString("stand_id");
        // getInt throws JSONException when offer_id cannot be read as a number.
        this.offerId = offerAppJSON.getInt("offer_id");
        this.applicantId = offerAppJSON.getString("applicant_id");
        this.status = offerAppJSON.getInt("status") == 1;

        Calendar updatedAt;
        try {
            updatedAt = Calendar.getInstance();
            updatedAt.setTime(FeedApp.simpleDateFormat.parse(offerAppJSON.getString("__updatedat") ));
            this.updatedAt = updatedAt;
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
