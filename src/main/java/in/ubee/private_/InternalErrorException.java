package in.ubee.private_;

/**
 * A failure inside the SDK itself; AdLoader reports it as a critical error.
 */
public class InternalErrorException extends SdkException {
}
