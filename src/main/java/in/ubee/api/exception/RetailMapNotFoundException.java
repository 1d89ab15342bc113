package in.ubee.api.exception;

/**
 * Thrown when the server knows no retail map with the requested id.
 */
public class RetailMapNotFoundException extends RetailMapException {

    private final String retailMapId;

    public RetailMapNotFoundException(String retailMapId) {
        super("Retail map not found");
        this.retailMapId = retailMapId;
    }

    public String getRetailMapId() {
        return retailMapId;
    }
}
