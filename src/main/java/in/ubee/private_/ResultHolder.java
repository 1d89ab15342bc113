package in.ubee.private_;

public class ResultHolder<T> {
    private T value;
    private StringUtils error;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public StringUtils getError() {
        return error;
    }

    public void setError(StringUtils error) {
        this.error = error;
    }

    /**
     * True whenever an error was stored, even if a value is also set.
     */
    public boolean hasError(){
        return error != null;
    }
}
