package net.mivorio.dev260045.app406724;

/**
 * Marks a holder of the audio cache; StatusListener hears about status changes of its entries.
 */
public interface CacheListener {
    interface StatusListener {
        void onStatusChanged(String path, CacheItem.CacheState status);
    }
}
