/*
 * Three checks that take an int flag and do nothing with it.
 */
package reflection;

public class FlagUtils {
    public static void checkFlagA(int flag) {}

    public static void checkFlagB(int flag) {}

    public static void checkFlagC(int flag) {}
}
