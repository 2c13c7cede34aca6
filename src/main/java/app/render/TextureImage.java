/*
 * Holds a libGDX texture with a display name and an optional second texture that Graphics binds to
 * unit 1 alongside it. Textures are loaded from an internal path or file handle without mipmaps,
 * wrapped from an existing Texture, or created empty at a given size; dispose releases the main
 * texture only once.
 */
package app.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.utils.Disposable;

import text.StringUtils;

public class TextureImage implements Disposable {
    public String tag;
    public Texture secondary;
    public String name;
    public final Texture texture;
    private boolean disposed;

    public TextureImage(String resourcePath) {
        // A null format keeps the file's own pixel format.
        this(resourcePath, null);
    }

    public TextureImage(String resourcePath, Pixmap.Format pixFormat) {
        this.name = resourcePath;
        this.texture = new Texture(Gdx.files.internal(resourcePath), pixFormat, false);
    }

    public TextureImage(Texture texture) {
        this.name = "fromTexture";
        this.texture = texture;
    }

    public TextureImage(FileHandle internal) {
        this.name = internal.name();
        this.texture = new Texture(internal, null, false);
    }

    @Deprecated
    public TextureImage(int width, int height, Pixmap.Format pixFormat) {
        this.name = "fromWxH";
        this.texture = new Texture(width, height, pixFormat);
    }

    @Deprecated
    public static TextureImage createOpaque(int width, int height) {
        return createWithFormat(width, height, false, 0);
    }

    @Deprecated
    public static TextureImage createWithFormat(int width, int height, boolean hasAlpha, int scale) {
        return new TextureImage(width, height, hasAlpha ? Pixmap.Format.RGBA8888 : Pixmap.Format.RGB888);
    }

    @Override
    public void dispose() {
        // Guards against releasing the texture twice; the secondary texture is not disposed here.
        if (!this.disposed) {
            this.disposed = true;
            this.texture.dispose();
        }

    }

    @Deprecated
    public Graphics getGraphics() {
        throw new UnsupportedOperationException();
    }

    public int getHeight() {
        return this.texture.getHeight();
    }

    public Pixmap getPixmap() {
        TextureData textureData = this.texture.getTextureData();
        // Loads texture data that is not yet prepared before taking its pixmap.
        if (!textureData.isPrepared()) {
            textureData.prepare();
        }

        Pixmap pixmap = textureData.consumePixmap();
        textureData.disposePixmap();
        return pixmap;
    }

    public int getTextureId() {
        // The GL handle, which Graphics compares to skip rebinding the same texture.
        return this.texture.getTextureObjectHandle();
    }

    public int getWidth() {
        return this.texture.getWidth();
    }

    public void setSecondary(String tag, TextureImage image) {
        this.tag = tag;
        // Stores the other image's Texture object itself, shared rather than copied, with the tag
        // kept alongside it.
        this.secondary = image.texture;
    }

    @Override
    public String toString() {
        return "Image name:" + this.name + ", size:" + this.getWidth() + "x" + this.getHeight() + ", textureId:" + this.getTextureId() + ", " + StringUtils.identityToString(this);
    }
}
