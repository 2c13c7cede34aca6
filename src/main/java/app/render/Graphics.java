/*
 * Draws textured regions, textured polygons and coloured rectangles and lines for a scene,
 * batching them through one texture batch and one shape renderer. Callers pass top-down virtual
 * coordinates; each draw applies the current scale, adds the translation, divides by the pixel
 * ratio and flips Y against the render height. At most one of the two batches is open at a time,
 * as tracked by mode, so switching between textured and shape drawing ends one batch and begins
 * the other. start must be called before drawing and stop afterwards. Each save must be matched by
 * the pop of the same kind in reverse order, because the clip, scale and translation share one
 * float stack.
 */
package app.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.PolygonBatch;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.badlogic.gdx.utils.Disposable;

import anim.ColorUtil;
import anim.FpsOverlay;
import anim.Size;

import app.config.GameConfig;
import app.util2.FloatStack;
import app.util2.KeySet;

import game.scene.SceneManager;

import java.util.Arrays;

import ui.widget.UniformShader;

/**
 * 2D rendering facade.
 * Wraps a {@link PolygonSpriteBatch} (or {@link OgresPolygonBatch} when enabled in the config) for texture rendering
 * and a {@link ShapeRenderer} for filled/outline shapes. Works in a virtual coordinate space that is divided by the
 * pixel ratio to get render coordinates. Supports translation, scaling, clipping and paint-state save/restore
 * operations, and counts draw calls, scissor changes and texture binds.
 */

public class Graphics implements Disposable {
    private static final short[] triangleIndices = new short[]{0, 1, 2};
    private static final short[] quadIndices = new short[]{0, 1, 2, 2, 3, 0};
    /**
     * Five vertices drawn as three triangles, (0,1,2), (2,3,4) and (4,0,2), used by drawPolygon.
     */
    private static final short[] fanIndices = new short[]{0, 1, 2, 2, 3, 4, 4, 0, 2};
    /**
     * Scratch space for up to five vertices of five floats each; it is static, so every Graphics
     * instance shares it, and each textured polygon draw overwrites it before passing it to the
     * batch.
     */
    private static final float[] vertexBuffer = new float[25];

    /**
     * Current offset in virtual units, added to every coordinate after scaling; translate
     * accumulates into it and popTranslate restores it.
     */
    public float translateX;
    public float translateY;
    /**
     * Clip edges relative to the translation at the time they were computed, truncated to whole
     * units, with the right and bottom edges one unit past the clip; the getClip methods read
     * these.
     */
    public float clipX1;
    public float clipX2;
    public float clipY1;
    public float clipY2;
    /**
     * True only while a scissor pushed by updateScissor is on ScissorStack, so endClip pops it at
     * most once.
     */
    private boolean scissorActive;
    public int imageDrawCount;
    public int shapeDrawCount;
    public int scissorCount;
    public int textureBindCount;
    /**
     * Copied from SceneManager.debugMode at construction; when set, each save pushes a marker that
     * the matching pop verifies.
     */
    private final boolean debugChecks;
    private final Color shapeColor;
    private float renderWidth;
    private float renderHeight;
    private float virtualWidth;
    private float virtualHeight;
    private OrthographicCamera camera;
    private boolean started;
    /**
     * Handle of the texture last bound by bindImage, used to skip redundant binds; -1 matches no
     * handle and so forces the next bind.
     */
    private long boundTextureId;
    /**
     * Makes updateScissor push a scissor even when the clip covers the whole virtual area; start
     * sets it.
     */
    private boolean clipDirty;
    /**
     * Set when the filter changes, so the next bindImage flushes and reapplies the filter even for
     * the same texture.
     */
    private boolean filterDirty;
    private int paintAlpha;
    private int paintARGB;
    /**
     * Virtual units per render unit; dividing a virtual coordinate by it gives a render
     * coordinate.
     */
    private float pixelRatio;
    /**
     * Holds saved clip, scale and translation values, plus debug markers, in one shared LIFO
     * order.
     */
    private final FloatStack floatStack;
    /**
     * Holds saved paint colours, plus debug markers.
     */
    private final KeySet intStack;
    private final Color paintColor;
    private Texture.TextureFilter textureFilter;
    private final float[] roundRect;
    /**
     * When true, scale multiplies positions as well as sizes; when false, only sizes are scaled.
     */
    private boolean locationScaled;
    private DrawMode mode;
    private boolean imageFiltered;
    private BlendMode blendingMode;
    private float scaleX;
    private float scaleY;
    /**
     * Clip rectangle in virtual units with the translation already added, top-down; drawRegion
     * culls against it.
     */
    private final Rectangle clip;
    private final Rectangle tempRect;
    private final Rectangle scissorRect;
    public final PolygonBatch textures;
    private ShaderProgram defaultShader;
    /**
     * Shader requested by setShader; applyPendingShader hands it to the batch lazily.
     */
    private ShaderProgram currentShader;
    /**
     * Shader last handed to the batch.
     */
    private ShaderProgram boundShader;
    private final ShapeRenderer shapes;

