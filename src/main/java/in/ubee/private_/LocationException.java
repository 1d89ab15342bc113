/*
 * Base exception for location API errors, with a shared handler that turns "location" error codes
 * into its subclasses.
 */
package in.ubee.private_;

import in.ubee.api.exception.UbeeAPIException;

public class LocationException extends UbeeAPIException {

    public LocationException(String message) {
        super(message);
    }

    public static final ErrorHandler errorHandler = new ErrorHandler() {

        @Override
        public boolean shouldHandle(String errorType) {
            return errorType.equals("location");
        }

        // Every branch throws: timeout and unable_to_locate get their own subclasses, the other
        // known codes a LocationRequestException with a fixed message, and any unknown code one
        // reading "Unregistered Error".
        @Override
        public void handle(String code) throws SdkException {
            switch (code) {
                case "location.timeout":
                    throw new LocationTimeoutException();
                case "location.unable_to_locate":
                    throw new LocationUnavailableException("Unable to locate");
                case "location.unimplemented_http_method":
                    throw new LocationRequestException("Invalid HTTP Request");
                case "location.request_invalid":
                    throw new LocationRequestException("Invalid Location Request");
                case "location.internal_server_error":
                    throw new LocationRequestException("Internal Server Error");
                default:
                    throw new LocationRequestException("Unregistered Error");
            }
        }
    };

}
