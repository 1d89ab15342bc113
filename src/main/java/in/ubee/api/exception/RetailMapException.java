package in.ubee.api.exception;

import in.ubee.private_.ErrorHandler;
import in.ubee.private_.SdkException;

/**
 * Exception thrown when an operation regarding a retail map fails.
 */
public class RetailMapException extends UbeeAPIException {
    /** the serial version for this class */
    private static final long serialVersionUID = 7831428233871175099L;

    //Retail error mappings
    protected static final String RETAIL_MAP = "retail_map";
    /** Used as a key for the retail map not found exception */
    protected static final String RETAIL_MAP_NOT_FOUND_ERROR = RETAIL_MAP+".not_found";
    /** Used as a key for the vectorial image not found exception */
    protected static final String RETAIL_MAP_VETORIAL_IMAGE_FOUND_ERROR = RETAIL_MAP+".vectorial_image_not_found";

    /**
     * Creates a new RetailMapException
     *
     * @param message the detailed error message
     */
    public RetailMapException(String message) {
        super(message);
    }

    /**
     * Keeps the original exception alongside the message.
     */
    public RetailMapException(String message, Exception storedException) {
        super(message,storedException);
    }

    /**
     * Specialized {@link ErrorHandler} for {@link RetailMapException}
     * <p>
     * Can be used when a error handling solution is needed
     */
    public static final ErrorHandler ERROR_HANDLER = new ErrorHandler() {
        @Override
        public boolean shouldHandle(String key) {
            // Only the bare "retail_map" key is claimed.
            return key.equals(RETAIL_MAP);
        }

        @Override
        public void handle(String code) throws SdkException {
            // A null code throws NullPointerException. Every branch throws, so handle never
            // returns normally.
            switch (code) {
                case RETAIL_MAP_NOT_FOUND_ERROR:
                    throw new RetailMapNotFoundException("Retail map not found");
                case RETAIL_MAP_VETORIAL_IMAGE_FOUND_ERROR:
                    throw new RetailMapImageNotFoundException("RetailMap image not found");
                default:
                    // Any code other than the two above becomes a plain RetailMapException with no
                    // explanatory text.
                    throw new RetailMapException("");
            }
        }
    };
}