    public Graphics() {
        this.pixelRatio = 1.0F;
        this.floatStack = new FloatStack(64);
        this.intStack = new KeySet(16);
        this.paintColor = new Color();
        this.textureFilter = Texture.TextureFilter.Linear;
        this.roundRect = new float[16];
        this.locationScaled = true;
        this.mode = DrawMode.TEXTURE;
        this.imageFiltered = true;
        this.blendingMode = BlendMode.SRC_OVER;
        this.scaleX = 1.0F;
        this.scaleY = 1.0F;
        this.clip = new Rectangle();
        this.tempRect = new Rectangle();
        this.shapeColor = new Color();
        this.scissorRect = new Rectangle();
        // GameConfig.ogresMode fixes the batch type at construction; after that both types are
        // used only through the PolygonBatch interface.
        this.textures = GameConfig.ogresMode ? new OgresPolygonBatch() : new PolygonSpriteBatch();
        this.defaultShader = this.textures.getShader();
        this.currentShader = this.defaultShader;
        this.boundShader = this.defaultShader;
        this.shapes = new ShapeRenderer();
        // Lets set() switch between filled and line shapes within one begin/end pair, so
        // drawRectangle and drawLine need not restart the renderer.
        this.shapes.setAutoShapeType(true);
        this.debugChecks = SceneManager.debugMode;
    }

    private void applyPaintColor(int argb) {
        this.paintARGB = argb;
        // Kept as an int from 0 to 255, so getPaintAlpha and setPaintAlpha need not unpack
        // paintARGB.
        this.paintAlpha = argb >>> 24;
        // The batch colour tints every textured draw, while shapes take their own per-call colour.
        this.textures.setColor(redOf(argb), greenOf(argb), blueOf(argb), alphaOf(argb));
    }

    private void applyBlend(BlendMode blendMode) {
        // Flushes first so geometry already queued is drawn with the previous blend state.
        this.flush();
        Gdx.gl.glEnable(GL20.GL_BLEND);
        // SRC draws without blending and replaces destination pixels; any other mode uses standard
        // source-alpha blending.
        if (blendMode == BlendMode.SRC) {
            this.textures.disableBlending();
        } else {
            this.textures.enableBlending();
            this.textures.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        }

    }

    private void setImageFiltered(boolean imageFiltered) {
        if (this.mode != DrawMode.TEXTURE) {
            this.imageFiltered = imageFiltered;
        } else {
            // In texture mode, flushes first so that sprites already queued are not affected by
            // the change.
            this.flush();
            this.imageFiltered = imageFiltered;
        }
    }

    private float alphaOf(int argb) {
        // Each channel helper shifts its byte down and maps 0..255 to 0..1; for 0x80FF0000,
        // alphaOf gives 128/255, about 0.502, and redOf gives 1.0.
        return (argb >>> 24 & 255) / 255.0F;
    }

    private float blueOf(int argb) {
        return (argb & 255) / 255.0F;
    }

    private float greenOf(int argb) {
        return (argb >> 8 & 255) / 255.0F;
    }

    private float redOf(int argb) {
        return (argb >> 16 & 255) / 255.0F;
    }

    private void updateClipBounds() {
        // Truncation and the +1 give, for clip.x 10.7, width 100 and no translation, clipX1 10 and
        // clipX2 111, so getClipWidth returns 101.
        this.clipX1 = (float) ((int) (this.clip.x - this.translateX));
        this.clipY1 = (float) ((int) (this.clip.y - this.translateY));
        this.clipX2 = (float) ((int) (this.clipX1 + this.clip.width + 1.0F));
        this.clipY2 = (float) ((int) (this.clipY1 + this.clip.height + 1.0F));
    }

