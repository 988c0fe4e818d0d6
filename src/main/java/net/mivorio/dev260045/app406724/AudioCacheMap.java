/*
 * Holds the audio cache as a map from track uri to CacheItem, with readers that fall back to
 * defaults for unknown uris and writers that create the entry on first use. AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater fill and dump the items map directly. The listeners are
 * public fields set by callers, and only setStatus notifies the status listener. buildPath derives
 * where a download goes from its uri and avoids paths that other entries already hold.
 */
package net.mivorio.dev260045.app406724;

import android.net.Uri;
import android.os.Environment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: uri to CacheItem, safe to use from several threads.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public CacheListener.StatusListener statusListener;

    /** Read and written by AudioCacheLoader / AudioCacheSaver. */
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener l) {
        deleteListener = l;
    }

    /** Adds the other map's entries, overwriting those of the same uri. */
    public void copyFrom(AudioCacheMap other) {
        // Each item is copied field by field, so later changes to the other map's items do not
        // reach this map.
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            CacheItem from = e.getValue();
            CacheItem item = new CacheItem();
            item.state = from.state;
            item.pinned = from.pinned;
            item.path = from.path;
            item.progress = from.progress;
            items.put(e.getKey(), item);
        }
    }

    private CacheItem find(String uri) {
        // ConcurrentHashMap rejects null keys, hence the null check before get.
        return uri != null ? items.get(uri) : null;
    }

    private CacheItem entry(String uri) {
        // computeIfAbsent creates and stores the entry atomically; unlike the readers, the writers
        // throw NullPointerException for a null uri.
        return items.computeIfAbsent(uri, k -> new CacheItem());
    }

    public CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String uri) {
        CacheItem item = find(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String uri, CacheItem.CacheState s) {
        entry(uri).state = s;

        // The listener is read once into a local, so a concurrent change of the field cannot null
        // it between the check and the call.
        CacheListener.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, s);
    }

    public boolean isDownloaded(String uri) {
        // True for any entry, whatever its state or path.
        return find(uri) != null;
    }

    public boolean isCached(String uri) {
        CacheItem item = find(uri);
        return item != null && item.path != null && item.path.length() > 0;
    }

    public String getPath(String uri) {
        CacheItem item = find(uri);
        return item != null && item.path != null ? item.path : "";
    }

    public void setPath(String uri, String path) {
        entry(uri).path = path;
    }

    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/net.mivorio.dev260045.app406724/files/audio";
    }

    /**
     * The file is named after the last path segment of the uri. When another uri already holds
     * that path (or there is no segment) the name is prefixed by the uri's hash.
     */
    public String buildPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        String hashed = getDirectory() + "/" + Integer.toHexString(uri.hashCode());
        if (name == null || name.length() == 0)
            return hashed;

        // For example, a uri ending in /song.mp3 gives <dir>/song.mp3, unless another uri's entry
        // already holds that path, in which case it gives <dir>/<hex hash of the uri>_song.mp3;
        // the uri's own entry never counts as a clash.
        String path = getDirectory() + "/" + name;
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            if (!e.getKey().equals(uri) && path.equals(e.getValue().path))
                return hashed + "_" + name;
        }
        return path;
    }

    public void setFlag(String uri, boolean flag) {
        entry(uri).pinned = flag;
    }

    public void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }
}
