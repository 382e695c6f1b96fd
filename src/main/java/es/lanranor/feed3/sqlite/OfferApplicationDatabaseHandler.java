/*
 * Stores offer applications in the feed23_offer_applications table of the shared feed23.db file,
 * one row per offer and applicant pair, and answers queries about them for the logged-in user.
 * When that user acts as an applicant, the queries match it against applicant_id. When it acts as
 * a stand, they match it against stand_id. Writes go through add. Reads return counts, or lists
 * whose offer and applicant ids are looked up through FeedApp's offersDBH and applicantsDBH
 * handlers. The list and count queries only count rows with status 1 as active applications.
 */
package es.lanranor.feed3.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import es.lanranor.feed3.model.Applicant;
import es.lanranor.feed3.model.Offer;
import es.lanranor.feed3.model.OfferApplication;
import es.lanranor.feed3.util.FeedApp;

import java.util.ArrayList;

public class OfferApplicationDatabaseHandler extends SQLiteOpenHelper {

    private static String tableName = "feed23_offer_applications";

    private static final String KEY_STAND_ID        = "stand_id";
    private static final String KEY_OFFER_ID        = "offer_id";
    private static final String KEY_APPLICANT_ID    = "applicant_id";
    private static final String KEY_STATUS          = "status";
    private static final String KEY_UPDATED_AT      = "updated_at";

    /**
     * Opens feed23.db at schema version 2 through the application context and creates the table
     * straight away, so the table exists before any other method runs.
     */
    public OfferApplicationDatabaseHandler() {
        super(FeedApp.context, FeedApp.context.getDatabasePath("feed23.db").getPath(), null, 2);

        createTable();
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs inside getWritableDatabase when the stored version is below 2. Because onCreate is
        // empty, the CREATE statement that createTable issues right after that call rebuilds the
        // table empty.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);

        onCreate(db);
    }

    // Tables are created in createTable()
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    public void createTable() {
        // The composite key (offer_id, applicant_id) allows one row per applicant and offer.
        // stand_id is stored on each row, and the stand-side queries filter on it directly. IF NOT
        // EXISTS lets the constructor run this on every new instance without error.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + tableName + "("
                + KEY_STAND_ID               + " TEXT,"
                + KEY_OFFER_ID               + " INTEGER,"
                + KEY_APPLICANT_ID           + " TEXT,"
                + KEY_STATUS                 + " INTEGER,"
                + KEY_UPDATED_AT             + " TEXT, "
                + "PRIMARY KEY (" + KEY_OFFER_ID + "," + KEY_APPLICANT_ID + ")" + ")";
        this.getWritableDatabase().execSQL(CREATE_TABLE);
    }

