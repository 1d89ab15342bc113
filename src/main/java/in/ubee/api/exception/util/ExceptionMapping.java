/*
 * Turns any Throwable raised inside the SDK into a UbeeAPIException that callers can report.
 * parseException hands the throwable to parseExceptionAux, logs the formatted message of whatever
 * comes back, and returns it. parseExceptionAux walks a fixed chain of instanceof checks, testing
 * subtypes before their parents, so the order of branches decides which message a caller sees.
 * Throwables that match no known type fall through to the runtime, Error or catch-all handling at
 * the end.
 */
package in.ubee.api.exception.util;

import android.util.Log;

import in.ubee.api.SdkConfig;
import in.ubee.api.exception.AdvertisementException;
import in.ubee.api.exception.AdvertisementsUnavailableException;
import in.ubee.api.exception.InvalidAndroidSDKVersion;
import in.ubee.api.exception.MapInvalidImageException;
import in.ubee.api.exception.NetworkUnavailableException;
import in.ubee.api.exception.RetailException;
import in.ubee.api.exception.RetailMapException;
import in.ubee.api.exception.RetailMapImageInvalidException;
import in.ubee.api.exception.RetailMapImageNotFoundException;
import in.ubee.api.exception.RetailMapNotFoundException;
import in.ubee.api.exception.RetailNotFoundException;
import in.ubee.api.exception.UbeeAPIException;
import in.ubee.api.exception.UbeeUnavailableException;
import in.ubee.models.exceptions.InvalidMappingException;
import in.ubee.models.exceptions.ModelException;
import in.ubee.private_.ConsoleLogger;
import in.ubee.private_.ConnectivityException;
import in.ubee.private_.HttpException;
import in.ubee.private_.LogTags;
import in.ubee.private_.SdkException;
import in.ubee.private_.UnauthorizedException;

/**
 * Generates correct exceptions out of thrown throwables
 * <p>
 * Use to get {@link UbeeAPIException} to throw from a {@link Throwable}
 *
 */
public final class ExceptionMapping {
	private static final String TAG = LogTags.forClass(ExceptionMapping.class);

	/**
	 * This is private because there is nothing to be instantiated here
	 * its just to give meaning to all the methods
	 */
	private ExceptionMapping() {
	}

	/**
	 * Parse a throwable and convert it into the correct {@link UbeeAPIException}
	 *
	 * @param nonSpecificException the throwable thrown by a method
	 * @return the corresponding {@link UbeeAPIException}
	 */
	public static UbeeAPIException parseException(Throwable nonSpecificException) {
		UbeeAPIException ubeeException = parseExceptionAux(nonSpecificException);
		// Every call logs, even for null input, which logs the "Undefined Error" message.
		ConsoleLogger.error(ubeeException.getFormattedMessage());
		return ubeeException;
	}

	private static UbeeAPIException parseExceptionAux(Throwable nonSpecificException) {
		
		//Check if no throwable was given
		if (nonSpecificException == null) {
			// Null input yields a plain exception with no cause instead of a NullPointerException.
			return new UbeeAPIException("Undefined Error");
		} else if (nonSpecificException instanceof Exception){
			
			//Check if known exception
			Exception exception = (Exception) nonSpecificException;
			
			if(exception instanceof InvalidAndroidSDKVersion) {
				return new UbeeAPIException(SdkException.getFormattedMessage(exception),exception);

			} else if (exception instanceof HttpException) {
				// Subtypes are tested first: a ConnectivityException is also an HttpException, so
				// without this order it would get the generic formatted message at the last HTTP
				// branch.
				if (exception instanceof ConnectivityException) {
					return new NetworkUnavailableException("The network is unavailable. Connect and try again",exception);
				} else if (exception instanceof UnauthorizedException) {
					return new UbeeAPIException("You do not have authorization to access this feature. " +
							"Did you put your application id and secret?",exception);
				} else {
					return new UbeeAPIException(SdkException.getFormattedMessage(exception),exception);
				}
				
				//Check if retail Exception
			} else if (exception instanceof RetailException) {
				// Only the not-found case puts the retail id in the message, and its result
				// carries no cause, unlike the other retail branch.
				if (exception instanceof RetailNotFoundException) {
					return new UbeeAPIException("Invalid retail id " + ((RetailNotFoundException) exception).getRetailId());
				} else {
					return new UbeeAPIException("An unregistered retail error was received", exception);
				}
				
				//Check if retailMap Exception
			} else if (exception instanceof RetailMapException) {
				// Same pattern as the retail branch. An image-not-found error is turned into a
				// RetailMapImageInvalidException, not a plain UbeeAPIException.
				if (exception instanceof RetailMapNotFoundException) {
					return new UbeeAPIException("Invalid retail map id "
							+ ((RetailMapNotFoundException) exception).getRetailMapId());
				} else if (exception instanceof RetailMapImageNotFoundException) {
					return new RetailMapImageInvalidException("No image was found for the selected retail map");
				} else {
					return new UbeeAPIException("An unregistered retail map error was received", exception);
				}
			} else if (exception instanceof MapInvalidImageException) {
				return new RetailMapImageInvalidException(exception.getMessage(), exception);
			} else if (exception instanceof AdvertisementException) {
				if (exception instanceof AdvertisementsUnavailableException) {
					return new UbeeAPIException("No advertisement available to the user at his current position",
							exception);
				} else {
					return new UbeeAPIException("And unregistered advertisement exception was received", exception);
				}
			} else if (exception instanceof ModelException) {
				// Only InvalidMappingException keeps its own message. Any other ModelException
				// gets a fixed generic text.
				if (exception instanceof InvalidMappingException) {
					return new UbeeAPIException(exception.getMessage(), exception);
				} else {
					return new UbeeAPIException("And unregistered model exception was received", exception);
				}
			} else if (exception instanceof UbeeAPIException){
				// Reached only by UbeeAPIException types not caught by an earlier branch. These
				// are returned as they are, not wrapped.
				return (UbeeAPIException) exception;
			}
		} 
		
		//Check if runtime exception
		if (nonSpecificException instanceof RuntimeException) {
			// An Exception that matched no branch above ends up here. A RuntimeException keeps
			// itself as the cause, and its formatted message is placed inside the parentheses.
			return new UbeeAPIException("Critical error occurred ("
					+ SdkException.getFormattedMessage(nonSpecificException) + ")",nonSpecificException);
		} else if (nonSpecificException instanceof Error){
			// An Error is described in the message but not attached as the cause.
			return new UbeeAPIException("Critical error occurred ("
					+ SdkException.getFormattedMessage(nonSpecificException) + ")");
		} else {
			// Reached by checked exceptions of unknown types and by Throwables that are neither
			// Exception nor Error. The stack trace goes to the Android log only when crash
			// reporting is on. The returned exception is the same either way.
			if(SdkConfig.crashReporting) {
				Log.e(TAG, "An unregistered error was received", nonSpecificException);
			}
			return new UbeeUnavailableException("An unregistered error was received");
		}
	}
}
