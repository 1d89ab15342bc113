package in.ubee.api.exception;

/**
 * Thrown when the server has no advertisement for the request.
 */
public class AdvertisementsUnavailableException extends AdvertisementException {

    public AdvertisementsUnavailableException() {
        super("No advertisement available");
    }
}