    private void drawRectangle(float x, float y, float width, float height, boolean filled, int argb) {
        this.beginShapes();
        // The location is scaled only when locationScaled is set; width and height are always
        // scaled.
        if (this.scaleX != 1.0F || this.scaleY != 1.0F) {
            if (this.locationScaled) {
                x *= this.scaleX;
            }

            if (this.locationScaled) {
                y *= this.scaleY;
            }

            width *= this.scaleX;
            height *= this.scaleY;
        }

        float translatedX = x + this.translateX;
        float translatedY = y + this.translateY;
        float px = translatedX / this.pixelRatio;
        float py = translatedY / this.pixelRatio;
        float pw = width / this.pixelRatio;
        float ph = height / this.pixelRatio;
        this.shapeColor.set(packColor(argb));
        this.shapes.set(filled ? ShapeRenderer.ShapeType.Filled : ShapeRenderer.ShapeType.Line);
        this.shapes.setColor(this.shapeColor);
        // Y is flipped: a rect at py 10 with height 20, on a render target 360 units high, has its
        // lower edge at 360 - 10 - 20 = 330.
        this.shapes.rect(px, this.renderHeight - py - ph, pw, ph);
        ++this.shapeDrawCount;
    }

    private void endClip() {
        if (this.scissorActive) {
            this.scissorActive = false;
            // Flushes before popping so queued geometry is still clipped by the scissor being
            // removed.
            this.flush();
            ScissorStack.popScissors();
        }
    }

    private void beginShapes() {
        if (this.mode != DrawMode.SHAPE) {
            this.endCurrentBatch();
            this.mode = DrawMode.SHAPE;
            this.shapes.begin();
            // Blend state is reapplied each time a batch begins.
            this.applyBlend(this.blendingMode);
        }
    }

    private void applyShader(ShaderProgram newShader) {
        // Changing the batch shader needs the texture batch open, so it is begun first if shapes
        // were active.
        if (this.mode != DrawMode.TEXTURE) {
            this.beginTextures();
        }

        this.textures.setShader(newShader);
        this.boundShader = newShader;
    }

    private void checkOp(ContextOp expected, float actual) {
        // The marker pop returns the stored ordinal as a number; any other value means that saves
        // and pops of different kinds were interleaved, and drawing stops with an exception.
        if (expected.ordinal() != actual) {
            throw new RuntimeException("Invalid context operation expected " + expected);
        }
    }

    private void bindImage(TextureImage textureImage) {
        this.beginTextures();
        this.applyPendingShader();
        // Rebinds only when the texture changes or when the filter has changed since the last
        // bind.
        if (this.boundTextureId != textureImage.getTextureId() || this.filterDirty) {
            this.boundTextureId = textureImage.getTextureId();
            if (this.filterDirty) {
                this.filterDirty = false;
                // Flushes so that sprites queued under the old filter are drawn before the new
                // filter applies.
                this.flush();
            }

            // A secondary texture goes to unit 1 with linear filtering, and the main texture is
            // bound to unit 0 after it.
            if (textureImage.secondary != null) {
                textureImage.secondary.bind(1);
                textureImage.secondary.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            }

            textureImage.texture.bind(0);
            textureImage.texture.setFilter(this.textureFilter, this.textureFilter);
            ++this.textureBindCount;
        }

    }

    // Converts ARGB8888 to RGBA8888.
    private static int packColor(int argb) {
        // For example, 0x80FF0000 becomes 0xFF000080: the alpha byte moves to the bottom and the
        // colour bytes shift up by 8 bits.
        return (argb >>> 24 & 255) | ((argb & 16777215) << 8);
    }

    private void updateScissor() {
        // A clip covering the whole virtual area needs no scissor, so any active one is popped;
        // clipDirty overrides this once after start.
        if (this.clip.x == 0.0F && this.clip.y == 0.0F && this.clip.width == this.virtualWidth && this.clip.height == this.virtualHeight && !this.clipDirty) {
            this.endClip();
        } else {
            this.clipDirty = false;
            // Flushes before the change so queued geometry keeps the old scissor.
            this.flush();
            this.endClip();
            // The clip is top-down in virtual units, the scissor bottom-up in render units.
            float flippedY = this.virtualHeight - this.clip.y - this.clip.height;
            // For virtualHeight 720, clip y 100, height 200 and ratio 2, flippedY is 420 and the
            // scissor is y 210, height 100 in render units.
            this.scissorRect.set(this.clip.x / this.pixelRatio, flippedY / this.pixelRatio, this.clip.width / this.pixelRatio, this.clip.height / this.pixelRatio);
            // pushScissors reports whether a scissor was pushed, and that result decides whether
            // endClip later pops one.
            this.scissorActive = ScissorStack.pushScissors(this.scissorRect);
            ++this.scissorCount;
        }
    }

