/*
 * Breaks a string into lines no wider than a maximum width using a MarkupFont and stores each line
 * as a start and length pair of shorts in segments. Drawing places the lines one line advance
 * apart and skips those outside the graphics clip. layout must run before drawing or measuring
 * gives anything; reset clears the text and font, and draw returns at once while the text is null.
 * The SizeUnit alignment picks how the total height is computed and whether drawing lifts the
 * first line by its minimum advance.
 */
package anim;

import app.render.Graphics;
import text.StringUtils;
import ui.widget.Measurable;
import ui.widget.SizeUnit;

public class TextBlock implements Measurable {
    private String text;
    private MarkupFont font;
    /**
     * Holds one start and length pair per line, so its length is twice the line count; both are
     * stored as shorts.
     */
    private short[] segments;
    /**
     * The characters where an over-long line may be broken: space and hyphen after reset.
     */
    private char[] breakChars;
    private float maxWidth;
    private float lineHeight;
    private float textWidth;
    private float lineGap;
    private SizeUnit alignment;
    public static final short EMPTY_SEGMENTS[] = new short[0];

    private static final char LOGICAL_ALIGNMENT_CHARS[] = new char[] {' ', '-'};

    public TextBlock() {
        alignment = SizeUnit.LOGICAL;
        reset();
    }

    /**
     * Bit 0 (value 1) centers at half the width and is checked first, and bit 3 (value 8) aligns
     * to the full width; e.g. alignment 9 gives maxWidth / 2, and any other value gives 0.
     */
    public float getAlignmentOffset(int alignment) {
        float offset = 0f;
        if (text != null) {
            if ((alignment & 1) == 1) {
                offset = (maxWidth / 2);
            } else if ((alignment & 8) != 8) {
            } else {
                offset = maxWidth;
            }
        }
        return offset;
    }

    public float getTotalHeight() {
        return alignment.computeSize(font, getLineCount(), lineGap, this);
    }

    public float getMaxLineWidth() {
        return textWidth;
    }

    public int getLineCount() {
        return segments.length >> 1;
    }

    public float getLineAdvance() {
        return lineHeight + lineGap;
    }

    public short[] getSegments() {
        return segments;
    }

    public String getText() {
        return text;
    }

    public void draw(Graphics g, float originX, float originY, int alignment) {
        float yPos;
        if (text == null) {
            return;
        }
        // Lifts the first line by its minimum advance from the font.
        if (this.alignment == SizeUnit.PHYSICAL && getLineCount() > 0) {
            short segStart = segments[0];
            short segLen = segments[1];
            yPos = originY - font.getStringMinAdvance(text, segStart, segLen);
        } else {
            yPos = originY;
        }
        float xPos = originX + getAlignmentOffset(alignment);
        // The visible band in this text's coordinates runs from the clip top minus the translation
        // to that plus the clip height.
        float yOffset = g.getClipY() - g.getTranslateY();
        float clipHeight = g.getClipHeight();
        float lineAdvance = getLineAdvance();
        float yPosEnd = yOffset + clipHeight;
        int k = 0;
        // Skip the lines above the clip area
        if (yPos < yOffset) {
            // Counts whole lines above the clip: positions are drawn scaled, so yPos is scaled like
            // the clip, then yPos moves by that many unscaled advances.
            k = (int) ((yOffset - yPos * g.getScale()) / (lineAdvance * g.getScale()));
            yPos += k * lineAdvance;
        }
        // Starts at the pair of the first visible line and stops once a line's top passes the clip
        // bottom; empty lines are not drawn but still move y down.
        for (int j = k << 1; j < segments.length && yPos <= yPosEnd; j += 2) {
            short segStart = segments[j];
            short segLen = segments[j + 1];
            if (segLen > 0) {
                font.drawSubstring(g, text, segStart, segLen, xPos, yPos, alignment);
            }
            yPos += lineAdvance;
        }
    }

    @Override
    public float getSize() {
        float width = 0f;
        int lines = getLineCount();
        if (lines > 0) {
            // Index of the last pair; e.g. 3 lines give index 4.
            int lastIdx = --lines << 1;
            short segStart = segments[lastIdx];
            short segLen = segments[lastIdx + 1];
            width = font.getStringHeight(text, segStart, segLen);
        }
        return width;
    }

    public void reset() {
        text = null;
        lineGap = lineHeight = maxWidth = 0f;
        font = null;
        segments = EMPTY_SEGMENTS;
        breakChars = LOGICAL_ALIGNMENT_CHARS;
    }

    public void setAlignment(SizeUnit alignment) {
        this.alignment = alignment;
    }

