/*
 * Mutable holder for any value, shared by reference; toString prints "null" when it is empty.
 */
package reflection;

import java.io.Serializable;

public final class ObjectRef<T> implements Serializable {
    public T element;

    @Override
    public String toString() {
        return String.valueOf(element);
    }
}
