/*
 * Callback with no arguments and no result.
 */
package app.widget;

public interface Callback {
    void invoke();
}
