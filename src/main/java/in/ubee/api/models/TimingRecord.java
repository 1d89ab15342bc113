/*
 * Holds the outcome of one locate stage, typed so LocateStats keeps a single record per stage.
 * Only type and timestamp are set at construction; end, duration and success stay 0 or false until
 * set.
 */
package in.ubee.api.models;

/**
 * The timing of one stage of a locate. The timestamp is the time the record was created.
 */
public class TimingRecord {

    public enum Type {
        UBEE_LOCATION, GEOCODE, NETWORK, DEAD_RECKONING
    }

    private final Type type;
    private final long timestamp;
    private long end;
    private long duration;
    private boolean success;

    public TimingRecord(Type type) {
        this.type = type;
        // Wall-clock time, so it can be compared with other System.currentTimeMillis values.
        this.timestamp = System.currentTimeMillis();
    }

    public Type getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
