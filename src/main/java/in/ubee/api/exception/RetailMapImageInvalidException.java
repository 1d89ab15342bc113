package in.ubee.api.exception;

/**
 * Thrown when a retail map image is missing or cannot be used.
 */
public class RetailMapImageInvalidException extends UbeeAPIException {

    public RetailMapImageInvalidException(String message) {
        super(message);
    }

    public RetailMapImageInvalidException(String message, Throwable cause) {
        super(message, cause);
    }
}
