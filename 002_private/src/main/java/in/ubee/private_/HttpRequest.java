package in.ubee.private_;

public final class HttpRequest {
    // 0 = GET, 1 = POST, 2 = PUT, 3 = DELETE
    private final int method;
    private String url;
    private UrlBuilder uriBuilder;

    public HttpRequest(int method, String url) {
        this.method = method;
        this.url = url;
    }

    /**
     * Copies only the method and URL. A lazily built UrlBuilder is not carried over.
     */
    public HttpRequest(HttpRequest request) {
        this.method = request.method;
        this.url = request.url;
    }

    public static HttpRequest get(String url) {
        return new HttpRequest(0, url);
    }

    public static HttpRequest post(String url) {
        return new HttpRequest(1, url);
    }

    /**
     * Any method code other than 1, 2 or 3 maps to GET.
     */
    public String getMethod() {
        switch (method) {
            case 1:
                return "POST";
            case 2:
                return "PUT";
            case 3:
                return "DELETE";
            default:
                return "GET";
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * Formats the current URL as a template and keeps the result. A second call formats the
     * already formatted URL.
     */
    public HttpRequest format(Object... params) {
        url = String.format(url, params);
        return this;
    }

    public HttpRequest buildUrl() {
        url = getUriBuilder().toString();
        return this;
    }

    private UrlBuilder getUriBuilder() {
        if (uriBuilder == null) {
            uriBuilder = new UrlBuilder(url);
        }
        return uriBuilder;
    }
}
