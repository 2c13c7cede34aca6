/*
 * Loads a TextureImage from a local path on demand. Each instance starts in LOAD_REQUIRED, and the
 * first refreshState call runs AssetLoader.createFile. That call settles the state at LOADED with
 * the value set, or at FAILED after printing the exception. unload disposes the loaded image and
 * drops it, and storeData always throws.
 */
package app.ui3;

import app.asset.AssetLoader;
import app.render.TextureImage;

class ImageLoader extends Resource<TextureImage> {
    public final String path;

    public ImageLoader(String path) {
        super(path, DownloadManager.ResourceType.LOCAL_IMAGE);
        this.path = path;
        this.state = ResourceState.LOAD_REQUIRED;
    }

    private void load() {
        TextureImage img;
        try {
            img = AssetLoader.createFile(this.path);
            this.value = img;
            this.state = ResourceState.LOADED;
        }
        catch (Exception e) {
            e.printStackTrace();
            this.state = ResourceState.FAILED;
        }
    }

    @Override
    public void unload() {
        if (this.value != null) {
            this.value.dispose();
            this.value = null;
        }
    }

    @Override
    public boolean existsLocally() {
        return true;
    }

    @Override
    public Resource.ResourceState refreshState() {
        // Both settled states skip loading, so a failed load is not retried on later polls.
        if (this.state != ResourceState.LOADED && this.state != ResourceState.FAILED) {
            this.load();
        }
        return this.state;
    }

    @Override
    public Resource.ResourceState storeData(byte[] data) {
        throw new RuntimeException();
    }
}
