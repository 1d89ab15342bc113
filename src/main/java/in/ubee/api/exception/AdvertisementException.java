package in.ubee.api.exception;

import org.json.JSONObject;

import in.ubee.private_.ErrorHandler;
import in.ubee.private_.SdkException;

/**
 * Exception thrown when an operation regarding an advertisement fails.
 */
public class AdvertisementException extends UbeeAPIException {


    private static final long serialVersionUID = 841726579282987656L;

    //Advertisement error mappings
    /** Used as a key for the advertisement module exception */
    protected static final String ADVERTISEMENT = "advertisement";
    /** Used as a key for advertisement unavailable exception */
    protected static final String ADVERTISEMENT_UNAVAILABLE = ADVERTISEMENT+".no_ad_available";
    /** Used as a key for the invalid advertisement type exception */
    protected static final String AVERTISEMENT_INVALID_AD_TYPE = ADVERTISEMENT+".invalid_style_type";
    /** Used as a key for the application not found exception */
    protected static final String AVERTISEMENT_INVALID_APP = ADVERTISEMENT+".invalid_app";

    /**
     * Unlike the keys above, the two token keys carry no "advertisement." prefix.
     */
    protected static final String ADVERTISEMENT_CLICK_TOKEN = "adv_clk_token";

    protected static final String ADVERTISEMENT_IMAGE_TOKEN = "adv_img_view_token";

    /** The server's whole error body, attached by the HTTP layer; null when none was attached. */
    private transient JSONObject extras;

    /**
     * Creates a new AdvertisementException
     *
     * @param message the detailed error message
     */
    public AdvertisementException(String message) {
        super(message);
    }

    /**
     * Keeps the original exception alongside the message.
     */
    public AdvertisementException(String message, Exception storedException) {
        super(message,storedException);
    }

    public JSONObject getExtras() {
        return extras;
    }

    public void setExtras(JSONObject extras) {
        this.extras = extras;
    }

    /**
     * Specialized {@link ErrorHandler} for {@link AdvertisementException}
     * <p>
     * Can be used when a error handling solution is needed
     */
    public static final ErrorHandler ERROR_HANDLER = new ErrorHandler() {
        @Override
        public boolean shouldHandle(String key) {
            // Only the bare module key and the two token keys are claimed. A null key throws
            // NullPointerException.
            return key.equals(ADVERTISEMENT)
                || key.equals(ADVERTISEMENT_IMAGE_TOKEN)
                || key.equals(ADVERTISEMENT_CLICK_TOKEN);
        }
        @Override
        public void handle(String code) throws SdkException {
            // A switch on a String compares with equals(), and a null code throws
            // NullPointerException. Every branch throws, so handle never returns normally.
            switch (code) {
                case ADVERTISEMENT_UNAVAILABLE:
                    throw new AdvertisementsUnavailableException();
                case AVERTISEMENT_INVALID_AD_TYPE:
                    throw new AdvertisementRequestException("Invalid AdType requested");
                case AVERTISEMENT_INVALID_APP:
                    throw new AdvertisementException("Invalid application");
                default:
                    // Codes without a case of their own keep their text in the message, for
                    // example "Advertisement request error: advertisement.other".
                    throw new AdvertisementException("Advertisement request error: "+code);
            }

        }
    };
}
