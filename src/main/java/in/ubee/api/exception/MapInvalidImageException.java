package in.ubee.api.exception;

/**
 * Thrown when a downloaded map image cannot be parsed.
 */
public class MapInvalidImageException extends UbeeAPIException {

    public MapInvalidImageException(String message, Throwable cause) {
        super(message, cause);
    }
}
