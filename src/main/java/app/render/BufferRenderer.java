package app.render;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.utils.Disposable;

/**
 * Keeps the last painted frame in an off-screen buffer: painting goes into the buffer between
 * begin and stop, and present draws the buffer to the screen every frame, painted or not.
 */
public class BufferRenderer implements Disposable {

    private final Pixmap.Format format;
    private FrameBuffer frameBuffer;
    private SpriteBatch batch;
    private boolean flipped;

    public BufferRenderer(Pixmap.Format format) {
        this.format = format;
    }

    /** With flipped set, the buffer is shown upside down. */
    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    /** The buffer is made again at the next begin, at the screen's size. */
    public void resize(float width, float height) {
        invalidate();
    }

    /** Drops the buffer and its content, e.g. after the graphics context was lost. */
    public void invalidate() {
        if (frameBuffer != null) {
            frameBuffer.dispose();
            frameBuffer = null;
        }
    }

    /** Directs drawing into the buffer, made at the camera's viewport size when missing. */
    public void begin(OrthographicCamera camera) {
        int width = Math.max(1, (int) camera.viewportWidth);
        int height = Math.max(1, (int) camera.viewportHeight);
        if (frameBuffer != null && (frameBuffer.getWidth() != width || frameBuffer.getHeight() != height)) {
            invalidate();
        }
        if (frameBuffer == null) {
            frameBuffer = new FrameBuffer(format, width, height, false);
        }
        frameBuffer.begin();
    }

    public void stop() {
        frameBuffer.end();
    }

    /** Draws the buffer over the whole viewport. */
    public void present(Graphics graphics, OrthographicCamera camera) {
        if (frameBuffer == null) {
            return;
        }
        if (batch == null) {
            batch = new SpriteBatch();
        }
        Texture texture = frameBuffer.getColorBufferTexture();
        batch.setProjectionMatrix(camera.combined);
        batch.disableBlending();
        batch.begin();
        // A frame buffer's rows run bottom-up, so it is drawn flipped to appear as painted.
        batch.draw(texture, 0, 0, camera.viewportWidth, camera.viewportHeight, 0, 0,
                texture.getWidth(), texture.getHeight(), false, !flipped);
        batch.end();
        batch.enableBlending();
    }

    @Override
    public void dispose() {
        invalidate();
        if (batch != null) {
            batch.dispose();
            batch = null;
        }
    }
}
