package in.ubee.private_;

/**
 * Creates the objects of an {@link ObjectPool} when it has none to hand out.
 */
public interface ObjectFactory {
    Object create();
}
