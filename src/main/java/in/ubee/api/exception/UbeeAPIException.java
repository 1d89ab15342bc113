package in.ubee.api.exception;

import in.ubee.private_.SdkException;

/**
 * General exception class, base of all the API's specific exceptions
 *
 */
public class UbeeAPIException extends SdkException {
    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 379313514765849112L;

    /**
     * Creates a new UbeeAPIException
     */
    public UbeeAPIException() {
    }

    /**
     * Creates a new UbeeAPIException
     *
     * @param message the detailed error message
     */
    public UbeeAPIException(String message) {
        // Every module exception in this package derives from this class, so catching it covers
        // all of them.
        super(message);
    }

    /**
     * Creates a new UbeeAPIException
     *
     * @param message the detailed error message
     * @param cause   the exception cause
     */
    public UbeeAPIException(String message, Throwable cause) {
        // Keeps the original throwable alongside the message.
        super(message,cause);
    }
}
