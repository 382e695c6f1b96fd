/*
 * Stores applicant records in the feed23_applicants table of the shared feed23.db file and
 * rebuilds Applicant objects from its rows. Because onCreate does nothing, the constructor creates
 * the table itself, and that schema fixes the column order every read depends on, since rows are
 * read back by position 0 to 20. Writes upsert by id and turn the cv flag into 1/0 and createdAt
 * into text through FeedApp.simpleDateFormat. Reads reverse both conversions, sort by first name
 * and can narrow rows with a substring filter. Count queries share that filter, and one query
 * yields the newest creation time in a URL-ready form.
 */
package es.lanranor.feed3.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import es.lanranor.feed3.model.Applicant;
import es.lanranor.feed3.util.FeedApp;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * All Applicants SQLite database handler
 * **/

public class ApplicantDatabaseHandler extends SQLiteOpenHelper {

    /**
     * Table name shared by every query here; it is concatenated into the SQL text, not bound as a
     * parameter.
     */
    private static String tableName = "feed23_applicants";

    // Database Fields
    public static final String KEY_ID = "id";
    public static final String KEY_FIRSTNAME = "nombre";
    public static final String KEY_SURNAME = "apellidos";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_LOCATION = "localizacion";
    public static final String KEY_COUNTRY = "pais";
    public static final String KEY_PHONE = "telefono";
    public static final String KEY_AGE = "edad";
    public static final String KEY_AVATAR_URL = "foto";
    /**
     * The only column declared INTEGER: the boolean cv is stored as 1 or 0 and read back as true
     * only when the value is exactly 1.
     */
    public static final String KEY_CV = "cv";
    public static final String KEY_PORFOLIO = "porfolio";
    public static final String KEY_VISITOR_TYPE = "categoria";
    public static final String KEY_WISHED_LOCATION = "localizacion_deseada";
    public static final String KEY_DRIVING_LICENCE = "carnet_de_conducir";
    public static final String KEY_FREELANCE = "autonomo";
    public static final String KEY_STUDIES = "estudios";
    public static final String KEY_EXPERIENCE_YEARS = "años_experiencia";
    public static final String KEY_TRAVELING = "disponibilidad_viajar";
    public static final String KEY_LAST_JOB = "ultimo_trabajo";
    public static final String KEY_IDIOMS = "idiomas";
    public static final String KEY_CREATED_AT = "created_at";

    /**
     * Opens the helper on the app-wide database path at version 2 with no cursor factory, then
     * creates the table at once; FeedApp.context must already be set, or getDatabasePath is called
     * on null and throws.
     */
    public ApplicantDatabaseHandler() {
        super(FeedApp.context, FeedApp.context.getDatabasePath("feed23.db") .getPath(), null, 2);
        createTable();
    }

