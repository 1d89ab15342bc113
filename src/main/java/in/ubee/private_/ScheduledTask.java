package in.ubee.private_;

/**
 * A task for {@link TaskScheduler#schedule(Runnable, long, java.util.concurrent.TimeUnit)} that
 * can be cancelled until it starts running.
 */
public abstract class ScheduledTask implements Runnable {

    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }
}
