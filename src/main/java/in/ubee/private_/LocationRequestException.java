/*
 * Location error for invalid requests, server errors and unknown codes.
 */
package in.ubee.private_;

public class LocationRequestException extends LocationException {

    public LocationRequestException(String message) {
        super(message);
    }
}
