/*
 * Records one attendance check by the logged-in staff member, taking the visitor type from the
 * ID's first letter and the day from the device clock.
 */
package es.lanranor.feed3.model;

import es.lanranor.feed3.R;
import es.lanranor.feed3.util.FeedApp;

import java.util.Calendar;

public class Attendance {
    public String staffId;
    public String visitorId;
    public String visitorType;
    public String day;

    public Attendance (String visitorId) {
        staffId = FeedApp.getInstance().loggedUserId;
        this.visitorId = visitorId;
        // Only "w", "p" and "s" map to a type, and any other letter stores an error text; an empty
        // ID makes substring throw.
        if (visitorId.substring(0, 1).compareTo("w") == 0)
            visitorType = "Candidato";
        else if (visitorId.substring(0, 1).compareTo("p") == 0)
            visitorType = "Profesional";
        else if (visitorId.substring(0, 1).compareTo("s") == 0)
            visitorType = "Expositor";
        else
            visitorType = FeedApp.context.getString(R.string.wrong_assistance_ticket);
        day = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
    }
}
