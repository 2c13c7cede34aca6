/*
 * Measures and draws strings that mix bitmap glyphs from a GobSet with inline control characters
 * and a FreeType fallback font. Glyphs are found first in an optional per-char override map, then
 * by binary search over the codepoints that loadData decodes. Characters with no glyph are
 * buffered in a static StringBuilder and are measured or drawn through a BitmapFont that is built
 * on first use. The inner RunState walks a char range with a pen, and characters that isControl
 * accepts go to handleControl, which changes alpha, colour, scale, pen position, shader and an
 * anchor highlight rectangle, some codes also reading the chars that follow as arguments. drawRun
 * measures a range first when alignment or an anchor needs its width, then walks it again to draw
 * it.
 */
package anim;

import app.animation.ShaderType;
import app.render.Graphics;
import app.ui3.Country;
import app.ui3.UiFactory;
import app.util2.CharMap;
import app.widget.TextHighlight;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.Pools;
import game.scene.SceneManager;
import text.StringUtils;
import ui.widget.UniformShader;

/**
 * Instance fields hold one GobSet's metrics and per-font options. The static fallback font, text
 * buffers and charBuf are shared by every instance, so a width or char range taken from them must
 * be used before the next call on any instance refills them.
 */
public class MarkupFont extends TextUtil implements Disposable {
    /**
     * The static fallback font objects are created together by ensureFont and set back to null by
     * releaseStatics.
     */
    private static FreeTypeFontGenerator generator;
    private static FreeTypeFontGenerator.FreeTypeFontParameter genParams;
    private static BitmapFont bitmapFont;
    private static GlyphLayout layout;
    /**
     * Holds a run of consecutive chars that have no GobSet glyph; flushMeasure and flushDraw
     * consume it and empty it.
     */
    private static StringBuilder textSb;
    private static BitmapFontCache fontCache;

    /**
     * Eleven chars fit the longest unpadded int, "-2147483648".
     */
    private static final StringBuilder numSb = new StringBuilder(11);

    /**
     * Scratch copy of the caller's text; ensureCharCapacity replaces it with a larger array when
     * needed and never shrinks it.
     */
    private static char[] charBuf;

    /**
     * Returns 0 when no GobSet is loaded, so hasMonospace is false until loadData has run.
     */
    private float monospaceWidth() {
        return data != null ? monospaceAdvance : 0;
    }

    /**
     * Returns the right margin of the GobSet glyph at chunkOff, or 0 when there is no data, the
     * index is past the array, or the char has no GobSet glyph.
     */
    private float leftBearingAt(char[] chars, int chunkOff) {
        if (data == null || chunkOff >= chars.length) return 0;
        Drawable2 glyph = getGlyph(chars[chunkOff]);
        return glyph != null ? glyph.getRightMargin() : 0;
    }

    /**
     * The third argument is a count: the walk ends at startIndex + endIndex. Returns the widest
     * line as an int, or with lastCharAdvance the pen position at the last GobSet glyph plus its
     * right margin and min height times the scale. The anchor flags are reset so that
     * pendingAnchor afterwards reports only a close in this range.
     */
    private float measureWidth(char[] chars, int startIndex, int endIndex, boolean lastCharAdvance) {
        pendingAnchor = false;
        anchorOpen = false;
        anchorPlaced = false;
        if (fontCache != null) fontCache.clear();
        if (data == null) return 0;
        // For example, startIndex 1 and count 1 give an end index of 2.
        int length = endIndex + startIndex;
        float totalWidth = 0;
        float lastCharWidth = 0;
        runState.reset(null, chars, startIndex, length);
        // Shortcut for a single char at index 0 (start plus count equal to 1): a char with no
        // GobSet glyph is measured directly by the fallback font.
        if (length == 1 && !lastCharAdvance) {
            Drawable2 glyph = getGlyph(chars[startIndex]);
            if (glyph == null) {
                runState.ensureFont();
                textSb.append(chars[startIndex]);
                runState.flushMeasure();
                return runState.penX;
            }
        }
        // A pending indent is used up here and opens the anchor at pen x 0 before any text is
        // walked.
        if (pendingIndent) {
            pendingIndent = false;
            runState.handleControl('\u2506');
        }
        while (runState.hasNext()) {
            char ch = runState.next();
            // At a line break, any anchor still open is closed at the end of the line and
            // lineBroken is set. The pen then returns to x 0 while the widest line so far is kept.
            if (ch == '\n') {
                runState.flushMeasure();
                if (anchorOpen && !anchorPlaced) {
                    runState.handleControl('\u250D');
                    lineBroken = true;
                }
                totalWidth = Math.max(totalWidth, runState.penX);
                runState.penX = 0;
                continue;
            }
            // Buffered fallback text is measured before the control runs, so it is measured at the
            // scale that was in force when it was written.
            if (isControl(ch)) {
                runState.flushMeasure();
                runState.handleControl(ch);
                continue;
            }
            float width = 0;
            // In monospaced mode the width stays 0, because advance replaces it with
            // monospaceAdvance.
            if (!runState.monospaced) {
                Drawable2 glyph = getGlyph(ch);
                if (glyph != null) {
                    runState.flushMeasure();
                    // Fallback text buffered before this glyph is flushed first, so penX here
                    // already includes it.
                    if (lastCharAdvance) {
                        lastCharWidth = runState.penX + ((glyph.getRightMargin() + glyph.getMinHeight()) * runState.scale);
                    }
                    width = glyph.getAdvance();
                } else {
                    // Spacing chars get a fixed width. Any other char reports Float.MAX_VALUE and
                    // is buffered for the fallback font, which adds its width when the buffer is
                    // flushed.
                    width = runState.getSymbolWidth(ch);
                    if (width == Float.MAX_VALUE) {
                        runState.appendChar(ch);
                        width = 0;
                    }
                }
            }
            runState.advance(1, width);
        }
        runState.flushMeasure();
        // An anchor left open at the end of the range is closed at the final pen position, as it
        // is at a line break.
        if (anchorOpen && !anchorPlaced) {
            runState.handleControl('\u250D');
            lineBroken = true;
        }
        totalWidth = Math.max(totalWidth, runState.penX);
        // Truncates to whole units. For example, a widest line of 57.8 returns 57.
        return (int) (lastCharAdvance ? lastCharWidth : totalWidth);
    }

