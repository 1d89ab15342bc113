package in.ubee.private_;

/**
 * A task that is started once and can be stopped at any time; subclasses check isStopped before
 * delivering results.
 */
public abstract class BaseTask {

    private volatile boolean stopped;

    public abstract void start();

    public void stop() {
        stopped = true;
        onStop();
    }

    /**
     * Called by stop(); releases whatever the task holds.
     */
    protected void onStop() {
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Runs runnable on the main thread.
     */
    protected void post(Runnable runnable) {
        TaskScheduler.post(runnable);
    }
}
