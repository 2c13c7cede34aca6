/*
 * Supplies the text and the font that TextHighlight measures ranges with.
 */
package app.widget;

import anim.MarkupFont;

public interface TextSource {
    MarkupFont getFont();

    String getText();
}
