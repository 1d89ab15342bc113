package in.ubee.api.communication;

import in.ubee.api.SdkConfig;
import in.ubee.private_.ApiRequest;

/**
 * Api Endpoints available in the remote services
 *
 */
public final class ApiEndpoints {
    /**
     * Base url for ads endpoints.
     */
    private static String adsBaseUrl;
    /**
     * Base url for maps endpoints.
     */
    private static String mapsBaseUrl;
    /**
     * Base url for location endpoints.
     */
    private static String locationBaseUrl;

    static {
        /*
        * Initialize the base paths
        */
        switch (SdkConfig.environment) {
            // This static block must stay above the request fields below. Java runs static
            // initializers in textual order, so moving it down would build every template from
            // null base URLs. Any environment not listed here takes the default branch.
            case PRODUCTION:
            case RELEASE_CANDIDATE:
                adsBaseUrl = "https://ads.sdkvendor.example:443/api/v3";
                mapsBaseUrl = "https://maps.sdkvendor.example:443/api/v1";
                locationBaseUrl = "https://location.sdkvendor.example:443/v2";
                break;
            case STAGING:
                adsBaseUrl = "https://ads.sdkvendor.example:443/api/v3";
                mapsBaseUrl = "https://maps.sdkvendor.example:443/api/v1";
                locationBaseUrl = "https://location.sdkvendor.example:443/v2";
                break;
            default:
                adsBaseUrl = "https://ads.sdkvendor.example:443/api/v3";
                mapsBaseUrl = "https://maps.sdkvendor.example:443/api/v1";
                locationBaseUrl = "https://location.sdkvendor.example:443/v2";
                break;
        }

    }

    /**
     * Maps token
     */
    public static final ApiRequest mapsTokenRequest = ApiRequest.post(mapsBaseUrl + "/oauth/token");
    /**
     * Retails list
     */
    private static final ApiRequest retailsRequest = ApiRequest.get(mapsBaseUrl + "/retails");
    /**
     * Retail image
     */
    private static final ApiRequest retailImageRequest = ApiRequest.get(mapsBaseUrl + "/retails/%s/image");
    /**
     * Retail thumb
     */
    private static final ApiRequest retailThumbRequest = ApiRequest.get(mapsBaseUrl + "/retails/%s/image/thumb");
    /**
     * Retail navigation data
     */
    private static final ApiRequest navigationDataRequest = ApiRequest.get(mapsBaseUrl + "/retails/%s/navigation_data");
    /**
     * Retail navigation graph
     */
    private static final ApiRequest navigationGraphRequest = ApiRequest.get(mapsBaseUrl + "/retails/%s/navigation_graph");
    /**
     * Retail fingerprint submission
     */
    private static final ApiRequest crowdFingerprintsRequest = ApiRequest.post(mapsBaseUrl + "/crowd/fingerprints");
    /**
     * Map resources
     */
    private static final ApiRequest retailMapsRequest = ApiRequest.get(mapsBaseUrl + "/retails/%s/retail_maps");
    /**
     * Map image
     */
    private static final ApiRequest retailMapImageSvgRequest = ApiRequest.get(mapsBaseUrl + "/retails/%s/retail_maps/%s/image/svg");
    /**
     * Area listing
     */
    private static final ApiRequest retailAreasRequest = ApiRequest.get(mapsBaseUrl + "/retails/%s/areas");
    /**
     * Ads token
     */
    public static final ApiRequest adsTokenRequest = ApiRequest.post(adsBaseUrl + "/oauth/token");
    /**
     * Advertisement request
     */
    private static final ApiRequest adForRequest = ApiRequest.post(adsBaseUrl + "/ad_for");
    /**
     * Feed requests
     */
    private static final ApiRequest feedRequest = ApiRequest.post(adsBaseUrl + "/feed");
    /**
     * Categories listings
     */
    private static final ApiRequest categoriesRequest = ApiRequest.get(adsBaseUrl + "/categories");
    /**
     * Nearby retails push
     */
    private static final ApiRequest nearRetailPushRequest = ApiRequest.get(adsBaseUrl + "/retails/near/push");
    /**
     * Locate requests
     */
    private static final ApiRequest locateRequest = ApiRequest.post(locationBaseUrl + "/location/locate");
    /**
     * User data upload
     */
    private static final ApiRequest userDataRequest = ApiRequest.post(adsBaseUrl+"/user_data");

    /**
     * Generate a new retails list request object
     *
     * @return the api request
     */
    public static ApiRequest retails() {
        // Builds a new ApiRequest from the shared template instead of handing out the static one.
        // Only the two token templates are public; the others are reached only through these
        // factory methods.
        return new ApiRequest(retailsRequest).configure();
    }