    // Writes x, y, color, u, v of each vertex into the shared vertex buffer.
    private void fillVertices(TextureImage textureImage, float anchorX, float anchorY, float[] vertices, float startX, float startY, int vertexCount) {
        // Every vertex takes the batch's current tint, packed once.
        float packedColor = this.textures.getColor().toFloatBits();
        int imageWidth = textureImage.getWidth();
        int imageHeight = textureImage.getHeight();
        int srcIndex = 0;
        int dstIndex = 0;

        for (int i = 0; i < vertexCount; ++i) {
            float localX = vertices[srcIndex++];
            float localY = vertices[srcIndex++];
            float absX = startX + localX;
            float absY = startY + localY;
            // Scale applies only to position; texture coordinates come from the unscaled local
            // offsets.
            if (this.locationScaled) {
                absX *= this.scaleX;
            }

            float worldX = absX + this.translateX;
            float screenX = worldX / this.pixelRatio;
            if (this.locationScaled) {
                absY *= this.scaleY;
            }

            float worldY = absY + this.translateY;
            float screenY = worldY / this.pixelRatio;
            vertexBuffer[dstIndex++] = screenX;
            vertexBuffer[dstIndex++] = this.renderHeight - screenY;
            vertexBuffer[dstIndex++] = packedColor;
            // Texture coordinates are normalised by image size: anchorX 32 plus localX 16 on an
            // image 64 wide gives u 0.75.
            vertexBuffer[dstIndex++] = (anchorX + localX) / imageWidth;
            vertexBuffer[dstIndex++] = (anchorY + localY) / imageHeight;
        }

    }

    private void endCurrentBatch() {
        // Ends whichever batch is drawing and leaves mode NONE, so the next begin call starts
        // fresh.
        if (this.mode == DrawMode.TEXTURE) {
            if (this.textures.isDrawing()) {
                this.textures.end();
            }
        } else if (this.mode == DrawMode.SHAPE && this.shapes.isDrawing()) {
            this.shapes.end();
        }

        this.mode = DrawMode.NONE;
    }

    public void fillScreen(int argb) {
        float width = this.getClipWidth();
        float height = this.getClipHeight();
        // When the clip spans the screen size reported by SceneManager, fills the physical screen
        // size directly in render units, ignoring scale and translation.
        if (width == SceneManager.getScreenWidth() && height == SceneManager.getScreenHeight()) {
            this.beginShapes();
            Size screenSize = AppInstance.getInstance().getDisplay().getPhysicalScreenSize();
            this.shapeColor.set(packColor(argb));
            this.shapes.set(ShapeRenderer.ShapeType.Filled);
            this.shapes.setColor(this.shapeColor);
            this.shapes.rect(0.0F, this.renderHeight - screenSize.height, screenSize.width, screenSize.height);
            ++this.shapeDrawCount;
        } else {
            // Otherwise fills the clip area; width and height are divided by scale because
            // drawRectangle multiplies them by it again.
            this.fillRect(0.0F, 0.0F, width / this.getScaleX(), height / this.getScaleY(), argb);
        }
    }

    public final int getPaintAlpha() {
        return this.paintAlpha;
    }

    public final int getPaintARGB() {
        return this.paintARGB;
    }

    public float getClipHeight() {
        return this.clipY2 - this.clipY1;
    }

    public float getClipWidth() {
        return this.clipX2 - this.clipX1;
    }

    public float getClipX() {
        return this.clipX1;
    }

    public float getClipY() {
        return this.clipY1;
    }

    public float getPixelRatio() {
        return this.pixelRatio;
    }

    public final Color getPaintColor() {
        // Reuses one Color object, so a later call changes a Color returned earlier.
        this.paintColor.r = (float) ColorUtil.redChannel(this.paintARGB) / 255.0F;
        this.paintColor.g = (float) ColorUtil.extractGreen(this.paintARGB) / 255.0F;
        this.paintColor.b = (float) ColorUtil.extractBlue(this.paintARGB) / 255.0F;
        this.paintColor.a = (float) ColorUtil.extractAlpha(this.paintARGB) / 255.0F;
        return this.paintColor;
    }

    public float getScaleX() {
        return this.scaleX;
    }

    public float getScaleY() {
        return this.scaleY;
    }

