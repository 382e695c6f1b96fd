package es.lanranor.feed3.model;

import java.util.Calendar;

/**
 * Clase OfferSuggestion
 */
public class OfferSuggestion {

    public String standId; // ID del expositor
    public Integer offerId; // Id de la oferta
    public String applicantId; // ID del candidato
    public Calendar createdAt;     // Fecha de creación

    public OfferSuggestion() { }

    /**
     * standId and offerId are copied from the offer, which must not be null. createdAt is the
     * moment of construction.
     */
    public OfferSuggestion(Offer offer, String applicantId) {
        this.standId = offer.standId;
        this.offerId = offer.id;
        this.applicantId = applicantId;
        this.createdAt = Calendar.getInstance();
    }
}
