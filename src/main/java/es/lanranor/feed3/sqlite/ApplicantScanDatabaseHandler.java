/*
 * Records which applicants were scanned at which stand, in the feed23_applicant_scans table of the
 * shared feed23.db file. A scan row holds only the stand id, the applicant id and a creation time.
 * Listing turns each id into a full Applicant through FeedApp.getInstance().applicantsDBH, so the
 * applicant must already be stored there. Reads and counts cover only the stand whose id equals
 * FeedApp.getInstance().loggedUserId. The table is created at construction because onCreate is
 * empty.
 */
package es.lanranor.feed3.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import es.lanranor.feed3.model.Applicant;
import es.lanranor.feed3.model.ApplicantScan;
import es.lanranor.feed3.util.FeedApp;

import java.util.ArrayList;
import java.util.Collections;

/**
 * All Applicant Scans SQLite database handler
 * **/

public class ApplicantScanDatabaseHandler extends SQLiteOpenHelper {

    private static String tableName = "feed23_applicant_scans";

    private static final String KEY_STAND_ID = "stand_id";
    private static final String KEY_APPLICANT_ID = "applicant_id";
    private static final String KEY_CREATED_AT = "created_at";

    public ApplicantScanDatabaseHandler() {
        super(FeedApp.context, FeedApp.context.getDatabasePath("feed23.db") .getPath(), null, 2);
        createTable();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        // As in the other handlers, the dropped table is rebuilt only when createTable runs at the
        // next construction.
        onCreate(db);
    }

    public void createTable() {
        SQLiteDatabase db = getWritableDatabase();
        // The composite primary key allows one row per stand and applicant pair; add relies on it
        // to replace repeats.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + tableName + "("
                + KEY_STAND_ID + " TEXT,"
                + KEY_APPLICANT_ID + " TEXT,"
                + KEY_CREATED_AT + " TEXT, PRIMARY KEY (" + KEY_STAND_ID + "," + KEY_APPLICANT_ID + ")" + ")";
        db.execSQL(CREATE_TABLE);
    }

    // Adding new applicant scan
    public void add(ApplicantScan applicantScan) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_STAND_ID, applicantScan.standId);
        values.put(KEY_APPLICANT_ID, applicantScan.applicantId);
        // Scanning the same applicant again at the same stand replaces the row through
        // CONFLICT_REPLACE, so the stored created_at becomes the latest scan time.
        values.put(KEY_CREATED_AT, FeedApp.simpleDateFormat.format(applicantScan.createdAt.getTime()));
        // Inserting Row
        db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close(); // Closing database connection
    }

    /**
     * Lists the applicants scanned at the logged-in user's stand, sorted by surname.
     */
    public ArrayList<Applicant> getApplicants(String filter) {
        ArrayList<Applicant> applicants = new ArrayList<Applicant>();
        String query = "SELECT  * FROM " + tableName + " WHERE " + KEY_STAND_ID + "=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(FeedApp.getInstance().loggedUserId) });
        if (cursor.moveToFirst()) {
            do {
                // Column 1 is applicant_id in the createTable order; each id costs a separate
                // getApplicant lookup.
                String applicantId = cursor.getString(1);
                Applicant applicant = FeedApp.getInstance().applicantsDBH.getApplicant(applicantId);
                // Filters shorter than two characters skip matching. Longer ones match
                // case-insensitively as a substring of any of four fields, e.g. "an" matches
                // surname "Sanz". Matching happens in Java, so % and _ have no special meaning
                // here.
                if(filter.length() < 2) {
                    applicants.add(applicant);
                } else {
                    if (applicant.firstname.toLowerCase().contains(filter.toLowerCase())
                            || applicant.surname.toLowerCase().contains(filter.toLowerCase())
                            || applicant.email.toLowerCase().contains(filter.toLowerCase())
                            || applicant.location.toLowerCase().contains(filter.toLowerCase())) {
                        applicants.add(applicant);
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        // Sorting happens in memory after filtering, because the query returns rows in table
        // order.
        Collections.sort(applicants, Applicant.getCompBySurname());
        return applicants;
    }

    /**
     * Counts the scans for the logged-in stand with no filter applied.
     */
    public int getNumApplicants() {
        int count = 0;
        String countQuery = "SELECT * FROM " + tableName + " WHERE " + KEY_STAND_ID + "=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[] { String.valueOf(FeedApp.getInstance().loggedUserId) });
        count = cursor.getCount();
        cursor.close();
        return count;
    }

}
