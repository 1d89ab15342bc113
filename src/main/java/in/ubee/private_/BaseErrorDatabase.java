/*
 * Base for SQLite stores holding one error table: date, tag, message, stack trace and dev flag, at
 * schema version 3. Subclasses choose the file name and how each row becomes a JSON string,
 * usually through formatRow. insertError adds rows. getErrors returns id and JSON pairs for
 * upload, after which deleteErrors removes those ids. trimErrors keeps the newest 1000 rows by id.
 * Each method does nothing when enabled is false.
 */
package in.ubee.private_;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import in.ubee.api.UbeeOptions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

abstract class BaseErrorDatabase extends AutoCloseDatabaseHelper {

    private static final String logTag = LogTags.forClass(BaseErrorDatabase.class);

    /**
     * Checked at the top of every method; when false they return -1, null or nothing.
     */
    private boolean enabled = true;

    protected BaseErrorDatabase(Context context, String name, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        // Schema version 3; a version change runs onUpgrade, which drops all stored errors.
        super(context, name, null, 3, uncaughtExceptionHandler);
    }

    public void onCreate(SQLiteDatabase db) {

        if (!enabled)
            return;

        try {
            String errorTableQuery = "CREATE TABLE error(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "date INTEGER, " +
                    "tag TEXT, " +
                    "error TEXT, " +
                    "stacktrace TEXT, " +
                    "dev INTEGER);";

            db.execSQL(errorTableQuery);
        }
        catch (Throwable throwable) {

            handleError(throwable);
        }
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (!enabled)
            return;

        try {
            // The table is dropped and rebuilt, not migrated.
            db.execSQL("DROP TABLE IF EXISTS error");
            onCreate(db);
        }
        catch (Throwable throwable) {

            handleError(throwable);
        }
    }

    /**
     * Values are built before the database opens. Returns the new row id, or -1 when disabled,
     * when the database is unavailable or when the insert fails.
     */
    synchronized long insertError(Context context, String tag, String message, String stacktrace) {

        if (!enabled)
            return -1;

        try {
            ContentValues contentValues = new ContentValues();

            contentValues.put("date", System.currentTimeMillis());
            contentValues.put("tag", tag);
            contentValues.put("error", message);
            contentValues.put("stacktrace", stacktrace);

            // dev is set only in development and otherwise stays null, which formatRow relies on.
            if (UbeeOptions.getInstance(context).isDevelopmentEnvironment())
                contentValues.put("dev", 1);

            SQLiteDatabase db = openDatabase();

            if (db == null)
                return -1;

            long rowId = db.insert("error", null, contentValues);

            releaseDatabase();

            return rowId;
        }
        catch (Throwable throwable) {
            handleError(throwable);

            return -1;
        }
    }

    @Nullable
    synchronized IdAndValueList<String> fetchErrors(Context context) {

        // A limit of -1 fetches every row.
        return getErrors(context, -1);
    }

    @Nullable
    synchronized IdAndValueList<String> getErrors(Context context, int limit) {

        if (!enabled)
            return null;

        try {
            SQLiteDatabase db = openDatabase();

            // Unlike the other methods, a null database is passed to SdkHelper.checkNotNull
            // instead of returning early.
            SdkHelper.checkNotNull(db, "Analytics Database");

            Cursor cursor = db.query("error",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    limit > 0 ? String.valueOf(limit) : null);

            IdAndValueList<String> records = new IdAndValueList<>();

            int idIndex = cursor.getColumnIndex("_id");

            // Each row's JSON comes from the subclass while the cursor sits on that row.
            while (cursor.moveToNext())
                records.add(cursor.getLong(idIndex), formatErrorRow(context, cursor));

            cursor.close();

            releaseDatabase();

            return records;
        }
        catch (Throwable throwable) {

            handleError(throwable);

            return null;
        }
    }

    /**
     * Called with the cursor on the current row; moving it would make getErrors skip rows.
     */
    protected abstract String formatErrorRow(Context context, Cursor cursor);

    /**
     * The row under the cursor as a JSON record of the given type, with the date in UTC as the
     * analytics records have it. "dev" is present only for rows written in development.
     */
    protected static String formatRow(Cursor cursor, String type, String error) {
        // A new formatter on every call, with a fixed Locale.US and UTC, so the static method
        // shares no formatter state.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Map<String, Object> record = new LinkedHashMap<>();
        record.put("type", type);
        record.put("date", dateFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("date")))));
        record.put("tag", cursor.getString(cursor.getColumnIndex("tag")));
        record.put("error", error);
        record.put("stacktrace", cursor.getString(cursor.getColumnIndex("stacktrace")));

        if (!cursor.isNull(cursor.getColumnIndex("dev")))
            record.put("dev", true);

        // A null column is written as JSON null.
        return new JSONObject(record).toString();
    }

    synchronized void deleteErrors(List<Long> errorIds) {

        if (!enabled)
            return;

        try {
            SQLiteDatabase db = openDatabase();

            if (db == null)
                return;

            // For example, [4, 9] gives "DELETE FROM error WHERE _id IN (4, 9);".
            String deleteErrorStatement = String.format("DELETE FROM %s WHERE %s IN (%s);", "error", "_id", TextUtils.join(", ", errorIds));

            db.execSQL(deleteErrorStatement);

            releaseDatabase();
        }
        catch (Throwable throwable) {

            handleError(throwable);
        }
    }

    synchronized void trimErrors() {

        if (!enabled)
            return;

        try {
            SQLiteDatabase db = openDatabase();

            if (db == null)
                return;

            long dbSize = DatabaseUtils.queryNumEntries(db, "error");

            // Keeps only the newest 1000 error entries
            if (dbSize > 1000) {
                // The oldest rows are those with the lowest AUTOINCREMENT ids. With 1003 rows, the
                // three lowest ids are deleted.
                String subQuery = "SELECT _id FROM error ORDER BY _id ASC LIMIT " + (dbSize - 1000);

                db.execSQL(String.format("DELETE FROM %s WHERE %s IN (%s);", "error", "_id", subQuery));
            }

            releaseDatabase();
        }
        catch (Throwable throwable) {

            handleError(throwable);
        }
    }

    protected static String replaceWhitespace(String message) {

        // Turns spaces and tabs into underscores, so "Out of memory" becomes "Out_of_memory";
        // newlines are left as they are.
        return message.replace(' ', '_').replace('\t', '_');
    }
}
