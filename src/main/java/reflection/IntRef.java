/*
 * Mutable int holder shared by reference; toString prints the decimal value.
 */
package reflection;

import java.io.Serializable;

public final class IntRef implements Serializable {
    public int element;

    @Override
    public String toString() {
        return String.valueOf(element);
    }
}
