package in.ubee.api.location;

/**
 * The app's location listener, as passed to the Ubee location methods.
 */
public interface OnLocationListener extends LocationResultListener {
}