    /**
     * Returns true when the range holds the open-anchor code U+2506. The loop stops early once
     * both U+2506 and U+2508 have been seen.
     */
    private boolean containsCaret(char[] chars, int off, int len) {
        boolean hasOpen = false;
        boolean hasClose = false;
        int end = off + len;
        for (int i = off; i < end && !(hasOpen && hasClose); i++) {
            if (chars[i] == '\u2506') hasOpen = true;
            if (chars[i] == '\u2508') hasClose = true;
        }
        return hasOpen;
    }

    /**
     * Source of glyphs and metrics; null means the font has no data and every measure returns 0.
     */
    private GobSet data;
    /**
     * Codepoint of each gob, built by loadData at the same index as data.getGobs(). getGlyph
     * searches it, so it must stay in ascending order.
     */
    private char[] charMap;
    /**
     * Glyphs that replace the GobSet lookup for particular chars; checked before any accent or
     * case folding.
     */
    private CharMap<Drawable2> glyphMap;
    /**
     * Extra advance added to each character by advance; getEffectiveAdvance reports the same
     * value.
     */
    private float advanceOffset;
    private float heightOffset;
    /**
     * Metrics read by loadData from the collHeight of gobs 0 to 6.
     */
    private float logicalHeight, baseline;
    private float spaceAdvance, maxPhysicalHeight, leading, monospaceAdvance;

    private boolean accentRemoved, lowerCaseForced, upperCaseForced;
    private boolean logicalWidthUsedByAnchor;

    /**
     * When true, drawRun replaces the canvas RGB with color for the run and keeps the canvas
     * alpha.
     */
    private boolean applyColor = true;
    private int color = 0xFFFFFF;
    /**
     * prevColor holds the alpha saved by the alpha codes, and secondaryColor holds the ARGB saved
     * by the colour codes, so the restore codes can put them back.
     */
    private int prevColor = 255, secondaryColor = 0xFFFFFF;
    private boolean emboldened;
    /**
     * A highlight rectangle that the anchor codes open and close; its bounds are in pen
     * coordinates.
     */
    private TextHighlight anchor = new TextHighlight(null);
    /**
     * pendingAnchor is true after a close that left non-empty bounds. anchorOpen is true between
     * the open and close codes. anchorPlaced records that a close happened after the last open.
     */
    private boolean pendingAnchor, anchorOpen, anchorPlaced;
    /**
     * Shader that was active before a flag code replaced it; restoreShader puts it back and clears
     * it.
     */
    ShaderProgram shader;
    /**
     * Set when measuring had to close an anchor at a line break or at the end of the range;
     * cleared when a close code runs.
     */
    private boolean lineBroken;
    private boolean pendingIndent;

    private final RunState runState = new RunState();

    /**
     * Pen and cursor for a single walk over a char range; reset must run before a walk. batch is
     * null while measuring, so the codes that change paint or shader only take effect while
     * drawing.
     */
    private class RunState {
        Graphics batch;
        char[] chars;
        int pos, end;
        float penX, penY;
        float scale = 1;
        float scaleX = 1, scaleY = 1;
        int savedColor = 0;
        boolean drawing, monospaced;
        /**
         * Float.MIN_VALUE means the '.' advance has not been looked up yet; reset fills it in
         * once, with 0 when there is no '.' glyph.
         */
        float spaceWidth = Float.MIN_VALUE;

        /**
         * Lays out the buffered fallback text in fontCache at the current scale and divides the
         * layout width back to unscaled units. It then swaps the visible extent of the last glyph
         * in the first run for that glyph's advance, so following text starts after the full
         * advance.
         */
        private void flushMeasure() {
            if (textSb == null || textSb.length() == 0) return;
            fontCache.clear();
            BitmapFont.BitmapFontData fontData = bitmapFont.getData();
            float pixelRatio = UiFactory.getCanvas().getGraphics().getPixelRatio();
            // The BitmapFont scale includes the run scale and is divided by the device pixel
            // ratio.
            fontData.scaleX = scaleX * runState.scale;
            float scaleYr = scaleY * runState.scale;
            fontData.scaleX /= pixelRatio;
            fontData.scaleY = scaleYr / pixelRatio;
            GlyphLayout tmpLayout = fontCache.addText(textSb, 0, 0);
            float textWidth = tmpLayout.width / fontData.scaleX;
            // Glyph.fixedWidth is left alone; for other glyphs the width becomes the layout width
            // minus the glyph's drawn extent, plus its xadvance.
            if (!tmpLayout.runs.isEmpty() && !tmpLayout.runs.get(0)
                    .glyphs.isEmpty()) {
                BitmapFont.Glyph glyph = tmpLayout.runs.get(0)
                        .glyphs
                        .peek();
                if (!glyph.fixedWidth) {
                    float firstWidth = ((glyph.width + glyph.xoffset) * fontData.scaleX) - fontData.padRight;
                    float trimmed = (tmpLayout.width - firstWidth) / fontData.scaleX;
                    textWidth = trimmed + glyph.xadvance;
                }
            }
            advance(textSb.length(), textWidth);
            textSb.setLength(0);
        }

