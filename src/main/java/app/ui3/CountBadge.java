package app.ui3;

import anim.MarkupFont;
import app.render.Graphics;
import app.widget.IconTextButton;
import ui.widget.Renderer;

/**
 * Draws a count in a red box at the top right corner of a button while the count is above 0.
 * The button draws it as a hook.
 */
public class CountBadge implements Renderer {
    /** The number shown; 0 or less hides the badge. */
    public int count;
    private final IconTextButton button;

    public CountBadge(IconTextButton button) {
        this.button = button;
    }

    @Override
    public void render(Graphics g, float x, float y) {
        if (count <= 0) {
            return;
        }
        MarkupFont font = UiFactory.getInstance().fontWhite;
        String text = String.valueOf(count);
        float height = font.getLineHeight();
        // At least as wide as high, so a single digit sits in a square.
        float width = Math.max(height, font.getStringWidth(text) + height / 2);
        float left = x + button.getInnerWidth() - width;
        g.fillRect(left, y, width, height, 0xFFD01818);
        // Bit 1 centres the text on left + width / 2.
        font.drawString(g, text, left + width / 2, y, 1);
    }
}
