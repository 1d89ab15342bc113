package in.ubee.private_;

/**
 * How finely a listener wants to be located, from the coarsest to the finest.
 */
public enum LocationAccuracy {
    COARSE, FINE
}
