/*
 * Picks which font metric or model value serves as a unit height, then multiplies it by a line
 * count; VALUES lists only three of the five constants.
 */
package ui.widget;

import anim.MarkupFont;
import app.render.EnumBase;

public final class SizeUnit extends EnumBase
{

    public static final SizeUnit LOGICAL = new SizeUnit("LOGICAL", 0);
    public static final SizeUnit PHYSICAL = new SizeUnit("PHYSICAL", 1);
    public static final SizeUnit MAXIMUM = new SizeUnit("MAXIMUM", 2);
    public static final SizeUnit UPPER_CASE = new SizeUnit("UPPER_CASE", 3);
    public static final SizeUnit LOWER_CASE = new SizeUnit("LOWER_CASE", 4);

    /**
     * The LOGICAL, PHYSICAL and MAXIMUM options.
     */
    public static final SizeUnit[] VALUES = {LOGICAL, PHYSICAL, MAXIMUM};

    public SizeUnit(String s, int i)
    {
        super(s, i);
    }

    public float computeSize(MarkupFont font, int l, float shift, Measurable model) {
        // LOGICAL, and any other instance, falls through to the font's line height; PHYSICAL needs
        // a non-null model.
        float size = this == PHYSICAL ? model.getSize() : this == MAXIMUM ? font.getMaxPhysicalHeight() : this == UPPER_CASE ? font.getCharHeight('A') : this == LOWER_CASE ? font.getCharHeight('a') : font.getLineHeight();
        if (size == 0) size = font.getLineHeight();
        // A count below one still yields one unit, e.g. size 10, shift 2, l 0 gives (10+2)*1 = 12.
        l = Math.max(1, l);
        return (size + shift) * l;
    }
}
