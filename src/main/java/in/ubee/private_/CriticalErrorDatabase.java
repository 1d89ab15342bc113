package in.ubee.private_;

import android.content.Context;
import android.database.Cursor;

/**
 * Error store whose records keep the error text and the multi-line stack trace as stored.
 */
class CriticalErrorDatabase extends BaseErrorDatabase {

    CriticalErrorDatabase(Context context, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        super(context, "ubee_critical_errors.db", uncaughtExceptionHandler);
    }

    @Override
    protected String formatErrorRow(Context context, Cursor cursor) {
        return formatRow(cursor, "sdk_critical_error", cursor.getString(cursor.getColumnIndex("error")));
    }
}
