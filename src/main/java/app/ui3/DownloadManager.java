/*
 * Keeps one reference-counted Resource per URL and drives its download. getOrCreate builds the
 * right Resource subtype, lets it load from a cached file through refreshState, adds a reference
 * and enqueues it. enqueue either starts a ManagedCommand at once or, while
 * ServerCommand.isActive(65) holds, parks the request in a queue that deliverData drains one entry
 * at a time. release drops a reference and, once none remain, forgets and unloads the resource;
 * the methods that touch the queue and the map are synchronized on this object.
 */
package app.ui3;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import anim.GobSet;
import app.command.ServerCommand;
import app.config.GameConfig;
import app.net.commands.ManagedCommand;
import app.render.TextureImage;
import app.ui3.Resource.ResourceState;
import game.scene.SceneManager;

public class DownloadManager {
    private final ArrayList<Resource> queue = new ArrayList<>();
    /**
     * One live Resource per URL, removed when its reference count falls to zero.
     */
    private final Map<String, Resource> requestsByUrl = new TreeMap<>();

    private synchronized Resource getOrCreate(String url, ResourceType type) {
        Resource request = this.requestsByUrl.get(url);
        if (request == null) {
            switch (type) {
                case DOWNLOADABLE_IMAGE:
                    request = new ImageResource(url);
                    // refreshState runs before enqueue, so a resource whose file is already cached
                    // loads now and enqueue then returns without downloading.
                    request.refreshState();
                    this.requestsByUrl.put(url, request);
                    break;
                case LOCAL_GOB_SET:
                    request = new GobSetLoader(url);
                    request.refreshState();
                    this.requestsByUrl.put(url, request);
                    break;
                case LOCAL_IMAGE:
                    request = new ImageLoader(url);
                    request.refreshState();
                    this.requestsByUrl.put(url, request);
                    break;
                case REMOTE_SPOOKY_XML:
                    request = new RemoteXmlResource(url);
                    request.refreshState();
                    this.requestsByUrl.put(url, request);
                    break;
                default:
                    throw new RuntimeException(url);
            }
        }

        // Every call adds a reference, even for an existing resource, so each getOrCreate must be
        // matched by one release.
        this.addRef(request, "addRequest");
        this.enqueue(request);
        return request;
    }

    public static int getImageSize() {
        // The smaller screen side picks the size: 400 gives 256, 600 gives 512, and 720 or more
        // gives 0, which getImage takes to mean no size folder.
        float dm = Math.min(SceneManager.getScreenWidth(), SceneManager.getScreenHeight());
        if (dm < 480.0f) {
            return 256;
        }

        if (dm < 720.0f) {
            return 512;
        }

        return 0;
    }

    private synchronized void processQueue() {
        while (!this.queue.isEmpty()) {
            // Entries are removed until the first one with references, which is started. Released
            // entries are dropped along the way, and at most one download starts per call.
            Resource request = this.queue.remove(0);
            if (request.refCount > 0) {
                this.startDownload(request);
                break;
            }
        }
    }

    private void startDownload(Resource request) {
        // Marked DOWNLOADING before the command runs; enqueue acts only on DOWNLOAD_REQUIRED, so
        // it cannot start the request twice.
        request.state = ResourceState.DOWNLOADING;
        ManagedCommand cmd = new ManagedCommand(request);
        cmd.cancellable = false;
        cmd.errorsShown = false;
        cmd.setInteractive(false);
        cmd.execute();
    }

    public Resource<TextureImage> getDownloadableImage(String url) {
        return this.getOrCreate(url, ResourceType.DOWNLOADABLE_IMAGE);
    }

    public Resource<GobSet> getLocalGobSet(String url) {
        return this.getOrCreate(url, ResourceType.LOCAL_GOB_SET);
    }

    public Resource<TextureImage> getLocalImage(String url) {
        return this.getOrCreate(url, ResourceType.LOCAL_IMAGE);
    }

    public Resource<TextureImage> getImage(String baseUrl, String partialUrl) {
        // The folder swap comes first and the size folder is then inserted before the last '/'
        // (47). For example, "/images/a/b.png" at size 512 in ogres mode becomes
        // "/img_ogres/a/w512/b.png".
        if (GameConfig.isOgresMode() && partialUrl.contains("/images/")) {
            partialUrl = partialUrl.replace("/images/", "/img_ogres/");
        }

        int size = getImageSize();
        if (size > 0) {
            int i = partialUrl.lastIndexOf(47);
            if (i != -1) {
                partialUrl = partialUrl.substring(0, i) + "/w" + size + "/" + partialUrl.substring(i + 1);
            }
        }

        // Drops one slash when both sides have it, so "base/" plus "/x.png" gives "base/x.png"; no
        // slash is added when neither side has one.
        String url = baseUrl + (baseUrl.endsWith("/") && partialUrl.startsWith("/") ? partialUrl.substring(1) : partialUrl);
        return this.getDownloadableImage(url);
    }

