/*
 * Runs location work one job at a time on a single looper thread. setListener starts the thread
 * and installs the listener, locate queues a decision that either runs a LocateTask or emits an
 * empty result, and requestStop queues shutdown. Each queued runnable runs on that thread, so the
 * listener and the last result, request and stats are read and written there in queue order. The
 * manager is also the LocateTask's listener, so results come back through onLocated, which records
 * them as the baseline for the next locate decision and then forwards them.
 */
package in.ubee.private_;

import android.content.Context;
import android.util.Log;

import in.ubee.api.SdkConfig;
import in.ubee.api.models.LocateStats;
import in.ubee.api.models.TimingRecord;
import in.ubee.models.LocateRequest;
import in.ubee.models.LocationResult;

public class LocateManager implements LocateListener, Thread.UncaughtExceptionHandler {

    private static final String TAG = LogTags.forClass(LocateManager.class);
    private final Context context;
    private final LooperThread locateThread;
    private LocateListener listener;
    private boolean running;
    private LocationResult lastResult;
    private LocateRequest lastRequest;
    private LocateStats lastStats;

    public LocateManager(Context context) {
        this.context = context;
        locateThread = new LooperThread("LocateThread", this);
    }

    public void setListener(final LocateListener listener) {
        // The thread starts here, not in the constructor; running turns true only when the queued
        // job executes, not when setListener returns.
        locateThread.start();
        locateThread.enqueue(new Runnable() {
            @Override
            public void run() {
                running = true;
                LocateManager.this.listener = listener;
            }
        });
    }

    public void requestStop() {
        locateThread.enqueue(new Runnable() {
            @Override
            public void run() {
                cleanup();
            }
        });
    }

    private void cleanup() {
        // The listener is notified after running is cleared and is dropped afterwards, so any
        // later onLocated call neither records nor forwards anything.
        locateThread.quit();
        running = false;
        if (SdkConfig.verboseLogging) {
            Log.i(TAG, "LocateManager has stopped");
        }
        if (listener != null)
            listener.onStopped();
        listener = null;
    }

    @Override
    public void onStopped() {}

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (listener != null)
            listener.uncaughtException(thread, ex);
        cleanup();
    }

    public void locate(final LocateRequest request, final LocateStats stats,
                       final LocationAccuracy accuracy, final boolean force) {
        this.locateThread.enqueue(new Runnable() {
            @Override
            public void run() {
                // A locate goes ahead when the rules say enough time has passed since the last fix
                // and this request differs from the last one, when force is set, or when the rules
                // see a changed request or stats. For example, force true skips both rule checks,
                // even for a request equal to the last one.
                if ((LocateRules.isTimeToLocate(context, accuracy, getLastFixTime()) && !isAlreadyProcessed(request)) || force || LocateRules.isRequestChanged(request, stats, lastRequest, lastStats)) {
                    if (request.isDirect()) {
                        // Runs synchronously on this thread, and its onLocated callback re-enters
                        // this manager on the same thread before the next queued job.
                        new LocateTask(context, request, stats, LocateManager.this).run();
                    } else {
                        // A non-direct request still produces a result carrying the current time,
                        // so the next getLastFixTime sees a fresh fix.
                        LocationResult result = new LocationResult();
                        result.setTimestamp(System.currentTimeMillis());
                        TimingRecord ubeeTiming = new TimingRecord(TimingRecord.Type.UBEE_LOCATION);
                        ubeeTiming.setEnd(System.currentTimeMillis());
                        stats.addTiming(ubeeTiming);
                        onLocated(result, request, stats);
                    }
                } else {
                    if (SdkConfig.verboseLogging) {
                        if (isAlreadyProcessed(request)) {
                            Log.i(TAG, "LocationManager won't locate. LocationData already procceed.");
                        } else {
                            if (!LocateRules.isTimeToLocate(context, accuracy, getLastFixTime())) {
                                Log.i(TAG, "LocationManager won't locate. This isn't time to locate.");
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onLocated(LocationResult result, LocateRequest request, LocateStats stats) {
        // Only results that reach a live listener become the last result, request and stats used
        // by the next decision.
        if (listener != null) {
            lastResult = result;
            lastRequest = request;
            lastStats = stats;
            listener.onLocated(result, request, stats);
        }
    }

    private boolean isAlreadyProcessed(LocateRequest request) {
        // Depends on LocateRequest.equals; a null request is never counted as already processed.
        return request != null && request.equals(lastRequest);
    }

    private long getLastFixTime() {
        // Zero when nothing has been located yet, so the time-to-locate rule measures from the
        // epoch.
        return lastResult != null ? lastResult.getTimestamp() : 0;
    }

    public boolean isRunning() {
        return running;
    }
}
