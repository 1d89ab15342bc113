package in.ubee.api.exception;

/**
 * Thrown when the device's Android version is older than the SDK supports.
 */
public class InvalidAndroidSDKVersion extends UbeeAPIException {

    public InvalidAndroidSDKVersion(String message) {
        super(message);
    }
}
