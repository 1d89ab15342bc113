package in.ubee.api.exception;

/**
 * Thrown when a retail map has no vector image on the server.
 */
public class RetailMapImageNotFoundException extends RetailMapException {

    public RetailMapImageNotFoundException(String message) {
        super(message);
    }
}
