/*
 * Stores per-ad analytics in two SQLite tables: one row per ad in analytics, plus event rows tied
 * to it through analytics_id and an event key. insertAnalytic creates the row and returns its id.
 * upsertAnalytic and saveEvent then fill in columns and events under that id. getAnalytics turns
 * each row and its events into one flat JSON string, paired with its id so the caller can later
 * pass those ids to deleteAnalytics. trimAnalytics caps the store at 1000 rows. Every database
 * method is synchronized on the instance, and each success path pairs openDatabase with
 * releaseDatabase.
 */
package in.ubee.private_;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import in.ubee.api.UbeeOptions;
import in.ubee.api.profile.DeviceProfile;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

import org.json.JSONObject;

class AnalyticsDatabase extends AutoCloseDatabaseHelper {

    private static final String logTag = LogTags.forClass(AnalyticsDatabase.class);

    AnalyticsDatabase(Context context, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        // Schema version 2 is passed to the helper; changing it runs onUpgrade, which drops both
        // tables with any unsent records.
        super(context, "inlocomedia_oehkxth.db", null, 2, uncaughtExceptionHandler);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Every column except _id is nullable, and getAnalytics leaves null columns out of the
            // JSON; dev holds 1 only for development builds.
            String analyticsTable = "CREATE TABLE analytics(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "timestamp INTEGER, " +
                    "ad_id TEXT, " +
                    "ad_type TEXT, " +
                    "request_agent TEXT, " +
                    "connection_type INTEGER, " +
                    "mobile_connection_type INTEGER, " +
                    "dev INTEGER); ";

            // analytics_id is TEXT, so a long id written here is stored as text, and queries match
            // it by binding String.valueOf(id).
            String eventTable = "CREATE TABLE event(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "analytics_id TEXT NOT NULL, " +
                    "key TEXT NOT NULL, " +
                    "triggered INTEGER, " +
                    "duration TEXT, " +
                    "ad_error TEXT, " +
                    "error_message TEXT); ";

            db.execSQL(analyticsTable);
            db.execSQL(eventTable);

        }
        catch (Throwable throwable) {

            // Failures are passed to the helper's handleError instead of being thrown out of the
            // SQLite callback.
            handleError(throwable);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        try {

            // Both tables are dropped and rebuilt instead of migrated, so any version change
            // discards all stored analytics and events.
            db.execSQL("DROP TABLE IF EXISTS analytics");
            db.execSQL("DROP TABLE IF EXISTS event");
            onCreate(db);
        }
        catch (Throwable throwable) {

            handleError(throwable);
        }
    }

    /**
     * Runs synchronously and returns the new row id, or -1 on failure; callers then use that id
     * for every setter and event.
     */
    synchronized long insertAnalytic(Context context) {

        ContentValues contentValues = new ContentValues();

        contentValues.put("timestamp", System.currentTimeMillis());

        // The dev column is set only in development; elsewhere it stays null and no "dev" key is
        // emitted.
        if (UbeeOptions.getInstance(context).isDevelopmentEnvironment())
            contentValues.put("dev", 1);

        // The -1 id makes saveAnalytic insert instead of update.
        return saveAnalytic(-1, contentValues);
    }

    synchronized long upsertAnalytic(long analyticId, ContentValues contentValues) {

        return saveAnalytic(analyticId, contentValues);
    }

    /**
     * With id -1 it inserts and returns the new row id, or -1 if the insert fails. Otherwise it
     * updates that row and returns the same id, or -1 when no row matches. For example, an id
     * already removed by trimAnalytics updates zero rows, returns -1 and writes nothing.
     */
    private synchronized long saveAnalytic(long analyticId, ContentValues contentValues) {
        try {
            SQLiteDatabase db = openDatabase();

            if (db == null)
                return -1;

            if (analyticId == -1)
                analyticId = db.insert("analytics", null, contentValues);

            else if (db.update("analytics",
                    contentValues,
                    "_id=?",
                    new String[]{String.valueOf(analyticId)}) == 0)
                analyticId = -1;

            releaseDatabase();

            return analyticId;
        }
        catch (Throwable throwable) {

            // Only the statements after openDatabase throw, so the database is held here.
            releaseDatabase();
            handleError(throwable);

            return -1;
        }
    }

