package in.ubee.private_;

/**
 * Turns a server error code into an exception. The key is the code up to its first '.', or the
 * whole code when it has none; the first handler that claims the key gets the whole code.
 */
public interface ErrorHandler {

    boolean shouldHandle(String key);

    /**
     * Throws the exception that matches code.
     */
    void handle(String code) throws SdkException;
}
