package es.lanranor.feed3.util;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import es.lanranor.feed3.sqlite.ApplicantDatabaseHandler;
import es.lanranor.feed3.sqlite.ApplicantScanDatabaseHandler;
import es.lanranor.feed3.sqlite.AttendanceDatabaseHandler;
import es.lanranor.feed3.sqlite.OfferApplicationDatabaseHandler;
import es.lanranor.feed3.sqlite.OfferDatabaseHandler;
import es.lanranor.feed3.sqlite.OfferSuggestionDatabaseHandler;
import es.lanranor.feed3.sqlite.PresentationDatabaseHandler;
import es.lanranor.feed3.sqlite.ProfessionalDatabaseHandler;
import es.lanranor.feed3.sqlite.StandDatabaseHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The application: the shared context, the logged user and one handler per local table. The
 * session lives in prefs "globals"; loggedUserId is " " while nobody is logged in.
 */
public class FeedApp extends Application {

    @SuppressLint("StaticFieldLeak")
    public static Context context;
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static FeedApp instance;

    public String loggedUserId;
    public PresentationDatabaseHandler presentationsDBH;
    public StandDatabaseHandler standsDBH;
    public OfferDatabaseHandler offersDBH;
    public OfferApplicationDatabaseHandler offerApplicationsDBH;
    public OfferSuggestionDatabaseHandler offerSuggestionsDBH;
    public ApplicantDatabaseHandler applicantsDBH;
    public ApplicantScanDatabaseHandler applicantScanDBH;
    public ProfessionalDatabaseHandler professionalsDBH;
    public AttendanceDatabaseHandler attendanceDBH;

    public static FeedApp getInstance() { return instance; }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        instance = this;
        loggedUserId = globals().getString("logged_user_id", " ");

        presentationsDBH = new PresentationDatabaseHandler();
        standsDBH = new StandDatabaseHandler();
        offersDBH = new OfferDatabaseHandler();
        offerApplicationsDBH = new OfferApplicationDatabaseHandler();
        offerSuggestionsDBH = new OfferSuggestionDatabaseHandler();
        applicantsDBH = new ApplicantDatabaseHandler();
        applicantScanDBH = new ApplicantScanDatabaseHandler();
        professionalsDBH = new ProfessionalDatabaseHandler();
        attendanceDBH = new AttendanceDatabaseHandler();
    }

    static SharedPreferences globals() {
        return context.getSharedPreferences("globals", MODE_PRIVATE);
    }

    /**
     * The fair's address, or the same path on the server that the setting "server_url" of prefs
     * globals names (e.g. "http://127.0.0.1:8080/"), which then stands for every fair host.
     */
    public static String url(String address) {
        String server = globals().getString("server_url", null);
        return server == null ? address : server + address.replaceFirst("^https?://[^/]+/", "");
    }

    public boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean isOpenedSession() {
        return loggedUserId.trim().length() > 0;
    }

    public boolean isStaffSession() {
        return isOpenedSession() && globals().getBoolean("staff", false);
    }

    /**
     * Remembers now as the time of the last sync of key, for its next last_update_time.
     */
    public void saveLastUpdateTime(String key) {
        globals().edit().putString("last_update_time_" + key, simpleDateFormat.format(Calendar.getInstance().getTime())).commit();
    }

    /**
     * The time of the last sync of key, with spaces encoded as %20, or the epoch when never synced.
     */
    public String getLastUpdateTime(String key) {
        return globals().getString("last_update_time_" + key, "1970-01-01 00:00:00").replace(" ", "%20");
    }
}
