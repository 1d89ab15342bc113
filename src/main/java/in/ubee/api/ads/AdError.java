package in.ubee.api.ads;

/**
 * Why an ad could not be loaded or shown. Reported to {@link AdViewListener#onAdError}.
 */
public enum AdError {
    /** The request was wrong: no ad type, no ads key, an unsupported type or unusable content. */
    REQUEST_INVALID,
    /** The Android version is not supported by the SDK. */
    INVALID_SDK_VERSION,
    INTERNAL_ERROR,
    TIMEOUT,
    NETWORK_NOT_AVAILABLE,
    /** The server has no ad for this request. */
    NO_FILL,
    /** The ads key or secret was refused. */
    UNAUTHORIZED
}
