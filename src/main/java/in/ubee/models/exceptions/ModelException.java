package in.ubee.models.exceptions;

import in.ubee.private_.SdkException;

/**
 * Base of the errors met while turning data into models.
 */
public class ModelException extends SdkException {

    public ModelException(String message) {
        super(message);
    }

    public ModelException(String message, Throwable cause) {
        super(message, cause);
    }
}
