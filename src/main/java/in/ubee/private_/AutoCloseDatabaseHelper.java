/*
 * Shares one writable SQLite database among callers and closes it after a quiet period. Each
 * openDatabase call counts one user, opens the database when the count goes from 0 to 1, and
 * restarts a close timer of getCloseDelaySeconds; releaseDatabase lowers the count. When the timer
 * fires, closeRunnable closes the database only if the count is zero, so every open must be paired
 * with a release. Failures are passed to an optional uncaught-exception handler instead of being
 * thrown.
 */
package in.ubee.private_;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AutoCloseDatabaseHelper extends SQLiteOpenHelper {
    private TimeoutTimer closeTimer;
    private SQLiteDatabase database;
    /**
     * Number of callers holding the database. openDatabase raises it, releaseDatabase lowers it,
     * and the close task reads it.
     */
    private final AtomicInteger openCount = new AtomicInteger();
    /**
     * Held weakly, so this helper does not keep the handler alive; once the handler is collected,
     * errors are dropped.
     */
    private WeakReference<Thread.UncaughtExceptionHandler> errorHandler;

    protected AutoCloseDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
                                      Thread.UncaughtExceptionHandler errorHandler) {
        super(context, name, factory, version);
        if (errorHandler != null)
            this.errorHandler = new WeakReference<>(errorHandler);
    }

    /**
     * Subclasses may override this. With the default of 60, a database last opened at time t
     * closes at t+60s if every user has released it by then.
     */
    protected int getCloseDelaySeconds() {
        return 60;
    }

    @Nullable
    public synchronized SQLiteDatabase openDatabase() {
        try {
            // Only the call that lifts the count from 0 to 1 fetches the database: 0→1 opens it
            // and 1→2 reuses the same instance. After the timer has closed it, the next open again
            // goes 0→1 and reopens it.
            if (openCount.incrementAndGet() == 1) {
                database = this.getWritableDatabase();
            }

            synchronized (this) {
                if (closeTimer != null) {
                    // Replacing the previous timer makes the close delay count from the latest
                    // open.
                    closeTimer.cancel();
                }

                closeTimer = new TimeoutTimer();
                closeTimer.schedule(closeRunnable, getCloseDelaySeconds(),
                        TimeUnit.SECONDS);
            }

            return database;
        } catch (Throwable ex) {
            handleError(ex);
            // Callers get null on failure, after the error has been reported.
            return null;
        }
    }

    public synchronized void releaseDatabase() {
        openCount.decrementAndGet();
    }

    private Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Closes only if no caller holds the database when this runs; otherwise it stays
                // open. The lock keeps openDatabase from handing it out meanwhile.
                synchronized (AutoCloseDatabaseHelper.this) {
                    if (openCount.intValue() == 0 && database != null
                            && database.isOpen()) {
                        database.close();
                    }
                }
            } catch (Throwable ex) {
                AutoCloseDatabaseHelper.this.handleError(ex);
            }
        }
    };

    /**
     * Calls the handler on the current thread. Does nothing when no handler was given or the
     * handler has been garbage-collected.
     */
    protected final void handleError(Throwable ex) {
        if (errorHandler != null) {
            Thread.UncaughtExceptionHandler handler = errorHandler.get();
            if (handler != null) {
                handler.uncaughtException(Thread.currentThread(), ex);
            }
        }
    }
}