    public float getTranslateX() {
        return this.translateX;
    }

    public float getTranslateY() {
        return this.translateY;
    }

    /**
     * Reads every edge into a local before writing, so out may be the same object as a or b, which
     * clipTo relies on. Without overlap the size goes negative: a spanning x 0..10 and b spanning
     * 20..30 give x 20 and width -10.
     */
    public void intersectRect(Rectangle out, Rectangle a, Rectangle b) {
        float ax = a.x;
        float ax2 = a.x + a.width;
        float ay = a.y;
        float ay2 = a.y + a.height;
        float bx = b.x;
        float bx2 = b.x + b.width;
        float by = b.y;
        float by2 = b.y + b.height;
        out.x = ax >= bx ? ax : bx;
        out.y = ay >= by ? ay : by;
        out.width = (ax2 <= bx2 ? ax2 : bx2) - out.x;
        out.height = (ay2 <= by2 ? ay2 : by2) - out.y;
    }

    public boolean isLinearFilter() {
        return this.textureFilter == Texture.TextureFilter.Linear;
    }

    public void invalidateTexture() {
        this.boundTextureId = -1L;
    }

    public void popPaint() {
        if (this.debugChecks) {
            this.checkOp(ContextOp.ARGB, this.intStack.pop());
        }

        this.setPaintARGB(this.intStack.pop());
    }

    public void popClip() {
        if (this.debugChecks) {
            this.checkOp(ContextOp.CLIP, this.floatStack.pop());
        }

        // Takes back in reverse push order: x, y, width, height.
        this.setClip(this.floatStack.pop(), this.floatStack.pop(), this.floatStack.pop(), this.floatStack.pop());
    }

    public void popScale() {
        if (this.debugChecks) {
            this.checkOp(ContextOp.SCALE, this.floatStack.pop());
        }

        // saveScale pushes X then Y, so Y comes off first.
        float savedY = this.floatStack.pop();
        this.setScaleXY(this.floatStack.pop(), savedY);
    }

    public void popTranslate() {
        if (this.debugChecks) {
            this.checkOp(ContextOp.TRANSLATION, this.floatStack.pop());
        }

        // saveTranslate pushes X then Y, so Y is popped first; the values are restored exactly,
        // not added again.
        this.translateY = this.floatStack.pop();
        this.translateX = this.floatStack.pop();
    }

    @Override
    public void dispose() {
        this.textures.dispose();
        this.shapes.dispose();
    }

    public void savePaint() {
        this.intStack.push(this.getPaintARGB());
        if (this.debugChecks) {
            this.intStack.push(ContextOp.ARGB.ordinal());
        }

    }

    public void saveClip() {
        // Pushed as height, width, y, x so that popClip can pass them to setClip in argument
        // order. The values are relative to the translation at save time, and setClip adds
        // whatever translation is current when the clip is restored.
        this.floatStack.push(this.getClipHeight());
        this.floatStack.push(this.getClipWidth());
        this.floatStack.push(this.getClipY());
        this.floatStack.push(this.getClipX());
        if (this.debugChecks) {
            this.floatStack.push(ContextOp.CLIP.ordinal());
        }

    }

    public void flush() {
        if (this.mode == DrawMode.TEXTURE) {
            if (this.textures.isDrawing()) {
                this.textures.flush();
                // Only flushes of the texture batch are counted in FpsOverlay.flushCount.
                ++FpsOverlay.flushCount;
            }
        } else if (this.mode == DrawMode.SHAPE && this.shapes.isDrawing()) {
            this.shapes.flush();
        }

    }

    public void saveScale() {
        this.floatStack.push(this.getScaleX());
        this.floatStack.push(this.getScaleY());
        if (this.debugChecks) {
            this.floatStack.push(ContextOp.SCALE.ordinal());
        }

    }

    public ShaderProgram getShader() {
        return this.currentShader;
    }

    public void saveTranslate() {
        this.floatStack.push(this.getTranslateX());
        this.floatStack.push(this.getTranslateY());
        if (this.debugChecks) {
            this.floatStack.push(ContextOp.TRANSLATION.ordinal());
        }

    }

    public final void setPaintAlpha(int alpha) {
        if (this.paintAlpha != alpha) {
            // Replaces the top byte and keeps the RGB bits: alpha 128 on 0xFFFF0000 gives
            // 0x80FF0000.
            this.setPaintARGB(alpha << 24 | this.paintARGB & 16777215);
        }

    }

