/*
 * Keeps professionals in the feed23_professionals table of the shared feed23.db file, keyed by a
 * text id. Construction opens the file through SQLiteOpenHelper at version 2, then creates the
 * table if it is missing. add upserts one professional, getProfessional and getProfessionals
 * rebuild objects by column position, and getNumProfessionals counts rows. This table has no
 * deleted flag, so every stored row is returned and counted.
 */
package es.lanranor.feed3.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import es.lanranor.feed3.model.Professional;
import es.lanranor.feed3.util.FeedApp;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

public class ProfessionalDatabaseHandler extends SQLiteOpenHelper {

    private static String tableName = "feed23_professionals";

    // Atributes names
    public static final String KEY_ID = "id";
    public static final String KEY_FIRSTNAME = "nombre";
    public static final String KEY_SURNAME = "apellidos";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_COUNTRY = "pais";
    public static final String KEY_PHONE = "telefono";
    public static final String KEY_AGE = "edad";
    public static final String KEY_AVATAR_URL = "foto";
    public static final String KEY_JOB = "trabajo";
    public static final String KEY_IS_JOURNALIST = "periodista";
    public static final String KEY_IS_DIGITAL_GARDEN = "is_digital_garden";
    public static final String KEY_CREATED_AT = "created_at";

    public ProfessionalDatabaseHandler() {
        // Uses the same file and version as the other handlers, so they share one recorded schema
        // version.
        super(FeedApp.context, FeedApp.context.getDatabasePath("feed23.db").getPath(), null, 2);
        createTable();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table is created by createTable()
    }

