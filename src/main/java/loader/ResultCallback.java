/*
 * Receives a loader's outcome as one ResourceResult of the requested type.
 */
package loader;

public interface ResultCallback<T> {

    void onResult(ResourceResult<T> result);
}
