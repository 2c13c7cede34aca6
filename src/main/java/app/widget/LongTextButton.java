/*
 * An IconTextButton that switches to the factory's title font when its text is longer than 24
 * characters, checked at construction and on each setText, and that calls initDefaults on
 * construction.
 */
package app.widget;

import anim.MarkupFont;
import anim.NinePatchLayout;

public class LongTextButton extends IconTextButton {
public LongTextButton (NinePatchLayout anchor, MarkupFont font) {
	this(anchor, font, null);
}
@Override
public boolean setText (String a) {
	useLongTextFont(a);
	return super.setText(a);
}
public boolean useLongTextFont (String a) {
	// The switch goes one way only: shorter text never restores the first font.
	if (a == null || a.length() <= 24) return false;
	MarkupFont otherFont = BaseUiFactory.getInstance().titleFont;
	if (otherFont != null && getFont() != otherFont) {
		this.setFont(otherFont);
		return true;
	}
	return false;
}
public LongTextButton (NinePatchLayout anchor, MarkupFont font, String text) {
	super(anchor, font, text == null || text.length() == 0 ? "X": text);
	useLongTextFont(text);
	initDefaults();
}
}
