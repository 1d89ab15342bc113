package in.ubee.private_;

import android.content.Context;
import android.database.Cursor;

/**
 * Error store whose records carry the error text with spaces and tabs as underscores and the
 * stack trace on one line.
 */
class ErrorDatabase extends BaseErrorDatabase {

    ErrorDatabase(Context context, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        super(context, "ubee_errors.db", uncaughtExceptionHandler);
    }

    @Override
    protected String formatErrorRow(Context context, Cursor cursor) {
        return formatRow(cursor, "sdk_error", replaceWhitespace(cursor.getString(cursor.getColumnIndex("error"))));
    }
}
