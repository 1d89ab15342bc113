package in.ubee.private_;

/**
 * Failure of an HTTP request: a transport error or a response the SDK could not use.
 */
public class HttpException extends SdkException {

    public HttpException(String message) {
        super(message);
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * A response with a status that is not 2xx, e.g. "HTTP 500: {...}".
     */
    public HttpException(int status, String body) {
        super("HTTP " + status + ": " + body);
    }
}