    public int layout(MarkupFont font, String text, float maxWidth) {
        // A negative width means no limit.
        if (maxWidth < 0f)
            maxWidth = Float.MAX_VALUE;
        this.text = text;
        this.maxWidth = maxWidth;
        int length = text.length();
        this.font = font;
        lineHeight = font.getLineHeight();
        textWidth = 0f;
        short[] array = null;
        int k = 0;
        // The first pass counts the segments, the second one fills them in
        for (int l = 0; l < 2; l++) {
            int segmentIndex = 0;
            // pos moves on by k after each segment, so how the line ended decides how many
            // characters are skipped.
            for (int pos = 0; pos < length; pos += k) {
                int breakIndex;
                int segStart = pos;
                float lineWidth = 0f;
                boolean isNewLine = false;
                // k is how far past the line end the next segment starts: 1 skips a break
                // character, 2 skips CRLF, and 0 starts right at pos.
                k = 1;
                while (lineWidth <= maxWidth && pos < length) {
                    char ch = text.charAt(pos);
                    // Only one leading space per line is dropped, by moving segStart past it; a
                    // second space stays in the segment.
                    if (segStart == pos && ch == ' ') {
                        ++segStart;
                        if (++pos >= length) {
                            break;
                        }
                        ch = text.charAt(pos);
                    }
                    // A CR or LF ends the line, and CRLF raises k to 2 so both characters are
                    // skipped together.
                    if (ch == '\n' || ch == '\r') {
                        int nextIdx = pos + 1;
                        if (ch == '\r'
                            && nextIdx < length
                            && text.charAt(nextIdx) == '\n') {
                            ++k;
                        }
                        isNewLine = true;
                        break;
                    }
                    int nextIdx = pos + 1;
                    // The width step is the kerned advance to the next character, or the plain
                    // width for the last one; when it is 0, pos also moves ahead by
                    // TextUtil.extraCharCount(ch).
                    float kerning = (nextIdx < length)
                        ? font.getKerning(ch, text.charAt(nextIdx))
                        : font.getCharWidth(ch);
                    if (kerning == 0f) {
                        pos += TextUtil.extraCharCount(ch);
                    }
                    lineWidth += kerning;
                    if (lineWidth > maxWidth) {
                        // A single character wider than maxWidth can never fit, so layout gives
                        // up: segments become empty and 0 is returned.
                        if (kerning > maxWidth) {
                            segments = EMPTY_SEGMENTS;
                            return 0;
                        }
                        break;
                    }
                    ++pos;
                }
                // Only a line cut for width looks for a break point; lines ending at a newline or
                // at the end of the text keep pos.
                if (!(isNewLine || pos >= length)) {
                    breakIndex = -1;
                    int m = 0;
                    while (m < breakChars.length) {
                        char breakChar = breakChars[m];
                        // Looks back for each break character from segStart + 1 up to pos, and the
                        // largest index found over all of them is kept.
                        int idxFound = StringUtils.lastIndexOfChar(
                            text,
                            breakChar,
                            segStart + 1,
                            pos
                        );
                        if ((breakIndex < idxFound)) {
                            // A hyphen followed by a digit is a minus sign, not a break point
                            boolean ignore = ((breakChar == '-')
                                && (idxFound + 1 < length)
                                && Character.isDigit(text.charAt(idxFound + 1)));
                            if (!ignore) {
                                breakIndex = idxFound;
                            }
                        }
                        ++m;
                    }
                    if ((breakIndex != -1
                            && breakIndex > segStart
                            && breakIndex < pos)) {
                        // At a space the line ends before it and k = 1 skips it; at a hyphen the
                        // line keeps it and the next begins right after. E.g. "ab cd" cut at pos 4
                        // breaks at 2, giving the line "ab" and a next start of 3.
                        if (text.charAt(breakIndex) == ' ') {
                            pos = breakIndex;
                            k = 1;
                        } else {
                            pos = breakIndex + 1;
                            k = 0;
                        }
                    } else {
                        // With no usable break point the line is cut where the width ran out, and
                        // the next line starts at that character.
                        k = 0;
                    }
                }
                // In the first pass array is null, so only segmentIndex counts; the second pass
                // writes the pairs and tracks the widest line.
                if (array != null) {
                    int substrLength = pos - segStart;
                    array[segmentIndex] = (short) segStart;
                    array[segmentIndex + 1] = (short) substrLength;
                    float substrWidth = font.getSubstringWidth(
                        text,
                        segStart,
                        substrLength
                    );
                    textWidth = Math.max(textWidth, substrWidth);
                }
                segmentIndex += 2;
            }
            if (array == null) {
                // Sized from the first pass's count, so the second pass fills exactly this many
                // entries.
                array = new short[segmentIndex];
            }
        }
        segments = array;
        return getLineCount();
    }

    public String toString() {
        return ("lines:"
            + getLineCount()
            + ", maxLineWidth:"
            + maxWidth
            + ", height:"
            + getTotalHeight()
            + ", text:"
            + text);
    }
}
