/*
 * Multi-line label: the raw text is split at newline characters into line records that hold start,
 * length and measured width, and the label's height follows the line count. When the label may
 * size itself and autoResize is on, its width is set to the widest line plus padding. Otherwise
 * any line wider than the inner width is cut short and ends with "...", and the shortened lines
 * are packed into wrappedText, which getText then returns in place of the raw text. drawSelf
 * paints an optional background, line outlines, the highlight and each line, justified line by
 * line.
 */
package app.widget;

import anim.ColorUtil;
import anim.MarkupFont;
import app.battle.TextUtil;
import app.binding.Event;
import app.layout.SizeRule;
import app.render.Graphics;
import ui.widget.Alignment;
import ui.widget.Measurable;
import ui.widget.SizeUnit;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import java.util.ArrayList;
import java.util.Iterator;

public class WrappedTextLabel extends BaseTextWidget implements Measurable {
    private boolean dirty;
    public int fontAnchor = 20;
    private SizeUnit heightCalculation;
    /**
     * After splitLines the offsets point into rawText; after rewrapText each line is re-based so
     * its offsets point into wrappedText. getText returns whichever string they currently match.
     */
    private ArrayList<LineInfo> lines = new ArrayList();
    private float maxLineWidth;
    private String rawText = "";
    private float wrapWidth;
    /**
     * Null until rewrapText runs; it then holds the kept lines back to back, with no newline
     * between them.
     */
    private String wrappedText;
    /** ARGB filled behind the text; 0 fills nothing. */
    private int backgroundColor;
    /**
     * When on, and isWidthUnlocked allows it, setting text resizes the label to its widest line
     * instead of cutting lines short.
     */
    public boolean autoResize = true;
    public boolean showDebugBounds;

    private static class LineInfo {
        int length;
        int start;
        float width;

        public LineInfo(int start, int length, float width) {
            this.start = start;
            this.length = length;
            this.width = width;
        }
    }

    // truncates lines wider than the inner width, ending them with "..."
    private void rewrapText() {
        float maxWidth = getInnerWidth();
        StringBuilder newText = new StringBuilder();
        float dotsWidth = this.font.getStringWidth("...");
        Iterator it = this.lines.iterator();
        while (it.hasNext()) {
            LineInfo l = (LineInfo) it.next();
            int oldStart = l.start;
            int oldLength = l.length;
            int newStart = newText.length();
            l.start = newStart;
            if (l.width > maxWidth) {
                // Width of the kept prefix plus the dots; it becomes the line's new width if the
                // line is cut.
                float last1 = dotsWidth;
                int i = 0;
                while (i < oldLength) {
                    char c = this.rawText.charAt(oldStart + i);
                    int groupStart = newText.length();
                    newText.append(c);
                    // keep the characters that belong to c together with it
                    int extraChars = TextUtil.getExtraCharCount(c);
                    while (extraChars > 0 && i < oldLength - 1) {
                        i++;
                        newText.append(this.rawText.charAt(oldStart + i));
                        extraChars--;
                    }
                    i++;
                    // Measures the i characters kept so far from the line's new start, plus room
                    // for the dots. With dots 9 wide, a limit of 50 and characters 10 wide, the
                    // totals run 19, 29, 39, 49, then 59 fails, so the fifth character is dropped,
                    // "..." is appended and the width is set to 49.
                    float width = this.font.getBuilderRangeWidth(newText, newStart, i) + dotsWidth;
                    if (width > maxWidth) {
                        // Removes the whole last group, so a character is never separated from the
                        // extra characters that belong to it.
                        newText.setLength(groupStart);
                        newText.append("...");
                        l.width = last1;
                        break;
                    }
                    last1 = width;
                }
                l.length = newText.length() - newStart;
            } else {
                // Lines that fit are copied unchanged, without their newline.
                int i = 0;
                while (i < oldLength) {
                    newText.append(this.rawText.charAt(oldStart + i));
                    i++;
                }
            }
        }
        this.wrappedText = newText.toString();
    }

