package in.ubee.private_;

/**
 * The server did not answer in time.
 */
public class RequestTimeoutException extends HttpException {

    public RequestTimeoutException(Throwable cause) {
        super("Request timed out", cause);
    }
}