        /**
         * Draws the buffered fallback text at the pen with the canvas paint colour, then moves the
         * pen by the drawn width and empties the buffer.
         */
        private void flushDraw(Graphics canvas) {
            if (textSb == null || textSb.length() == 0) return;
            BitmapFont.BitmapFontData fontData = bitmapFont.getData();
            // The canvas texture batch and pending shader are set up before the BitmapFont draws
            // into canvas.textures.
            canvas.beginTextures();
            canvas.applyPendingShader();
            float pixelRatio = canvas.getPixelRatio();
            fontData.scaleX = scaleX * runState.scale;
            fontData.scaleY = scaleY * runState.scale;
            // The pen is truncated to whole units before scaling, which matches the int steps
            // taken by advance.
            float posX = (int) runState.penX * fontData.scaleX + canvas.getTranslateX();
            float drawY = ((int) runState.penY + 42 + (-30f * pixelRatio * canvas.getScaleY())) * fontData.scaleY + canvas.getTranslateY();
            // y is flipped against the screen height, because BitmapFont draws with y measured
            // upward.
            float posY = (SceneManager.getScreenHeight() - drawY) / pixelRatio;
            fontData.scaleX /= pixelRatio;
            fontData.scaleY /= pixelRatio;
            bitmapFont.setColor(canvas.getPaintColor());
            GlyphLayout tmpLayout = bitmapFont.draw(canvas.textures, textSb, posX / pixelRatio, posY);
            float textWidth = tmpLayout.width / fontData.scaleX;
            advance(textSb.length(), textWidth);
            textSb.setLength(0);
            // Texture state is invalidated after the font has drawn through its own textures.
            canvas.invalidateTexture();
        }

        /**
         * Gives the width of the spacing characters; Float.MAX_VALUE marks every other char.
         */
        private float getSymbolWidth(char ch) {
            switch (ch) {
                case ' ':
                case '\u00A0': // &nbsp;
                    return spaceAdvance;
                case '\u2001':
                case '\u2002':
                case '\u2003':
                case '\u2004':
                case '\u2005':
                case '\u2006':
                    // Width is the line height divided by the code's offset from U+2000. With a
                    // line height of 30, U+2001 gives 30, U+2003 gives 10 and U+2006 gives 5.
                    return getLineHeight() / (ch - 8192);
                case '\u2008': // punctuation space: width of '.'
                    // Falls back to the space advance when no '.' glyph was found.
                    return spaceWidth == 0 ? spaceAdvance : spaceWidth;
            }
            return Float.MAX_VALUE;
        }

        /**
         * Builds the shared fallback font and its buffers once, while generator is null;
         * appendChar calls it before anything is buffered.
         */
        private void ensureFont() {
            if (generator == null) {
                generator = new FreeTypeFontGenerator(Gdx.files.internal("noto_sans_cjk_sc_regular.otf"));
                genParams = new FreeTypeFontGenerator.FreeTypeFontParameter();
                genParams.size = 42;
                genParams.renderCount = 4;
                genParams.incremental = true;
                genParams.minFilter = Texture.TextureFilter.Linear;
                genParams.magFilter = Texture.TextureFilter.Linear;
                genParams.color = Color.WHITE;
                bitmapFont = generator.generateFont(genParams);
                // Integer positions keep fallback glyphs on whole pixels, like the int pen steps.
                bitmapFont.setUseIntegerPositions(true);
                tmpSb = new StringBuilder(2);
                textSb = new StringBuilder(2);
                layout = Pools.obtain(GlyphLayout.class);
                fontCache = bitmapFont.newFontCache();
            }
        }

        /**
         * Adds the width plus advanceOffset per char, and one more per char when emboldened, then
         * scales and truncates. Example: count 2, width 20, offset 1, emboldened and scale 1.5
         * give 20 + 2*2 = 24, and the pen moves by 36.
         */
        private void advance(int count, float width) {
            width = (monospaced ? count * MarkupFont.this.monospaceAdvance : width)
                    + count * (MarkupFont.this.advanceOffset + (emboldened ? 1 : 0));
            MarkupFont.this.runState.penX += (int) (width * MarkupFont.this.runState.scale);
        }