    /**
     * Creates nothing: the table is created by createTable, which the constructor calls on every
     * instantiation.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        // With onCreate empty, the table stays absent after the drop until the next construction
        // runs createTable again, and all stored applicant rows are gone.
        onCreate(db);
    }

    public void createTable() {
        SQLiteDatabase db = getWritableDatabase();
        // Column order here is the order SELECT * returns, and the read methods fetch by position
        // 0 to 20, so adding or moving a column shifts every index. The id is the primary key,
        // which is what lets add replace an existing row.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + tableName + "(" +
                KEY_ID + " TEXT,"
                + KEY_FIRSTNAME + " TEXT,"
                + KEY_SURNAME + " TEXT,"
                + KEY_EMAIL + " TEXT,"
                + KEY_LOCATION + " TEXT,"
                + KEY_COUNTRY + " TEXT,"
                + KEY_PHONE + " TEXT,"
                + KEY_AGE + " TEXT,"
                + KEY_AVATAR_URL + " TEXT,"
                + KEY_CV + " INTEGER,"
                + KEY_PORFOLIO + " TEXT,"
                + KEY_VISITOR_TYPE + " TEXT,"
                + KEY_WISHED_LOCATION + " TEXT,"
                + KEY_DRIVING_LICENCE + " TEXT,"
                + KEY_FREELANCE + " TEXT,"
                + KEY_STUDIES + " TEXT,"
                + KEY_EXPERIENCE_YEARS + " TEXT,"
                + KEY_TRAVELING + " TEXT,"
                + KEY_LAST_JOB + " TEXT,"
                + KEY_IDIOMS + " TEXT,"
                + KEY_CREATED_AT + " TEXT, PRIMARY KEY (" + KEY_ID + ")" + ")";
        // IF NOT EXISTS lets this run on every construction without error when the table already
        // exists.
        db.execSQL(CREATE_TABLE);
    }

    // Adding new applicant
    public void add(Applicant applicant) {
        // The row is written with CONFLICT_REPLACE, so adding an applicant whose id already exists
        // overwrites the whole stored row instead of failing; the database is closed afterwards.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ID, applicant.id);
        values.put(KEY_FIRSTNAME, applicant.firstname);
        values.put(KEY_SURNAME, applicant.surname);
        values.put(KEY_EMAIL, applicant.email);
        values.put(KEY_LOCATION, applicant.location);
        values.put(KEY_COUNTRY, applicant.country);
        values.put(KEY_PHONE, applicant.phone);
        values.put(KEY_AGE, applicant.age);
        values.put(KEY_AVATAR_URL, applicant.avatarUrl);
        values.put(KEY_CV, (applicant.cv? 1 : 0));
        values.put(KEY_PORFOLIO, applicant.porfolio);
        values.put(KEY_VISITOR_TYPE, applicant.visitorType);
        values.put(KEY_WISHED_LOCATION, applicant.wishedLocation);
        values.put(KEY_DRIVING_LICENCE, applicant.drivingLicence);
        values.put(KEY_FREELANCE, applicant.freelance);
        values.put(KEY_STUDIES, applicant.studies);
        values.put(KEY_EXPERIENCE_YEARS, applicant.experienceYears);
        values.put(KEY_TRAVELING, applicant.traveling);
        values.put(KEY_LAST_JOB, applicant.lastJob);
        values.put(KEY_IDIOMS, applicant.idioms);
        // createdAt must be non-null. Its Date is formatted with the shared formatter, and the
        // read methods parse it back with the same formatter, so both directions agree only while
        // that format is the same on both sides.
        values.put(KEY_CREATED_AT, FeedApp.simpleDateFormat.format(applicant.createdAt.getTime()));
        // Inserting Row
        db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close(); // Closing database connection
    }

    // Getting a single applicant
    public Applicant getApplicant(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The 21 columns are named explicitly in schema order so positions 0 to 20 below match;
        // the id is bound as a parameter rather than concatenated.
        Cursor cursor = db.query(tableName,
                new String[] {
                        KEY_ID,
                        KEY_FIRSTNAME,
                        KEY_SURNAME,
                        KEY_EMAIL,
                        KEY_LOCATION,
                        KEY_COUNTRY,
                        KEY_PHONE,
                        KEY_AGE,
                        KEY_AVATAR_URL,
                        KEY_CV,
                        KEY_PORFOLIO,
                        KEY_VISITOR_TYPE,
                        KEY_WISHED_LOCATION,
                        KEY_DRIVING_LICENCE,
                        KEY_FREELANCE,
                        KEY_STUDIES,
                        KEY_EXPERIENCE_YEARS,
                        KEY_TRAVELING,
                        KEY_LAST_JOB,
                        KEY_IDIOMS,
                        KEY_CREATED_AT
                },
                KEY_ID + "=?",
                new String[] { id },
                null,
                null,
                null,
                null
        );
        // With no row for this id the cursor is closed and null is returned, so callers must
        // handle a missing applicant.
        if (cursor != null && cursor.moveToFirst()) {
            Applicant applicant = new Applicant();
            applicant.id = cursor.getString(0);
            applicant.firstname = cursor.getString(1);
            applicant.surname = cursor.getString(2);
            applicant.email = cursor.getString(3);
            applicant.location = cursor.getString(4);
            applicant.country = cursor.getString(5);
            applicant.phone = cursor.getString(6);
            applicant.age = cursor.getString(7);
            applicant.avatarUrl = cursor.getString(8);
            applicant.cv = (cursor.getInt(9) == 1);
            applicant.porfolio = cursor.getString(10);
            applicant.visitorType = cursor.getString(11);
            applicant.wishedLocation = cursor.getString(12);
            applicant.drivingLicence = cursor.getString(13);
            applicant.freelance = cursor.getString(14);
            applicant.studies = cursor.getString(15);
            applicant.experienceYears = cursor.getString(16);
            applicant.traveling = cursor.getString(17);
            applicant.lastJob = cursor.getString(18);
            applicant.idioms = cursor.getString(19);
            // If created_at cannot be parsed, the stack trace is printed and createdAt keeps
            // whatever value a new Applicant starts with; the rest of the row is still returned.
            try {
                Calendar c = Calendar.getInstance();
                c.setTime(FeedApp.simpleDateFormat.parse(cursor.getString(20)));
                applicant.createdAt = c;
            } catch (ParseException e) {
                e.printStackTrace();
            }
            cursor.close();
            return applicant;
        }
        cursor.close();
        return null;
    }

    /**
     * Returns applicants whose first name, surname, email or location contains filter, sorted by
     * first name; an empty filter returns every row. filter must not be null, since length() is
     * called on it.
     */
    public ArrayList<Applicant> getApplicants(String filter) {
        ArrayList<Applicant> applicantList = new ArrayList<Applicant>();
        String query = "SELECT * FROM " + tableName;
        String[] args = null;
        if(filter.length() > 0) {
            query += " WHERE (" + KEY_FIRSTNAME + " LIKE ?";
            query += " OR " + KEY_SURNAME + " LIKE ?";
            query += " OR " + KEY_EMAIL + " LIKE ?";
            query += " OR " + KEY_LOCATION + " LIKE ?)";
            // Wrapping in % on both sides gives a substring match; for example, filter "ana"
            // becomes %ana% and is bound four times, once per placeholder. A % or _ in the filter
            // acts as a LIKE wildcard, and SQLite's LIKE ignores case only for ASCII letters.
            String pattern = "%" + filter + "%";
            args = new String[] { pattern, pattern, pattern, pattern };
        }
        // Appended after the optional WHERE clause so the SQL stays valid with or without a
        // filter.
        query += " ORDER BY "+KEY_FIRSTNAME+" ASC";
        // Prints the built SQL to standard output; the bound filter values do not appear in it.
        System.out.println(query);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, args);
        // SELECT * relies on the createTable column order for the indexes below; each row is
        // mapped exactly as in getApplicant.
        if (cursor.moveToFirst()) {
            do {
                Applicant applicant = new Applicant();
                applicant.id = cursor.getString(0);
                applicant.firstname = cursor.getString(1);
                applicant.surname = cursor.getString(2);
                applicant.email = cursor.getString(3);
                applicant.location = cursor.getString(4);
                applicant.country = cursor.getString(5);
                applicant.phone = cursor.getString(6);
                applicant.age = cursor.getString(7);
                applicant.avatarUrl = cursor.getString(8);
                applicant.cv = (cursor.getInt(9) == 1);
                applicant.porfolio = cursor.getString(10);
                applicant.visitorType = cursor.getString(11);
                applicant.wishedLocation = cursor.getString(12);
                applicant.drivingLicence = cursor.getString(13);
                applicant.freelance = cursor.getString(14);
                applicant.studies = cursor.getString(15);
                applicant.experienceYears = cursor.getString(16);
                applicant.traveling = cursor.getString(17);
                applicant.lastJob = cursor.getString(18);
                applicant.idioms = cursor.getString(19);
                try {
                    Calendar c = Calendar.getInstance();
                    c.setTime(FeedApp.simpleDateFormat.parse(cursor.getString(20)));
                    applicant.createdAt = c;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                applicantList.add(applicant);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return applicantList;
    }

    /**
     * Lists every applicant sorted by first name. Unlike getApplicants, created_at is not read
     * here, so createdAt on the returned objects keeps the value a new Applicant starts with.
     */
    public ArrayList<Applicant> getAllApplicants() {
        ArrayList<Applicant> applicantList = new ArrayList<Applicant>();
        String selectQuery = "SELECT * FROM " + tableName + " ORDER BY "+KEY_FIRSTNAME+" ASC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                Applicant applicant = new Applicant();
                applicant.id = cursor.getString(0);
                applicant.firstname = cursor.getString(1);
                applicant.surname = cursor.getString(2);
                applicant.email = cursor.getString(3);
                applicant.location = cursor.getString(4);
                applicant.country = cursor.getString(5);
                applicant.phone = cursor.getString(6);
                applicant.age = cursor.getString(7);
                applicant.avatarUrl = cursor.getString(8);
                applicant.cv = (cursor.getInt(9) == 1);
                applicant.porfolio = cursor.getString(10);
                applicant.visitorType = cursor.getString(11);
                applicant.wishedLocation = cursor.getString(12);
                applicant.drivingLicence = cursor.getString(13);
                applicant.freelance = cursor.getString(14);
                applicant.studies = cursor.getString(15);
                applicant.experienceYears = cursor.getString(16);
                applicant.traveling = cursor.getString(17);
                applicant.lastJob = cursor.getString(18);
                applicant.idioms = cursor.getString(19);
                applicantList.add(applicant);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        // return applicant list
        return applicantList;
    }

    /**
     * Returns the largest created_at by text ordering, which follows time order only if the stored
     * format sorts lexically. An empty table yields the fixed default string instead. Spaces
     * become %20 so the value can be placed in a URL, e.g. "a b" becomes "a%20b".
     */
    public String getLastCreateTime() {
        String query = "SELECT "+KEY_CREATED_AT+" FROM " + tableName + " ORDER BY "+KEY_CREATED_AT+" DESC LIMIT 1";
        System.out.println(query);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        String createdAt = cursor.moveToFirst() ? cursor.getString(0) : "1970-01-01 00:00:00";
        cursor.close();
        return createdAt.replace(" ", "%20");
    }

    // Getting applicant count
    public int getNumApplicants() {
        // The count is taken from the cursor's row count after selecting every row, not from a
        // COUNT(*) query.
        int count = 0;
        String countQuery = "SELECT * FROM " + tableName;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        count = cursor.getCount();
        cursor.close();
        // return count
        return count;
    }

    /**
     * Uses the same WHERE clause and bound patterns as getApplicants, without ordering, so for the
     * same filter the count equals the size of that list; filter must be non-null.
     */
    public int getNumApplicants(String filter) {
        int count = 0;
        String query = "SELECT * FROM " + tableName;
        String[] args = null;
        if(filter.length() > 0) {
            query += " WHERE (" + KEY_FIRSTNAME + " LIKE ?";
            query += " OR " + KEY_SURNAME + " LIKE ?";
            query += " OR " + KEY_EMAIL + " LIKE ?";
            query += " OR " + KEY_LOCATION + " LIKE ?)";
            String pattern = "%" + filter + "%";
            args = new String[] { pattern, pattern, pattern, pattern };
        }
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, args);
        count = cursor.getCount();
        cursor.close();
        // return count
        return count;
    }

}
