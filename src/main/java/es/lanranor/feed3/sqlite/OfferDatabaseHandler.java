/*
 * Keeps a local copy of offers in the feed23_offers table of feed23.db, one row per offer id, and
 * reads them back as Offer objects. add writes or replaces an offer. getOffer and getOffers
 * rebuild the objects column by column, and getOffers also asks FeedApp's offerApplicationsDBH for
 * each offer's count of active applications. Offers flagged deleted stay in the table: getOffer
 * still returns them, while the list, count and last-update queries skip them.
 */
package es.lanranor.feed3.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import es.lanranor.feed3.model.Offer;
import es.lanranor.feed3.util.FeedApp;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

public class OfferDatabaseHandler extends SQLiteOpenHelper {

    private static String tableName = "feed23_offers";

    private static final String KEY_ID              = "id";
    private static final String KEY_STAND_ID        = "stand_id";
    private static final String KEY_TITLE           = "title";
    private static final String KEY_LOCATION        = "location";
    private static final String KEY_POSITIONS       = "positions";
    private static final String KEY_FUNCTIONS       = "functions";
    private static final String KEY_REQUIREMENTS    = "requirements";
    private static final String KEY_DURATION        = "duration";
    private static final String KEY_SALARY          = "salary";
    private static final String KEY_DELETED         = "deleted";
    private static final String KEY_UPDATED_AT      = "updated_at";

    /**
     * Opens the shared feed23.db at version 2 and creates the table straight away, so later calls
     * find it present.
     */
    public OfferDatabaseHandler() {
        super(FeedApp.context, FeedApp.context.getDatabasePath("feed23.db").getPath(), null, 2);

        createTable();
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs from getWritableDatabase when the stored version is below 2. The empty onCreate
        // leaves the rebuild to the CREATE statement in createTable.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);

        onCreate(db);
    }

    // Tables are created in createTable()
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    public void createTable() {
        // id is the primary key, so each offer id has one row. The column order here fixes the
        // indexes used when getOffers reads SELECT * results.
        String query = "CREATE TABLE IF NOT EXISTS " + tableName + "("
                + KEY_ID                 + " INTEGER,"
                + KEY_STAND_ID           + " TEXT,"
                + KEY_TITLE              + " TEXT,"
                + KEY_LOCATION           + " TEXT,"
                + KEY_POSITIONS          + " INTEGER,"
                + KEY_FUNCTIONS          + " TEXT,"
                + KEY_REQUIREMENTS       + " TEXT,"
                + KEY_DURATION           + " TEXT,"
                + KEY_SALARY             + " TEXT,"
                + KEY_DELETED            + " INTEGER,"
                + KEY_UPDATED_AT         + " TEXT, PRIMARY KEY (" + KEY_ID + ")" + ")";
        this.getWritableDatabase().execSQL(query);
    }

