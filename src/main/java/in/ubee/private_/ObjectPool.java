package in.ubee.private_;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Keeps up to capacity released objects for reuse. acquire creates a new object when none is
 * kept, and release drops the object when the pool is full.
 */
public class ObjectPool<T> {
    private final ObjectFactory factory;
    private final int capacity;
    private final Deque<T> free = new ArrayDeque<T>();

    public ObjectPool(ObjectFactory factory, int capacity) {
        this.factory = factory;
        this.capacity = capacity;
    }

    @SuppressWarnings("unchecked")
    public synchronized T acquire() {
        T object = free.poll();
        return object != null ? object : (T) factory.create();
    }

    public synchronized void release(T object) {
        if (free.size() < capacity) {
            free.push(object);
        }
    }
}
