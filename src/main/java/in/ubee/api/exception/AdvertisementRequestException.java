package in.ubee.api.exception;

/**
 * Thrown when an advertisement request is invalid.
 */
public class AdvertisementRequestException extends AdvertisementException {

    public AdvertisementRequestException(String message) {
        super(message);
    }
}
