package es.lanranor.feed3.model;

import java.util.Calendar;

/**
 * Clase que registra el escáneo de un candidato
 */
public class ApplicantScan {

    public String standId;    // Id del expositor
    public String applicantId; // Id del candidato
    public Calendar createdAt; // Fecha y hora

    public ApplicantScan() {}

    /**
     * createdAt is the moment of construction, in the device's default time zone.
     */
    public ApplicantScan(String standId, String applicantId) {
        this.standId = standId;
        this.applicantId = applicantId;
        this.createdAt =  Calendar.getInstance();
    }
}
