/*
 * Downloadable image whose value is a TextureImage built from its cached file. The image is built
 * right away when the file already exists, or after the downloaded bytes have been written.
 */
package app.ui3;

import app.render.TextureImage;

class ImageResource extends CachedFileResource {
    public ImageResource(String url) {
        super(url);
    }

    private void loadFromFile() {
        try {
            this.value = new TextureImage(this.file);
            this.state = ResourceState.LOADED;
        } catch (Exception e) {
            e.printStackTrace();
            this.state = ResourceState.FAILED;
        }

    }

    public void unload() {
        // Disposes the texture when DownloadManager.release drops the last reference.
        if (this.value != null) {
            ((TextureImage) this.value).dispose();
            this.value = null;
        }

    }

    public void onLoaded(byte[] result) {
        this.loadFromFile();
    }

    public ResourceState refreshState() {
        // LOADED and FAILED are final here; only other states check for the cached file.
        if (this.state != ResourceState.LOADED && this.state != ResourceState.FAILED) {
            if (this.existsLocally()) {
                this.loadFromFile();
            } else {
                this.state = ResourceState.DOWNLOAD_REQUIRED;
            }
        }

        return this.state;
    }
}