    /**
     * Drops the table, so every cached professional is lost. onCreate does nothing, and the table
     * comes back empty only because createTable runs its CREATE after getWritableDatabase has
     * finished this upgrade. This runs only if this handler is the first to open the file after a
     * version change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String DROP_TABLE = "DROP TABLE IF EXISTS " + tableName;
        db.execSQL(DROP_TABLE);
        onCreate(db);
    }

    public void createTable() {
        // Opening first lets any pending upgrade, including the drop, complete before CREATE TABLE
        // IF NOT EXISTS runs.
        SQLiteDatabase db = this.getWritableDatabase();

        // id is a TEXT primary key. The column order fixes indexes 0 to 12, which getProfessionals
        // reads from SELECT *.
        String CREATE_TBL = "CREATE TABLE IF NOT EXISTS " + tableName + "(" + KEY_ID + " TEXT," + KEY_FIRSTNAME + " TEXT," + KEY_SURNAME + " TEXT," + KEY_EMAIL + " TEXT," + KEY_LOCATION + " TEXT," + KEY_COUNTRY + " TEXT," + KEY_PHONE + " TEXT," + KEY_AGE + " TEXT," + KEY_AVATAR_URL + " TEXT," + KEY_JOB + " TEXT," + KEY_IS_JOURNALIST + " INTEGER," + KEY_IS_DIGITAL_GARDEN + " INTEGER," + KEY_CREATED_AT + " TEXT, PRIMARY KEY (" + KEY_ID + "))";
        db.execSQL(CREATE_TBL);

    }

    public void add(Professional professional) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ID, professional.id);
        values.put(KEY_FIRSTNAME, professional.firstname);
        values.put(KEY_SURNAME, professional.surname);
        values.put(KEY_EMAIL, professional.email);
        values.put(KEY_LOCATION, professional.location);
        values.put(KEY_COUNTRY, professional.country);
        values.put(KEY_PHONE, professional.phone);
        values.put(KEY_AGE, professional.age);
        values.put(KEY_AVATAR_URL, professional.avatarUrl);
        values.put(KEY_JOB, professional.job);
        // Both flags are stored as 1 or 0, and the readers treat only 1 as true.
        values.put(KEY_IS_JOURNALIST, ((professional.isJournalist)?1:0));
        values.put(KEY_IS_DIGITAL_GARDEN, ((professional.isDigitalGarden)?1:0));
        // createdAt must be non-null. It is stored in the text format that the getters parse back.
        values.put(KEY_CREATED_AT, FeedApp.simpleDateFormat.format(professional.createdAt.getTime()));

        // Insert row
        db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // Because of CONFLICT_REPLACE, adding an existing id replaces that row. The next database
        // call reopens the closed connection.
        db.close(); // Closing database connection
    }

    public Professional getProfessional(String id) {
        SQLiteDatabase db = this.getReadableDatabase();

        // The projection order fixes the indexes read below.
        Cursor cursor = db.query(tableName, new String[] { KEY_ID, KEY_FIRSTNAME, KEY_SURNAME, KEY_EMAIL, KEY_LOCATION, KEY_COUNTRY, KEY_PHONE, KEY_AGE, KEY_AVATAR_URL, KEY_JOB, KEY_IS_JOURNALIST, KEY_IS_DIGITAL_GARDEN, KEY_CREATED_AT }, KEY_ID + "=?", new String[] { id }, null, null, null, null);
        // With no row for the id the method returns null.
        if (cursor != null && cursor.moveToFirst()) {

            Professional professional = new Professional();
            professional.id = cursor.getString(0);
            professional.firstname = cursor.getString(1);
            professional.surname = cursor.getString(2);
            professional.email = cursor.getString(3);
            professional.location = cursor.getString(4);
            professional.country = cursor.getString(5);
            professional.phone = cursor.getString(6);
            professional.age = cursor.getString(7);
            professional.avatarUrl = cursor.getString(8);
            professional.job = cursor.getString(9);
            professional.isJournalist = (cursor.getInt(10)==1);
            professional.isDigitalGarden = (cursor.getInt(11)==1);
            // If the text fails to parse, createdAt keeps its initial value and the stack trace is
            // printed.
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(FeedApp.simpleDateFormat.parse(cursor.getString(12)));
                professional.createdAt = calendar;
            } catch (ParseException e) {
                e.printStackTrace();
            }

            cursor.close();
            return professional;
        }
        else {
            cursor.close();
            return null;
        }
    }

    /**
     * keyword must be non-null. An empty keyword returns every professional.
     */
    public ArrayList<Professional> getProfessionals(String keyword) {
        ArrayList<Professional> professionals = new ArrayList<Professional>();
        String selectQuery = "SELECT  * FROM " + tableName;
        String[] selectionArgs = null;

        // For example, "an" becomes "%an%", which is bound four times and matches it anywhere in
        // first name, surname, email or location, but not country, phone or job. A "%" or "_"
        // typed in the keyword also acts as a LIKE wildcard.
        if (keyword.length()>0) {
            selectQuery += " WHERE " + KEY_FIRSTNAME + " LIKE ? OR " + KEY_SURNAME + " LIKE ? OR " + KEY_EMAIL + " LIKE ? OR " + KEY_LOCATION + " LIKE ?";
            String pattern = "%" + keyword + "%";
            selectionArgs = new String[] { pattern, pattern, pattern, pattern };
        }

        // The ORDER BY is appended after any WHERE clause, so both branches sort by first name.
        selectQuery += " ORDER BY " + KEY_FIRSTNAME + " ASC";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            // SELECT * is read by position, so this relies on the column order from createTable.
            do {
                Professional professional = new Professional();
                professional.id = cursor.getString(0);
                professional.firstname = cursor.getString(1);
                professional.surname = cursor.getString(2);
                professional.email = cursor.getString(3);
                professional.location = cursor.getString(4);
                professional.country = cursor.getString(5);
                professional.phone = cursor.getString(6);
                professional.age = cursor.getString(7);
                professional.avatarUrl = cursor.getString(8);
                professional.job = cursor.getString(9);
                professional.isJournalist = (cursor.getInt(10)==1);
                professional.isDigitalGarden = (cursor.getInt(11)==1);
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(FeedApp.simpleDateFormat.parse(cursor.getString(12)));
                    professional.createdAt = calendar;
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                professionals.add(professional);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Both the cursor and the cached connection are closed before returning.
        db.close();

        // Return the list
        return professionals;
    }

    public int getNumProfessionals() {
        String selectQuery = "SELECT " +
                "* FROM " +
                tableName;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // Counts every row, since there is no deleted filter. The connection is left open.
        int numProfessionals = cursor.getCount();

        cursor.close();

        return numProfessionals;
    }

}
