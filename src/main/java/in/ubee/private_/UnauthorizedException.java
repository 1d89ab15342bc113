package in.ubee.private_;

/**
 * The server refused the credentials (HTTP 401), or no key and secret were set.
 */
public class UnauthorizedException extends HttpException {

    public UnauthorizedException(String message) {
        super(message);
    }
}
