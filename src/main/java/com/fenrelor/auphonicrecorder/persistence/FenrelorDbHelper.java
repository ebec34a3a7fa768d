/*
 * Creates, opens and migrates the SQLite database for recording sessions, and gives read and write
 * access to its four tables. onConfigure turns on foreign keys, so deleting a session cascades to
 * its audio files and markers, and deleting a marker cascades to its volume effects. The save
 * methods share one pattern: a negative id inserts a row and returns the new _ID, and any other id
 * updates that row and returns the id unchanged. Most read methods build SQL with String.format in
 * Locale.ENGLISH and hand back an open Cursor that the caller must close. The column helpers and
 * deleteAudioFile combine several of these calls to read one value or to reset a session's
 * template file.
 */
package com.fenrelor.auphonicrecorder.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Date;
import java.util.Locale;

public class FenrelorDbHelper extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 4;
    /**
     * File name under the app's database directory; SQLiteOpenHelper compares the stored schema
     * version with DATABASE_VERSION on open to decide whether to call onCreate, onUpgrade or
     * onDowngrade.
     */
    public static final String DATABASE_NAME = "FenrelorRecorder.db";

    /**
     * initial_file defaults to -1, so a freshly inserted session references no template file until
     * a caller sets one.
     */
    private static final String SQL_CREATE_ENTRIES_AUDIOSESSION =
        "CREATE TABLE IF NOT EXISTS " + FenrelorDbContract.AudioSession.TABLE_NAME + " (" +
                FenrelorDbContract.AudioSession._ID + " INTEGER PRIMARY KEY," +
                FenrelorDbContract.AudioSession.COLUMN_NAME_TITLE + " TEXT," +
                FenrelorDbContract.AudioSession.COLUMN_NAME_PRODUCTION + " TEXT," +
                FenrelorDbContract.AudioSession.COLUMN_NAME_LENGTH + " INTEGER," +
                FenrelorDbContract.AudioSession.COLUMN_NAME_SAMPLERATE + " INTEGER," +
                FenrelorDbContract.AudioSession.COLUMN_NAME_CHANNELS + " INTEGER," +
                FenrelorDbContract.AudioSession.COLUMN_NAME_INITIAL_FILE + " INTEGER DEFAULT -1," +
                FenrelorDbContract.AudioSession.COLUMN_NAME_CREATED + " INTEGER" +
                " )";

    /**
     * start, end and length default to 0 when an insert leaves them out. The cascade clause
     * removes a session's files when the session row is deleted, but only because onConfigure
     * enables foreign key enforcement.
     */
    private static final String SQL_CREATE_ENTRIES_AUDIOFILE =
            "CREATE TABLE IF NOT EXISTS " + FenrelorDbContract.AudioFile.TABLE_NAME + " (" +
                    FenrelorDbContract.AudioFile._ID + " INTEGER PRIMARY KEY," +
                    FenrelorDbContract.AudioFile.COLUMN_NAME_FOREIGN_KEY + " INTEGER," +
                    FenrelorDbContract.AudioFile.COLUMN_NAME_START + " INTEGER DEFAULT 0," +
                    FenrelorDbContract.AudioFile.COLUMN_NAME_END + " INTEGER DEFAULT 0," +
                    FenrelorDbContract.AudioFile.COLUMN_NAME_TIMELINE_POS + " INTEGER," +
                    FenrelorDbContract.AudioFile.COLUMN_NAME_LENGTH + " INTEGER DEFAULT 0," +
                    FenrelorDbContract.AudioFile.COLUMN_NAME_FILENAME + " TEXT," +
                    FenrelorDbContract.AudioFile.COLUMN_NAME_FILESIZE + " INTEGER," +
                    FenrelorDbContract.AudioFile.COLUMN_NAME_FORMAT + " TEXT," +
                    FenrelorDbContract.AudioFile.COLUMN_NAME_SAMPLERATE + " INTEGER," +
                    FenrelorDbContract.AudioFile.COLUMN_NAME_CHANNELS + " INTEGER," +
                    "FOREIGN KEY(" + FenrelorDbContract.AudioFile.COLUMN_NAME_FOREIGN_KEY + ")" +
                    " REFERENCES " + FenrelorDbContract.AudioSession.TABLE_NAME + "(" + FenrelorDbContract.AudioSession._ID + ")" +
                    " ON DELETE CASCADE ON UPDATE CASCADE" +
                    " )";

    /**
     * Markers cascade with their session in the same way as audio files.
     */
    private static final String SQL_CREATE_ENTRIES_MARKER =
            "CREATE TABLE IF NOT EXISTS " + FenrelorDbContract.Marker.TABLE_NAME + " (" +
                    FenrelorDbContract.Marker._ID + " INTEGER PRIMARY KEY," +
                    FenrelorDbContract.Marker.COLUMN_NAME_TYPE + " INTEGER," +
                    FenrelorDbContract.Marker.COLUMN_NAME_START + " INTEGER," +
                    FenrelorDbContract.Marker.COLUMN_NAME_END + " INTEGER," +
                    FenrelorDbContract.Marker.COLUMN_NAME_TITLE + " TEXT," +
                    FenrelorDbContract.Marker.COLUMN_NAME_FOREIGN_KEY + " INTEGER," +
                    "FOREIGN KEY(" + FenrelorDbContract.Marker.COLUMN_NAME_FOREIGN_KEY + ")" +
                    " REFERENCES " + FenrelorDbContract.AudioSession.TABLE_NAME + "(" + FenrelorDbContract.AudioSession._ID + ")" +
                    " ON DELETE CASCADE ON UPDATE CASCADE" +
                    " )";

    /**
     * The foreign key targets marker._id, so an effect goes away with its marker, and so
     * indirectly with the marker's session.
     */
    private static final String SQL_CREATE_ENTRIES_VOLUME_EFFECT =
            "CREATE TABLE IF NOT EXISTS " + FenrelorDbContract.VolumeEffect.TABLE_NAME + " (" +
                    FenrelorDbContract.VolumeEffect._ID + " INTEGER PRIMARY KEY," +
                    FenrelorDbContract.VolumeEffect.COLUMN_NAME_TYPE + " INTEGER," +
                    FenrelorDbContract.VolumeEffect.COLUMN_NAME_STARTGAIN + " REAL," +
                    FenrelorDbContract.VolumeEffect.COLUMN_NAME_ENDGAIN + " REAL," +
                    FenrelorDbContract.VolumeEffect.COLUMN_NAME_ACTIVATED + " INTEGER," +
                    FenrelorDbContract.VolumeEffect.COLUMN_NAME_FOREIGN_KEY + " INTEGER," +
                    "FOREIGN KEY(" + FenrelorDbContract.VolumeEffect.COLUMN_NAME_FOREIGN_KEY + ")" +
                    " REFERENCES " + FenrelorDbContract.Marker.TABLE_NAME + "(" + FenrelorDbContract.Marker._ID + ")" +
                    " ON DELETE CASCADE ON UPDATE CASCADE" +
                    " )";

    public FenrelorDbHelper(Context context) {
        // Passing a null CursorFactory selects the default cursor implementation.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet; every statement uses IF NOT EXISTS, so
     * onUpgrade can call this again and add only the tables that are missing.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.e("CREATE DATABSE", DATABASE_NAME);
        // Parent tables come first so the foreign key targets exist when the child tables are
        // declared.
        db.execSQL(SQL_CREATE_ENTRIES_AUDIOSESSION);
        db.execSQL(SQL_CREATE_ENTRIES_AUDIOFILE);
        db.execSQL(SQL_CREATE_ENTRIES_MARKER);
        db.execSQL(SQL_CREATE_ENTRIES_VOLUME_EFFECT);
    }

    /**
     * Runs on every open, before onCreate or onUpgrade; without it SQLite ignores the FOREIGN KEY
     * clauses and none of the cascades happen.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        db.setForeignKeyConstraintsEnabled(true);
    }
    /**
     * Adds any new tables first, then the columns that older schemas lack. For a database at
     * version 2, the missing tables are created and the ALTER below adds initial_file, so existing
     * session rows receive -1 through the column default.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // create missing tables, then migrate columns added in later versions
        onCreate(db);
        if(oldVersion < 4){
            String alterStatement = "ALTER TABLE " + FenrelorDbContract.AudioSession.TABLE_NAME;
            alterStatement += " ADD COLUMN " + FenrelorDbContract.AudioSession.COLUMN_NAME_INITIAL_FILE;
            alterStatement += " INTEGER DEFAULT -1";
            Log.w("MIGRATE DB:", alterStatement);
            db.execSQL(alterStatement);
        }
    }

    /**
     * Overriding with an empty body replaces SQLiteOpenHelper's default, which throws on a
     * downgrade; a newer database therefore opens with its existing schema as it stands.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // downgrades are not supported
    }

    ///
    // Database reading and writing functions
    ///

    public Cursor getAudioSessions() {
        // Newest session first, since creation_time grows with each insert.
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM %s ORDER BY %s DESC";
        return db.rawQuery(
                String.format(Locale.ENGLISH, query,
                        FenrelorDbContract.AudioSession.TABLE_NAME,
                        FenrelorDbContract.AudioSession.COLUMN_NAME_CREATED),
                null);
    }

    /**
     * Upsert for sessions. A negative id inserts the row and first writes the current time into
     * the caller's ContentValues, so the passed object is changed. The return is the new _ID, or
     * -1 if SQLiteDatabase.insert fails. An id of 0 or more updates that row and is returned as
     * given, even if no row matched.
     */
    public long saveAudioSession(ContentValues values, long audioSessionRowID) {
        SQLiteDatabase db = this.getWritableDatabase();
        if(audioSessionRowID < 0) {
            Date now = new Date();
            values.put(FenrelorDbContract.AudioSession.COLUMN_NAME_CREATED, now.getTime());
            audioSessionRowID = db.insert(
                    FenrelorDbContract.AudioSession.TABLE_NAME,
                    null,
                    values);
        } else {
            // Binds the id as text; with no wildcard in the argument, LIKE matches only the row
            // whose _id reads exactly the same, so 42 matches "42".
            String selection = FenrelorDbContract.AudioSession._ID + " LIKE ?";
            String[] selectionArgs = { String.valueOf(audioSessionRowID) };

            db.update(
                    FenrelorDbContract.AudioSession.TABLE_NAME,
                    values,
                    selection,
                    selectionArgs);
        }
        return audioSessionRowID;
    }

    /**
     * Locale.ENGLISH keeps %d as ASCII digits, so the id in the SQL text parses on devices with
     * other default locales.
     */
    public Cursor getAudioSession(long audioSessionRowID) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "select * from %s where %s=%d";
        return db.rawQuery(
                String.format(Locale.ENGLISH, query,
                        FenrelorDbContract.AudioSession.TABLE_NAME,
                        FenrelorDbContract.AudioSession._ID,
                        audioSessionRowID),
                null);
    }

    /**
     * Reads one column of one session as text. For a missing session, moveToFirst returns false
     * and getString throws CursorIndexOutOfBoundsException, which this method turns into "".
     */
    public String getAudioSessionColumn(long audioSessionRowID, String columnName) {
        String columnValue;

        Cursor c = this.getAudioSessionColumnCursor(audioSessionRowID, columnName);
        try {
            c.moveToFirst();
            columnValue = c.getString(c.getColumnIndex(columnName));
        } catch (CursorIndexOutOfBoundsException e) {
            columnValue = "";
        }
        c.close();

        return columnValue;
    }

    /**
     * Numeric counterpart of getAudioSessionColumn. A missing session yields 0, not -1, so for
     * initial_file a missing session and a session whose template is row 0 look the same.
     */
    public long getAudioSessionColumnLong(long audioSessionRowID, String columnName) {
        long columnValue;

        Cursor c = this.getAudioSessionColumnCursor(audioSessionRowID, columnName);
        try {
            c.moveToFirst();
            columnValue = c.getLong(c.getColumnIndex(columnName));
        } catch (CursorIndexOutOfBoundsException e) {
            columnValue = 0;
        }
        c.close();

        return columnValue;
    }

    /**
     * The projection holds only the requested column, so the returned cursor has a single column
     * and both callers find it by that name.
     */
    private Cursor getAudioSessionColumnCursor(long audioSessionRowID, String columnName) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] projection = {columnName};

        String selection = FenrelorDbContract.AudioSession._ID + " LIKE ?";
        String[] selectionArgs = { String.valueOf(audioSessionRowID) };

        return db.query(
                FenrelorDbContract.AudioSession.TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );
    }

    /**
     * Foreign key cascades remove the session's audiofile and marker rows, and through the markers
     * their volume_effect rows; files on disk are left alone.
     */
    public void deleteAudioSession(long audioSessionRowID) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Define 'where' part of query.
        String selection =  FenrelorDbContract.AudioSession._ID + " LIKE ? ";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { Long.toString(audioSessionRowID) };
        // Issue SQL statement.
        db.delete(FenrelorDbContract.AudioSession.TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Same insert-or-update contract as saveAudioSession, without a timestamp; callers must supply
     * audiosession_id in values for the row to belong to a session.
     */
    public long saveAudioFile(ContentValues values, long fileID) {
        SQLiteDatabase db = this.getWritableDatabase();

        if (fileID < 0) {
            fileID = db.insert(
                    FenrelorDbContract.AudioFile.TABLE_NAME,
                    null,
                    values);
        } else {
            String selection = FenrelorDbContract.AudioFile._ID + " LIKE ?";
            String[] selectionArgs = {String.valueOf(fileID)};

            db.update(
                    FenrelorDbContract.AudioFile.TABLE_NAME,
                    values,
                    selection,
                    selectionArgs);
        }
        return fileID;
    }

    public Cursor getAllAudioFilesForPlayback(long audioSessionID) {
        // for playback, do not return unfinished audiofiles (marked by -1 as end attribute)
        // results ordered ascending by timeline position
        SQLiteDatabase db = this.getReadableDatabase();
        // Unlike getAudioFilesAll, this also filters on end >= 0, so a template row reset by
        // deleteAudioFile drops out of playback.
        String query = "SELECT * FROM %s WHERE %s=%d AND %s>=0 ORDER BY %s ASC";
        return db.rawQuery(String.format(Locale.ENGLISH, query,
                FenrelorDbContract.AudioFile.TABLE_NAME,
                FenrelorDbContract.AudioFile.COLUMN_NAME_FOREIGN_KEY,
                audioSessionID,
                FenrelorDbContract.AudioFile.COLUMN_NAME_END,
                FenrelorDbContract.AudioFile.COLUMN_NAME_TIMELINE_POS), null);
    }

    /**
     * Returns every file of the session, including unfinished rows with a negative end, in
     * timeline order.
     */
    public Cursor getAudioFilesAll(long audioSessionID) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM %s WHERE %s=%d ORDER BY %s ASC";
        return db.rawQuery(String.format(Locale.ENGLISH, query,
                FenrelorDbContract.AudioFile.TABLE_NAME,
                FenrelorDbContract.AudioFile.COLUMN_NAME_FOREIGN_KEY,
                audioSessionID,
                FenrelorDbContract.AudioFile.COLUMN_NAME_TIMELINE_POS), null);
    }

    public Cursor getAudioFile(long audioFileID) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM %s WHERE %s=%d";
        return db.rawQuery(String.format(Locale.ENGLISH, query,
                FenrelorDbContract.AudioFile.TABLE_NAME,
                FenrelorDbContract.AudioFile._ID,
                audioFileID), null);
    }

    /**
     * Returns a cursor containing the filenames that belong to the audiosession
     * @param audioSessionID the audio session to get the files for
     * @return a Cursor containing the filenames as rows
     */
    public Cursor getFilenames(long audioSessionID) {
        // There is no end filter, so reset or unfinished rows also list their filenames.
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT %s FROM %s WHERE %s=%d ORDER BY %s ASC";
        return db.rawQuery(String.format(Locale.ENGLISH, query,
                FenrelorDbContract.AudioFile.COLUMN_NAME_FILENAME,
                FenrelorDbContract.AudioFile.TABLE_NAME,
                FenrelorDbContract.AudioFile.COLUMN_NAME_FOREIGN_KEY,
                audioSessionID,
                FenrelorDbContract.AudioFile.COLUMN_NAME_TIMELINE_POS), null);
    }

    /**
     * Removes a file row, or resets it when it is the session's template. The row must exist: if
     * the cursor is empty, getLong throws CursorIndexOutOfBoundsException. Example: session 5 has
     * initial_file 12; deleteAudioFile(12) keeps row 12 with timeline_pos 0, start 0 and end -1,
     * which hides it from the end >= 0 queries, while deleteAudioFile(13) deletes row 13.
     */
    public void deleteAudioFile(long fileID) {
        SQLiteDatabase db = this.getWritableDatabase();

        // get audiofile session
        Cursor c = getAudioFile(fileID);
        c.moveToFirst();
        // The session id is needed to look up which file that session uses as its template.
        long audioSessionID = c.getLong(c.getColumnIndex(FenrelorDbContract.AudioFile.COLUMN_NAME_FOREIGN_KEY));
        c.close();

        // check whether we have to reset the template row referenced in
        // audiosession.initial_file
        // => set start = 0, end = -1 instead of deleting it
        long initialSessionFile = getAudioSessionColumnLong(
                audioSessionID,
                FenrelorDbContract.AudioSession.COLUMN_NAME_INITIAL_FILE);
        if(initialSessionFile == fileID){
            ContentValues v = new ContentValues();
            v.put(FenrelorDbContract.AudioFile.COLUMN_NAME_TIMELINE_POS, 0);
            v.put(FenrelorDbContract.AudioFile.COLUMN_NAME_START, 0);
            v.put(FenrelorDbContract.AudioFile.COLUMN_NAME_END, -1);
            // fileID is 0 or more here, so saveAudioFile takes its update path and changes only
            // the three columns in v.
            saveAudioFile(v, fileID);
        } else {
            // Define 'where' part of query.
            String selection = FenrelorDbContract.AudioFile._ID + " LIKE ? ";
            // Specify arguments in placeholder order.
            String[] selectionArgs = {Long.toString(fileID)};
            // Issue SQL statement.
            db.delete(FenrelorDbContract.AudioFile.TABLE_NAME, selection, selectionArgs);
        }
    }

    /**
     * Counts the audiofile rows whose filename equals the argument, including a reset template
     * row. sqlEscapeString wraps the name in single quotes and doubles any quote inside it, so
     * a'b.wav becomes 'a''b.wav'. If the query throws, the stack trace is printed and 0 is
     * returned.
     */
    public long getReferencesForFilename(String filename) {
        SQLiteDatabase db = this.getReadableDatabase();

        // count the number of references for a certain filename.
        // useful to check whether we may delete the file on disk, or not
        long nrReferences;
        try {
            String sql = "SELECT COUNT(*) FROM %s WHERE %s=%s";

            nrReferences = DatabaseUtils.longForQuery(db,
                    String.format(Locale.ENGLISH, sql,
                            FenrelorDbContract.AudioFile.TABLE_NAME,
                            FenrelorDbContract.AudioFile.COLUMN_NAME_FILENAME,
                            DatabaseUtils.sqlEscapeString(filename)),
                    null);
        } catch (Exception e) {
            e.printStackTrace();
            nrReferences = 0;
        }

        return nrReferences;
    }

    /**
     * Same insert-or-update contract as saveAudioFile, applied to markers; the foreign key and
     * type must come in values.
     */
    public long saveMarker(ContentValues values, long markerID) {
        SQLiteDatabase db = this.getWritableDatabase();

        if (markerID < 0) {
            markerID = db.insert(
                    FenrelorDbContract.Marker.TABLE_NAME,
                    null,
                    values);
        } else {
            String selection = FenrelorDbContract.Marker._ID + " LIKE ?";
            String[] selectionArgs = { String.valueOf(markerID) };

            db.update(
                    FenrelorDbContract.Marker.TABLE_NAME,
                    values,
                    selection,
                    selectionArgs);
        }
        return markerID;
    }

    /**
     * Any volume_effect row attached to this marker is removed by the cascade.
     */
    public void deleteMarker(long markerID) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Define 'where' part of query.
        String selection =  FenrelorDbContract.Marker._ID + " LIKE ? ";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { Long.toString(markerID) };
        // Issue SQL statement.
        db.delete(FenrelorDbContract.Marker.TABLE_NAME, selection, selectionArgs);
    }

    public Cursor getMarker(long markerID) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM %s WHERE %s=%d";
        return db.rawQuery(String.format(Locale.ENGLISH, query,
                FenrelorDbContract.Marker.TABLE_NAME,
                FenrelorDbContract.Marker._ID,
                markerID), null);
    }

    /**
     * Markers of one type in one session, earliest start first.
     */
    public Cursor getMarkers(long audioSessionID, int markerType) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM %s WHERE %s=%d AND %s=%d ORDER BY %s ASC";
        return db.rawQuery(String.format(Locale.ENGLISH, query,
                FenrelorDbContract.Marker.TABLE_NAME,
                FenrelorDbContract.Marker.COLUMN_NAME_FOREIGN_KEY,
                audioSessionID,
                FenrelorDbContract.Marker.COLUMN_NAME_TYPE,
                markerType,
                FenrelorDbContract.Marker.COLUMN_NAME_START), null);
    }

    public Cursor getAllMarkers(long audioSessionID) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM %s WHERE %s=%d ORDER BY %s ASC";
        return db.rawQuery(String.format(Locale.ENGLISH, query,
                FenrelorDbContract.Marker.TABLE_NAME,
                FenrelorDbContract.Marker.COLUMN_NAME_FOREIGN_KEY,
                audioSessionID,
                FenrelorDbContract.Marker.COLUMN_NAME_START), null);
    }

    /**
     * Same filter as getMarkers, but sorted by start descending, so the first row has the greatest
     * start.
     */
    public Cursor getMarkersBackward(long audioSessionID, int markerType) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM %s WHERE %s=%d AND %s=%d ORDER BY %s DESC";
        return db.rawQuery(String.format(Locale.ENGLISH, query,
                FenrelorDbContract.Marker.TABLE_NAME,
                FenrelorDbContract.Marker.COLUMN_NAME_FOREIGN_KEY,
                audioSessionID,
                FenrelorDbContract.Marker.COLUMN_NAME_TYPE,
                markerType,
                FenrelorDbContract.Marker.COLUMN_NAME_START), null);
    }

    /**
     * Returns one cursor in which markers and finished audio files share the columns table_name,
     * _id, type, title, start and end. In a UNION the first SELECT names the result columns, so
     * the file SELECT's columns must line up with the marker SELECT by position.
     */
    public Cursor getAllMarkersAndFiles(long audioSessionID){
        /* this method returns the real markers together with markers generated from
        *  the audiofile table; unfinished audiofiles (negative end) are skipped */
        SQLiteDatabase db = this.getReadableDatabase();
        // The literal table_name column tells readers of the cursor which table each row came
        // from.
        String queryMarkers = "SELECT '%s' AS %s, %s, %s, %s, %s, %s FROM %s WHERE %s=%d";
        queryMarkers = String.format(Locale.ENGLISH, queryMarkers,
                FenrelorDbContract.Marker.TABLE_NAME,
                "table_name",
                FenrelorDbContract.Marker._ID,
                FenrelorDbContract.Marker.COLUMN_NAME_TYPE,
                FenrelorDbContract.Marker.COLUMN_NAME_TITLE,
                FenrelorDbContract.Marker.COLUMN_NAME_START,
                FenrelorDbContract.Marker.COLUMN_NAME_END,
                FenrelorDbContract.Marker.TABLE_NAME,
                FenrelorDbContract.Marker.COLUMN_NAME_FOREIGN_KEY,
                audioSessionID);

        /* files become markers starting at timeline_pos and ending at
        *  timeline_pos + (end - start) */
        String queryFiles = "SELECT '%s' AS %s, %s, '%s' AS %s, %s, %s AS %s," +
                " (%s + (%s - %s)) AS %s" +
                " FROM %s WHERE %s=%d AND %s>=0";

        // The 16 arguments must follow the placeholders in order; a swap silently changes the SQL.
        // A file with timeline_pos 1000, start 200 and end 700 becomes a selection marker from
        // 1000 to 1500, titled with its filename.
        queryFiles = String.format(Locale.ENGLISH, queryFiles,
                FenrelorDbContract.AudioFile.TABLE_NAME,
                "table_name",
                FenrelorDbContract.AudioFile._ID,
                FenrelorDbContract.Marker.TYPE_SELECTION,
                FenrelorDbContract.Marker.COLUMN_NAME_TYPE,
                FenrelorDbContract.AudioFile.COLUMN_NAME_FILENAME,
                FenrelorDbContract.AudioFile.COLUMN_NAME_TIMELINE_POS,
                FenrelorDbContract.Marker.COLUMN_NAME_START,
                FenrelorDbContract.AudioFile.COLUMN_NAME_TIMELINE_POS,
                FenrelorDbContract.AudioFile.COLUMN_NAME_END,
                FenrelorDbContract.AudioFile.COLUMN_NAME_START,
                FenrelorDbContract.Marker.COLUMN_NAME_END,
                FenrelorDbContract.AudioFile.TABLE_NAME,
                FenrelorDbContract.AudioFile.COLUMN_NAME_FOREIGN_KEY,
                audioSessionID,
                FenrelorDbContract.AudioFile.COLUMN_NAME_END);
        // ORDER BY applies to the whole union. At equal start, table_name sorts "audiofile" before
        // "marker", so a file row comes ahead of a marker at the same position.
        String query = "%s UNION ALL %s ORDER BY %s ASC, %s ASC";
        query = String.format(Locale.ENGLISH, query,
                queryMarkers,
                queryFiles,
                FenrelorDbContract.Marker.COLUMN_NAME_START,
                "table_name");
        return db.rawQuery(query, null);
    }

    /**
     * Returns the same columns and order as getAllMarkersAndFiles, so code that reads one cursor
     * can read the other.
     */
    public Cursor getAllFilesForMarkerAdapter(long audioSessionID) {
        // This method is for usage in the adapter for the markers list view.
        // Only files are returned, represented as markers; the marker part
        // selects session -1 and therefore only supplies the column layout
        SQLiteDatabase db = this.getReadableDatabase();
        // The marker part hard-codes -1 and has no %d, so only nine arguments follow.
        String queryMarkers = "SELECT '%s' AS %s, %s, %s, %s, %s, %s FROM %s WHERE %s=-1";
        queryMarkers = String.format(Locale.ENGLISH, queryMarkers,
                FenrelorDbContract.Marker.TABLE_NAME,
                "table_name",
                FenrelorDbContract.Marker._ID,
                FenrelorDbContract.Marker.COLUMN_NAME_TYPE,
                FenrelorDbContract.Marker.COLUMN_NAME_TITLE,
                FenrelorDbContract.Marker.COLUMN_NAME_START,
                FenrelorDbContract.Marker.COLUMN_NAME_END,
                FenrelorDbContract.Marker.TABLE_NAME,
                FenrelorDbContract.Marker.COLUMN_NAME_FOREIGN_KEY);
        String queryFiles = "SELECT '%s' AS %s, %s, '%s' AS %s, %s, %s AS %s," +
                " (%s + (%s - %s)) AS %s" +
                " FROM %s WHERE %s=%d AND %s>=0";
        // Same file-to-marker mapping as in getAllMarkersAndFiles, with end computed as
        // timeline_pos + (end - start).
        queryFiles = String.format(Locale.ENGLISH, queryFiles,
                FenrelorDbContract.AudioFile.TABLE_NAME,
                "table_name",
                FenrelorDbContract.AudioFile._ID,
                FenrelorDbContract.Marker.TYPE_SELECTION,
                FenrelorDbContract.Marker.COLUMN_NAME_TYPE,
                FenrelorDbContract.AudioFile.COLUMN_NAME_FILENAME,
                FenrelorDbContract.AudioFile.COLUMN_NAME_TIMELINE_POS,
                FenrelorDbContract.Marker.COLUMN_NAME_START,
                FenrelorDbContract.AudioFile.COLUMN_NAME_TIMELINE_POS,
                FenrelorDbContract.AudioFile.COLUMN_NAME_END,
                FenrelorDbContract.AudioFile.COLUMN_NAME_START,
                FenrelorDbContract.Marker.COLUMN_NAME_END,
                FenrelorDbContract.AudioFile.TABLE_NAME,
                FenrelorDbContract.AudioFile.COLUMN_NAME_FOREIGN_KEY,
                audioSessionID,
                FenrelorDbContract.AudioFile.COLUMN_NAME_END);
        String query = "%s UNION ALL %s ORDER BY %s ASC, %s ASC";
        query = String.format(Locale.ENGLISH, query,
                queryMarkers,
                queryFiles,
                FenrelorDbContract.Marker.COLUMN_NAME_START,
                "table_name");
        return db.rawQuery(query, null);
    }

    /**
     * COUNT(*) returns a single row, 0 when nothing matches; the result is cast to int, and any
     * exception leaves the count at 0.
     */
    public int getNrMarkers(long audioSessionID, int markerType) {
        SQLiteDatabase db = this.getReadableDatabase();
        int nrMarkers = 0;
        try {
            String query = "SELECT COUNT(*) FROM %s WHERE %s=%d AND %s=%d";
            nrMarkers = (int) DatabaseUtils.longForQuery(db, String.format(Locale.ENGLISH, query,
                    FenrelorDbContract.Marker.TABLE_NAME,
                    FenrelorDbContract.Marker.COLUMN_NAME_FOREIGN_KEY,
                    audioSessionID,
                    FenrelorDbContract.Marker.COLUMN_NAME_TYPE,
                    markerType), null);
        } catch (Exception e) {
            // do nothing, no markers added
        }

        return nrMarkers;
    }

    /**
     * Upserts the effect for a selection marker: the first row whose selection_id matches is
     * updated, and otherwise a new row is inserted. selectionID is used only for the lookup, so on
     * insert the caller's values must hold selection_id. Example: the first call for selection 9
     * inserts and returns the new _id; a second call for 9 updates that row and returns the same
     * _id.
     */
    public long saveVolumeEffect(ContentValues values, long selectionID) {
        // only one volume effect is kept per selection
        SQLiteDatabase db = this.getWritableDatabase();
        long effectID = -1;

        // check whether we already have a effect for this selection
        String query = "SELECT * FROM %s WHERE %s=%d";
        Cursor c = db.rawQuery(String.format(Locale.ENGLISH, query,
                FenrelorDbContract.VolumeEffect.TABLE_NAME,
                FenrelorDbContract.VolumeEffect.COLUMN_NAME_FOREIGN_KEY,
                selectionID), null);
        c.moveToFirst();
        // The _ID is read only when the cursor has a row; with no row, effectID stays -1 and
        // selects the insert branch.
        if(c.getCount() >= 1)
            effectID = c.getLong(c.getColumnIndexOrThrow(FenrelorDbContract.VolumeEffect._ID));
        c.close();

        // fill concrete row in table volume_effect or insert new one
        if (effectID < 0) {
            effectID = db.insert(
                    FenrelorDbContract.VolumeEffect.TABLE_NAME,
                    null,
                    values);
        } else {
            String selection = FenrelorDbContract.VolumeEffect._ID + " LIKE ?";
            String[] selectionArgs = { String.valueOf(effectID) };

            db.update(
                    FenrelorDbContract.VolumeEffect.TABLE_NAME,
                    values,
                    selection,
                    selectionArgs);
        }
        return effectID;
    }

    /**
     * Returns the effect rows for a selection marker; saveVolumeEffect keeps them to one in normal
     * use.
     */
    public Cursor getVolumeEffect(long selectionID){
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM %s WHERE %s=%d";
        return db.rawQuery(String.format(Locale.ENGLISH, query,
                FenrelorDbContract.VolumeEffect.TABLE_NAME,
                FenrelorDbContract.VolumeEffect.COLUMN_NAME_FOREIGN_KEY,
                selectionID), null);
    }

    /**
     * Reads only the first matching row. Examples: activated 1 with gains 0 and -3 gives true;
     * activated 1 with both gains 0 gives false; activated 0 gives false whatever the gains.
     */
    public boolean haveVolumeEffect(long selectionID){
        /* consider effect only if:
         *  - existing as row in table
         *  - attribute activated > 0
         *  - at least one (start|end)gain different from 0 */
        boolean haveActiveEffect = false;
        Cursor c = getVolumeEffect(selectionID);
        c.moveToFirst();
        if(c.getCount() >= 1){
            haveActiveEffect = c.getInt(c.getColumnIndexOrThrow(
                    FenrelorDbContract.VolumeEffect.COLUMN_NAME_ACTIVATED)) >= 1;
            if(haveActiveEffect){
                float cStartGain = c.getFloat(c.getColumnIndexOrThrow(
                        FenrelorDbContract.VolumeEffect.COLUMN_NAME_STARTGAIN));
                float cEndGain = c.getFloat(c.getColumnIndexOrThrow(
                        FenrelorDbContract.VolumeEffect.COLUMN_NAME_ENDGAIN));
                // A gain of 0 in both fields has no audible effect, so such a row is treated as
                // absent.
                haveActiveEffect = (cStartGain != 0 || cEndGain != 0);
            }
        }
        c.close();
        return haveActiveEffect;
    }
}
