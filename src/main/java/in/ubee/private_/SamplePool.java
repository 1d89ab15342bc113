/*
 * Holds one lazily created pool of Segments, built with 200 as its size argument; initPool is
 * synchronized and rechecks the field, so concurrent first calls create only one pool.
 */
package in.ubee.private_;

final class SamplePool {
    private static ObjectPool<Segment> pool = null;

    static ObjectPool<Segment> getPool() {
        if (pool == null) {
            initPool();
        }
        return pool;
    }

    static synchronized void initPool() {
        if (pool != null) {
            return;
        }

        pool = new ObjectPool<Segment>(new ObjectFactory() {
            @Override
            public Object create() {
                return new Segment();
            }
        }, 200);
    }
}
