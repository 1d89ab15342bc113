package in.ubee.api.communication;

import in.ubee.private_.HttpRequest;

/**
 *
 * Request objects represents a currently executing request, and allows
 * to monitor its status or terminate it.
 */
public final class Request {
    /**
     * The internal HttpRequest
     */
    private HttpRequest httpRequest;

    /**
     * Constructor
     * @param request internal request
     */
    private Request(HttpRequest request) {
        // Holds the given HttpRequest as is, which may be null: nothing then runs, so the request
        // counts as terminated and not canceled.
        this.httpRequest = request;
    }

    /**
     * Cancel the running request
     *
     */
    public void cancel() {
        // With no internal request, cancel does nothing instead of failing.
        if(httpRequest != null) {
            httpRequest.cancel();
        }
    }

    /**
     * Returns an instance of {@link Request} based on an internal {@link HttpRequest}
     * @param request internal request
     * @return a parsed {@link Request} object
     */
    public static Request get(HttpRequest request) {
        return new Request(request);
    }

    /**
     * Returns whether the request on execution was finished or not
     * @return true if the request has finished, false otherwise
     */
    public boolean isTerminated() {
        // True after normal completion or after cancellation, so a canceled request reports true
        // here and from isCanceled().
        return httpRequest == null || httpRequest.isFinished() || httpRequest.isCanceled();
    }

    /**
     * Returns whether the request was canceled or not
     * @return true if the request was canceled, false otherwise
     */
    public boolean isCanceled() {
        return httpRequest != null && httpRequest.isCanceled();
    }

}