    public final void setPaintARGB(int argb) {
        // Skips the batch update when the colour is unchanged.
        if (this.paintARGB != argb) {
            this.applyPaintColor(argb);
        }

    }

    public void setClip(float x, float y, float width, float height) {
        // The clip is stored with the current translation added.
        this.clip.set(x + this.translateX, y + this.translateY, width, height);
        this.updateClipBounds();
        this.updateScissor();
    }

    public void setLinearFilter(boolean isLinearFilter) {
        if (isLinearFilter) {
            if (this.textureFilter != Texture.TextureFilter.Linear) {
                this.textureFilter = Texture.TextureFilter.Linear;
                // Only marks the change; the next bindImage applies the filter.
                this.filterDirty = true;
            }
        } else if (this.textureFilter != Texture.TextureFilter.Nearest) {
            this.textureFilter = Texture.TextureFilter.Nearest;
            this.filterDirty = true;
        }

    }

    public final void applyPendingShader() {
        // Binds the requested shader only when it differs from the one on the batch, then sets its
        // uniforms if its class is exactly UniformShader, so subclasses do not match.
        if (this.boundShader != this.currentShader) {
            this.applyShader(this.currentShader);
            if (this.boundShader.getClass() == UniformShader.class) {
                ((UniformShader) this.boundShader).applyUniforms();
            }
        }

    }

    public void beginTextures() {
        // Does nothing if the texture batch is already open; otherwise it closes the shape
        // renderer first.
        if (this.mode != DrawMode.TEXTURE) {
            this.endCurrentBatch();
            this.mode = DrawMode.TEXTURE;
            this.textures.begin();
            this.applyBlend(this.blendingMode);
        }

    }

    public void setScale(float scale) {
        // Affects only draws made after the call, because queued geometry is already transformed.
        this.scaleX = scale;
        this.scaleY = scale;
    }

    public void clipTo(float x, float y, float width, float height) {
        this.tempRect.set(x, y, width, height);
        // Narrows the current clip to its intersection with the given rectangle; unlike setClip, x
        // and y are used as given, without adding the translation.
        this.intersectRect(this.clip, this.clip, this.tempRect);
        this.updateClipBounds();
        this.updateScissor();
    }

