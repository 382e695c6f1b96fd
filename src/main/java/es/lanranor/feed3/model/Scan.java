package es.lanranor.feed3.model;

import java.util.Date;

/**
 * Clase Scan
 */
public class Scan {

    public String visitorId; // QR Raw Value
    public Boolean checkin;  // checkin = true (in) ó checkin = false (out)
    public Date time;        // Fecha y hora del escáneo

    /**
     * time is the moment of construction. visitorId and checkin stay null until they are set.
     */
    public Scan() {
        this.time = new Date();
    }

    /**
     * checkin is a Boolean, so null is accepted and isCheckin returns it unchanged.
     */
    public Scan(String visitorId, Boolean checkin) {
        // Constructor para la clase Scan
        this.visitorId = visitorId;
        this.checkin = checkin;
        this.time = new Date();
    }

    public String getVisitorId() { return visitorId; }
    public void setVisitorId(String visitorId) { this.visitorId = visitorId; }
    public Boolean isCheckin() { return checkin; }
    public void setCheckin(Boolean checkin) { this.checkin = checkin; }
    public Date getTime() { return time; }
    public void setTime(Date date) { this.time = date; }
}
