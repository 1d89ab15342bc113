package in.ubee.api.exception;

/**
 * Thrown when a request failed for a reason the SDK does not recognise.
 */
public class UbeeUnavailableException extends UbeeAPIException {

    public UbeeUnavailableException(String message) {
        super(message);
    }
}
