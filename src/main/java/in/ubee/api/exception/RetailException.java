package in.ubee.api.exception;

import in.ubee.private_.ErrorHandler;
import in.ubee.private_.SdkException;

/**
 * Exception thrown when an operation regarding a retail fails.
 */
public class RetailException extends UbeeAPIException {

    /** Used as a key for the retail module exception */
    protected static final String RETAIL = "retail";
    /** the serial version for this class */
    private static final long serialVersionUID = 7831428233871175099L;

    //Retail error mappings
    /** Used as a key for the retail not found exception */
    protected static final String RETAIL_NOT_FOUND_ERROR = RETAIL+".not_found";


    /**
     * Creates a new RetailException
     *
     * @param message the detailed error message
     */
    public RetailException(String message) {
        super(message);
    }

    /**
     * Keeps the original exception alongside the message.
     */
    public RetailException(String message, Exception storedException) {
        super(message,storedException);
    }

    /**
     * Specialized {@link ErrorHandler} for {@link RetailException}
     * <p>
     * Can be used when a error handling solution is needed
     */
    public static final ErrorHandler ERROR_HANDLER = new ErrorHandler() {
        @Override
        public boolean shouldHandle(String key) {
            // Only the bare "retail" key is claimed.
            return key.equals(RETAIL);
        }

        @Override
        public void handle(String code) throws SdkException {
            // "retail.not_found" becomes RetailNotFoundException, and every other code becomes a
            // plain RetailException. Neither carries explanatory text, so callers must tell them
            // apart by type.
            if(code.equals(RETAIL_NOT_FOUND_ERROR)) {
                throw new RetailNotFoundException("");
            }
            throw new RetailException("");
        }
    };

}
