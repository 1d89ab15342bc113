/*
 * Tests that ExceptionMapping.parseException turns each kind of failure into an UbeeAPIException
 * type with a fixed message. The inputs are server error codes thrown by module ErrorHandlers,
 * plus local failures: null, connectivity, authorization, HTTP, mapping and arbitrary throwables.
 * assertMapped checks the exact class, so a subclass fails, and the message verbatim. fromServer
 * drives a handler as a caller would: it asks shouldHandle with the module prefix, calls handle,
 * and returns what handle threw.
 */
package in.ubee.api.exception.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import in.ubee.api.exception.AdvertisementException;
import in.ubee.api.exception.MapInvalidImageException;
import in.ubee.api.exception.NetworkUnavailableException;
import in.ubee.api.exception.RetailException;
import in.ubee.api.exception.RetailMapException;
import in.ubee.api.exception.RetailMapImageInvalidException;
import in.ubee.api.exception.UbeeAPIException;
import in.ubee.api.exception.UbeeUnavailableException;
import in.ubee.models.exceptions.InvalidMappingException;
import in.ubee.private_.ConnectivityException;
import in.ubee.private_.ErrorHandler;
import in.ubee.private_.HttpException;
import in.ubee.private_.UnauthorizedException;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExceptionMappingTest {

    private static void assertMapped(Throwable thrown, Class<?> type, String message) {
        UbeeAPIException mapped = ExceptionMapping.parseException(thrown);
        // getClass equality rather than instanceof, so a subtype of the expected class fails.
        assertEquals(type, mapped.getClass());
        assertEquals(message, mapped.getMessage());
    }

    /** The exception the handler throws for a server error code "module.code". */
    private static Exception fromServer(ErrorHandler handler, String code) {
        try {
            // Example: "retail_map.other" passes "retail_map" to shouldHandle, while
            // "adv_clk_token" has no dot and is passed whole.
            if (handler.shouldHandle(code.contains(".") ? code.substring(0, code.indexOf('.')) : code)) {
                handler.handle(code);
            }
        } catch (Exception e) {
            return e;
        }
        // Reached when shouldHandle declined or handle returned without throwing; fail throws, and
        // the return only satisfies the compiler.
        fail(code + " was not handled");
        return null;
    }

    @Test
    public void serverErrorCodesMapToTheirMessages() {
        assertMapped(fromServer(RetailException.ERROR_HANDLER, "retail.not_found"),
                UbeeAPIException.class, "Invalid retail id ");
        assertMapped(fromServer(RetailException.ERROR_HANDLER, "retail.other"),
                UbeeAPIException.class, "An unregistered retail error was received");
        assertMapped(fromServer(RetailMapException.ERROR_HANDLER, "retail_map.vectorial_image_not_found"),
                RetailMapImageInvalidException.class, "No image was found for the selected retail map");
        assertMapped(fromServer(RetailMapException.ERROR_HANDLER, "retail_map.other"),
                UbeeAPIException.class, "An unregistered retail map error was received");
        assertMapped(fromServer(AdvertisementException.ERROR_HANDLER, "advertisement.no_ad_available"),
                UbeeAPIException.class, "No advertisement available to the user at his current position");
        assertMapped(fromServer(AdvertisementException.ERROR_HANDLER, "adv_clk_token"),
                UbeeAPIException.class, "And unregistered advertisement exception was received");
    }

    @Test
    public void localFailuresMapByKind() {
        assertMapped(null, UbeeAPIException.class, "Undefined Error");
        assertMapped(new ConnectivityException(), NetworkUnavailableException.class,
                "The network is unavailable. Connect and try again");
        assertMapped(new UnauthorizedException("401"), UbeeAPIException.class,
                "You do not have authorization to access this feature. Did you put your application id and secret?");
        // The expected text is built by the same HttpException call, so only the class and the
        // pass-through of that format are fixed here.
        assertMapped(new HttpException(500, "down"), UbeeAPIException.class,
                new HttpException(500, "down").getFormattedMessage());
        assertMapped(new MapInvalidImageException("not an svg", null), RetailMapImageInvalidException.class, "not an svg");
        assertMapped(new InvalidMappingException("bad json"), UbeeAPIException.class, "bad json");
        UbeeAPIException own = new RetailMapImageInvalidException("kept");
        assertSame(own, ExceptionMapping.parseException(own));
        assertMapped(new IllegalStateException("boom"), UbeeAPIException.class,
                "Critical error occurred (IllegalStateException: boom)");
        // With no message, only the simple class name appears inside the parentheses.
        assertMapped(new OutOfMemoryError(), UbeeAPIException.class, "Critical error occurred (OutOfMemoryError)");
        assertMapped(new IOException("disk"), UbeeUnavailableException.class, "An unregistered error was received");
    }
}
