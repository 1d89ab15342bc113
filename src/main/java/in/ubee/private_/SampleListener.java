/*
 * Receives each finished Segment from a SignalTracker.
 */
package in.ubee.private_;

public interface SampleListener {
    void onSample(Segment s);
}