    /**
     * Both size rules start as FROM_ITSELF, and the wrap width and height rule come from the
     * factory. dirty makes the first setTextInternal run even for empty text.
     */
    public WrappedTextLabel(MarkupFont font, String text) {
        this.policyWidth = SizeRule.FROM_ITSELF;
        this.policyHeight = SizeRule.FROM_ITSELF;
        this.font = font;
        this.lines = new ArrayList(1);
        BaseUiFactory factory = BaseUiFactory.getInstance();
        this.wrapWidth = factory.defaultPadding;
        this.heightCalculation = factory.horizontalAlign;
        this.dirty = true;
        setTextInternal(text);
    }

    /**
     * Outlines each non-empty line in a colour that keeps only the widget's alpha byte, with zero
     * RGB. Each box starts half of wrapWidth left of the justified line start, is moved back by
     * the anchor's share of the line width, and is wrapWidth wider than the line.
     */
    private float drawLineDecorations(Graphics g, float originX, float originY) {
        float fh = this.font.getLineHeight();
        Alignment anchor = Alignment.fromFlags(this.fontAnchor);
        originX -= this.wrapWidth / 2.0f;
        float justifyOffset = 0.0f;
        int i = 0;
        int color = getAlphaBits() << 24;
        while (i < this.lines.size()) {
            float lineWidth = this.lines.get(i).width;
            if (this.justify == Alignment.MIN) {
                justifyOffset = 0.0f;
            } else {
                justifyOffset = this.justify.scaleToAnchor(getInnerWidth() - lineWidth);
            }
            if (lineWidth > 0.0f) {
                g.outlineRect((originX + justifyOffset) - anchor.scaleToAnchor(lineWidth), originY, this.wrapWidth + lineWidth, fh, color);
            }
            originY += fh;
            i++;
        }
        return justifyOffset;
    }

    /**
     * Caps the text at 16 characters plus "..." for toString.
     */
    private String getShortText() {
        if (this.rawText.length() <= 16) {
            return this.rawText;
        }
        return this.rawText.substring(0, 16) + "...";
    }

    private void setTextInternal(String text) {
        if (text == null) {
            text = "";
        }
        if (!this.rawText.equals(text) || this.dirty) {
            this.rawText = text;
            // Cleared before splitLines, so the line offsets and getText both refer to the new raw
            // text.
            this.wrappedText = null;
            splitLines(text);
            // If the width may change and autoResize is on, the label resizes to the widest raw
            // line plus padding, and this pass does not cut lines; onPropertyChanged does that
            // when a width event arrives. Otherwise lines are cut here, but only if one of them is
            // too wide.
            boolean observeWidth = isWidthUnlocked();
            float width = getMaxLineWidth() + this.padding.getHorizontal();
            if (observeWidth && this.autoResize && this.widthProperty.getValue() != width) {
                this.widthProperty.setValue(width);
            } else if (needsRewrap()) {
                rewrapText();
            }
            updateHeight();
            this.dirty = false;
        }
    }

    /**
     * Character 10 is the newline, so "a\nb" gives lines (0,1) and (2,1), and "a\n" gives (0,1)
     * plus an empty (2,0). An empty string still yields one empty line, so lines is never empty
     * after this runs.
     */
    private void splitLines(String text) {
        this.lines.clear();
        this.maxLineWidth = 0.0f;
        int length = text.length();
        int startIndex = 0;
        int i;
        do {
            i = text.indexOf(10, startIndex);
            if (i == -1) {
                i = length;
            }
            int lineLength = i - startIndex;
            float width = this.font.getSubstringWidth(text, startIndex, lineLength);
            this.lines.add(new LineInfo(startIndex, lineLength, width));
            this.maxLineWidth = Math.max(width, this.maxLineWidth);
            startIndex = i + 1;
        } while (i != length);
    }