    public void add(OfferApplication application) {
        SQLiteDatabase db = this.getWritableDatabase();

        // With CONFLICT_REPLACE below, adding the same offer and applicant pair again replaces the
        // earlier row instead of adding a second one. For example, a later add with status false
        // makes an application to offer 7 inactive.
        ContentValues values = new ContentValues();
        values.put(KEY_STAND_ID, application.standId);
        values.put(KEY_OFFER_ID, application.offerId);
        values.put(KEY_APPLICANT_ID, application.applicantId);
        // The read queries treat only a stored 1 as an active application.
        values.put(KEY_STATUS, application.status ? 1 : 0);
        // updatedAt must be non-null. This formatted text is what getLastUpdateTime later sorts
        // and returns.
        values.put(KEY_UPDATED_AT, FeedApp.simpleDateFormat.format(application.updatedAt.getTime()));

        // Inserting Row
        db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE); // SQLiteDatabase.CONFLICT_REPLACE = 5
        db.close(); // Closing database connection
    }

    public Boolean isAppliedTo(Integer offerId) {
        // The offer id is written as a quoted literal. SQLite applies the INTEGER affinity of
        // offer_id to it, so '7' matches a stored 7.
        String selectQuery = "SELECT * FROM " + tableName
                + " WHERE " + KEY_STATUS + "=1"
                + " AND " + KEY_OFFER_ID + "=\'" + offerId + "\'"
                + " AND " + KEY_APPLICANT_ID + "=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(FeedApp.getInstance().loggedUserId) });

        // Only the row count matters. The key allows at most one row per offer and applicant, so
        // the result is true exactly when that row exists with status 1.
        if (c.getCount() > 0) {
            c.close();
            return true;
        } else {
            c.close();
            return false;
        }
    }

    // GET OFFERS APPLIED TO BY A SPECIFIC APPLICANT
    public ArrayList<Offer> getOffers() {
        ArrayList<Offer> offerList = new ArrayList<Offer>();

        // SELECT * returns columns in table order (stand_id, offer_id, applicant_id, status,
        // updated_at), which is why offer_id is read at index 1 below.
        String selectQuery = "SELECT  * FROM " + tableName
                + " WHERE " + KEY_STATUS + "=1"
                + " AND " + KEY_APPLICANT_ID + "=?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(FeedApp.getInstance().loggedUserId) });

        if (cursor.moveToFirst()) {
            do {
                Integer offerId = cursor.getInt(1);
                // Each application costs one lookup in the offers table. Offers missing there or
                // flagged deleted are left out, so this list can be shorter than the count from
                // getNumOfferApplications.
                Offer offer = FeedApp.getInstance().offersDBH.getOffer(offerId.toString());
                if (offer != null && !offer.deleted) {
                    offerList.add(offer);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return offerList;
    }

    public ArrayList<Applicant> getInterestedApplicants(Integer offerId, String text) {
        ArrayList<Applicant> applicantList = new ArrayList<Applicant>();

        String selectQuery = "SELECT  * FROM " + tableName
                + " WHERE " + KEY_STATUS + "=1"
                + " AND " + KEY_OFFER_ID + "=" + offerId;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                String applicantId = cursor.getString(2);
                Applicant applicant = FeedApp.getInstance().applicantsDBH.getApplicant(applicantId);
                // offerId is fixed, so a deleted or missing offer gives an empty list whatever the text.
                Offer offer = FeedApp.getInstance().offersDBH.getOffer(offerId.toString());
                if (offer != null && !offer.deleted) {
                    // Search text shorter than two characters disables filtering. Otherwise a
                    // case-insensitive substring match on first name, surname, email or location
                    // decides, so "an" keeps an applicant named "Ana". text must be non-null, and
                    // from two characters on the applicant and its four fields must be non-null
                    // too.
                    if (text.length() < 2) {
                        applicantList.add(applicant);
                    } else if (applicant.firstname.toLowerCase().contains(text.toLowerCase()) || applicant.surname.toLowerCase().contains(text.toLowerCase()) || applicant.email.toLowerCase().contains(text.toLowerCase()) || applicant.location.toLowerCase().contains(text.toLowerCase())) {
                        applicantList.add(applicant);
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return applicantList;
    }

    // GET INTERESTED APPLICANTS
    public ArrayList<Applicant> getApplicants(String text) {
        ArrayList<Applicant> applicantList = new ArrayList<Applicant>();

        // GROUP BY collapses an applicant's applications to this stand into one row, so each
        // applicant appears once. The offer_id returned with a group comes from one of its rows,
        // and only that offer's deleted state is checked below.
        String selectQuery = "SELECT " + KEY_APPLICANT_ID + ", " + KEY_OFFER_ID + " FROM " + tableName
                + " WHERE " + KEY_STATUS + "=1"
                + " AND " + KEY_STAND_ID + "=?" + " GROUP BY " + KEY_APPLICANT_ID;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(FeedApp.getInstance().loggedUserId) });

        if (cursor.moveToFirst()) {
            do {
                String applicantId = cursor.getString(0);
                Applicant applicant = FeedApp.getInstance().applicantsDBH.getApplicant(applicantId);
                String offerId = String.valueOf(cursor.getInt(1));
                Offer offer = FeedApp.getInstance().offersDBH.getOffer(offerId);
                if (offer != null && !offer.deleted) {
                    if (text.length() < 2) {
                        applicantList.add(applicant);
                    } else if (applicant.firstname.toLowerCase().contains(text.toLowerCase()) || applicant.surname.toLowerCase().contains(text.toLowerCase()) || applicant.email.toLowerCase().contains(text.toLowerCase()) || applicant.location.toLowerCase().contains(text.toLowerCase())) {
                        applicantList.add(applicant);
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return applicantList;
    }

    public String getLastUpdateTime() {
        // Sorting the TEXT column in descending order with LIMIT 1 yields the greatest stored
        // updated_at among the stand's rows, whatever their status.
        String selectQuery = "SELECT "
                + KEY_UPDATED_AT + " FROM " + tableName
                + " WHERE " + KEY_STAND_ID + "=?"
                + " ORDER BY " + KEY_UPDATED_AT + " DESC LIMIT 1";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(FeedApp.getInstance().loggedUserId) });
        String updatedAt = "1970-01-01 00:00:00";

        if (cursor.moveToFirst()) {
            updatedAt = cursor.getString(0);
        }
        cursor.close();
        // Spaces are percent-encoded, so the default "1970-01-01 00:00:00" becomes
        // "1970-01-01%2000:00:00".
        return updatedAt.replace(" ","%20");
    }

    public String getLastUpdateTime(Integer offerId) {
        // Same as the stand-wide version, narrowed to one offer id.
        String selectQuery = "SELECT "
                + KEY_UPDATED_AT + " FROM " + tableName
                + " WHERE " + KEY_OFFER_ID + "=" + offerId
                + " AND " + KEY_STAND_ID + "=?"
                + " ORDER BY " + KEY_UPDATED_AT + " DESC LIMIT 1";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(FeedApp.getInstance().loggedUserId) });
        String updatedAt = "1970-01-01 00:00:00";

        if (cursor.moveToFirst()) {
            updatedAt = cursor.getString(0);
        }
        cursor.close();
        return updatedAt.replace(" ","%20");
    }

    // GET NUMBER OF OFFER APPLICATIONS APPLIED TO
    public int getNumOfferApplications() {
        // Counts the logged user's active applications as an applicant, before any check against
        // the offers table.
        String countQuery = "SELECT * FROM " + tableName
                + " WHERE " + KEY_STATUS + "=1"
                + " AND " + KEY_APPLICANT_ID + "=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[] { String.valueOf(FeedApp.getInstance().loggedUserId) });
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    // GET NUMBER OF APPLICANTS TO A SPECIFIC OFFER
    public int getNumApplicants(Integer offerId) {
        // The key makes each row a distinct applicant, so this is the number of applicants with an
        // active application to the offer. OfferDatabaseHandler.getOffers stores it as
        // numInterestedApplicants.
        String countQuery = "SELECT * FROM " + tableName
                + " WHERE " + KEY_STATUS + "=1"
                + " AND " + KEY_OFFER_ID + "=" + offerId;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public int getNumApplicants() {
        // Counts rows, not applicants. Someone with active applications to two of the stand's
        // offers counts twice here but appears once in getApplicants.
        String countQuery = "SELECT * FROM " + tableName
                + " WHERE " + KEY_STATUS + "=1"
                + " AND " + KEY_STAND_ID + "=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[] { String.valueOf(FeedApp.getInstance().loggedUserId) });
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

}