    public void setScaleXY(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public void drawImage(TextureImage textureImage, float x, float y, int anchor) {
        int w = textureImage.getWidth();
        int h = textureImage.getHeight();
        // Draws the whole image at its own size with no transform.
        this.drawRegion(textureImage, 0.0F, 0.0F, (float) w, (float) h, 0, x, y, (float) w, (float) h, anchor);
    }

    public void drawLine(float x1, float y1, float x2, float y2, int argb) {
        this.beginShapes();
        if (this.scaleX != 1.0F || this.scaleY != 1.0F) {
            if (this.locationScaled) {
                x1 *= this.scaleX;
            }

            if (this.locationScaled) {
                y1 *= this.scaleY;
            }

            if (this.locationScaled) {
                x2 *= this.scaleX;
            }

            if (this.locationScaled) {
                y2 *= this.scaleY;
            }
        }

        float tx = this.translateX;
        float ty = this.translateY;
        float ratio = this.pixelRatio;
        this.shapeColor.set(packColor(argb));
        this.shapes.set(ShapeRenderer.ShapeType.Line);
        this.shapes.setColor(this.shapeColor);
        // Each end gets the translation and pixel ratio, and its Y is flipped against
        // renderHeight.
        this.shapes.line((x1 + tx) / ratio, this.renderHeight - (y1 + ty) / ratio, (x2 + tx) / ratio, this.renderHeight - (y2 + ty) / ratio);
        ++this.shapeDrawCount;
    }

    public void start(OrthographicCamera newCamera, float ratio) {
        if (this.started) {
            // start and stop must alternate; calling start twice throws.
            throw new RuntimeException("Invalid state, already started");
        } else {
            this.started = true;
            this.pixelRatio = ratio;
            this.camera = newCamera;
            this.translateX = 0.0F;
            this.translateY = 0.0F;
            this.renderWidth = this.camera.viewportWidth;
            this.renderHeight = this.camera.viewportHeight;
            // Virtual size is render size times ratio: a 640x360 viewport with ratio 2 gives
            // 1280x720.
            this.virtualWidth = this.renderWidth * ratio;
            this.virtualHeight = this.renderHeight * ratio;
            // Forces a scissor to be pushed for the full-screen clip set below.
            this.clipDirty = true;
            this.setClip(0.0F, 0.0F, this.virtualWidth, this.virtualHeight);
            this.setScale(1.0F);
            this.textures.setTransformMatrix(new Matrix4());
            this.textures.setProjectionMatrix(this.camera.combined);
            this.shapes.setTransformMatrix(new Matrix4());
            this.shapes.setProjectionMatrix(this.camera.combined);
            // Mode is reset so that beginTextures really opens the batch.
            this.mode = DrawMode.NONE;
            this.beginTextures();
            // Calls applyPaintColor directly, because setPaintARGB would skip the update when
            // paintARGB already equals -1; -1 is opaque white.
            this.applyPaintColor(-1);
            this.setImageFiltered(this.imageFiltered);
            this.imageDrawCount = 0;
            this.shapeDrawCount = 0;
            this.scissorCount = 0;
            this.textureBindCount = 0;
            // Forces the first bindImage to bind even if its texture matches one from the previous
            // frame.
            this.invalidateTexture();
        }
    }

    public void drawPolygon(TextureImage textureImage, float anchorX, float anchorY, float[] vertices, float startX, float startY) {
        // Five vertices, 25 floats, drawn as the three triangles of fanIndices.
        this.fillVertices(textureImage, anchorX, anchorY, vertices, startX, startY, 5);
        this.bindImage(textureImage);
        this.textures.draw(textureImage.texture, vertexBuffer, 0, 25, fanIndices, 0, fanIndices.length);
        ++this.imageDrawCount;
    }

    public void setShader(ShaderProgram newShader) {
        // Null is ignored and the previous shader kept; a change takes effect on the next textured
        // draw.
        if (newShader != null) {
            this.currentShader = newShader;
        }

    }

    public void stop() {
        if (!this.started) {
            throw new RuntimeException("Invalid state, already stopped");
        } else {
            this.started = false;
            // Closes the open batch before popping the scissor so its last geometry is still
            // clipped.
            this.endCurrentBatch();
            this.endClip();
        }
    }

    public void drawQuad(TextureImage textureImage, float anchorX, float anchorY, float[] vertices, float startX, float startY) {
        this.fillVertices(textureImage, anchorX, anchorY, vertices, startX, startY, 4);
        this.bindImage(textureImage);
        this.textures.draw(textureImage.texture, vertexBuffer, 0, 20, quadIndices, 0, quadIndices.length);
        ++this.imageDrawCount;
    }

    public void translate(float x, float y) {
        this.translateX += x;
        this.translateY += y;
    }

    @Override
    public String toString() {
        return "Graphics{virtual=" + this.virtualWidth + "x" + this.virtualHeight + ", render=" + this.renderWidth + "x" + this.renderHeight + ", roundRect=" + Arrays.toString(this.roundRect) + ", locationScaled=" + this.locationScaled + ", mode=" + this.mode + ", paintAlpha=" + this.paintAlpha + ", paintARGB=" + this.paintARGB + ", imageFiltered=" + this.imageFiltered + ", blendingMode=" + this.blendingMode + ", scaleX=" + this.scaleX + ", scaleY=" + this.scaleY + ", translateX=" + this.translateX + ", translateY=" + this.translateY + ", clipX1=" + this.clipX1 + ", clipX2Exclusive=" + this.clipX2 + ", clipY1=" + this.clipY1 + ", clipY2Exclusive=" + this.clipY2 + ", clip=" + this.clip + ", tempRect=" + this.tempRect + ", camera=" + this.camera + ", textures=" + this.textures + ", shapes=" + this.shapes + '}';
    }

    public void outlineRect(float x, float y, float width, float height, int argb) {
        this.drawRectangle(x, y, width, height, false, argb);
    }

    public void drawRegion(TextureImage textureImage, float srcX, float srcY, float srcW, float srcH, int transform, float dstX, float dstY, float dstW, float dstH, int anchor) {
        // Position is scaled only when locationScaled is set, size always; translation is added
        // after scaling.
        float translatedDstX = this.locationScaled ? this.scaleX * dstX : dstX;
        float translatedDstY = this.locationScaled ? this.scaleY * dstY : dstY;
        float screenX = translatedDstX + this.translateX;
        float screenY = translatedDstY + this.translateY;
        float adjustedWidth = this.scaleX * dstW;
        float adjustedHeight = this.scaleY * dstH;
        // Nothing is drawn for an empty or negative source or destination size.
        if (!(srcW <= 0.0F) && !(srcH <= 0.0F) && !(adjustedWidth <= 0.0F) && !(adjustedHeight <= 0.0F)) {
            // Anchor values 20 and 0 keep the point as the top-left corner. Otherwise bit 8 shifts
            // left by the full width, else bit 1 by half, and bit 32 shifts up by the full height,
            // else bit 2 or 64 by half; anchor 40 with width 100 moves x back by 100.
            if (anchor != 20 && anchor != 0) {
                if ((anchor & 8) != 0) {
                    screenX -= adjustedWidth;
                } else if ((anchor & 1) != 0) {
                    screenX -= adjustedWidth / 2.0F;
                }

                if ((anchor & 32) != 0) {
                    screenY -= adjustedHeight;
                } else if ((anchor & 2) != 0 || (anchor & 64) != 0) {
                    screenY -= adjustedHeight / 2.0F;
                }
            }

            // Culls draws that lie entirely outside the clip, so they bind no texture and are not
            // counted.
            if (!(this.clip.x >= screenX + adjustedWidth) && !(this.clip.x + this.clip.width <= screenX) && !(this.clip.y >= screenY + adjustedHeight) && !(this.clip.y + this.clip.height <= screenY)) {
                this.bindImage(textureImage);
                float ratio = this.pixelRatio;
                float px = screenX / ratio;
                float py = screenY / ratio;
                float pw = adjustedWidth / ratio;
                float ph = adjustedHeight / ratio;
                // When there is no transform and the source size equals the size in render units,
                // the unscaled draw overload is used.
                if (transform == 0 && srcW == pw && srcH == ph) {
                    this.textures.draw(textureImage.texture, px, this.renderHeight - py - ph, (int) srcX, (int) srcY, (int) srcW, (int) srcH);
                } else {
                    // Transform bit 2 flips horizontally and bit 1 vertically.
                    this.textures.draw(textureImage.texture, px, this.renderHeight - py - ph, pw, ph, (int) srcX, (int) srcY, (int) srcW, (int) srcH, (transform & 2) != 0, (transform & 1) != 0);
                }

                ++this.imageDrawCount;
            }
        }
    }

    public void drawScaledRegion(TextureImage textureImage, float srcX, float srcY, float srcW, float srcH, int transform, float dstX, float dstY, int anchor) {
        // The destination size equals the source size and is scaled only by the current scale.
        this.drawRegion(textureImage, srcX, srcY, srcW, srcH, transform, dstX, dstY, srcW, srcH, anchor);
    }

    public void drawTriangle(TextureImage textureImage, float anchorX, float anchorY, float[] vertices, float startX, float startY) {
        this.fillVertices(textureImage, anchorX, anchorY, vertices, startX, startY, 3);
        this.bindImage(textureImage);
        this.textures.draw(textureImage.texture, vertexBuffer, 0, 15, triangleIndices, 0, triangleIndices.length);
        ++this.imageDrawCount;
    }

    public void drawRect(float x, float y, float width, float height, int argb) {
        outlineRect(x, y, width, height, argb);
    }

    public final int getColor() {
        return getPaintARGB();
    }

    public final void setColor(int argb) {
        setPaintARGB(argb);
    }

    public final int getAlpha() {
        return getPaintAlpha();
    }

    public final void setAlpha(int alpha) {
        setPaintAlpha(alpha);
    }

    public float getScale() {
        return getScaleX();
    }

    public void setUniformScale(float scale) {
        setScale(scale);
    }

    /** Restores the clip that saveClip saved. */
    public void pushClip() {
        popClip();
    }

    /** Restores the scale that saveScale saved. */
    public void pushScale() {
        popScale();
    }

    /** Restores the paint that savePaint saved. */
    public void pushPaint() {
        popPaint();
    }

    public void clear(int argb) {
        fillScreen(argb);
    }

    public void fillRect(float x, float y, float width, float height, int argb) {
        this.drawRectangle(x, y, width, height, true, argb);
    }

    /**
     * Markers pushed after saved values in debug mode; checkOp compares their ordinal on pop.
     */
    private enum ContextOp {
        CLIP,
        SCALE,
        ARGB,
        TRANSLATION
    }

    enum DrawMode {
        NONE,
        TEXTURE,
        SHAPE
    }

    /**
     * SRC turns batch blending off in applyBlend, and SRC_OVER uses source-alpha blending.
     */
    public enum BlendMode {
        SRC_OVER,
        SRC
    }
}
