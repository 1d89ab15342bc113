package in.ubee.private_;

/**
 * Thrown when there is no active network that is connected or connecting.
 */
public class ConnectivityException extends HttpException {

    public ConnectivityException() {
        super("No network connection available");
    }
}
