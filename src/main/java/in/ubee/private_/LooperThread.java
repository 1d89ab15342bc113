package in.ubee.private_;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A restartable worker thread with a message queue. Runnables run in order; they are dropped while
 * the thread is not started or after quit(). Exceptions thrown on the thread go to the given
 * handler, and the thread then ends; start() makes a new one.
 */
public class LooperThread {

    private final String name;
    private final Thread.UncaughtExceptionHandler errorHandler;
    private HandlerThread thread;
    private Handler handler;

    public LooperThread(String name, Thread.UncaughtExceptionHandler errorHandler) {
        this.name = name;
        this.errorHandler = errorHandler;
    }

    /**
     * Does nothing while the thread is running; otherwise starts a new thread.
     */
    public synchronized void start() {
        if (thread != null && thread.isAlive()) {
            return;
        }
        thread = new HandlerThread(name);
        thread.setUncaughtExceptionHandler(errorHandler);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public synchronized void enqueue(Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        }
    }

    /**
     * Stops the thread after the runnable now running; the queued ones are dropped.
     */
    public synchronized void quit() {
        if (thread != null) {
            thread.quit();
            thread = null;
            handler = null;
        }
    }
}
