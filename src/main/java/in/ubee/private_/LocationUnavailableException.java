/*
 * Location error for when no position could be determined.
 */
package in.ubee.private_;

public class LocationUnavailableException extends LocationException {
    public LocationUnavailableException(String message) {
        super(message);
    }
}
