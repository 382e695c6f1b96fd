/*
 * Caches presentations in the feed23_presentations table of the shared feed23.db file and turns
 * rows back into Presentation objects. Each instance opens the file through SQLiteOpenHelper at
 * version 2 and then makes sure the table exists. add upserts by id. The getters rebuild objects
 * by column position. getLastUpdateTime gives the newest stored update time with its spaces
 * encoded. The professional and stand handlers open the same file with the same version number, so
 * one schema version is recorded for all three tables.
 */
package es.lanranor.feed3.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import es.lanranor.feed3.model.Presentation;
import es.lanranor.feed3.util.FeedApp;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

public class PresentationDatabaseHandler extends SQLiteOpenHelper {

    private static String tableName = "feed23_presentations";

    // Atributes names
    private static final String KEY_ID = "id";
    private static final String KEY_ROOM = "room";
    private static final String KEY_TIME = "time";
    private static final String KEY_DATE = "date";
    private static final String KEY_TITLE = "title";
    private static final String KEY_AUDIENCE = "audience";
    private static final String KEY_SPEAKERS = "speakers";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_COMPANY = "company";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_DELETED = "deleted";
    private static final String KEY_UPDATED_AT = "updated_at";
    private static final String KEY_FAVOURITE = "favourite";
    /**
     * Added in schema version 2. onUpgrade appends it to older tables and createTable lists it
     * last, so it sits at column index 13 either way.
     */
    private static final String KEY_SPEAKER_AVATAR = "speaker_avatar";

    public PresentationDatabaseHandler() {
        // Passing the full path from getDatabasePath opens the same file as the other handlers.
        // FeedApp.context must already be set when any handler is constructed.
        super(FeedApp.context, FeedApp.context.getDatabasePath("feed23.db").getPath(), null, 2);
        // This call is what creates the table, since onCreate does nothing.
        createTable();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table is created by createTable()
    }

