package in.ubee.api.models;

import java.util.EnumMap;
import java.util.Map;

/**
 * The timing records of one locate, one per type: a later record replaces the earlier one of
 * its type.
 */
public class LocateStats {

    private final Map<TimingRecord.Type, TimingRecord> records =
            new EnumMap<TimingRecord.Type, TimingRecord>(TimingRecord.Type.class);

    public synchronized void addTiming(TimingRecord timing) {
        records.put(timing.getType(), timing);
    }

    /**
     * @return the record of that type, or null when there is none
     */
    public synchronized TimingRecord getRecord(TimingRecord.Type type) {
        return records.get(type);
    }
}
