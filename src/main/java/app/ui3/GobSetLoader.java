/*
 * Loads a GobSet model from a local path on demand. Each instance starts in LOAD_REQUIRED, and the
 * first refreshState call runs AssetLoader.loadModel. That call settles the state at LOADED with
 * the value set, or at FAILED after printing the exception. unload disposes the loaded value and
 * drops it, and storeData always throws.
 */
package app.ui3;

import anim.GobSet;
import app.asset.AssetLoader;

class GobSetLoader extends Resource<GobSet> {
    public final String path;

    public GobSetLoader(String path) {
        super(path, DownloadManager.ResourceType.LOCAL_GOB_SET);
        this.path = path;
        this.state = ResourceState.LOAD_REQUIRED;
    }

    private void load() {
        GobSet gs;
        try {
            gs = AssetLoader.loadModel(this.path);
            this.value = gs;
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
