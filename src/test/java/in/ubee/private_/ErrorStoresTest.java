/*
 * Tests the three SQLite record stores on Robolectric's database. Error and critical-error records
 * are written, read back as JSON, trimmed and deleted. Analytics records gain events, are trimmed
 * together with their events, and are deleted. The helpers fill and count reach a store's database
 * directly through openDatabase and releaseDatabase, so a thousand rows can be staged in one
 * transaction without going through the store's own insert methods. After each test
 * UbeeOptions.newInstance is called again, which is the same call the error test makes before it
 * sets the development flag.
 */
package in.ubee.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import in.ubee.api.UbeeOptions;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorStoresTest {

    /**
     * The Robolectric application context, handed to every store and options call in the test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void wipeOptions() {
        UbeeOptions.newInstance(context);
    }

    /** Adds count rows of row straight to a table, with column = first, first + 1..., in one transaction. */
    private static void fill(AutoCloseDatabaseHelper store, String table, ContentValues row, String column, long first,
                             int count) {
        SQLiteDatabase db = store.openDatabase();
        // All count inserts share one transaction, and the database is released only after the
        // transaction has ended.
        db.beginTransaction();
        for (int i = 0; i < count; i++) {
            // A fresh copy for each row leaves the caller's row untouched, so only column changes
            // from row to row. For example, first 0 and count 1000 give 0 to 999.
            ContentValues values = new ContentValues(row);
            values.put(column, first + i);
            db.insert(table, null, values);
        }
        // Without this mark, endTransaction rolls back every insert made in the loop.
        db.setTransactionSuccessful();
        db.endTransaction();
        store.releaseDatabase();
    }

    private static long count(AutoCloseDatabaseHelper store, String table) {
        // Each openDatabase is paired with a releaseDatabase, here right after counting.
        long count = DatabaseUtils.queryNumEntries(store.openDatabase(), table);
        store.releaseDatabase();
        return count;
    }

    @Test
    public void errorRecordsAreWrittenReadTrimmedAndDeleted() throws Exception {
        // The flag is set before the inserts, and the records then read "dev" as true.
        UbeeOptions.newInstance(context).setDevelopmentEnvironment(true);
        ErrorDatabase errors = new ErrorDatabase(context, null);
        CriticalErrorDatabase critical = new CriticalErrorDatabase(context, null);
        // The plain store turns the spaces and the tab of "bad input\there" into underscores,
        // giving "bad_input_here". The critical store keeps the message and the newline-and-tab
        // stack trace as they were given.
        errors.insertError(context, "Tag", "bad input\there", "at a() at b()");
        critical.insertError(context, "Tag", "bad input", "at a()\n\tat b()");

        JSONObject error = new JSONObject(errors.fetchErrors(context).getValues().get(0));
        assertEquals("sdk_error", error.getString("type"));
        assertEquals("Tag", error.getString("tag"));
        assertEquals("bad_input_here", error.getString("error"));
        assertEquals("at a() at b()", error.getString("stacktrace"));
        // The date must be ISO 8601 UTC with milliseconds and a trailing Z.
        assertTrue(error.getString("date").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        assertTrue(error.getBoolean("dev"));
        JSONObject criticalError = new JSONObject(critical.fetchErrors(context).getValues().get(0));
        assertEquals("sdk_critical_error", criticalError.getString("type"));
        assertEquals("bad input", criticalError.getString("error"));
        assertEquals("at a()\n\tat b()", criticalError.getString("stacktrace"));

        ContentValues old = new ContentValues();
        old.put("error", "old");
        // These 1000 rows, holding 0 to 999 in the date column, join the one real error, making
        // 1001. The trim leaves 1000, and the row holding date 0 is still among them, so the trim
        // did not drop the lowest date.
        fill(errors, "error", old, "date", 0, 1000);
        errors.trimErrors();
        List<String> kept = errors.fetchErrors(context).getValues();
        assertEquals(1000, kept.size());
        assertEquals("1970-01-01T00:00:00.000Z", new JSONObject(kept.get(0)).getString("date")); // the oldest went

        // The ids come from a fresh fetch, so every stored record is deleted.
        errors.deleteErrors(errors.fetchErrors(context).getIds());
        assertTrue(errors.fetchErrors(context).isEmpty());
    }

    @Test
    public void analyticsRecordsAreWrittenReadTrimmedAndDeleted() throws Exception {
        AnalyticsDatabase analytics = new AnalyticsDatabase(context, null);
        // The returned id is the key that later events attach to.
        long id = analytics.insertAnalytic(context);
        ContentValues click = new ContentValues();
        click.put("triggered", 1);
        // Event columns appear in the record's JSON under the event name: triggered 1 reads back
        // as click_fired true.
        assertTrue(analytics.saveEvent(id, "click", click));
        ContentValues clickError = new ContentValues();
        clickError.put("ad_error", "timeout");
        // The second save of the same event adds ad_error, which reads back as click_ad_error.
        assertTrue(analytics.saveEvent(id, "click", clickError));

        // A second save of the same event adds to its row.
        JSONObject record = new JSONObject(analytics.getAnalytics(context, 0).getValues().get(0));
        assertTrue(record.getBoolean("click_fired"));
        assertEquals("timeout", record.getString("click_ad_error"));

        // 1000 newer records: the oldest one, with its event, is trimmed.
        fill(analytics, "analytics", new ContentValues(), "timestamp", System.currentTimeMillis() + 1000, 1000);
        analytics.trimAnalytics();
        assertEquals(1000, count(analytics, "analytics"));
        assertEquals(0, count(analytics, "event"));

        long newest = analytics.insertAnalytic(context);
        assertTrue(analytics.saveEvent(newest, "click", click));
        // Deleting the newest record also removes its event, which brings both counts back.
        analytics.deleteAnalytics(Collections.singletonList(newest));
        assertEquals(1000, count(analytics, "analytics"));
        assertEquals(0, count(analytics, "event"));
    }
}