    /**
     * Runs inside getWritableDatabase when the file's stored version is below 2. The version
     * belongs to the shared file, not to this table, so it runs only in whichever handler opens
     * the file first after the version changes.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 2 added the speaker avatar column
        if (oldVersion < 2) {
            String ALTER_TBL =
                    "ALTER TABLE " +
                    tableName +
                    " ADD COLUMN " +
                    KEY_SPEAKER_AVATAR +
                    " TEXT;";
            db.execSQL(ALTER_TBL);
        }
    }

    public void createTable() {
        // Opening the database first lets SQLiteOpenHelper create or upgrade the file before the
        // CREATE runs. IF NOT EXISTS turns the CREATE into a no-op once the table exists, so
        // running it from every constructor does nothing more.
        SQLiteDatabase db = this.getWritableDatabase();

        // The order of columns here fixes the indexes 0 to 13 that getPresentations reads from
        // SELECT *.
        String CREATE_TBL = "CREATE TABLE IF NOT EXISTS " + tableName + "(" + KEY_ID + " INTEGER," + KEY_ROOM + " TEXT," + KEY_TIME + " TEXT," + KEY_DATE + " TEXT," + KEY_TITLE + " TEXT," + KEY_AUDIENCE + " TEXT," + KEY_SPEAKERS + " TEXT," + KEY_DESCRIPTION + " TEXT," + KEY_COMPANY + " TEXT," + KEY_IMAGE + " TEXT," + KEY_DELETED + " INTEGER," + KEY_UPDATED_AT + " TEXT," + KEY_FAVOURITE + " INTEGER," + KEY_SPEAKER_AVATAR + " TEXT, PRIMARY KEY (" + KEY_ID + "))";
        db.execSQL(CREATE_TBL);
    }

    public void add(Presentation presentation) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ID, presentation.id);
        values.put(KEY_ROOM, presentation.room);
        values.put(KEY_TIME, presentation.time);
        values.put(KEY_DATE, presentation.date);
        values.put(KEY_TITLE, presentation.title);
        values.put(KEY_AUDIENCE, presentation.audience);
        values.put(KEY_SPEAKERS, presentation.speakers);
        values.put(KEY_DESCRIPTION, presentation.description);
        values.put(KEY_COMPANY, presentation.company);
        values.put(KEY_IMAGE, presentation.image);
        // Booleans are stored as 1 or 0, and the readers treat only 1 as true.
        values.put(KEY_DELETED, ((presentation.deleted)?1:0));
        // updatedAt must be non-null. It is stored as text in FeedApp.simpleDateFormat, the same
        // format the getters parse and getLastUpdateTime sorts on.
        values.put(KEY_UPDATED_AT, FeedApp.simpleDateFormat.format(presentation.updatedAt.getTime()));
        values.put(KEY_FAVOURITE, ((presentation.isFavourite())?1:0));
        values.put(KEY_SPEAKER_AVATAR, presentation.speakerAvatar);

        // Insert row
        db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // The REPLACE conflict mode above makes add an upsert: a row with the same id is replaced
        // instead of failing. Closing drops the helper's cached connection, and the next
        // get...Database call opens it again.
        db.close(); // Closing database connection
    }

    public Presentation getPresentation(String id) {
        SQLiteDatabase db = this.getReadableDatabase();

        // The projection order fixes the indexes read below. The id is bound as a string argument.
        Cursor cursor = db.query(tableName, new String[] { KEY_ID, KEY_ROOM, KEY_TIME, KEY_DATE, KEY_TITLE, KEY_AUDIENCE, KEY_SPEAKERS, KEY_DESCRIPTION, KEY_COMPANY, KEY_IMAGE, KEY_DELETED, KEY_UPDATED_AT, KEY_FAVOURITE, KEY_SPEAKER_AVATAR }, KEY_ID + "=?", new String[] { id }, null, null, null, null);
        // With no matching row the method returns null.
        if (cursor != null && cursor.moveToFirst()) {

            Presentation presentation = new Presentation();
            presentation.id = cursor.getInt(0);
            presentation.room = cursor.getString(1);
            presentation.time = cursor.getString(2);
            presentation.date = cursor.getString(3);
            presentation.title = cursor.getString(4);
            presentation.audience = cursor.getString(5);
            presentation.speakers = cursor.getString(6);
            presentation.description = cursor.getString(7);
            presentation.company = cursor.getString(8);
            presentation.image = cursor.getString(9);
            presentation.deleted = (cursor.getInt(10)==1);
            // If the stored text does not parse, the stack trace is printed and updatedAt keeps
            // whatever value Presentation starts with.
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(FeedApp.simpleDateFormat.parse(cursor.getString(11)));
                presentation.updatedAt = calendar;
            } catch (ParseException e) {
                e.printStackTrace();
            }
            presentation.favourite = (cursor.getInt(12)==1);
            presentation.speakerAvatar = cursor.getString(13);

            cursor.close();
            return presentation;
        }
        else {
            cursor.close();
            return null;
        }
    }

    /**
     * Matches by date prefix: the date argument plus "%" is bound to LIKE. onlyFavourites must not
     * be null, because it is unboxed.
     */
    public ArrayList<Presentation> getPresentations(String date, Boolean onlyFavourites) {
        ArrayList<Presentation> presentationsList = new ArrayList<Presentation>();

        // The default case returns rows not marked deleted whose date starts with the given text,
        // ordered by the time text ascending.
        String selectQuery = "SELECT  * FROM " + tableName + " WHERE " + KEY_DELETED + "=0 AND " + KEY_DATE + " LIKE ? ORDER BY " + KEY_TIME + " ASC";
        String[] selectionArgs = new String[] { date + "%" };

        // The favourites check comes before the "all" check. For example, getPresentations("all",
        // true) binds "all%" as a date prefix instead of selecting every row.
        if (onlyFavourites) {
            selectQuery = "SELECT  * FROM " + tableName + " WHERE " + KEY_DELETED + "=0 AND " + KEY_DATE + " LIKE ? AND " + KEY_FAVOURITE + "=1 ORDER BY " + KEY_TIME + " ASC";
        }
        else if (date.compareTo("all")==0) {
            // "all" returns every row, including deleted ones, in no set order, with no arguments
            // to bind.
            selectQuery = "SELECT  * FROM " + tableName;
            selectionArgs = null;
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            // SELECT * is read by position, so this relies on the table's column order. ALTER
            // TABLE appends speaker_avatar, which keeps it at index 13 on upgraded files too.
            do {
                Presentation presentation = new Presentation();
                presentation.id = cursor.getInt(0);
                presentation.room = cursor.getString(1);
                presentation.time = cursor.getString(2);
                presentation.date = cursor.getString(3);
                presentation.title = cursor.getString(4);
                presentation.audience = cursor.getString(5);
                presentation.speakers = cursor.getString(6);
                presentation.description = cursor.getString(7);
                presentation.company = cursor.getString(8);
                presentation.image = cursor.getString(9);
                presentation.deleted = (cursor.getInt(10)==1);
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(FeedApp.simpleDateFormat.parse(cursor.getString(11)));
                    presentation.updatedAt = calendar;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                presentation.favourite = (cursor.getInt(12)==1);
                presentation.speakerAvatar = cursor.getString(13);

                presentationsList.add(presentation);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Both the cursor and the cached connection are closed before returning.
        db.close();

        // Return the list
        return presentationsList;
    }

    // Returns the datetime of the latest update, with spaces encoded as %20
    public String getLastUpdateTime() {
        // Rows are not filtered on the deleted flag, so deleted presentations count too. ORDER BY
        // compares the stored text, so the first row is the newest time only if simpleDateFormat's
        // output sorts chronologically.
        String selectLatestUpdate = "SELECT " +
                KEY_UPDATED_AT +
                " FROM " +
                tableName +
                " ORDER BY " +
                KEY_UPDATED_AT +
                " DESC LIMIT 1";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectLatestUpdate, null);
        // This value is used only when the table has no rows.
        String datetime = "1970-01-01 00:00:00";

        if (cursor.moveToFirst()) {
            datetime = cursor.getString(0);
        }
        cursor.close();

        // Each space becomes %20, so "a b" turns into "a%20b". The connection is left open here.
        datetime = datetime.replace(" ", "%20");

        return datetime;
    }

    /**
     * Removes every row but keeps the table and its schema.
     */
    public void cleanPresentationsTable() {
        String deleteQuery = "DELETE FROM " + tableName;
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL(deleteQuery);
        db.close();
    }

    /**
     * Uses the same deleted-and-prefix filter as the default case of getPresentations. There is no
     * "all" special case, so "all" counts only rows whose date starts with that text.
     */
    public int getNumPresentations(String date) {
        String selectQuery = "SELECT  * FROM " + tableName + " WHERE " + KEY_DELETED + "=0 AND " + KEY_DATE + " LIKE ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { date + "%" });
        // The count comes from the cursor, which holds the matched rows.
        int numPresentations = cursor.getCount();
        cursor.close();

        return numPresentations;
    }
}
