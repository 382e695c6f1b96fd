/*
 * Keeps one attendance row per visitor and day in the feed23_attendances table of the shared
 * feed23.db file, with an on_server flag. add inserts a new row with the flag at 0 and reports
 * through its return value whether anything was stored. update later sets the flag to 1 for the
 * same visitor and day. The table is created at construction because onCreate is empty.
 */
package es.lanranor.feed3.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import es.lanranor.feed3.model.Attendance;
import es.lanranor.feed3.util.FeedApp;

/**
 * All Attendances SQLite database handler
 * **/

public class AttendanceDatabaseHandler extends SQLiteOpenHelper {

    private static String tableName = "feed23_attendances";

    // Database Fields
    private static final String KEY_STAFF_ID = "staff_id";
    private static final String KEY_VISITOR_ID = "visitor_id";
    private static final String KEY_VISITOR_TYPE = "visitor_type";
    private static final String KEY_DAY = "day";
    private static final String KEY_ON_SERVER = "on_server";

    public AttendanceDatabaseHandler() {
        super(FeedApp.context, FeedApp.context.getDatabasePath("feed23.db") .getPath(), null, 2);
        createTable();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }

    public void createTable() {
        SQLiteDatabase db = getWritableDatabase();
        // The primary key is visitor and day, so staff_id and visitor_type do not tell rows apart:
        // a second record for the same visitor on the same day is not stored, whoever registers
        // it.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + tableName + "("
                + KEY_STAFF_ID + " TEXT,"
                + KEY_VISITOR_ID + " TEXT,"
                + KEY_VISITOR_TYPE + " TEXT,"
                + KEY_DAY + " TEXT,"
                + KEY_ON_SERVER + " INTEGER, PRIMARY KEY (" + KEY_VISITOR_ID + "," + KEY_DAY + ")" + ")";
        db.execSQL(CREATE_TABLE);
    }

    // Adding new attendance
    public Boolean add(Attendance attendance) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The existing visitor/day row is looked up first so the caller learns about a duplicate
        // through the false return; the IGNORE conflict mode on the insert would otherwise drop it
        // without a sign.
        String query = "SELECT  * FROM " + tableName + " WHERE " + KEY_VISITOR_ID + "=? AND "+KEY_DAY+"=?";
        Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(attendance.visitorId), String.valueOf(attendance.day) });
        if (cursor.getCount() > 0) {
            cursor.close();
            db.close();
            return false;
        } else {
            cursor.close();
            ContentValues values = new ContentValues();
            values.put(KEY_STAFF_ID, attendance.staffId);
            values.put(KEY_VISITOR_ID, attendance.visitorId);
            values.put(KEY_VISITOR_TYPE, attendance.visitorType);
            values.put(KEY_DAY, attendance.day);
            // New rows always start with on_server 0; only update changes it.
            values.put(KEY_ON_SERVER, 0);
            // Inserting Row
            db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            db.close(); // Closing database connection
            return true;
        }
    }

    /**
     * Matches by visitor and day only, so it flags the stored row whatever staff id it holds; with
     * no matching row nothing changes.
     */
    public void update(Attendance attendance) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ON_SERVER, 1);
        db.update(tableName, values, KEY_VISITOR_ID + "=? AND "+KEY_DAY+"=?",
                new String[] { String.valueOf(attendance.visitorId), String.valueOf(attendance.day) });
    }

}
