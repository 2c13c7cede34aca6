/*
 * Holds two mutable static int resource ids, each set to a fixed value.
 */
package res.ids;

public final class ResourceIds {
    public static int firstId = 0x7f0a00e1;
    public static int secondId = 0x7f0a0109;
}
