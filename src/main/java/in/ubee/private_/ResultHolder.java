/*
 * Mutable box for a value or an SdkException, with no locking of its own. UserAgent synchronizes
 * on the holder and uses it as a wait flag.
 */
package in.ubee.private_;

public class ResultHolder<T> {
    private T value;
    private SdkException error;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public SdkException getError() {
        return error;
    }

    public void setError(SdkException error) {
        this.error = error;
    }

    public boolean hasError(){
        return error != null;
    }
}
