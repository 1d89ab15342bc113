/*
 * Detects walking steps from vertical acceleration. Readings pass through a SignalTracker, which
 * returns finished Segments to onSample; they are kept newest first, and the newest is flagged
 * ended when it looks like a step end. checkStepLikeness then compares the latest candidate step
 * with the one before it by dynamic programming. When the match scores high enough, processSteps
 * merges the Segments of one or two steps into Steps for the listener. Dropped Segments are
 * recycled to their pool.
 */
package in.ubee.private_;

import android.util.Log;

import in.ubee.api.SdkConfig;

import java.util.LinkedList;

public class StepDetector implements SensorListener {

    private static final String TAG = LogTags.forClass(StepDetector.class);

    private final StepListener listener;
    private final boolean useOrientation;
    private final SignalTracker signalTracker = new SignalTracker(this);
    private final LinkedList<Segment> samples = new LinkedList<Segment>();
    private double lastStepPosition = 0;
    /**
     * True when the older of the two compared steps has not been emitted yet, so processSteps
     * emits both.
     */
    private boolean alternating = false;
    /**
     * Reflection of the current step's oldest Segment end about the newest end, used by isAligned
     * as the predicted next step end.
     */
    private double mirrorPosition;
    private double biasEstimate;

    private final double[][] dpCache;


    public StepDetector(StepListener listener, boolean useOrientation) {
        this.listener = listener;

        // Starts at -9.81 / 3 ≈ -3.27 and is pulled toward the peaks of negative Segments.
        biasEstimate = -signalTracker.getGravity() / 3;
        dpCache = new double[20][20];

        this.useOrientation = useOrientation;
    }

    private void updateBias(Segment  s) {
        if (s.extreme < 0 && s.getRange() > 0.075) {
            // Exponential average giving 0.1 weight to the new peak; example: -3.27 and a peak of
            // -2.0 give -3.143.
            biasEstimate = 0.9 * biasEstimate + 0.1 * s.extreme;
        }
    }

    /**
     * Re-evaluates only the newest Segment, scanning older ones until one already ended, so only
     * Segments after the previous step end count. The newest is flagged when such a Segment is
     * negative, its midpoint lies less than 0.4 before the newest's, its peak is below half the
     * bias and its range exceeds 0.075, and the newest's peak exceeds 1.5 times that peak's
     * magnitude. Example: an older peak of -2 needs a newest peak above 3.
     */
    private void detectStepEnd() {
        int count = -1;
        double mid = ( samples.getFirst().min + samples.getFirst().max ) / 2;
        samples.getFirst().ended = false;
        double factor = 1;
        if (isAligned(samples.getFirst())) {
            factor = 0.4;
        }

        for (Segment s : samples) {
            count++;
            if (count > 0) {
                if (s.ended) {
                    //end of step already detected
                    return;
                } else if (s.isNegative()
                        && (mid - (s.min + s.max)/2) < 0.4
                        && s.extreme <  factor * (biasEstimate / 2)
                        && samples.getFirst().extreme > -1.5 * s.extreme
                        && s.getRange() > 0.075 * factor) {
                    samples.getFirst().ended = true;
                    break;
                }
            }
        }
    }

    private boolean isAligned(Segment s) {
        return Math.abs(s.max - mirrorPosition) < 0.2;
    }

    @Override
    public void onSample(Segment s) {
        updateBias(s);
        samples.addFirst(s);
        detectStepEnd();

        // Drops Segments that start more than 4 before the newest starts; the newest itself never
        // meets this test.
        while (samples.getLast().min < samples.getFirst().min - 4) {
            samples.removeLast().recycle();
        }
        // Beyond three Segments, the oldest are dropped until an ended one is last, so the last
        // step boundary stays.
        while (samples.size() > 3 && !samples.getLast().ended) {
            samples.removeLast().recycle();
        }

        if ((listener != null) && samples.getFirst().ended) {
            if (SdkConfig.verboseLogging) {
                Log.d(TAG, "end of step found at " + samples.getFirst().max + ", processing");
            }
            processSteps();
            if (SdkConfig.verboseLogging) {
                Log.d(TAG, "end of step processed");
            }
        }
    }

