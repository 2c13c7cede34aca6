/*
 * Single-method hook that maps one string to another.
 */
package app.widget;

public interface StringTransform {
    String transform(String str);
}
