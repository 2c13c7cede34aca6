/*
 * Declares a single constant, type, whose Class value is null.
 */
package app.config;

public interface ClassHolder {

    public static final Class type = null;
}