    @Override
    public float getTextOffsetX() {
        // The bits are checked in order, so 16 wins over 64 and 64 wins over 32; with none of them
        // set there is no shift.
        if ((this.fontAnchor & 16) != 0) {
            return 0.0f;
        }
        if ((this.fontAnchor & 64) != 0) {
            return -this.font.getBaseline();
        }
        if ((this.fontAnchor & 32) != 0) {
            return -this.font.getLineHeight();
        }
        return 0.0f;
    }

    @Override
    public float getTextOffsetY() {
        float verticalAdjust = 0.0f;
        if (this.heightCalculation == SizeUnit.PHYSICAL) {
            // lines holds at least one entry once the constructor's splitLines has run; the first
            // line's minimal advance lifts the text.
            LineInfo firstLineInfo = this.lines.get(0);
            verticalAdjust = this.font.getStringMinAdvance(getText(), firstLineInfo.start, firstLineInfo.length);
        } else if (this.heightCalculation == SizeUnit.UPPER_CASE) {
            verticalAdjust = this.font.getCharMinAdvance('A');
        }
        return 0.0f - verticalAdjust;
    }

    @Override
    public String getRawText() {
        return this.rawText;
    }

    @Override
    public void setFont(MarkupFont font) {
        if (this.font != font) {
            this.font = font;
            this.dirty = true;
            setText(this.rawText);
        }
    }

    @Override
    public void setText(String s) {
        setTextInternal(s);
    }

    public float getMaxLineWidth() {
        return this.maxLineWidth;
    }

    public boolean hasWrappedText() {
        return this.wrappedText != null;
    }

    @Override
    protected void drawSelf(Graphics canvas, float x, float y) {
        ShaderProgram oldShader = canvas.getShader();
        canvas.setShader(this.shader);
        float originX = x + getViewX();
        float originY = y + getViewY();
        // preDrawHook runs first when drawOverlayFirst is set, and otherwise last, after the text.
        if (this.drawOverlayFirst && this.preDrawHook != null) {
            this.preDrawHook.render(canvas, x, y);
        }
        if (this.backgroundColor != 0) {
            canvas.fillRect(originX - this.padding.left, originY - this.padding.top, this.widthProperty.getFloat(), this.heightProperty.getFloat(), this.backgroundColor);
        }
        originY += getTextOffsetY();
        if (getAlphaBits() != 0) {
            drawLineDecorations(canvas, originX, originY);
        }
        TextHighlight textHighlight = this.textHighlight;
        if (textHighlight != null && !textHighlight.visible) {
            textHighlight.draw(canvas, originX, originY);
        }
        int oldColor = canvas.getPaintARGB();
        // The font's own colour is turned off while drawing, so every line uses this paint: the
        // font colour scaled by the alpha property. It is switched back on after the loop.
        canvas.setPaintARGB(ColorUtil.applyAlpha(this.alphaProperty.getIntValue(), this.font.getColor()));
        this.font.setApplyColor(false);
        float fh = this.font.getLineHeight();
        float justifyOffset = 0.0f;
        int i = 0;
        float currentY = originY;
        while (i < this.lines.size()) {
            LineInfo l = this.lines.get(i);
            // With MIN justification the offset stays 0; otherwise it is the justify share of the
            // space left beside this line.
            if (this.justify != Alignment.MIN) {
                justifyOffset = this.justify.scaleToAnchor(getInnerWidth() - l.width);
            }
            float currentX = originX + justifyOffset;
            canvas.translate(currentX, currentY);
            this.font.drawSubstring(canvas, getText(), l.start, l.length, 0.0f, 0.0f, this.fontAnchor);
            canvas.translate(-currentX, -currentY);
            // Passes on to the next line whether the line just drawn ended broken, as a pending
            // indent; it is reset after the loop so the font keeps no such state.
            this.font.setPendingIndent(this.font.isLineBroken());
            currentY += fh;
            i++;
        }
        this.font.setPendingIndent(false);
        this.font.setApplyColor(true);
        canvas.setPaintARGB(oldColor);
        if (textHighlight != null && textHighlight.visible) {
            textHighlight.draw(canvas, originX, originY);
        }
        if (this.showDebugBounds) {
            canvas.fillRect(x + getViewX(), y + getViewY(), getInnerWidth(), getInnerHeight(), -1);
            canvas.drawLine(x, y, x + 1.0f, 1.0f + y, -65536);
            canvas.drawLine(x + this.xProperty.getValue(), y + this.yProperty.getValue(), x + this.xProperty.getValue(), y + this.yProperty.getValue(), -1);
        }
        if (!this.drawOverlayFirst && this.preDrawHook != null) {
            this.preDrawHook.render(canvas, x, y);
        }
        canvas.setShader(oldShader);
    }

