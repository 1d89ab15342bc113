package in.ubee.api.exception;

import in.ubee.private_.ErrorHandler;
import in.ubee.private_.SdkException;

/**
 * Thrown when the submission of data to get retails/retail maps fails.
 * <p>
 * Normally this exception translates server crowd fingerprint uploads
 */
public class RetailDataUploadException extends UbeeAPIException {
    /** the serial version for this class */
    private static final long serialVersionUID = -1710324745435941671L;

    //Retail error mappings
    protected static final String CROWD_FINGERPRINT = "crowd_fingerprint";
    /**
     * Resolves to "crowd_fingerprint.invalid".
     */
    protected static final String CROWD_FINGERPRINT_INVALILD = CROWD_FINGERPRINT+".invalid";

    /** Used as a key for the missing retail parameter error */
    protected static final String RETAIL_NOT_FOUND_ERROR = "missing_params.retail";

    /**
     * Creates a new RetailDataUploadException
     *
     * @param message the detailed error message
     */
    public RetailDataUploadException(String message) {
        super(message);
    }

    /**
     * Keeps the original exception alongside the message.
     */
    public RetailDataUploadException(String message, Exception storedException) {
        super(message,storedException);
    }

    /**
     * Specialized {@link ErrorHandler} for {@link RetailDataUploadException}
     * <p>
     * Can be used when a error handling solution is needed
     */
    public static final ErrorHandler ERROR_HANDLER = new ErrorHandler() {
        @Override
        public boolean shouldHandle(String key) {
            // Only the bare "crowd_fingerprint" key is claimed.
            return key.equals(CROWD_FINGERPRINT);
        }

        @Override
        public void handle(String code) throws SdkException {
            // Every code ends in a thrown exception. The invalid code and any other code
            // produce the same type and the same text.
            if(code.equals(CROWD_FINGERPRINT_INVALILD)) {
                throw new RetailDataUploadException("Invalid data sent");
            }
            throw new RetailDataUploadException("Invalid data sent");
        }
    };
}