        /**
         * Applies one control code. Argument chars are read from the stream even when batch is
         * null, so the measure and draw walks stay aligned on the same characters.
         */
        private void handleControl(char ctrl) {
            switch (ctrl) {
                // Each alpha code saves the current paint alpha in prevColor, so only one level of
                // restore is possible.
                case '\u2501': // alpha 128
                    if (batch != null) {
                        prevColor = batch.getPaintAlpha();
                        batch.setPaintAlpha(0x80);
                    }
                    return;
                case '\u2500': // alpha 64
                    if (batch != null) {
                        prevColor = batch.getPaintAlpha();
                        batch.setPaintAlpha(0x40);
                    }
                    return;
                case '\u2502': // alpha 192
                    if (batch != null) {
                        prevColor = batch.getPaintAlpha();
                        batch.setPaintAlpha(0xC0);
                    }
                    return;
                case '\u2504': // alpha 255
                    if (batch != null) {
                        prevColor = batch.getPaintAlpha();
                        batch.setPaintAlpha(0xFF);
                    }
                    return;
                case '\u2505': // restore alpha
                    if (batch != null) {
                        batch.setPaintAlpha(prevColor);
                    }
                    return;
                // The bounds start at the pen and are the line height plus 6 tall, scaled. A
                // second open before a close is ignored.
                case '\u2506': // open anchor
                    if (!anchorOpen) {
                        anchorOpen = true;
                        anchorPlaced = false;
                        anchor.bounds.setBounds(penX, penY, 0, (getLineHeight() + 6) * scale);
                    }
                    return;
                case '\u2507': // anchor highlight colour
                    // Two following chars form the high and low 16 bits of a 32-bit value stored
                    // in bounds.depth; a missing char counts as 0.
                    char h = pos < end ? chars[pos++] : '\0';
                    char v = pos < end ? chars[pos++] : '\0';
                    anchor.bounds.depth = h << 16 | v;
                    return;
                case '\u2508': // anchor off
                    anchor.visible = false;
                    return;
                case '\u2509': // anchor on
                    anchor.visible = true;
                    return;
                case '\u250A': // shadow off
                    anchor.shadow = false;
                    return;
                case '\u250B': // shadow on
                    anchor.shadow = true;
                    return;
                case '\u250C': // configureSpacing
                    // The argument is read as a signed short. For example, U+FFFC adds -4 times
                    // the scale, so the box shrinks.
                    if (pos < end) anchor.bounds.height += (short) chars[pos++] * scale;
                    return;
                case '\u250D': // close anchor
                    // The width runs from the left edge to the current pen x. The box is drawn at
                    // once only while drawing and only when the anchor is visible; otherwise
                    // drawRun draws it from pendingAnchor.
                    if (anchorOpen) {
                        anchorOpen = false;
                        anchor.bounds.width = penX - anchor.bounds.left;
                        anchorPlaced = true;
                        pendingAnchor = !anchor.bounds.isEmpty();
                        if (batch != null && drawing == anchor.visible) {
                            anchor.draw(batch, 0, 0);
                        }
                        lineBroken = false;
                    }
                    return;
                // Two chars make the colour. Example: U+00FF and U+8000 give 0x00FF8000; under
                // U+250E, with paint alpha 0xFF, this becomes 0xFFFF8000.
                case '\u250F': // set ARGB
                case '\u250E': // set RGB, keep alpha
                    char ch0 = pos < end ? chars[pos++] : '\0';
                    char ch1 = pos < end ? chars[pos++] : '\0';
                    int argb = ch0 << 16 | ch1;
                    if (batch != null) {
                        secondaryColor = batch.getPaintARGB();
                        if (ctrl == '\u250E') argb = (argb & 0xFFFFFF) | (batch.getPaintAlpha() << 24);
                        batch.setPaintARGB(argb);
                    }
                    return;
                case '\u2511': // restore ARGB
                case '\u2510': // restore RGB, keep alpha
                    if (batch != null) {
                        int restore = secondaryColor;
                        // Under U+2510 the saved RGB returns with the current alpha.
                        if (ctrl == '\u2510') restore = (restore & 0xFFFFFF) | (batch.getPaintAlpha() << 24);
                        batch.setPaintARGB(restore);
                    }
                    return;
                case '\u2513': // moving flag shader
                case '\u2512': // flag shader
                    // Applies only when no flag shader is already active, so the saved shader is
                    // always the one in use before the first flag code.
                    if (batch != null && shader == null) {
                        shader = batch.getShader();
                        UniformShader s = UiFactory.getCanvas().getCachedShader(ctrl == '\u2512' ? ShaderType.FLAG : ShaderType.FLAG_MOVEMENT);
                        batch.setShader(s);
                        Gob flag = null;
                        // The next char is only peeked, not consumed: it is still drawn, and if
                        // its glyph is a Gob it supplies the flag uniforms; otherwise the flag for
                        // Country.NO_COUNTRY_CODE is used.
                        if (pos < end) {
                            Drawable2 glyph = getGlyph(chars[pos]);
                            if (glyph instanceof Gob) flag = (Gob) glyph;
                        }
                        Country.setShaderUniforms(s, flag == null
                                ? Country.getFlagByCode(Country.NO_COUNTRY_CODE) : flag);
                    }
                    return;
                case '\u2514': { // restore shader
                    if (batch != null) restoreShader(batch);
                    return;
                }
                case '\u2515': // advance pen x
                    // Moves the pen right by the next char's value times the scale.
                    if (pos < end) penX += chars[pos++] * scale;
                    return;
                case '\u2516': // setScale
                    scale = 1f;
                    // The argument is in 256ths, so U+0180 (384) gives a scale of 1.5. With no
                    // argument the scale becomes 1.
                    if (pos < end) scale = chars[pos++] / 256f;
                    return;
                case '\u2517': // vertical offset, bit 7 selects direction
                    if (pos < end) {
                        char delta = chars[pos++];
                        // Bits 0 to 6 give the offset in sixteenths of logicalHeight times scale,
                        // and bit 7 picks add or subtract. Example: 0x84 with height 32 and scale
                        // 1 adds 8 to penY; 0x04 subtracts 8.
                        float offset = (delta & 127) * scale * logicalHeight / 16;
                        if ((delta & 128) > 0) penY += offset;
                        else penY -= offset;
                    }
            }
        }

        private void appendChar(char ch) {
            ensureFont();
            textSb.append(ch);
        }

        public boolean hasNext() {
            return pos < end;
        }

        public char next() {
            return chars[pos++];
        }

