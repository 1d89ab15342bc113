package in.ubee.private_;

/**
 * Carries an unexpected exception through code that only handles the SDK's exceptions.
 */
public class WrappedException extends SdkException {

    public WrappedException(Throwable cause) {
        super(cause);
    }
}
