/*
 * Holds stands in the feed23_stands table of the shared feed23.db file, keyed by a text id and
 * soft-deleted through a flag. Each instance opens the file at version 2, then creates the table
 * if it is missing. add upserts one stand and getStand returns one full row. getStands returns
 * stands not marked deleted, optionally narrowed by a condition built by the offer suggestions
 * handler, sorted in Stand's natural order. getLastUpdateTime and getNumStands summarize the
 * table.
 */
package es.lanranor.feed3.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import es.lanranor.feed3.model.Stand;
import es.lanranor.feed3.util.FeedApp;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class StandDatabaseHandler extends SQLiteOpenHelper {

    private static String tableName = "feed23_stands";

    // Atributes names
    private static final String KEY_ID = "id";
    private static final String KEY_COMPANY = "company";
    private static final String KEY_LOGO_URL = "logo_url";
    private static final String KEY_NUM_OFFERS = "num_offers";
    private static final String KEY_DELETED = "deleted";
    private static final String KEY_UPDATED_AT = "updated_at";
    private static final String KEY_CONTACT_NAME = "contact_name";
    private static final String KEY_CONTACT_PHONE = "contact_phone";
    private static final String KEY_CONTACT_EMAIL = "contact_email";
    private static final String KEY_NUM = "num";

    public StandDatabaseHandler() {
        // Same file and version as the other handlers, so one schema version is recorded for all
        // their tables.
        super(FeedApp.context, FeedApp.context.getDatabasePath("feed23.db").getPath(), null, 2);
        createTable();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table is created by createTable()
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table and all its rows. createTable recreates it empty after
        // getWritableDatabase returns, because onCreate does nothing.
        String DROP_TABLE = "DROP TABLE IF EXISTS " + tableName;
        db.execSQL(DROP_TABLE);
        onCreate(db);
    }

    public void createTable() {
        // Opening first lets any upgrade finish before CREATE TABLE IF NOT EXISTS runs.
        SQLiteDatabase db = this.getWritableDatabase();

        // The column order fixes indexes 0 to 9 for the positional reads below. num is stored as
        // TEXT and num_offers as INTEGER.
        String CREATE_TBL = "CREATE TABLE IF NOT EXISTS " + tableName + "(" + KEY_ID + " TEXT," + KEY_COMPANY + " TEXT," + KEY_LOGO_URL + " TEXT," + KEY_NUM_OFFERS + " INTEGER," + KEY_DELETED + " INTEGER," + KEY_UPDATED_AT + " TEXT," + KEY_CONTACT_NAME + " TEXT," + KEY_CONTACT_PHONE + " TEXT," + KEY_CONTACT_EMAIL + " TEXT," + KEY_NUM + " TEXT, PRIMARY KEY (" + KEY_ID + "))";
        db.execSQL(CREATE_TBL);
    }

    public void add(Stand stand) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ID, stand.id);
        values.put(KEY_COMPANY, stand.company);
        values.put(KEY_LOGO_URL, stand.logoUrl);
        values.put(KEY_NUM_OFFERS, stand.numOffers);
        values.put(KEY_DELETED, ((stand.deleted)?1:0));
        // updatedAt must be non-null. It is stored in the text format the getters parse and
        // getLastUpdateTime sorts on.
        values.put(KEY_UPDATED_AT, FeedApp.simpleDateFormat.format(stand.updatedAt.getTime()));
        values.put(KEY_CONTACT_NAME, stand.contactName);
        values.put(KEY_CONTACT_PHONE, stand.contactPhone);
        values.put(KEY_CONTACT_EMAIL, stand.contactEmail);
        values.put(KEY_NUM, stand.num);

        // Insert row
        db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // With CONFLICT_REPLACE, an existing id is overwritten. The connection is reopened by the
        // next database call.
        db.close(); // Closing database connection
    }

    public Stand getStand(String id) {
        SQLiteDatabase db = this.getReadableDatabase();

        // The projection order fixes the indexes read below. With no match the method returns
        // null.
        Cursor cursor = db.query(tableName, new String[] { KEY_ID, KEY_COMPANY, KEY_LOGO_URL, KEY_NUM_OFFERS, KEY_DELETED, KEY_UPDATED_AT, KEY_CONTACT_NAME, KEY_CONTACT_PHONE, KEY_CONTACT_EMAIL, KEY_NUM }, KEY_ID + "=?", new String[] { id }, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {

            Stand stand = new Stand();
            stand.id = cursor.getString(0);
            stand.company = cursor.getString(1);
            stand.logoUrl = cursor.getString(2);
            stand.numOffers = cursor.getInt(3);
            stand.deleted = (cursor.getInt(4)==1);
            // On a parse failure updatedAt keeps its initial value and the stack trace is printed.
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(FeedApp.simpleDateFormat.parse(cursor.getString(5)));
                stand.updatedAt = calendar;
            } catch (ParseException e) {
                e.printStackTrace();
            }
            stand.contactName = cursor.getString(6);
            stand.contactPhone = cursor.getString(7);
            stand.contactEmail = cursor.getString(8);
            stand.num = cursor.getString(9);

            cursor.close();
            return stand;
        }
        else {
            cursor.close();
            return null;
        }
    }

    /**
     * withOffers must not be null, because it is unboxed.
     */
    public ArrayList<Stand> getStands(Boolean withOffers) {
        ArrayList<Stand> standsList = new ArrayList<Stand>();

        String selectQuery = "SELECT * FROM " + tableName + " WHERE " + KEY_DELETED + "=0";

        if (withOffers) {
            // getOfferIDs is concatenated straight after "AND", so its result must start with
            // whitespace and be a complete SQL condition. It is not bound as an argument.
            selectQuery += " AND" + FeedApp.getInstance().offerSuggestionsDBH.getOfferIDs();
        }

        // Prints the final query to standard output.
        System.out.println(selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            // Reads SELECT * by position. Columns 6 to 8 (contact name, phone and email) are not
            // read here, so only getStand fills them.
            do {
                Stand stand = new Stand();
                stand.id = cursor.getString(0);
                stand.company = cursor.getString(1);
                stand.logoUrl = cursor.getString(2);
                stand.numOffers = cursor.getInt(3);
                stand.deleted = (cursor.getInt(4)==1);
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(FeedApp.simpleDateFormat.parse(cursor.getString(5)));
                    stand.updatedAt = calendar;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                stand.num = cursor.getString(9);

                standsList.add(stand);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // Return the sorted list
        Collections.sort(standsList);
        return standsList;
    }

    // Returns the datetime of the latest update, with spaces encoded as %20
    public String getLastUpdateTime() {
        // Deleted stands are included. The text ORDER BY gives the newest time only if the stored
        // format sorts chronologically.
        String selectLatestUpdate = "SELECT " +
                KEY_UPDATED_AT +
                " FROM " +
                tableName +
                " ORDER BY " +
                KEY_UPDATED_AT +
                " DESC LIMIT 1";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectLatestUpdate, null);
        // This value is used only when the table is empty. Spaces are then encoded as %20, and the
        // connection stays open.
        String datetime = "1970-01-01 00:00:00";

        if (cursor.moveToFirst()) {
            datetime = cursor.getString(0);
        }
        cursor.close();

        datetime = datetime.replace(" ", "%20");

        return datetime;
    }

    public void cleanStandsTable() {
        String deleteQuery = "DELETE FROM " + tableName;
        // Removes all rows while keeping the table.
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL(deleteQuery);
        db.close();
    }

    /**
     * Counts only stands not marked deleted, matching getStands without the offers filter. The
     * connection is left open.
     */
    public int getNumStands() {
        String selectQuery = "SELECT " +
                "* FROM " +
                tableName +
                " WHERE " +
                KEY_DELETED +
                "=0";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        int numStands = cursor.getCount();

        cursor.close();

        return numStands;
    }

}
