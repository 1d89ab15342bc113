package in.ubee.api.exception;

/**
 * Thrown when a request needs the network and none is connected.
 */
public class NetworkUnavailableException extends UbeeAPIException {

    public NetworkUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