    /**
     * Uses the current line widths, so after a rewrap it checks the shortened widths, not the raw
     * ones.
     */
    public boolean needsRewrap() {
        float maxWidth = getInnerWidth();
        Iterator it = this.lines.iterator();
        while (it.hasNext()) {
            if (((LineInfo) it.next()).width > maxWidth) {
                return true;
            }
        }
        return false;
    }

    public void refresh() {
        this.dirty = true;
        setText(this.rawText);
    }

    @Override
    public void enableWrap() {
        this.autoResize = false;
    }

    /** Fills the label's whole box, padding included, with the given ARGB colour behind the text. */
    public void setBackground(int argb) {
        this.backgroundColor = argb;
    }

    public void setHeightCalculation(SizeUnit calc) {
        this.heightCalculation = calc;
        updateHeight();
    }

    /**
     * The width is set and autoResize turned off before the text goes in, so setText cuts lines
     * against maxWidth instead of resizing to the text.
     */
    public void setTextWithWidth(String text, float maxWidth) {
        this.widthProperty.setValue(this.padding.getHorizontal() + maxWidth);
        this.autoResize = false;
        setText(text);
    }

    public void updateHeight() {
        // Height is the vertical padding plus what the height rule computes from the font and the
        // line count.
        this.heightProperty.setValue(this.padding.getVertical() + this.heightCalculation.computeSize(this.font, this.lines.size(), 0.0f, this));
    }

    @Override
    public String getText() {
        if (this.wrappedText == null) {
            return this.rawText;
        }
        return this.wrappedText;
    }

    @Override
    public void onPropertyChanged(Event event) {
        super.onPropertyChanged(event);
        // On a width change the raw lines are restored first, because rewrapText reads rawText
        // using the line offsets, and offsets into wrappedText would point at the wrong
        // characters. Lines are then cut again if the new width is too narrow.
        if (event == this.widthProperty) {
            if (this.wrappedText != null) {
                this.wrappedText = null;
                splitLines(this.rawText);
            }
            if (needsRewrap()) {
                rewrapText();
            }
        }
    }

    @Override
    public float getSize() {
        // Measures the height of the last line only.
        if (this.lines.size() > 0) {
            LineInfo lastLineInfo = this.lines.get(this.lines.size() - 1);
            return this.font.getStringHeight(getText(), lastLineInfo.start, lastLineInfo.length);
        }
        return 0.0f;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append(" text:\"");
        sb.append(getShortText());
        sb.append("\",");
        if (this.heightCalculation != SizeUnit.LOGICAL) {
            sb.append(" heightCalculation:");
            sb.append(this.heightCalculation);
            sb.append(',');
        }
        if (this.justify != Alignment.MIN) {
            sb.append(" fontJustifyMultilines:");
            sb.append(this.justify);
            sb.append(',');
        }
        if (this.fontAnchor != 20) {
            sb.append(" fontAnchor:");
            sb.append(Integer.toHexString(this.fontAnchor));
            sb.append(',');
        }
        sb.append(" fontHeight:").append(this.font.getLineHeight());
        return sb.toString();
    }
}
