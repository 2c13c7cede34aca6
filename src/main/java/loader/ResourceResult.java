/*
 * Immutable outcome of loading a resource, built only through success or failure. Success is
 * judged solely by the error being null, and getValue returns null after a failure.
 */
package loader;

/**
 * What loading a resource gave: the resource, or the error that stopped it.
 */
public final class ResourceResult<T> {
    private final T value;
    private final Throwable error;

    private ResourceResult(T value, Throwable error) {
        this.value = value;
        this.error = error;
    }

    public static <T> ResourceResult<T> success(T value) {
        return new ResourceResult<>(value, null);
    }

    public static <T> ResourceResult<T> failure(Throwable error) {
        return new ResourceResult<>(null, error);
    }

    public boolean isSuccess() {
        return error == null;
    }

    public T getValue() {
        return value;
    }

    public Throwable getError() {
        return error;
    }
}
