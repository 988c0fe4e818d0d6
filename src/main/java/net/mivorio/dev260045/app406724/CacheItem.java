package net.mivorio.dev260045.app406724;

/**
 * One entry of the audio cache: the state of a uri and the local copy kept of it.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    /** A downloaded copy exists and is kept. */
    public boolean pinned;
    public String path = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
