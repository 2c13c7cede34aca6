/*
 * Shared state for text widgets: colour, font, justification and a TextHighlight built on first
 * use, which reads this widget back through TextSource. Subclasses supply the raw text and its
 * setter, and may shift the drawn text through the offset getters, which return zero here.
 */
package app.widget;

import anim.MarkupFont;
import app.layout.SizeRule;
import ui.widget.Alignment;

public abstract class BaseTextWidget extends Button implements TextSource {
    protected int color;
    protected MarkupFont font;
    protected Alignment justify = Alignment.MIN;
    protected TextHighlight textHighlight;

    public abstract String getRawText();

    public abstract void setText(String str);

    public BaseTextWidget() {
        super(SizeRule.FROM_ITSELF, SizeRule.FROM_ITSELF, false);
    }

    public float getTextOffsetX() {
        return 0.0f;
    }

    protected final int getAlphaBits() {
        // The unsigned shift keeps only the top byte, so 0x80FF0000 gives 128 rather than a
        // negative value.
        return this.color >>> 24;
    }

    public final int getColor() {
        return this.color;
    }

    public float getTextOffsetY() {
        return 0.0f;
    }

    public final TextHighlight getTextHighlight() {
        // Created on the first request with this widget as its text and font source; later calls
        // return the same instance.
        if (this.textHighlight == null) {
            this.textHighlight = new TextHighlight(this);
        }
        return this.textHighlight;
    }

    public void setFont(MarkupFont font) {
        this.font = font;
    }

    public final BaseTextWidget setJustify(Alignment justify) {
        this.justify = justify;
        return this;
    }

    /**
     * Same as setJustify.
     */
    public final BaseTextWidget setTextAlignment(Alignment justify) {
        return setJustify(justify);
    }

    public final void setColor(int color) {
        this.color = color;
    }

    @Override
    public final MarkupFont getFont() {
        return this.font;
    }
}