    /**
     * Keeps at most one event row per analyticId and key pair. A later call with the same key
     * updates that row, so a "json" duration followed by a "json" error end up merged in one row.
     * Returns false when the database is unavailable or the write fails.
     */
    synchronized boolean saveEvent(long analyticId, String eventKey, ContentValues contentValues) {

        Cursor cursor = null;
        try {
            boolean result;

            SQLiteDatabase db = openDatabase();

            if (db == null)
                return false;

            cursor = db.query("event",
                    new String[]{"_id"},
                    "analytics_id=? AND key=?",
                    new String[]{String.valueOf(analyticId), eventKey},
                    null,
                    null,
                    null);

            // Only the first matching row is used, because the insert path below never creates a
            // second row for the same pair.
            if (cursor.moveToNext()) {

                long eventId = cursor.getLong(0);

                result = db.update("event", contentValues, "_id=?", new String[] {String.valueOf(eventId)}) > 0;
            }
            else {
                // analytics_id and key are added only on insert; the update path leaves them as
                // stored.
                contentValues.put("analytics_id", analyticId);
                contentValues.put("key", eventKey);

                // insert returns -1 on failure, so any real row id counts as success.
                result = db.insert("event", null, contentValues) > -1;
            }

            cursor.close();

            releaseDatabase();

            return result;
        }
        catch (Throwable throwable) {

            // As in saveAnalytic, the database is held here.
            if (cursor != null)
                cursor.close();
            releaseDatabase();
            handleError(throwable);

            return false;
        }
    }

    /**
     * The ids are joined into an IN list. For example, [3, 5] gives "DELETE FROM analytics WHERE
     * _id IN (3, 5);" and the matching event delete.
     */
    synchronized void deleteAnalytics(List<Long> analyticIds) {
        try {
            SQLiteDatabase db = openDatabase();

            if (db == null)
                return;

            String deletedIds = TextUtils.join(", ", analyticIds);

            String deleteAnalyticsStatement = String.format("DELETE FROM %s WHERE %s IN (%s);", "analytics", "_id", deletedIds);
            String deleteEventStatement = String.format("DELETE FROM %s WHERE %s IN (%s);", "event", "analytics_id", deletedIds);

            db.execSQL(deleteAnalyticsStatement);
            db.execSQL(deleteEventStatement);

            releaseDatabase();
        }
        catch (Throwable throwable) {

            handleError(throwable);
        }
    }

    /**
     * Counts the rows and removes the oldest by timestamp beyond 1000. For example, 1205 rows
     * deletes the 205 earliest.
     */
    synchronized void trimAnalytics() {
        try {
            SQLiteDatabase db = openDatabase();

            if (db == null)
                return;

            long dbSize = DatabaseUtils.queryNumEntries(db, "analytics");

            // Keeps only the newest 1000 analytics entries and their events
            if (dbSize > 1000) {
                String subQuery = "SELECT _id FROM analytics ORDER BY timestamp ASC LIMIT " + (dbSize - 1000);
                String deleteQuery = "DELETE FROM %s WHERE %s IN (" + subQuery + ");";

                // Events go first because the subquery reads analytics. Deleting analytics first
                // would make the event delete pick the next-oldest ids and leave the removed rows'
                // events behind.
                db.execSQL(String.format(deleteQuery, "event", "analytics_id"));
                db.execSQL(String.format(deleteQuery, "analytics", "_id"));
            }

            releaseDatabase();
        }
        catch (Throwable throwable) {

            handleError(throwable);
        }
    }

    @SuppressLint("SimpleDateFormat")
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    static {

        // UTC makes the literal 'Z' in the pattern accurate.
        dateFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
    }