        /**
         * Spacing chars flush the fallback buffer and only move the pen. Chars with no GobSet
         * glyph are buffered. Glyph chars are drawn at the pen with the run scale, and the canvas
         * translation and scale are restored afterwards.
         */
        public void drawChar(Graphics canvas, char ch) {
            float width = getSymbolWidth(ch);
            if (width != Float.MAX_VALUE) {
                flushDraw(canvas);
            } else {
                Drawable2 glyph = getGlyph(ch);
                if (glyph == null) {
                    appendChar(ch);
                    return;
                }
                flushDraw(canvas);
                float sx = (int) penX * scaleX;
                float sy = (int) penY * scaleY;
                canvas.translate(sx, sy);
                canvas.setScaleXY(scaleX * runState.scale, scaleY * runState.scale);
                // Disabled glyphs are drawn in white with the current alpha, so the font colour
                // does not tint them.
                if (!glyph.isEnabled()) {
                    savedColor = canvas.getPaintARGB();
                    canvas.setPaintARGB((savedColor & ~0xFFFFFF) | 0xFFFFFF);
                }
                drawGlyph(canvas, glyph, 0, 0);
                if (!glyph.isEnabled()) {
                    canvas.setPaintARGB(savedColor);
                }
                canvas.setScaleXY(scaleX, scaleY);
                canvas.translate(-sx, -sy);
                width = glyph.getAdvance();
            }
            advance(1, width);
        }

        /**
         * Drops the canvas and char references held by the walk.
         */
        public void flush() {
            runState.reset(null, null, 0, 0);
        }

        public void reset(Graphics canvas, char[] array, int startOffset, int endOffset) {
            batch = canvas;
            chars = array;
            pos = startOffset;
            end = endOffset;
            penX = 0;
            penY = 0;
            scale = 1;
            // The canvas scale is read at reset and combined with the run scale for each glyph.
            scaleX = canvas != null ? canvas.getScaleX() : 1;
            scaleY = canvas != null ? canvas.getScaleY() : 1;
            drawing = false;
            monospaced = hasMonospace();
            if (spaceWidth == Float.MIN_VALUE) {
                Drawable2 dot = getGlyph('.');
                spaceWidth = dot != null ? dot.getAdvance() : 0;
            }
        }
    }

    public static void releaseStatics() {
        // With generator null, the next ensureFont call builds a fresh font and buffers.
        // The font's textures are left to the GL context that made them.
        if (generator != null) generator.dispose();
        generator = null;
        genParams = null;
        bitmapFont = null;
        layout = null;
        // With textSb null, both flush methods return early until ensureFont runs again.
        textSb = null;
        tmpSb = null;
    }

    private static StringBuilder tmpSb;

    /**
     * Returns the length of the text that insertIntPadded writes for value with a width of 0.
     */
    public static int intWidth(int value) {
        numSb.setLength(0);
        StringUtils.insertIntPadded(numSb, value, 0, 0);
        return numSb.length();
    }

    /**
     * Returns 0 when no values are given.
     */
    public static int maxIntWidth(int... values) {
        int max = 0;
        for (int value : values) max = Math.max(max, intWidth(value));
        return max;
    }

    /**
     * loadData changes the gobs in place, so a GobSet can be loaded only once.
     */
    public static MarkupFont fromData(GobSet gobset) {
        MarkupFont font = new MarkupFont();
        font.loadData(gobset);
        return font;
    }

    public float getMaxPhysicalHeight() {
        return data != null ? maxPhysicalHeight : 0;
    }

    public float charWidth(char c) {
        return getCharWidth(c);
    }

    /**
     * Uses the single-char shortcut of measureWidth, because the char sits at index 0.
     */
    public float getCharWidth(char c) {
        ensureCharCapacity(1);
        charBuf[0] = c;
        return measureChars(charBuf, 0, 1);
    }

    public float getTextWidth(String string) {
        return getStringWidth(string);
    }

    public float getStringWidth(String string) {
        return getSubstringWidth(string, 0, string.length());
    }

    /**
     * The text is copied to charBuf at index 0 first, so startIndex refers only to the source
     * string.
     */
    public float getSubstringWidth(String string, int startIndex, int count) {
        if (count == 0) return 0;
        copyStringChars(string, startIndex, count);
        return measureChars(charBuf, 0, count);
    }

    public float getBuilderWidth(StringBuilder builder) {
        int count = builder.length();
        if (count == 0) return 0;
        copyBuilderChars(builder, 0, count);
        return measureChars(charBuf, 0, count);
    }

    public float getBuilderRangeWidth(StringBuilder builder, int offset, int length) {
        if (length == 0) return 0;
        copyBuilderChars(builder, offset, length);
        return measureChars(charBuf, 0, length);
    }

    /**
     * count is passed where measureWidth expects its count, so the walk ends at offset + count.
     */
    public float measureChars(char[] chars, int offset, int count) {
        return measureWidth(chars, offset, count, false);
    }

    /**
     * formatNumber already fills charBuf, but the builder is copied again by getBuilderRangeWidth.
     */
    public float getNumberWidth(int value, int width) {
        formatNumber(value, width);
        return getBuilderRangeWidth(numSb, 0, numSb.length());
    }

    /**
     * Returns the width of both chars together minus the width of the second one alone. Example: a
     * pair of 21 and a second char of 9 give 12.
     */
    public float getKerning(char firstChar, char secondChar) {
        ensureCharCapacity(2);
        charBuf[0] = firstChar;
        charBuf[1] = secondChar;
        float firstAdvance = measureChars(charBuf, 0, 2);
        float secondAdvance = measureChars(charBuf, 1, 1);
        return firstAdvance - secondAdvance;
    }