    /**
     * Generate a new retails search request object
     *
     * @return the api request
     */
    public static ApiRequest searchRetails(String baseUrl, double latitude, double longitude, int maxRetails) {
        // Replaces every {lat}, {lng} and {limit} in baseUrl; a placeholder that is absent is left
        // as is. For example, "...?lat={lat}&lng={lng}&limit={limit}" with -23.5, -46.6 and 10
        // becomes "...?lat=-23.5&lng=-46.6&limit=10". String.valueOf switches to scientific
        // notation for magnitudes below 0.001, so 0.0005 becomes "5.0E-4". A null baseUrl throws
        // NullPointerException.
        String url = baseUrl.replace("{lat}", String.valueOf(latitude)).replace("{lng}", String.valueOf(longitude)).replace("{limit}", String.valueOf(maxRetails));
        return new ApiRequest(0, url).configure();
    }

    /**
     * Generate a new Retail image request object
     *
     * @param retailId id of the retail
     * @return the api request
     */
    public static ApiRequest retailImage(String retailId) {
        // The template holds one %s, which is filled with retailId.
        return new ApiRequest(retailImageRequest).formatUrl(retailId).configure();
    }

    /**
     * Generate a new Retail thumb request object
     *
     * @param retailId id of the retail
     * @return the api request
     */
    public static ApiRequest retailThumb(String retailId) {
        return new ApiRequest(retailThumbRequest).formatUrl(retailId).configure();
    }

    /**
     * Generate a new Navigation data request object
     *
     * @param retailId id of the retail
     * @return the api request
     */
    public static ApiRequest navigationData(String retailId) {
        return new ApiRequest(navigationDataRequest).formatUrl(retailId).configure();
    }

    /**
     * Generate a new Navigation graph request object
     *
     * @param retailId id of the retail
     * @return the api request
     */
    public static ApiRequest navigationGraph(String retailId) {
        return new ApiRequest(navigationGraphRequest).formatUrl(retailId).configure();
    }

    /**
     * Generate a new Fingerprint submit request object
     *
     * @return the api request
     */
    public static ApiRequest crowdFingerprints() {
        return new ApiRequest(crowdFingerprintsRequest).configure();
    }

    /**
     * Generate a new retail map list request object
     *
     * @param retailId id of the retail
     * @return the api request
     */
    public static ApiRequest retailMaps(String retailId) {
        return new ApiRequest(retailMapsRequest).formatUrl(retailId).configure();
    }

    /**
     * Generate a new retail map image request object
     *
     * @param retailId  id of the retail
     * @param mapId id of the retail map
     * @return the api request
     */
    public static ApiRequest retailMapImageSvg(String retailId, String mapId) {
        // The template holds two %s, filled in order: retailId first, then mapId.
        return new ApiRequest(retailMapImageSvgRequest).formatUrl(retailId, mapId).configure();
    }

    /**
     * Generate a new retail map areas request object
     *
     * @param retailId id of the retail to get the areas from
     * @return the api request
     */
    public static ApiRequest retailAreas(String retailId) {
        return new ApiRequest(retailAreasRequest).formatUrl(retailId).configure();
    }

    /**
     * Generate a new advertisement request object
     *
     * @return the api request
     */
    public static ApiRequest adFor() {
        // The ads requests (adFor, feed, categories) are returned without configure(), unlike the
        // maps and location requests.
        return new ApiRequest(adForRequest);
    }

    /**
     * Generate a new feed request object
     *
     * @return the api request
     */
    public static ApiRequest feed() {
        return new ApiRequest(feedRequest);
    }

    /**
     * Generate a new list advertisement categories request
     *
     * @return the api request
     */
    public static ApiRequest categories() {
        return new ApiRequest(categoriesRequest);
    }

    /**
     * Generate a new locate request
     *
     * @return the api request
     */
    public static ApiRequest locate() {
        return new ApiRequest(locateRequest).configure();
    }

    /**
     * Generate a new user_data request
     *
     * @return the api request
     */
    public static ApiRequest userData() {
        return new ApiRequest(userDataRequest).configure();
    }

    /**
     * Crowd config url
     * @return the url
     */
    public static ApiRequest crowdsourcingConfig() {
        // The config URLs are fixed absolute addresses and do not depend on SdkConfig.environment
        // or the base URLs above.
        return new ApiRequest(0, "https://s3.amazonaws.com/mobile-api/Android/v1.8/Config/crowdsourcing.conf");
    }

    /**
     * Service config url
     * @return the url
     */
    public static ApiRequest serviceConfig() {
        return new ApiRequest(0, "https://s3.amazonaws.com/mobile-api/Android/v1.8/Config/service.conf");
    }

    /**
     * Location config url
     * @return the url
     */
    public static ApiRequest locationConfig() {
        return new ApiRequest(0, "https://s3.amazonaws.com/mobile-api/Android/v1.8/Config/location.conf");
    }

    /**
     * Scan config url
     * @return the url
     */
    public static ApiRequest scanConfig() {
        return new ApiRequest(0, "https://s3.amazonaws.com/mobile-api/Android/v1.8/Config/scan.conf");
    }
}