    @Nullable
    synchronized IdAndValueList<String> getAnalytics(@NonNull Context context, int count) {

        SQLiteDatabase db;
        try {

            db = openDatabase();

            if (db == null)
                return null;

            Cursor cursor = db.query("analytics",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    count > 0 ? String.valueOf(count) : null);

            IdAndValueList<String> records = new IdAndValueList<>();

            int idIndex = cursor.getColumnIndex("_id");
            int timestampIndex = cursor.getColumnIndex("timestamp");
            int adIdIndex = cursor.getColumnIndex("ad_id");
            int adTypeIndex = cursor.getColumnIndex("ad_type");
            int requestAgentIndex = cursor.getColumnIndex("request_agent");
            int connectionTypeIndex = cursor.getColumnIndex("connection_type");
            int mobileConnectionTypeIndex = cursor.getColumnIndex("mobile_connection_type");
            int devIndex = cursor.getColumnIndex("dev");

            // The package name and app key are read once and written into every record.
            String packageName = DeviceProfile.getPackageName(context);
            String appId = UbeeOptions.getInstance(context).getAdsKey();

            while (cursor.moveToNext()) {

                JSONObject analyticEntity = new JSONObject();
                // These fields are the same on every record; only the date varies, taken from the
                // stored timestamp.
                analyticEntity.put("type", "sdk_analytics");
                analyticEntity.put("@version", 2);
                analyticEntity.put("date", dateFormat.format(new Date(cursor.getLong(timestampIndex))));
                analyticEntity.put("device_model", Build.MODEL);
                analyticEntity.put("sdk_version_code", 10800);
                analyticEntity.put("os", "android");
                analyticEntity.put("os_version", Build.VERSION.RELEASE);
                analyticEntity.put("app_package_name", packageName);
                analyticEntity.put("app_id", appId);

                // Each nullable column is emitted only when set, under a JSON key that may differ
                // from the column name, such as ad_id becoming mad_id.
                if (!cursor.isNull(adIdIndex))
                    analyticEntity.put("mad_id", cursor.getString(adIdIndex));

                if (!cursor.isNull(adTypeIndex))
                    analyticEntity.put("ad_type", cursor.getString(adTypeIndex));

                if (!cursor.isNull(requestAgentIndex))
                    analyticEntity.put("req_agent", cursor.getString(requestAgentIndex));

                if (!cursor.isNull(connectionTypeIndex))
                    analyticEntity.put("con", cursor.getInt(connectionTypeIndex));

                if (!cursor.isNull(mobileConnectionTypeIndex))
                    analyticEntity.put("mob_con_type", cursor.getInt(mobileConnectionTypeIndex));

                // Any non-null dev value becomes the boolean true.
                if (!cursor.isNull(devIndex))
                    analyticEntity.put("dev", true);

                long analyticId = cursor.getLong(idIndex);

                // Event fields go into the same object, so one upload record covers the ad and all
                // its events.
                appendEvents(db, analyticId, analyticEntity);

                // The row id is kept beside the JSON so the caller can delete exactly the rows it
                // sent.
                records.add(analyticId, analyticEntity.toString());
            }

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
     * Flattens each event row into keys prefixed with the event key and "_". For example, key
     * "click" with triggered 1 adds "click_fired": true, and key "json" with duration 350 adds
     * "json_duration": 350. A failure here goes to handleError, and the record is still added with
     * whatever fields were set.
     */
    private void appendEvents(SQLiteDatabase db, long analyticId, JSONObject analyticEntity) {

        try {

            Cursor cursor = db.query("event",
                    null,
                    "analytics_id=?",
                    new String[]{String.valueOf(analyticId)},
                    null,
                    null,
                    null);

            int keyIndex = cursor.getColumnIndex("key");
            int triggeredIndex = cursor.getColumnIndex("triggered");
            int durationIndex = cursor.getColumnIndex("duration");
            int adErrorIndex = cursor.getColumnIndex("ad_error");
            int errorMessageIndex = cursor.getColumnIndex("error_message");

            while (cursor.moveToNext()) {
                // Rows without a key are skipped because every field name is built from it.
                if (cursor.isNull(keyIndex))
                    continue;

                String key = cursor.getString(keyIndex) + "_";

                // Only triggered == 1 produces a "fired" field; 0 or null adds nothing.
                if (!cursor.isNull(triggeredIndex) && cursor.getInt(triggeredIndex) == 1)
                    analyticEntity.put(key + "fired", true);

                if (!cursor.isNull(durationIndex))
                    analyticEntity.put(key + "duration", cursor.getLong(durationIndex));

                if (!cursor.isNull(adErrorIndex))
                    analyticEntity.put(key + "ad_error", cursor.getString(adErrorIndex));

                if (!cursor.isNull(errorMessageIndex))
                    analyticEntity.put(key + "error_msg", cursor.getString(errorMessageIndex));
            }

            cursor.close();
        }
        catch (Throwable throwable) {

            handleError(throwable);
        }
    }
}