    public Resource<TextureImage> getRemoteXml(String platformUrl) {
        return this.getOrCreate(platformUrl, ResourceType.REMOTE_SPOOKY_XML);
    }

    /**
     * The type follows the file name: a .rsc sheet is a local gob set, an .xml file remote XML,
     * anything else a downloadable image.
     */
    public Resource request(String url) {
        if (url.endsWith(".rsc")) {
            return this.getLocalGobSet(url);
        }
        if (url.endsWith(".xml")) {
            return this.getRemoteXml(url);
        }
        return this.getDownloadableImage(url);
    }

    /** Same as request(String). */
    public Resource requestDownload(String url) {
        return this.request(url);
    }

    /** Same as getImage. */
    public Resource<TextureImage> request(String baseUrl, String partialUrl) {
        return this.getImage(baseUrl, partialUrl);
    }

    /** Same as getImage. */
    public Resource<TextureImage> download(String baseUrl, String partialUrl) {
        return this.getImage(baseUrl, partialUrl);
    }

    /** Same as getDownloadableImage; a path without a scheme names a picture in the bundled resources. */
    public Resource<TextureImage> load(String url) {
        return url.contains("://") ? this.getDownloadableImage(url) : this.getLocalImage(url);
    }

    /** Same as enqueue: a failed or pending download is started again when due. */
    public void touch(Resource request) {
        this.enqueue(request);
    }

    /** Same as enqueue. */
    public void update(Resource request) {
        this.enqueue(request);
    }

    /** Same as release. */
    public void requestAction(Resource request, String msg) {
        this.release(request, msg);
    }

    public void onRequestChanged(Resource request, String msg, boolean checkIfCommand) {
    }

    /** Reported by the command that downloads the request when it starts. */
    public void onCommandStarted(Resource request, String msg) {
        this.onRequestChanged(request, msg, true);
    }

    /** Reported by the command that downloads the request when it ends, before its data. */
    public void onCommandEnded(Resource request, String msg) {
        this.onRequestChanged(request, msg, true);
    }

    /** Same as deliverData. */
    public boolean onDataReceived(Resource request, byte[] result) {
        return this.deliverData(request, result);
    }

    public synchronized void release(Resource request, String msg) {
        --request.refCount;
        if (request.refCount <= 0) {
            // At zero, the URL mapping and any queue entry are removed before unload, so a later
            // request for the same URL builds a fresh resource.
            this.requestsByUrl.remove(request.getId());
            this.queue.remove(request);
            request.unload();
        }

        this.onRequestChanged(request, msg, false);
    }

    public synchronized boolean deliverData(Resource request, byte[] result) {
        // loadedTime marks this delivery whether or not it failed, and enqueue measures the retry
        // delay from it.
        request.loadedTime = System.currentTimeMillis();
        request.state = request.storeData(result);
        // Each delivery starts the next queued request that still has references.
        this.processQueue();
        return request.state != ResourceState.FAILED;
    }

    public void addRef(Resource request, String method) {
        ++request.refCount;
        this.onRequestChanged(request, method, true);
    }

    public synchronized void enqueue(Resource request) {
        // A cached file ends the call whatever the state, so nothing is downloaded for it.
        if (request.existsLocally()) {
            return;
        }

        if (request.state == ResourceState.FAILED) {
            // With the initial 3 seconds, a failure becomes eligible 3 s after loadedTime, and the
            // delay doubles to 6, then 12, at each retry. Until then the request stays FAILED and
            // nothing happens.
            long retryTime = request.loadedTime + TimeUnit.SECONDS.toMillis((long) request.retryDelaySeconds);
            if (System.currentTimeMillis() > retryTime) {
                request.state = ResourceState.DOWNLOAD_REQUIRED;
                request.retryDelaySeconds *= 2;
            }
        }

        if (request.state == ResourceState.DOWNLOAD_REQUIRED) {
            // While ServerCommand.isActive(65) is true, downloads wait in the queue until
            // deliverData starts them; otherwise this one starts right away.
            if (ServerCommand.isActive(65)) {
                if (!this.queue.contains(request)) {
                    this.queue.add(request);
                }
            } else {
                this.startDownload(request);
            }
        }
    }

    public String toString() {
        return "DownloadManager{" + this.queue.size() + " queuedRequests=" + this.queue + ", " + this.requestsByUrl.size() + " requestByUrl=" + this.requestsByUrl + '}';
    }

    public enum ResourceType {
        DOWNLOADABLE_IMAGE, LOCAL_GOB_SET, LOCAL_IMAGE, REMOTE_SPOOKY_XML
    }

}