    public float getCharHeight(char c) {
        ensureCharCapacity(1);
        charBuf[0] = c;
        return getCharsHeight(charBuf, 0, 1);
    }

    public float getStringHeight(String string, int offset, int count) {
        copyStringChars(string, offset, count);
        return getCharsHeight(charBuf, 0, count);
    }

    /**
     * Returns the overhang of the range times the largest run scale used in it.
     */
    public float getCharsHeight(char[] src, int srcOff, int count) {
        return overhangWidth(src, srcOff, srcOff + count, getMinAdvance(src, srcOff, count)) * getMaxScale(src, srcOff, srcOff + count);
    }

    public float getCharMinAdvance(char c) {
        ensureCharCapacity(1);
        charBuf[0] = c;
        return getMinAdvance(charBuf, 0, 1);
    }

    public float getStringMinAdvance(String string, int offset, int count) {
        copyStringChars(string, offset, count);
        return getMinAdvance(charBuf, 0, count);
    }

    // Smallest top margin among the glyphs of the range, 0 if none is found.
    public float getMinAdvance(char[] src, int srcOff, int count) {
        if (data == null) return 0;
        int end = srcOff + count;
        float overhang = Float.MAX_VALUE;
        for (int i = srcOff; i < end; ++i) {
            Drawable2 glyph = getGlyph(src[i]);
            if (glyph == null) continue;
            float d = glyph.getTopMargin();
            if (overhang > d) overhang = d;
        }
        return overhang == Float.MAX_VALUE ? 0 : overhang;
    }

    /**
     * Reports the flag from the most recent measure or close code, on any instance sharing this
     * object.
     */
    public boolean isLineBroken() {
        return lineBroken;
    }

    public boolean isLogicalWidthUsedByAnchor() {
        return logicalWidthUsedByAnchor;
    }

    public boolean hasMonospace() {
        return monospaceWidth() != 0;
    }

    /**
     * Returns null when no data is loaded, even for chars in glyphMap.
     */
    public Drawable2 getGlyph(char c) {
        // fullwidth ASCII forms map to plain ASCII
        if (c >= 65281 && c <= 65374) c -= 65248;
        if (data == null) return null;
        Drawable2 d = glyphMap != null ? glyphMap.get(c) : null;
        if (d != null) return d;
        // Accent and case folding apply only to the GobSet search, not to glyphMap.
        if (accentRemoved) c = removeAccent(c);
        if (lowerCaseForced) c = toLowerCase(c);
        else if (upperCaseForced) c = toUpperCase(c);
        // Binary search over charMap, which must be in ascending order; the index found selects
        // the gob at the same position.
        int left = 0, right = charMap.length - 1, index;
        char codepoint;
        Gob[] gobs = data.getGobs();
        while (left <= right) {
            codepoint = charMap[index = left + right >> 1];
            if (codepoint < c) left = index + 1;
            else if (codepoint > c) right = index - 1;
            else {
                d = gobs[index];
                // A found gob takes the set's fontFlag as its enabled state, which drawChar uses
                // to decide whether to tint it.
                d.setEnabled(data.fontFlag);
                return d;
            }
        }
        return null;
    }

    public int getColor() {
        return color;
    }

    /**
     * The map is created on first use. Copies made by the copy constructor share it once it
     * exists, so later puts are seen by all of them.
     */
    public void putGlyph(char c, Drawable2 drawable) {
        if (glyphMap == null) glyphMap = new CharMap<>(128);
        glyphMap.put(c, drawable);
    }

    /** Draws each character code of the map with its drawable instead of the font's glyph. */
    public void setIcons(IntMap<Drawable2> icons) {
        for (IntMap.Entry<Drawable2> entry : icons) {
            putGlyph((char) entry.key, entry.value);
        }
    }

    public void setAccentRemoved(boolean accentRemoved) {
        this.accentRemoved = accentRemoved;
    }

    public void setAdvanceOffset(float advanceOffset) {
        this.advanceOffset = advanceOffset;
    }

    public void setApplyColor(boolean applyColor) {
        this.applyColor = applyColor;
    }

    public void setEmboldened(boolean emboldened) {
        this.emboldened = emboldened;
    }

    /**
     * The next measureWidth opens an anchor at the start of the range, and drawRun measures even
     * without an anchor code.
     */
    public void setPendingIndent(boolean pendingIndent) {
        this.pendingIndent = pendingIndent;
    }

    /**
     * When set, and the font is not monospaced, drawRun aligns by the last glyph's extent instead
     * of the widest line, and skips the negative-bearing adjustment.
     */
    public void setLogicalWidthUsedByAnchor(boolean logicalWidthUsedByAnchor) {
        this.logicalWidthUsedByAnchor = logicalWidthUsedByAnchor;
    }

    public void setGlyphMap(CharMap<Drawable2> glyphMap) {
        this.glyphMap = glyphMap;
    }

    // The first gobs carry the font metrics; codepoints are stored as deltas.
    private void loadData(GobSet gobset) {
        // Gob 3 must carry the marker 255, which is then zeroed, so a second load of the same set
        // throws. Gobs 0 to 6 also carry metrics, yet each gob still gets a codepoint.
        this.data = gobset;
        if (gobset == null) return;
        final Gob[] gobs = gobset.getGobs();
        if (gobs[3].collHeight != 255) throw new RuntimeException("invalid gob font format");
        gobs[3].collHeight = 0;
        logicalHeight = gobs[0].collHeight;
        baseline = gobs[1].collHeight;
        spaceAdvance = gobs[2].collHeight;
        maxPhysicalHeight = gobs[4].collHeight;
        leading = gobs[5].collHeight;
        monospaceAdvance = gobs[6].collHeight;
        charMap = new char[gobs.length];
        char codepoint = 0;
        for (int i = 0; i < gobs.length; ++i) {
            Gob gob = gobs[i];
            // The codepoint is a running sum of offsetX*256 + offsetY. Example: (0,32) gives 32,
            // then (0,1) gives 33, then (1,0) gives 289.
            codepoint = (char) (int) (codepoint + (gob.offsetX * 256 + gob.offsetY));
            // After the offsets have been decoded, they are replaced by the collision position.
            gob.offsetX = gob.collX;
            gob.offsetY = gob.collY;
            charMap[i] = codepoint;
        }
    }

