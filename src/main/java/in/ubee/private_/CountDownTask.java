package in.ubee.private_;

/**
 * Calls onComplete, on the thread of the last countDown, once the count set by setCount reaches
 * zero.
 */
public abstract class CountDownTask {

    private int count;
    private boolean failed;

    protected abstract void onComplete();

    public synchronized void setCount(int count) {
        this.count = count;
    }

    public void countDown() {
        synchronized (this) {
            // A countDown with nothing left to count means the parts did not add up.
            if (count <= 0) {
                failed = true;
                return;
            }
            if (--count > 0) {
                return;
            }
        }
        onComplete();
    }

    public synchronized boolean hasFailed() {
        return failed;
    }
}
