package in.ubee.models.exceptions;

/**
 * Thrown when JSON does not map to a model, or a model cannot be written as JSON.
 */
public class InvalidMappingException extends ModelException {

    public InvalidMappingException(String message) {
        super(message);
    }

    public InvalidMappingException(String message, Throwable cause) {
        super(message, cause);
    }
}
