/*
 * Tracks an indoor position with a particle cloud whose members carry a distance score in their
 * timestamp field; lower means closer to recent Wi-Fi fixes. setMap, loadMap, updateWithWifi and
 * moveParticles only queue work on one worker thread, so the particles, anchors, motions and
 * positions change there in call order. loadMap reseeds the cloud once the floor image arrives,
 * updateWithWifi rescores and tops it up, and moveParticles resamples and shifts it by a step.
 * Each ends in estimatePosition, which averages the best particles and hands the result to the
 * locator. The floor bitmap's colors decide which spawns and moves are kept.
 */
package in.ubee.private_;

import android.content.Context;
import android.util.Log;

import in.ubee.api.SdkConfig;
import in.ubee.api.UbeeSdk;
import in.ubee.models.MapImage;
import in.ubee.models.RetailMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class ParticleFilter implements Iterable<SensorReading> {
    protected static final String TAG = LogTags.forClass(ParticleFilter.class);
    /**
     * Multiplied by π this is the golden angle, about 2.39996 radians, so successive points in
     * addParticles spiral without lining up.
     */
    private static final double ANGLE_FACTOR = 3 - Math.sqrt(5);
    private final RealTimeLocator locator;
    private final Context context;
    private final Comparator<SensorReading> comparator;
    private final LooperThread worker;
    private final BitmapMap grid;
    private FloorPoint estimate;
    private MapProperties map;
    /**
     * Replaced wholesale by setParticles, updateWithWifi and moveParticles, so later code must not
     * hold on to an older list.
     */
    private List<SensorReading> particles = new Vector<>();
    private Vector2D lastPosition;
    private Vector2D currentPosition;
    /**
     * Anchors holds the last five fix positions and motions the last four recorded displacements;
     * after seeding, anchors always has one more entry than motions, which updateWithWifi's
     * anchors.get(k + 1) relies on.
     */
    private List<Vector2D> anchors;
    private List<Vector2D> motions;
    private int count;

    public ParticleFilter(MapProperties map, Context context, RealTimeLocator locator) {
        this.map = map;
        this.worker = new LooperThread("Particle Filter Handler", locator);
        grid = new BitmapMap(context);
        this.locator = locator;
        this.context = context;
        motions = new LinkedList<>();
        anchors = new LinkedList<>();
        count = 0;
        comparator = new WeightComparator();
    }

    public void setParticles(List<SensorReading> particles) {
        this.particles = particles;
    }

    @Override
    public Iterator<SensorReading> iterator() {
        return particles.iterator();
    }

    /**
     * New particles are appended to list, and the return value is how many were actually appended,
     * letting callers find them at the tail.
     */
    public int addParticles(FloorPoint center, double radius, int count, double weight, List<SensorReading> list, boolean checkMap) {
        int oldCount = list.size();

        SensorReading p;

        for (double i = 0; i < count; i++) {
            // With the radius growing as the square root of i over count, points cover the disc
            // evenly; for count 4 and radius 2 the distances are 0, 1, about 1.41 and about 1.73,
            // so the center is always included and the edge never reached.
            double s = radius * Math.sqrt(i / count);
            double angle = i * Math.PI * ANGLE_FACTOR;

            p = new SensorReading(new FloorPoint(
                    (float) (center.getX() + s * Math.cos(angle)),
                    (float) (center.getY() + s * Math.sin(angle)),
                    center.getFloor()),
                    weight);

            if (checkMap) {
                // Without a bitmap both colors are the default color, which the transition rule
                // accepts.
                int centerColor = grid.hasBitmap() ?
                        grid.colorAt(center.getX(), center.getY()) :
                        BitmapMap.defaultColor;

                int pointColor = grid.hasBitmap() ?
                        grid.colorAt(p.getSensorData().getX(), p.getSensorData().getY()) : BitmapMap.defaultColor;

                if (isTransitionAllowed(centerColor, pointColor))
                    list.add(p);
            } else {
                list.add(p);
            }

        }

        return list.size() - oldCount;
    }

    public void setMap(final MapProperties map) {
        worker.enqueue(new Runnable() {
            @Override
            public void run() {
                ParticleFilter.this.map = map;
            }
        });
    }

    public void loadMap(final FloorPoint location, final double radius,
                        final String mapId, final boolean jump) {
        worker.enqueue(new Runnable() {
            @Override
            public void run() {
                try {

                    // Only jumps reseed; other fixes do nothing in this job.
                    if (!jump)
                        return;

                    // No retail map for the fix's floor means no image request and no reseed.
                    RetailMap retailMapByFloor = RetailMap.getRetailMapByFloor(map.getRetailMaps(), location.getFloor());

                    if (retailMapByFloor == null)
                        return;

                    ResultCallback<MapImage> callback = new ResultCallback<MapImage>() {

                        @Override
                        public void onSuccess(final MapImage result) {
                            // Seeded on the worker, in order with the updates queued around it.
                            worker.enqueue(new Runnable() {
                                @Override
                                public void run() {
                                    seed(result);
                                }
                            });
                        }

                        private void seed(MapImage result) {
                            try {
                                grid.loadSvg(result.getSvg());

                                motions.clear();
                                anchors.clear();
                                // Seeding resets the histories, so later Wi-Fi updates replay only
                                // motions made after this fix.
                                currentPosition = new Vector2D(location.getX(), location.getY());
                                lastPosition = new Vector2D(location.getX(), location.getY());
                                anchors.add(new Vector2D(location.getX(), location.getY()));
                                particles.clear();

                                // The spread is capped at 15 meters in map units; with scale 2 the
                                // cap is 30 units. These 1000 particles skip the bitmap check.
                                addParticles(location, Math.min(radius, 15 * map.getScale()), 1000, 0, particles, false);
                                for (int i = 0; i < particles.size(); i++) {
                                    // Each seeded particle starts scored by its distance from the
                                    // fix.
                                    particles.get(i).setTimestamp(location.distanceTo(particles.get(i).getSensorData()));

                                }
                                estimatePosition();

                            } catch (Exception ex) {
                                if (SdkConfig.verboseLogging)
                                    Log.w(TAG, "RetailMap image loading error");
                                locator.uncaughtException(Thread.currentThread(), ex);
                            }

                        }

                        @Override
                        public void onFailure(SdkException error) {
                            if (SdkConfig.verboseLogging)
                                Log.w(TAG, "RetailMap image loading error");

                            locator.uncaughtException(Thread.currentThread(), error);
                        }
                    };
                    UbeeSdk.getInstance(context).requestMapImage(mapId, retailMapByFloor.getId(), true,
                            callback
                    );
                } catch (Exception e) {
                    if (SdkConfig.verboseLogging)
                        Log.w(TAG, "RetailMap image loading error");

                    locator.uncaughtException(Thread.currentThread(), e);
                }

            }
        });
    }

    public void updateWithWifi(final FloorPoint location, final double radius) {
        worker.enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    if (motions.size() == 4) {
                        motions.remove(0);
                    }
                    if (anchors.size() == 5) {
                        anchors.remove(0);
                    }
                    anchors.add(new Vector2D(location.getX(), location.getY()));
                    // Records the difference between lastPosition and currentPosition, the motion
                    // between the previous fix and this one.
                    motions.add(lastPosition.subtract(currentPosition));

                    lastPosition = new Vector2D(currentPosition.getX(), currentPosition.getY());
                    for (SensorReading p : particles) {
                        // Exponential smoothing: an old score of 10 and a new distance of 4 give 7
                        // + 1.2 = 8.2.
                        p.setTimestamp((0.7 * p.getTimestamp()) + 0.3 * p.getSensorData().distanceTo(location));
                    }

                    // Tops up toward 1000 but adds at least 200; 800 existing particles get 200
                    // more, 100 existing get 900.
                    int added = addParticles(location, Math.min(radius, 15 * map.getScale()), Math.max(200, 1000 - particles.size()), 0, particles, false);
                    Vector2D position;
                    // Scores only the particles just appended, replaying the motion history so
                    // they are judged against earlier fixes as well.
                    for (int i = particles.size() - 1; i >= particles.size() - added; i--) {
                        position = new Vector2D(particles.get(i).getSensorData().getX(), particles.get(i).getSensorData().getY());
                        for (Vector2D motion : motions) {
                            position = position.add(motion);
                        }
                        // Adding all motions carries the spawn back to the time of the oldest
                        // anchor, and its first score is the distance from that anchor.
                        particles.get(i).setTimestamp(anchors.get(0).subtract(position).length());
                        int k = 0;
                        for (Vector2D motion : motions) {
                            position = position.subtract(motion);
                            // Each motion removed steps the position forward one fix and blends in
                            // the distance to that fix, ending at the spawn point against the
                            // newest anchor.
                            particles.get(i).setTimestamp((0.7 * particles.get(i).getTimestamp()) + (0.3 * anchors.get(k + 1).subtract(position).length()));
                            k++;
                        }
                    }
                    // Keeps the 1000 lowest scores, copied into a fresh Vector detached from the
                    // sorted list.
                    particles = new Vector<>(topParticles(particles, 1000));

                    estimatePosition();
                } catch (Exception e) {
                    if (SdkConfig.verboseLogging)
                        Log.w(TAG, "Error While Updating Particle Filter With Wifi");
                    locator.uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    private List<SensorReading> resample(int count) {
        List<SensorReading> newParticles = new ArrayList<>();
        int leftParticles;
        // The budget is how far count exceeds the current size; the loop spends it across
        // particles.
        leftParticles = count - particles.size();
        double totalWeight = 0.0;
        for (int u = 0; u < particles.size(); u++) {
            // Each particle weighs 1/(1 + score²): score 0 weighs 1, score 3 weighs 0.1.
            totalWeight = (1.0 / (1.0 + particles.get(u).getTimestamp() * particles.get(u).getTimestamp()) + totalWeight);
        }
        for (SensorReading p : particles) {
            // A particle's share is its weight over the weight still unspent, times the budget
            // still unspent; with budget 200, weight 1 and remaining total 10 it gets 20.
            int newC = (int) (Math.floor(leftParticles / ((1 + p.getTimestamp() * p.getTimestamp()) * totalWeight)) + 0.1);
            // Spawns newC + 1 particles within 1 meter of the parent, checked against the bitmap
            // and seeded with the parent's score.
            addParticles(p.getSensorData(), map.toMapUnits(1), newC + 1, p.getTimestamp(), newParticles, true);
            leftParticles = leftParticles - newC;
            // Removing the spent weight and budget keeps later shares proportional among the
            // particles not yet visited.
            totalWeight = totalWeight - (1 / (1 + p.getTimestamp() * p.getTimestamp()));
        }
        return newParticles;
    }

    public void moveParticles(final Vector2D v) {
        worker.enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    // currentPosition accumulates steps so the next Wi-Fi update can record how
                    // far the user moved.
                    currentPosition = currentPosition.add(v);
                    particles = resample(1000);
                    Vector<SensorReading> parts = new Vector<>();
                    for (SensorReading p : particles) {

                        SensorReading np = new SensorReading(
                                new FloorPoint(
                                        p.getSensorData().getX(), p.getSensorData().getY(), p.getSensorData().getFloor()).offset(v),
                                p.getTimestamp());

                        int fromColor = grid.colorAt(p.getSensorData().getX(), p.getSensorData().getY());
                        int toColor = grid.colorAt(np.getSensorData().getX(), np.getSensorData().getY());

                        // Moves into a disallowed color are dropped, so the cloud can shrink below
                        // the resampled size.
                        if (isTransitionAllowed(fromColor, toColor))
                            parts.add(np);
                    }

                    setParticles(parts);
                    estimatePosition();
                } catch (Exception e) {
                    if (SdkConfig.verboseLogging)
                        Log.w(TAG, "Error while moving particle's system");
                    locator.uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    private boolean isTransitionAllowed(int fromColor, int toColor) {
        // A move between two zero colors is refused; otherwise same-color moves pass, and so does
        // any move from or into the default color. For example, a move from color A into color B
        // is refused unless one of them is the default color.
        return (fromColor != 0 || toColor != 0) && (fromColor == toColor ||
                fromColor == BitmapMap.defaultColor ||
                toColor == BitmapMap.defaultColor);
    }

    public List<SensorReading> topParticles(List<SensorReading> particles, int n) {
        sortParticles(particles);
        // Sorts the caller's list in place and returns a view of its first n entries.
        return particles.subList(0, n);
    }

    public void sortParticles(List<SensorReading> particles) {
        Collections.sort(particles, comparator);
    }

    private void estimatePosition() {
        if (particles.size() == 0)
            return;
        sortParticles(particles);
        FloorPoint e = new FloorPoint(0, 0, particles.get(0).getSensorData().getFloor());
        int i;
        // Averages every particle scoring within 20% of the best; best 2 with others 2.3 and 2.5
        // averages only the first two, since the cutoff is 2.4.
        for (i = 0; i < particles.size() && particles.get(i).getTimestamp() <= particles.get(0).getTimestamp() * 1.2; i++) {
            e.setX(e.getX() + particles.get(i).getSensorData().getX());
            e.setY(e.getY() + particles.get(i).getSensorData().getY());
        }

        e.setX(e.getX() / i);
        e.setY(e.getY() / i);

        estimate = e;

        locator.setAnchor(estimate);
    }

    //Thread Maintaining
    public void stop() {
        if (worker != null)
            worker.quit();
    }

    public void start() {
        worker.start();
    }

    static class WeightComparator implements Serializable, Comparator<SensorReading> {

        @Override
        public int compare(SensorReading lhs, SensorReading rhs) {
            // Ascending by score, so index 0 after sorting is the best particle.
            if (lhs.getTimestamp() != rhs.getTimestamp())
                return lhs.getTimestamp() < rhs.getTimestamp() ? -1 : 1;
            return 0;
        }
    }

}
