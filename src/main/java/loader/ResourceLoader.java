/*
 * Loads a resource of a given class and reports it to a callback, optionally through a supplied
 * executor.
 */
package loader;

import java.util.concurrent.Executor;

public interface ResourceLoader {

    <T> void loadOn(Class<T> type, Executor executor, ResultCallback<? super T> callback);

    <T> void load(Class<T> type, ResultCallback<? super T> callback);
}