    /**
     * Only the RGB part is kept; drawRun takes the alpha from the canvas.
     */
    public void setColor(int color) {
        this.color = (color & 0xFFFFFF);
    }

    public void setUpperCaseForced(boolean upperCaseForced) {
        this.upperCaseForced = upperCaseForced;
    }

    /**
     * Bit 0x40 moves the text up by the baseline and 0x20 by the line height. Bit 1 centres on x
     * and bit 8 ends the text at x. The range is measured only when alignment, an anchor code or a
     * pending indent needs its width.
     */
    private void drawRun(Graphics canvas, char[] chars, int off, int runChars, float x, float y, int align) {
        pendingAnchor = false;
        anchorOpen = false;
        anchorPlaced = false;
        float height = 0;
        if ((align & 0x40) != 0) height = getBaseline();
        else if ((align & 0x20) != 0) height = getLineHeight();
        float baseY = y - height;
        float drawX = x;
        boolean monospace = hasMonospace();
        boolean hasAnchor = containsCaret(chars, off, runChars) || pendingIndent;
        // Mask 9 tests bits 1 and 8 together.
        boolean hasAlign = (align & 9) != 0;
        if (hasAnchor || hasAlign) {
            float leadBearing = leftBearingAt(chars, off);
            // When monospaced, the widest line is used and the bearing is not added.
            boolean preferLastAdvance = monospace || logicalWidthUsedByAnchor;
            float textWidth = measureWidth(chars, off, runChars, preferLastAdvance && !monospace);
            // A negative bearing on the first glyph widens the measured text by its size.
            if (!preferLastAdvance) textWidth += leadBearing < 0 ? -leadBearing : 0;
            if (hasAlign) {
                int width = (int) textWidth;
                // Centring uses int division. Example: width 101.7 becomes 101; centred, x moves
                // by 50, and with only bit 8 set it moves by 101.
                drawX = x - (float) ((align & 1) != 0 ? width / 2 : width);
            }
            // The anchor box from measuring is relative to pen 0, so it is drawn offset to the
            // aligned start and baseline.
            if (hasAnchor && pendingAnchor) anchor.draw(canvas, drawX, baseY);
        }
        // Measuring still runs for a font with no data, but nothing is drawn.
        if (data == null) return;
        int savedColor = canvas.getPaintARGB();
        if (applyColor) canvas.setPaintARGB((savedColor & ~0xFFFFFF) | color);
        // This walk reuses runState from scratch, so measuring above must be complete before it
        // starts.
        runState.reset(canvas, chars, off, off + runChars);
        runState.penX = drawX;
        runState.penY = baseY;
        runState.drawing = true;
        while (runState.hasNext()) {
            char ch = runState.next();
            // Buffered fallback text is drawn before a control changes colour, scale or pen.
            if (isControl(ch)) {
                runState.flushDraw(canvas);
                runState.handleControl(ch);
                continue;
            }
            runState.drawChar(canvas, ch);
        }
        runState.flushDraw(canvas);
        runState.flush();
        if (applyColor) canvas.setPaintARGB(savedColor);
        // Puts back any shader that a flag code set and the text did not restore.
        restoreShader(canvas);
    }

    protected void drawGlyph(Graphics canvas, Drawable2 glyph, int x, int y) {
        glyph.drawContent(canvas, x, y, 0);
    }

    /**
     * A new array does not keep the old contents, so the copy helpers must fill it after growing
     * it.
     */
    private static void ensureCharCapacity(int count) {
        if (charBuf == null || charBuf.length < count) charBuf = new char[count];
    }

    private static void copyStringChars(String string, int offset, int count) {
        ensureCharCapacity(count);
        string.getChars(offset, offset + count, charBuf, 0);
    }

    private static void copyBuilderChars(StringBuilder builder, int offset, int count) {
        ensureCharCapacity(count);
        builder.getChars(offset, offset + count, charBuf, 0);
    }

    /**
     * Leaves the formatted number in both numSb and charBuf and returns its length.
     */
    private static int formatNumber(int value, int width) {
        numSb.setLength(0);
        StringUtils.insertIntPadded(numSb, value, width, 0);
        int length = numSb.length();
        copyBuilderChars(numSb, 0, length);
        return length;
    }

    private void restoreShader(Graphics canvas) {
        if (shader != null) {
            canvas.setShader(shader);
            shader = null;
        }
    }

    /**
     * Returns the largest top-plus-left margin of the range minus the smallest top margin.
     * Example: glyphs (top 2, left 10) and (top 4, left 8) give 12 - 2 = 10.
     */
    private float overhangWidth(char[] src, int srcOff, int srcEnd, float minTopMargin) {
        float overhang = 0;
        if (data != null) {
            for (int c = srcOff; c < srcEnd; ++c) {
                Drawable2 glyph = getGlyph(src[c]);
                if (glyph == null) continue;
                float d = glyph.getTopMargin() + glyph.getLeftMargin();
                if (overhang < d) overhang = d;
            }
            overhang -= minTopMargin;
        }
        return overhang;
    }

