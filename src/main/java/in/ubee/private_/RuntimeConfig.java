package in.ubee.private_;

/**
 * A one-shot background task, plus the connection limits SdkConfig sets for test environments.
 * start runs runTask once on a new thread named by the tag; a Throwable from it goes to
 * onTaskError. cancel before the task has run keeps it from running.
 */
public abstract class RuntimeConfig {

    public static int retryLimit;
    public static int maxConnections;

    private volatile boolean cancelled;

    protected abstract void runTask();

    protected abstract void onTaskError(Throwable error);

    public void start(String tag) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    return;
                }
                try {
                    runTask();
                } catch (Throwable error) {
                    onTaskError(error);
                }
            }
        }, tag);
        thread.setDaemon(true);
        thread.start();
    }

    public void cancel() {
        cancelled = true;
    }
}