    /**
     * Segments from the newest up to the next ended one form the current step; those up to the
     * ended one after that form the previous step, read only when alternating. Each group yields
     * time bounds, peak, lowest peak, average value and its first negative Segment, which emitStep
     * uses for direction.
     */
    public void processSteps() {
        if (checkStepLikeness() < 0) {
            return;
        }

        PlanarAccumulator planar0 = PlanarAccumulator.obtain();
        PlanarAccumulator planar1 = null;
        if (alternating) {
            planar1 = PlanarAccumulator.obtain();
        }
        Segment handSample0 = null;
        Segment handSample1 = null;
        double min0 = Double.POSITIVE_INFINITY;
        double min1 = Double.POSITIVE_INFINITY;
        double max0 = Double.NEGATIVE_INFINITY;
        double max1 = Double.NEGATIVE_INFINITY;
        double ext0 = 0;
        double ext1 = 0;
        double extNeg0 = 0;
        double extNeg1 = 0;
        double hp0 = 0;
        double hp1 = 0;
        int count0 = 0;
        int count1 = 0;
        HeadingAccumulator heading0 = HeadingAccumulator.obtain();
        HeadingAccumulator heading1 = null;
        if (alternating) {
            heading1 = HeadingAccumulator.obtain();
        }

        int count = 0;
        for (Segment s : samples) {
            if (s.ended) {
                count++;
            }
            if (count == 1) {
                // Reassigned for each Segment of the current step, so the oldest one decides;
                // example: newest end 10.0 and oldest end 9.4 give 10.6.
                mirrorPosition = samples.getFirst().max * 2 - s.max;
                heading0.merge(s.heading);
                planar0.merge(s.planar);
                min0 = Math.min(min0, s.min);
                max0 = Math.max(max0, s.max);
                ext0 = Math.max(ext0, s.extreme);
                extNeg0 = Math.min(extNeg0, s.extreme);
                hp0 += s.sum;
                count0 += s.count;
                if ((handSample0 == null) && (s.extreme < 0)) {
                    handSample0 = s;
                }
            } else if (count == 2) {
                if (!alternating) {
                    break;
                }
                planar1.merge(s.planar);
                heading1.merge(s.heading);

                min1 = Math.min(min1, s.min);
                max1 = Math.max(max1, s.max);
                ext1 = Math.max(ext1, s.extreme);
                extNeg1 = Math.min(extNeg1, s.extreme);
                hp1 += s.sum;
                count1 += s.count;
                if (handSample1 == null && s.extreme < 0) {
                    handSample1 = s;
                }
            }
        }

        // The previous step goes out before the current one, so the listener receives steps in
        // time order.
        if (alternating) {
            emitStep(planar1, handSample1, min1, max1, ext1, extNeg1, hp1 / count1, heading1);
            planar1.release();
            heading1.release();
        }

        // emit regardless
        emitStep(planar0, handSample0, min0, max0, ext0, extNeg0, hp0 / count0, heading0);
        planar0.release();
        heading0.release();

        trimSamples();
    }

    /**
     * Keeps Segments up to and including the second ended one. Example: 8 Segments with it at
     * index 3 loses four, leaving indexes 0 to 3; with no second ended one, nothing is removed.
     */
    private void trimSamples() {
        int count = 0;
        for (Segment s : samples) {
            if (count != 0 && s.ended) {
                break;
            }
            count++;
        }
        for (int i = samples.size() - 1; i > count; i--) {
            samples.removeLast().recycle();
        }
    }

    void emitStep(PlanarAccumulator planar, Segment s, double min, double max,
            double ext, double extNeg, double value, HeadingAccumulator heading) {

        Step step;
        // The planar vector is flipped when it points the same way as the first negative Segment's
        // planar direction; the vectors are pooled and released after use.
        if (useOrientation) {
            Vector2D pv = planar.toVector();
            Vector2D dir = s.planar.direction();
            if (dir.dot(pv) > 0) {
                Vector2D tmp = pv;
                pv = pv.scale(-1);
                tmp.release();
            }
            dir.release();
            step = new Step(StepProtos.Kind.SIDE_POCKET, pv.angle(), min, max - min, ext, extNeg, value,
                    heading.average());
            pv.release();
        } else {
            step = new Step(StepProtos.Kind.SIDE_POCKET, min, max - min, ext, extNeg, value, heading.average());
        }
        listener.onStep(step);

    }

    /**
     * Opposite-sign peaks cost as much as leaving both unpaired. Otherwise the penalty grows with
     * the relative differences of time range and peak, scaled by the mean range. Example: ranges
     * 0.2 and 0.3 with peaks -2 and -3 give -0.08, against -8.0 for leaving them unpaired.
     */
    public double pairScore(Segment a, Segment b) {
        if (a.extreme < 0 && b.extreme > 0 || a.extreme > 0 && b.extreme < 0) {
            return sampleScore(a) + sampleScore(b);
        }
        double s1 = a.getRange();
        double s2 = b.getRange();
        double avg = (s1 + s2) / 2;
        if (avg == 0) {
            return 0;
        }
        double m = 1.0 * (s1 - s2) / avg;
        double n;
        if (a.extreme == 0 && b.extreme == 0) {
            n = 0;
        } else {
            n = 2 * (a.extreme - b.extreme) / (a.extreme + b.extreme);
        }
        return -(m * m * 1 + n * n * 1) * avg;
    }

