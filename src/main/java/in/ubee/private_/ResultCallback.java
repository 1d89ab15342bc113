package in.ubee.private_;

/**
 * Receives the outcome of an asynchronous request: exactly one of the two methods is called.
 */
public interface ResultCallback<T> {

    void onSuccess(T result);

    void onFailure(SdkException error);
}
