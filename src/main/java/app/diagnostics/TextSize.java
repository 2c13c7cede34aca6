/*
 * Declares three text size choices: LARGE, DEFAULT and SMALL.
 */
package app.diagnostics;

public enum TextSize {
    LARGE,
    DEFAULT,
    SMALL
}
