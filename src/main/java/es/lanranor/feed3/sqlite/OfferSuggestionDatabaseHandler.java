/*
 * Stores offer suggestions, each linking an applicant to an offer of a stand, in the
 * feed23_offer_suggestions table of feed23.db, keyed by offer and applicant. Applicant-side
 * methods match FeedApp's loggedUserId against applicant_id, stand-side ones match it against
 * stand_id, and the per-offer methods filter on offer_id alone. Lists resolve ids through
 * FeedApp's offersDBH and applicantsDBH. Some lists skip deleted or missing offers and some do
 * not. Suggestions carry no status, so every row counts.
 */
package es.lanranor.feed3.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import es.lanranor.feed3.model.Applicant;
import es.lanranor.feed3.model.Offer;
import es.lanranor.feed3.model.OfferSuggestion;
import es.lanranor.feed3.util.FeedApp;

import java.util.ArrayList;
import java.util.Collections;

public class OfferSuggestionDatabaseHandler extends SQLiteOpenHelper {

    private static String tableName = "feed23_offer_suggestions";

    private static final String KEY_STAND_ID        = "stand_id";
    private static final String KEY_OFFER_ID        = "offer_id";
    private static final String KEY_APPLICANT_ID    = "applicant_id";
    private static final String KEY_CREATED_AT      = "created_at";

    public OfferSuggestionDatabaseHandler() {
        // Opens the shared feed23.db at version 2 and creates the table straight away, so later
        // calls find it present.
        super(FeedApp.context, FeedApp.context.getDatabasePath("feed23.db").getPath(), null, 2);

        createTable();
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs from getWritableDatabase when the stored version is below 2. The CREATE statement
        // in createTable, issued right after, rebuilds the table empty.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);

        onCreate(db);
    }

    // Tables are created in createTable()
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    public void createTable() {
        // A suggestion is unique per offer and applicant. created_at is the only time column and
        // drives both getLastUpdateTime methods.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + tableName + "("
                + KEY_STAND_ID               + " TEXT,"
                + KEY_OFFER_ID               + " INTEGER,"
                + KEY_APPLICANT_ID           + " TEXT,"
                + KEY_CREATED_AT             + " TEXT, "
                + "PRIMARY KEY (" + KEY_OFFER_ID + "," + KEY_APPLICANT_ID + ")" + ")";
        this.getWritableDatabase().execSQL(CREATE_TABLE);
    }

