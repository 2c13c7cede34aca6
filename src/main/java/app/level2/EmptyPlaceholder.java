/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package app.level2;

public class EmptyPlaceholder {
}
