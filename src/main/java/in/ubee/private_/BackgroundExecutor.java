/*
 * Shares one cached thread pool across the SDK: execute hands a runnable to it, and its threads
 * are made on demand, reused when idle, and all named alike.
 */
package in.ubee.private_;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs blocking work, such as database and network access, off the calling thread.
 */
public final class BackgroundExecutor {

    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "UbeeBackground");
            // Daemon threads do not keep the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        }
    });

    private BackgroundExecutor() {
    }

    /**
     * Returns at once; the runnable runs later on a pool thread.
     */
    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