    public void add(Offer offer) {
        SQLiteDatabase db = this.getWritableDatabase();

        // With CONFLICT_REPLACE below, adding an offer whose id exists overwrites every column,
        // including deleted. An offer re-added with deleted true stays in the table but drops out
        // of getOffers and getNumOffers.
        ContentValues values = new ContentValues();
        values.put(KEY_ID, offer.id);
        values.put(KEY_STAND_ID, offer.standId);
        values.put(KEY_TITLE, offer.title);
        values.put(KEY_LOCATION, offer.location);
        values.put(KEY_POSITIONS, offer.positions);
        values.put(KEY_FUNCTIONS, offer.functions);
        values.put(KEY_REQUIREMENTS, offer.requirements);
        values.put(KEY_DURATION, offer.duration);
        values.put(KEY_SALARY, offer.salary);
        values.put(KEY_DELETED, offer.deleted ? 1 : 0);
        // updatedAt must be non-null.
        values.put(KEY_UPDATED_AT, FeedApp.simpleDateFormat.format(offer.updatedAt.getTime()));

        // Inserting Row
        db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE); // SQLiteDatabase.CONFLICT_REPLACE = 5
        db.close(); // Closing database connection
    }

    public Offer getOffer(String id) {
        SQLiteDatabase db = this.getReadableDatabase();

        // The indexes read below follow this projection order, which matches the table's column
        // order.
        Cursor cursor = db.query(tableName, new String[] { KEY_ID,
                        KEY_STAND_ID, KEY_TITLE, KEY_LOCATION, KEY_POSITIONS, KEY_FUNCTIONS, KEY_REQUIREMENTS, KEY_DURATION, KEY_SALARY, KEY_DELETED, KEY_UPDATED_AT }, KEY_ID + "=?",
                new String[] { id }, null, null, null, null);
        // The id is bound as a string, and the INTEGER affinity of the id column converts it, so
        // "7" finds offer 7. No matching row gives null.
        if (cursor != null && cursor.moveToFirst()) {
            Offer offer = new Offer();
            offer.id = cursor.getInt(0);
            offer.standId = cursor.getString(1);
            offer.title = cursor.getString(2);
            offer.location = cursor.getString(3);
            offer.positions = cursor.getInt(4);
            offer.functions = cursor.getString(5);
            offer.requirements = cursor.getString(6);
            offer.duration = cursor.getString(7);
            offer.salary = cursor.getString(8);
            offer.deleted = cursor.getInt(9) == 1;
            // If the stored date text fails to parse, the stack trace is printed and updatedAt
            // keeps whatever value a new Offer has.
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(FeedApp.simpleDateFormat.parse(cursor.getString(10)));
                offer.updatedAt = calendar;
            } catch (ParseException e) {
                e.printStackTrace();
            }
            cursor.close();
            return offer;
        }
        cursor.close();
        return null;
    }

    // GET ALL OFFERS
    public ArrayList<Offer> getOffers(String standId) {
        ArrayList<Offer> offerList = new ArrayList<Offer>();

        // Without a stand id the query covers every stand. With one, the stand filter is bound as
        // a parameter. Both versions list non-deleted offers in ascending title order.
        String selectQuery = "SELECT  * FROM " + tableName
                + " WHERE " + KEY_DELETED + "=0"
                + " ORDER BY " + KEY_TITLE + " ASC";
        String[] selectionArgs = null;

        if (standId != null) {
            selectQuery = "SELECT  * FROM " + tableName
                    + " WHERE " + KEY_DELETED + "=0"
                    + " AND " + KEY_STAND_ID + "=?"
                    + " ORDER BY " + KEY_TITLE + " ASC";
            selectionArgs = new String[] { standId };
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

        if (cursor.moveToFirst()) {
            do {
                Offer offer = new Offer();
                offer.id = cursor.getInt(0);
                offer.standId = cursor.getString(1);
                offer.title = cursor.getString(2);
                offer.location = cursor.getString(3);
                offer.positions = cursor.getInt(4);
                offer.functions = cursor.getString(5);
                offer.requirements = cursor.getString(6);
                offer.duration = cursor.getString(7);
                offer.salary = cursor.getString(8);
                // The query already excludes deleted rows, so this is set directly instead of read
                // from column 9.
                offer.deleted = false;
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(FeedApp.simpleDateFormat.parse(cursor.getString(10)));
                    offer.updatedAt = calendar;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Runs one count query per offer on the applications table. An offer with three
                // applicants at status 1 gets 3.
                offer.numInterestedApplicants = FeedApp.getInstance().offerApplicationsDBH.getNumApplicants(offer.id);
                offerList.add(offer);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return offerList;
    }

    public String getLastUpdateTime(String standId) {
        String selectQuery = "SELECT "
                + KEY_UPDATED_AT + " FROM " + tableName
                + " WHERE " + KEY_DELETED + "=0"
                + " AND " + KEY_STAND_ID + "=?"
                + " ORDER BY " + KEY_UPDATED_AT + " DESC LIMIT 1";

        SQLiteDatabase db = this.getReadableDatabase();
        // String.valueOf turns a null standId into the text "null", which only matches a stand
        // stored under that text.
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(standId) });
        // Returned when the stand has no non-deleted offers. Like the stored value, it comes back
        // with spaces encoded as %20.
        String updatedAt = "1970-01-01 00:00:00";

        if (cursor.moveToFirst()) {
            updatedAt = cursor.getString(0);
        }
        cursor.close();
        return updatedAt.replace(" ","%20");
    }

    public void cleanOffersTable() {
        // Removes every row but keeps the table, so add can be called right after.
        String clearDBQuery = "DELETE FROM " + tableName;
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL(clearDBQuery);
        db.close();
    }

    // GET NUMBER OF OFFERS
    public int getNumOffers(String standId) {
        // Builds the same filter as getOffers and counts rows with getCount, without the per-offer
        // application lookups.
        String countQuery = "SELECT * FROM " + tableName
                + " WHERE " + KEY_DELETED + "=0";
        String[] selectionArgs = null;

        if (standId != null) {
            countQuery += " AND " + KEY_STAND_ID + "=?";
            selectionArgs = new String[] { standId };
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, selectionArgs);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

}
