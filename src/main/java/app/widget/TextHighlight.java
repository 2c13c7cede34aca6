/*
 * Marks a range of a TextSource's text. setRange measures the prefix and the range with the source
 * font to fill bounds, and draw paints that box with two images taken from the UI factory on first
 * use. The box colour lives in bounds.depth and is set through setColor or setAlphaColor; a zero
 * colour or empty bounds draws nothing. With shadow on, a second image goes over the first in
 * highlightColor, or in the box colour when highlightColor is zero.
 */
package app.widget;

import anim.DefaultInsets;
import anim.MarkupFont;
import app.render.Graphics;
import ui.widget.TableActor;

public class TextHighlight {
    private TableActor backgroundCache;
    private final TextSource source;
    private TableActor highlightCache;
    private int highlightColor;
    public final DefaultInsets bounds;
    public boolean shadow;
    // true: drawn over the text; false: drawn beneath it
    public boolean visible;

    public TextHighlight(TextSource textSource) {
        this.bounds = new DefaultInsets();
        this.visible = true;
        this.shadow = true;
        this.highlightColor = 0;
        this.source = textSource;
    }

    private void ensureHighlightCache() {
        if (this.highlightCache == null) {
            this.highlightCache = new TableActor(BaseUiFactory.getInstance().buttonDisabledImage);
        }
    }

    private void ensureBackgroundCache() {
        if (this.backgroundCache == null) {
            this.backgroundCache = new TableActor(BaseUiFactory.getInstance().buttonNormalImage);
        }
    }

    public void draw(Graphics g, float f, float f2) {
        int i = 0;
        if (!this.bounds.isEmpty() && this.bounds.depth != 0) {
            ensureBackgroundCache();
            this.backgroundCache.drawLayout(g, this.bounds.left + f, this.bounds.top + f2, this.bounds.width, this.bounds.height, this.bounds.depth);
            if (this.shadow) {
                // The current paint alpha goes in the top byte; for example, paint alpha 0x80 with
                // highlightColor 0x00FF00 gives 0x8000FF00.
                int alphaColor = (g.getPaintAlpha() << 24) | this.bounds.depth;
                if (this.highlightColor != 0) {
                    i = (g.getPaintAlpha() << 24) | this.highlightColor;
                } else {
                    i = alphaColor;
                }
                ensureHighlightCache();
                this.highlightCache.drawLayout(g, this.bounds.left + f, this.bounds.top + f2, this.bounds.width, this.bounds.height, i);
            }
        }
    }

    public void clearBounds() {
        this.bounds.setSize(0.0f, 0.0f);
    }

    public void setHighlightColor(int i) {
        this.highlightColor = i;
    }

    public void setAlphaColor(float alpha, int i) {
        // Alpha 0.5 becomes (int) 127.5 = 127, so the top byte is 0x7F.
        setColor((((int) (255.0f * alpha)) << 24) | i);
    }

    public void setColor(int i) {
        this.bounds.depth = i;
    }

    public void setRange(int startIndex, int count) {
        // A null source leaves bounds untouched. A negative start, a non-positive count or a start
        // at or past the end clears the size and keeps the old left and top.
        if (this.source != null) {
            String text = this.source.getText();
            if (startIndex < 0 || count <= 0 || startIndex >= text.length()) {
                clearBounds();
                return;
            }
            // An overlong count is clipped at the end of the text: for "hello", setRange(3, 10)
            // measures 2 characters.
            if (startIndex + count > text.length()) {
                count = text.length() - startIndex;
                if (count <= 0) {
                    clearBounds();
                    return;
                }
            }
            MarkupFont font = this.source.getFont();
            this.bounds.left = font.getSubstringWidth(text, 0, startIndex);
            this.bounds.top = 0.0f;
            this.bounds.width = font.getSubstringWidth(text, startIndex, count);
            // The box is 2 taller than one line and top stays 0, so it only covers the first line.
            this.bounds.height = font.getLineHeight() + 2.0f;
        }
    }
}