    /**
     * Penalty for leaving a Segment unpaired: 16 times its time range.
     */
    public double sampleScore(Segment a) {
        return -2 * a.getRange() * 8;
    }

    private static final double THRESHOLD_ALIGNED = 0.95;
    private static final double THRESHOLD_INCLINED = 0.9;
    
    /**
     * Tries each ended Segment past the newest as the previous step end (posA), with each older
     * ended one as the end of the step before, and keeps the best alignment score. The score must
     * exceed 0.9, or 0.855 when the newest is aligned; since bestScore starts at 0, having no
     * pairs means rejection with -1.
     */
    double checkStepLikeness() {
        double bestScore = 0;
        int posA = 0;
        int count = 0;

        // Score every pair of step ends and keep the best one
        for (Segment s : samples) {
            if (count > 0 && s.ended) {
                int posB = 0;
                for (Segment t : samples) {
                    if (posB > count && t.ended) {
                        double m = bestPathScore(count, posB);
                        if (bestScore < m) {
                            bestScore = m;
                            posA = count;
                        }
                    }
                    posB++;
                }
            }
            count++;
        }

        if (SdkConfig.verboseLogging) {
            Log.d(TAG, "stepLikeness: " + bestScore + ", threshold: " + THRESHOLD_INCLINED);
        }

        // Aligned samples are accepted with a slightly lower threshold
        double threshold = 1;
        if(isAligned(samples.getFirst())) {
            threshold = THRESHOLD_ALIGNED;
        }

        if (bestScore > THRESHOLD_INCLINED * threshold) {
            count = 0;
            // On acceptance, ends flagged between the newest and posA are cleared so those
            // Segments join the current step.
            for (Segment s : samples) {
                if (count >= 1 && count < posA) {
                    s.ended = false;
                }
                count++;
            }

            // If the Segment at posA ends where the last accepted step ended, that step was
            // already emitted and only the current one is sent.
            alternating = lastStepPosition != samples.get(posA).max;
            lastStepPosition = samples.getFirst().max;
            return bestScore;
        }

        if (SdkConfig.verboseLogging) {
            Log.d(TAG, "REJECTED");
        }
        return -1;
    }

    // Scores the best alignment of the two sample ranges using dynamic programming
    double bestPathScore(int offset, int end) {
        Segment[] s = new Segment[end];

        int count = 0;
        for (Segment t : samples) {
            if (count >= end) break;
            s[count++] = t;
        }

        double[][] dp;
        if (offset + 1 > dpCache.length ||
                end - offset + 1 > dpCache[0].length) {
            dp = new double[offset + 1][end - offset + 1];
        } else {
            dp = dpCache;
        }

        // The cached table keeps old values, so the corner and both borders are rewritten before
        // the inner cells read them.
        dp[offset][end - offset] = 0;
        double total;

        for (int a = end-1; a >= offset; a--) {
            dp[offset][a - offset] = sampleScore(s[a]) + dp[offset][a - offset + 1];
        }
        for (int a = offset - 1; a >= 0; a--) {
            dp[a][end - offset] = sampleScore(s[a]) + dp[a + 1][end - offset];
        }

        total = dp[0][end - offset] + dp[offset][0];
        for (int a = offset - 1; a >= 0; a--) {
            for (int b = end-1; b >= offset; b--) {
                dp[a][b - offset] = Math.max(sampleScore(s[a]) + dp[a + 1][b - offset],
                        sampleScore(s[b]) + dp[a][b - offset + 1]);
                if ((s[b].min < s[a].min - 0.6)
                        && (s[b].min > s[a].min - 1.6))
                {
                    dp[a][b - offset] = Math.max(dp[a][b - offset],
                            pairScore(s[a], s[b]) + dp[a + 1][b - offset + 1]);

                }
            }
        }

        return 1 - dp[0][0] / total;
    }

    @Override
    public void onTimedReading(double dt, SensorEvent e) {
        // Only the vertical component drives detection; planar motion and heading are attached to
        // the open Segment.
        signalTracker.onVerticalAccel(dt, e.getVerticalAcceleration());
    }

    @Override
    public void onPlanarMotion(double x, double y) {
        signalTracker.onPlanarMotion(x, y);
    }

    @Override
    public void onHeading(double value) {
        signalTracker.onHeading(value);
    }

    @Override
    public void onSensorEvent(SensorEvent e) {

    }
}