    public void add(OfferSuggestion suggestion) {
        SQLiteDatabase db = this.getWritableDatabase();

        // With CONFLICT_REPLACE below, suggesting the same offer to the same applicant again
        // replaces that row and its created_at instead of adding another.
        ContentValues values = new ContentValues();
        values.put(KEY_STAND_ID, suggestion.standId);
        values.put(KEY_OFFER_ID, suggestion.offerId);
        values.put(KEY_APPLICANT_ID, suggestion.applicantId);
        // createdAt must be non-null.
        values.put(KEY_CREATED_AT, FeedApp.simpleDateFormat.format(suggestion.createdAt.getTime()));

        // Inserting Row
        db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE); // SQLiteDatabase.CONFLICT_REPLACE = 5
        db.close(); // Closing database connection
    }

    // GET ALL SUGGESTED OFFERS
    public ArrayList<Offer> getOffers() {

        ArrayList<Offer> offerList = new ArrayList<Offer>();
        String selectQuery = "SELECT  * FROM " + tableName
                + " WHERE " + KEY_APPLICANT_ID + "=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(FeedApp.getInstance().loggedUserId) });

        if (cursor.moveToFirst()) {
            do {
                // Index 1 is offer_id in table order (stand_id, offer_id, applicant_id,
                // created_at). Suggestions whose offer is missing or deleted are dropped below.
                Integer offerId = cursor.getInt(1);
                Offer offer = FeedApp.getInstance().offersDBH.getOffer(offerId.toString());
                if (offer != null && !offer.deleted) {
                    offerList.add(offer);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        // Sorting happens in memory after the lookups, because titles are held in the offers
        // table, not in this one.
        Collections.sort(offerList, Offer.getCompByTitle());
        return offerList;
    }

    // BUILD AN "id IN(...)" CLAUSE WITH THE STAND IDS THAT SUGGESTED OFFERS
    public String getOfferIDs() {

        // The result is a SQL fragment, not a list. For stands s1 and s2 it is " id
        // IN('s1','s2')".
        String IDs = " id IN(";

        String selectQuery = "SELECT DISTINCT " + KEY_STAND_ID + " FROM " + tableName
                + " WHERE " + KEY_APPLICANT_ID + "=?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(FeedApp.getInstance().loggedUserId) });

        if (cursor.moveToFirst()) {
            do {
                // sqlEscapeString wraps each value in single quotes and doubles any quote inside
                // it.
                IDs += DatabaseUtils.sqlEscapeString(String.valueOf(cursor.getString(0))) + ",";
            } while (cursor.moveToNext());

            // Drops the trailing comma. This only runs when at least one row came back; with none,
            // the result is " id IN()".
            IDs = IDs.substring(0, IDs.length() - 1);
        }
        cursor.close();
        db.close();
        IDs += ")";
        return IDs;
    }

    public String getLastUpdateTime(Integer offerId) {
        // Gives the newest created_at, compared as text, among this stand's suggestions for one
        // offer.
        String selectQuery = "SELECT "
                + KEY_CREATED_AT + " FROM " + tableName
                + " WHERE " + KEY_OFFER_ID + "=" + offerId
                + " AND " + KEY_STAND_ID + "=?"
                + " ORDER BY " + KEY_CREATED_AT + " DESC LIMIT 1";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(FeedApp.getInstance().loggedUserId) });
        String updatedAt = "1970-01-01 00:00:00";

        if (cursor.moveToFirst()) {
            updatedAt = cursor.getString(0);
        }
        cursor.close();
        return updatedAt.replace(" ","%20");
    }

    public String getLastUpdateTime() {
        String selectQuery = "SELECT "
                + KEY_CREATED_AT + " FROM " + tableName
                + " WHERE " + KEY_STAND_ID + "=?"
                + " ORDER BY " + KEY_CREATED_AT + " DESC LIMIT 1";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(FeedApp.getInstance().loggedUserId) });
        // Returned when the stand has no suggestions. Spaces are then encoded as %20 like a stored
        // value.
        String updatedAt = "1970-01-01 00:00:00";

        if (cursor.moveToFirst()) {
            updatedAt = cursor.getString(0);
        }
        cursor.close();
        return updatedAt.replace(" ","%20");
    }


    // GET NUMBER OF OFFERS SUGGESTED TO THE LOGGED APPLICANT
    public int getNumOfferSuggestions() {
        // Counts rows for the applicant, including suggestions whose offer is deleted or missing,
        // so it can exceed the size of the list from getOffers.
        String countQuery = "SELECT * FROM " + tableName
                + " WHERE " + KEY_APPLICANT_ID + "=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[] { String.valueOf(FeedApp.getInstance().loggedUserId) });
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    // GET NUMBER OF APPLICANTS LINKED TO OFFER
    public int getNumSuggestedApplicants(Integer offerId) {
        // Has no stand filter and no offer check. Each row is one applicant, since offer and
        // applicant form the key.
        String countQuery = "SELECT * FROM " + tableName
                + " WHERE " + KEY_OFFER_ID + "=" + offerId;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    // GET LINKED APPLICANTS TO OFFER
    public ArrayList<Applicant> getSuggestedApplicants(Integer offerId, String text) {

        ArrayList<Applicant> applicantList = new ArrayList<Applicant>();

        // Lists every suggestion for the offer whether or not the offer is deleted.
        String selectQuery = "SELECT  * FROM " + tableName
                + " WHERE " + KEY_OFFER_ID + "=" + offerId;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                String applicantId = cursor.getString(2);
                Applicant applicant = FeedApp.getInstance().applicantsDBH.getApplicant(applicantId);
                // Text under two characters lists everyone. Otherwise a case-insensitive substring
                // of first name, surname, email or location must match, so text must be non-null.
                if (text.length() < 2) {
                    applicantList.add(applicant);
                } else if (applicant.firstname.toLowerCase().contains(text.toLowerCase()) || applicant.surname.toLowerCase().contains(text.toLowerCase()) || applicant.email.toLowerCase().contains(text.toLowerCase()) || applicant.location.toLowerCase().contains(text.toLowerCase())){
                    applicantList.add(applicant);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return applicantList;
    }

    // GET NUMBER OF LINKED APPLICANTS TO ANY OFFER
    public int getNumApplicants() {
        // Counts rows, so an applicant suggested for two of the stand's offers counts twice.
        String countQuery = "SELECT * FROM " + tableName
                + " WHERE " + KEY_STAND_ID + "=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[] { String.valueOf(FeedApp.getInstance().loggedUserId) });
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    // GET LINKED APPLICANTS
    public ArrayList<Applicant> getApplicants(String text) {

        ArrayList<Applicant> applicantList = new ArrayList<Applicant>();

        // DISTINCT spans both columns, and that pair is the table key, so no row is removed. An
        // applicant suggested for two live offers is added to the list twice.
        String selectQuery = "SELECT DISTINCT " + KEY_APPLICANT_ID + ", " + KEY_OFFER_ID + " FROM " + tableName
                + " WHERE " + KEY_STAND_ID + "=?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(FeedApp.getInstance().loggedUserId) });

        if (cursor.moveToFirst()) {
            do {
                String applicantId = cursor.getString(0);
                String offerId = String.valueOf(cursor.getInt(1));
                // The offer is checked first, so rows for deleted or missing offers never load the applicant.
                Offer offer = FeedApp.getInstance().offersDBH.getOffer(offerId);
                if (offer != null && !offer.deleted) {
                    Applicant applicant = FeedApp.getInstance().applicantsDBH.getApplicant(applicantId);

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
}