    /**
     * The third argument is an end index. Control codes are applied so that scale changes take
     * effect, and returns the largest scale in force at a char that is not zero-width. Example:
     * U+2516, U+0200, 'a' gives 2.
     */
    public float getMaxScale(char[] src, int srcOff, int length) {
        runState.reset(null, src, srcOff, length);
        float scale = Float.MIN_VALUE;
        while (runState.hasNext()) {
            char ch = runState.next();
            if (isControl(ch)) {
                runState.handleControl(ch);
                continue;
            }
            if (!isZeroWidth(ch)) scale = Math.max(scale, runState.scale);
        }
        // Float.MIN_VALUE marks that no char was counted, so 1 is returned.
        return scale == Float.MIN_VALUE ? 1f : scale;
    }

    public void drawNumber(Graphics canvas, int value, int width, float x, float y, int align) {
        drawInt(canvas, value, width, x, y, align);
    }

    public void drawRange(Graphics canvas, String string, int offset, int length, float x, float y, int align) {
        drawSubstring(canvas, string, offset, length, x, y, align);
    }

    public void drawText(Graphics canvas, StringBuilder builder, float x, float y, int align) {
        drawBuilder(canvas, builder, x, y, align);
    }

    public void drawText(Graphics canvas, String string, float x, float y, int align) {
        drawString(canvas, string, x, y, align);
    }

    public void drawInt(Graphics canvas, int value, int width, float x, float y, int align) {
        int length = formatNumber(value, width);
        drawChars(canvas, charBuf, 0, length, x, y, align);
    }

    public void drawString(Graphics canvas, String string, float x, float y, int align) {
        int length = string.length();
        copyStringChars(string, 0, length);
        drawChars(canvas, charBuf, 0, length, x, y, align);
    }

    public void drawSubstring(Graphics canvas, String string, int offset, int length, float x, float y, int align) {
        copyStringChars(string, offset, length);
        drawChars(canvas, charBuf, 0, length, x, y, align);
    }

    public static String formatPadded(int value, int width, char paddingChar) {
        formatNumber(value, width);
        // Leading '0' chars are replaced, but the last char never is. For example, "0000" with a
        // space becomes "   0", and "0042" becomes "  42".
        if (paddingChar != '0') for (int i = 0; i < numSb.length() - 1 && numSb.charAt(i) == '0'; i++) {
            numSb.setCharAt(i, paddingChar);
        }
        return numSb.toString();
    }

    public void drawBuilder(Graphics canvas, StringBuilder builder, float x, float y, int align) {
        int length = builder.length();
        copyBuilderChars(builder, 0, length);
        drawChars(canvas, charBuf, 0, length, x, y, align);
    }

    public void drawChars(Graphics canvas, char[] chars, int off, int runChars, float x, float y, int align) {
        // The bold look comes from a second pass 2 units to the right, drawn before the normal
        // pass.
        if (emboldened) drawRun(canvas, chars, off, runChars, x + 2, y, align);
        drawRun(canvas, chars, off, runChars, x, y, align);
    }

    public float getEffectiveAdvance() {
        return advanceOffset + (emboldened ? 1 : 0);
    }

    public float getBaseline() {
        return data != null ? baseline : 0;
    }

    public float getLineHeight() {
        return data != null ? (logicalHeight + heightOffset) : 0;
    }

    @Override
    public void dispose() {
        // Copies made by the copy constructor hold the same GobSet, so disposing any of them
        // disposes it for all.
        if (data != null) data.dispose();
    }

    public MarkupFont() {
    }

    public MarkupFont(MarkupFont font) {
        this(font, font.color);
    }

    /**
     * data, charMap and glyphMap are shared, not copied, and the metrics and case options are
     * copied. The colour is stored as given, without the RGB mask that setColor applies.
     */
    public MarkupFont(MarkupFont font, int color) {
        data = font.data;
        charMap = font.charMap;
        glyphMap = font.glyphMap;
        advanceOffset = font.advanceOffset;
        heightOffset = font.heightOffset;
        logicalHeight = font.logicalHeight;
        baseline = font.baseline;
        spaceAdvance = font.spaceAdvance;
        maxPhysicalHeight = font.maxPhysicalHeight;
        leading = font.leading;
        monospaceAdvance = font.monospaceAdvance;
        accentRemoved = font.accentRemoved;
        lowerCaseForced = font.lowerCaseForced;
        upperCaseForced = font.upperCaseForced;
        logicalWidthUsedByAnchor = font.logicalWidthUsedByAnchor;
        this.color = color;
    }

    @Override
    public String toString() {
        return "font advanceOffset:" + advanceOffset + ", heightOffset:" + heightOffset
                + ", logicalHeight:" + logicalHeight + ", baseline:" + baseline
                + ", spaceCharAdvance:" + spaceAdvance
                + ", maximumPhysicalHeight:" + maxPhysicalHeight
                + ", leading:" + leading
                + ", monospaceAdvance:" + monospaceAdvance
                + ", accentRemoved:" + accentRemoved
                + ", lowerCaseForced:" + lowerCaseForced
                + ", upperCaseForced:" + upperCaseForced
                + ", logicalWidthUsedByAnchor:" + logicalWidthUsedByAnchor
                + ", supports chars:" + (charMap != null ? new String(charMap) : null)
                + ", mapping:" + glyphMap;
    }

    public GobSet getFontData() {
        return data;
    }
}
