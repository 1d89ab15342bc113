package in.ubee.api.communication;

import in.ubee.api.SdkConfig;
import in.ubee.private_.HttpRequest;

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
        String server = System.getProperty("in.ubee.api.server");
        if (server != null) {
            adsBaseUrl = server + "/api/v3";
            mapsBaseUrl = server + "/api/v1";
            locationBaseUrl = server + "/v2";
        }

    }

    /**
     * Maps token
     */
    public static final HttpRequest mapsTokenRequest = HttpRequest.post(mapsBaseUrl + "/oauth/token");
    /**
     * Retails list
     */
    private static final HttpRequest retailsRequest = HttpRequest.get(mapsBaseUrl + "/retails");
    /**
     * Retail image
     */
    private static final HttpRequest retailImageRequest = HttpRequest.get(mapsBaseUrl + "/retails/%s/image");
    /**
     * Retail thumb
     */
    private static final HttpRequest retailThumbRequest = HttpRequest.get(mapsBaseUrl + "/retails/%s/image/thumb");
    /**
     * Retail navigation data
     */
    private static final HttpRequest navigationDataRequest = HttpRequest.get(mapsBaseUrl + "/retails/%s/navigation_data");
    /**
     * Retail navigation graph
     */
    private static final HttpRequest navigationGraphRequest = HttpRequest.get(mapsBaseUrl + "/retails/%s/navigation_graph");
    /**
     * Retail fingerprint submission
     */
    private static final HttpRequest crowdFingerprintsRequest = HttpRequest.post(mapsBaseUrl + "/crowd/fingerprints");
    /**
     * Map resources
     */
    private static final HttpRequest retailMapsRequest = HttpRequest.get(mapsBaseUrl + "/retails/%s/retail_maps");
    /**
     * Map image
     */
    private static final HttpRequest retailMapImageSvgRequest = HttpRequest.get(mapsBaseUrl + "/retails/%s/retail_maps/%s/image/svg");
    /**
     * Area listing
     */
    private static final HttpRequest retailAreasRequest = HttpRequest.get(mapsBaseUrl + "/retails/%s/areas");
    /**
     * Ads token
     */
    public static final HttpRequest adsTokenRequest = HttpRequest.post(adsBaseUrl + "/oauth/token");
    /**
     * Advertisement request
     */
    private static final HttpRequest adForRequest = HttpRequest.post(adsBaseUrl + "/ad_for");
    /**
     * Feed requests
     */
    private static final HttpRequest feedRequest = HttpRequest.post(adsBaseUrl + "/feed");
    /**
     * Categories listings
     */
    private static final HttpRequest categoriesRequest = HttpRequest.get(adsBaseUrl + "/categories");
    /**
     * Nearby retails push
     */
    private static final HttpRequest nearRetailPushRequest = HttpRequest.get(adsBaseUrl + "/retails/near/push");
    /**
     * Locate requests
     */
    private static final HttpRequest locateRequest = HttpRequest.post(locationBaseUrl + "/location/locate");
    /**
     * User data upload
     */
    private static final HttpRequest userDataRequest = HttpRequest.post(adsBaseUrl+"/user_data");

    /**
     * Generate a new retails list request object
     *
     * @return the api request
     */
    public static HttpRequest retails() {
        // Builds a new HttpRequest from the shared template instead of handing out the static one.
        // Only the two token templates are public; the others are reached only through these
        // factory methods.
        return new HttpRequest(retailsRequest).buildUrl();
    }

    /**
     * Generate a new retails search request object
     *
     * @return the api request
     */
    public static HttpRequest searchRetails(String baseUrl, double latitude, double longitude, int maxRetails) {
        // Replaces every {lat}, {lng} and {limit} in baseUrl; a placeholder that is absent is left
        // as is. For example, "...?lat={lat}&lng={lng}&limit={limit}" with -23.5, -46.6 and 10
        // becomes "...?lat=-23.5&lng=-46.6&limit=10". String.valueOf switches to scientific
        // notation for magnitudes below 0.001, so 0.0005 becomes "5.0E-4". A null baseUrl throws
        // NullPointerException.
        String url = baseUrl.replace("{lat}", String.valueOf(latitude)).replace("{lng}", String.valueOf(longitude)).replace("{limit}", String.valueOf(maxRetails));
        return HttpRequest.get(url).buildUrl();
    }

    /**
     * Generate a new Retail image request object
     *
     * @param retailId id of the retail
     * @return the api request
     */
    public static HttpRequest retailImage(String retailId) {
        // The template holds one %s, which is filled with retailId.
        return new HttpRequest(retailImageRequest).format(retailId).buildUrl();
    }

    /**
     * Generate a new Retail thumb request object
     *
     * @param retailId id of the retail
     * @return the api request
     */
    public static HttpRequest retailThumb(String retailId) {
        return new HttpRequest(retailThumbRequest).format(retailId).buildUrl();
    }

    /**
     * Generate a new Navigation data request object
     *
     * @param retailId id of the retail
     * @return the api request
     */
    public static HttpRequest navigationData(String retailId) {
        return new HttpRequest(navigationDataRequest).format(retailId).buildUrl();
    }

    /**
     * Generate a new Navigation graph request object
     *
     * @param retailId id of the retail
     * @return the api request
     */
    public static HttpRequest navigationGraph(String retailId) {
        return new HttpRequest(navigationGraphRequest).format(retailId).buildUrl();
    }

    /**
     * Generate a new Fingerprint submit request object
     *
     * @return the api request
     */
    public static HttpRequest crowdFingerprints() {
        return new HttpRequest(crowdFingerprintsRequest).buildUrl();
    }

    /**
     * Generate a new retail map list request object
     *
     * @param retailId id of the retail
     * @return the api request
     */
    public static HttpRequest retailMaps(String retailId) {
        return new HttpRequest(retailMapsRequest).format(retailId).buildUrl();
    }

    /**
     * Generate a new retail map image request object
     *
     * @param retailId  id of the retail
     * @param mapId id of the retail map
     * @return the api request
     */
    public static HttpRequest retailMapImageSvg(String retailId, String mapId) {
        // The template holds two %s, filled in order: retailId first, then mapId.
        return new HttpRequest(retailMapImageSvgRequest).format(retailId, mapId).buildUrl();
    }

    /**
     * Generate a new retail map areas request object
     *
     * @param retailId id of the retail to get the areas from
     * @return the api request
     */
    public static HttpRequest retailAreas(String retailId) {
        return new HttpRequest(retailAreasRequest).format(retailId).buildUrl();
    }

    /**
     * Generate a new advertisement request object
     *
     * @return the api request
     */
    public static HttpRequest adFor() {
        // The ads requests (adFor, feed, categories) are returned without buildUrl(), unlike the
        // maps and location requests.
        return new HttpRequest(adForRequest);
    }

    /**
     * Generate a new feed request object
     *
     * @return the api request
     */
    public static HttpRequest feed() {
        return new HttpRequest(feedRequest);
    }

    /**
     * Generate a new list advertisement categories request
     *
     * @return the api request
     */
    public static HttpRequest categories() {
        return new HttpRequest(categoriesRequest);
    }

    /**
     * Generate a new locate request
     *
     * @return the api request
     */
    public static HttpRequest locate() {
        return new HttpRequest(locateRequest).buildUrl();
    }

    /**
     * Generate a new user_data request
     *
     * @return the api request
     */
    public static HttpRequest userData() {
        return new HttpRequest(userDataRequest).buildUrl();
    }

    /**
     * Crowd config url
     * @return the url
     */
    public static HttpRequest crowdsourcingConfig() {
        // The config URLs are fixed absolute addresses and do not depend on SdkConfig.environment
        // or the base URLs above.
        return HttpRequest.get("https://s3.amazonaws.com/mobile-api/Android/v1.8/Config/crowdsourcing.conf");
    }

    /**
     * Service config url
     * @return the url
     */
    public static HttpRequest serviceConfig() {
        return HttpRequest.get("https://s3.amazonaws.com/mobile-api/Android/v1.8/Config/service.conf");
    }

    /**
     * Location config url
     * @return the url
     */
    public static HttpRequest locationConfig() {
        return HttpRequest.get("https://s3.amazonaws.com/mobile-api/Android/v1.8/Config/location.conf");
    }

    /**
     * Scan config url
     * @return the url
     */
    public static HttpRequest scanConfig() {
        return HttpRequest.get("https://s3.amazonaws.com/mobile-api/Android/v1.8/Config/scan.conf");
    }
}
