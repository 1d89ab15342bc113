/*
 * Location error with a fixed timeout message and no arguments.
 */
package in.ubee.private_;

public class LocationTimeoutException extends LocationException {
    public LocationTimeoutException() {
        super("Location request timeout");
    }
}
