/*
 * Orientations used for layout validity: NONE marks a layout that has not been validated, and
 * refreshOrientation picks LANDSCAPE or PORTRAIT.
 */
package app.layout;

import app.render.EnumBase;

public class Orientation extends EnumBase {
    public static final Orientation NONE = new Orientation("NONE", 0);
    public static final Orientation LANDSCAPE = new Orientation("LANDSCAPE", 1);
    public static final Orientation PORTRAIT = new Orientation("PORTRAIT", 2);

    public Orientation(String name, int ordinal) {
        super(name, ordinal);
    }
}
