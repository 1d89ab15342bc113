package in.ubee.private_;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * post runs work on the main thread. schedule runs work on one shared scheduler thread, in the
 * order it was queued, optionally after a delay.
 */
public final class TaskScheduler {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1,
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "UbeeScheduler");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private TaskScheduler() {
    }

    public static void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void schedule(Runnable runnable) {
        scheduler.execute(runnable);
    }

    /**
     * A {@link ScheduledTask} that is cancelled before its time comes does not run.
     */
    public static void schedule(final Runnable runnable, long delay, TimeUnit unit) {
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                if (!(runnable instanceof ScheduledTask) || !((ScheduledTask) runnable).isCancelled()) {
                    runnable.run();
                }
            }
        }, delay, unit);
    }
}
