package in.ubee.private_;

import java.util.concurrent.TimeUnit;

/**
 * Active from construction until it fires or is cancelled. It fires at most once, and becomes
 * inactive just before its runnable runs.
 */
public class TimeoutTimer {

    private boolean active = true;

    public void schedule(final Runnable runnable, long delay, TimeUnit unit) {
        TaskScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                if (expire()) {
                    runnable.run();
                }
            }
        }, delay, unit);
    }

    private synchronized boolean expire() {
        boolean wasActive = active;
        active = false;
        return wasActive;
    }

    public synchronized boolean isActive() {
        return active;
    }

    public synchronized void cancel() {
        active = false;
    }
}
