/*
 * Caches a downloaded resource as a local file named by the MD5 hash of its path. storeData writes
 * the received bytes to that file and then hands them to the subclass's onLoaded.
 */
package app.ui3;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.File;

import app.render.AppInstance;
import app.ui3.DownloadManager.ResourceType;
import app.util2.Md5;

public abstract class CachedFileResource<T> extends Resource<T> {
    public final String path;
    public final String localPath;
    public final FileHandle file;

    public CachedFileResource(String path) {
        super(path, ResourceType.DOWNLOADABLE_IMAGE);
        this.path = path;
        // Any path containing ".jpg" anywhere, query part included, is stored as .jpg; every other
        // path, XML included, is stored as .png.
        String ext = path.contains(".jpg") ? ".jpg" : ".png";
        String folder = AppInstance.getInstance().getStorage().getCacheDirectory();
        this.localPath = (new File(folder, Md5.hash(path) + ext)).toString();
        this.state = ResourceState.DOWNLOAD_REQUIRED;
        this.file = Gdx.files.local(this.localPath);
        // Starting delay for the retry backoff, which DownloadManager.enqueue doubles on each
        // retry.
        this.retryDelaySeconds = 3;
    }

    /**
     * Builds the value from data just downloaded and written to the local file.
     */
    public abstract void onLoaded(byte[] data);

    public boolean existsLocally() {
        return this.file.exists();
    }

    public ResourceState storeData(byte[] result) {
        // FAILED is set first so that a null result or any exception leaves it in place. The file
        // is written before onLoaded because onLoaded reads it back, and LOADED is set only when
        // both return without throwing.
        this.state = ResourceState.FAILED;
        if (result != null) {
            try {
                this.file.writeBytes(result, false);
                this.onLoaded(result);
                this.state = ResourceState.LOADED;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return this.state;
    }
}
