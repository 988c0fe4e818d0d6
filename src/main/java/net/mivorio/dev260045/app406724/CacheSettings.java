/*
 * Global cache switches: keeping files and auto-starting queued downloads are always on, and the
 * cache is usable only while external storage reports it is mounted.
 */
package net.mivorio.dev260045.app406724;

import android.os.Environment;

public final class CacheSettings {
    private CacheSettings() {
    }

    /** Keep and verify cached files. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Start QUEUED downloads. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
