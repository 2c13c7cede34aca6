/*
 * Mutable boolean holder shared by reference; toString prints "true" or "false".
 */
package reflection;

import java.io.Serializable;

public final class BooleanRef implements Serializable {
    public boolean element;

    @Override
    public String toString() {
        return String.valueOf(element);
    }
}
