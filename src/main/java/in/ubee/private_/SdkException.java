package in.ubee.private_;

/**
 * Base of the SDK's checked exceptions. The static helper also formats any other throwable the
 * same way, as "SimpleName: message".
 */
public class SdkException extends Exception {

    public SdkException() {
    }

    public SdkException(String message) {
        super(message);
    }

    public SdkException(String message, Throwable cause) {
        super(message, cause);
    }

    public SdkException(Throwable cause) {
        super(cause);
    }

    /**
     * Returns "SimpleName: message", only "SimpleName" when the message is null, and null for a
     * null throwable.
     */
    public static String getFormattedMessage(Throwable error) {
        if (error == null) {
            return null;
        }
        String message = error.getMessage();
        return error.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }

    public String getFormattedMessage() {
        return getFormattedMessage(this);
    }
}
