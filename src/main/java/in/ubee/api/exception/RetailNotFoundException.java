package in.ubee.api.exception;

/**
 * Thrown when the server knows no retail with the requested id.
 */
public class RetailNotFoundException extends RetailException {

    private final String retailId;

    public RetailNotFoundException(String retailId) {
        super("Retail not found");
        this.retailId = retailId;
    }

    public String getRetailId() {
        return retailId;
    }
}
