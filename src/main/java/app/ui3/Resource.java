/*
 * Base of every item DownloadManager tracks: a value, an id that is its URL, a reference count and
 * a state. Subclasses decide how data is stored, checked for locally and freed. Ordering and
 * hashing go by id.
 */
package app.ui3;

import app.ui3.DownloadManager.ResourceType;
import ui.widget.Widget;

public abstract class Resource<T> implements Comparable<Resource> {
    public T value;
    public final String id;
    /**
     * Incremented by DownloadManager.addRef and decremented by release; processQueue skips a
     * request whose count is not positive.
     */
    public int refCount;
    public final ResourceType type;
    public ResourceState state;
    /**
     * Time of the last delivery in ms; together with retryDelaySeconds it sets when a FAILED
     * request may retry.
     */
    public long loadedTime;
    public int retryDelaySeconds;

    public Resource(String id, ResourceType type) {
        this.state = ResourceState.UNKNOWN;
        this.id = id;
        this.type = type;
    }

    public int compareTo(Resource other) {
        return this.id.compareTo(other.id);
    }

    public final String getId() {
        return this.id;
    }

    public abstract void unload();

    public abstract boolean existsLocally();

    public abstract ResourceState refreshState();

    public abstract ResourceState storeData(byte[] data);

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof CachedFileResource)) {
            return false;
        } else {
            CachedFileResource<?> request = (CachedFileResource) o;
            return this.getId().equals(request.getId());
        }
    }

    public int hashCode() {
        return this.getId().hashCode();
    }

    public String toString() {
        return Widget.getObjectClassName(this) + "{state=" + this.state + ", ref=" + this.refCount + ", id='" + this.id + '\'' + '}';
    }

    public enum ResourceState {
        UNKNOWN,
        DOWNLOAD_REQUIRED,
        DOWNLOADING,
        DOWNLOADED,
        LOADED,
        FAILED,
        LOAD_REQUIRED;
    }
}
