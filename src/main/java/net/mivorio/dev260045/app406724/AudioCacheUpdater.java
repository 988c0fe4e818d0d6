/*
 * Marks one track as downloaded in a named cache: onHandleIntent checks the action, file name and
 * key, takes the map AudioCacheService has registered under that name or else reads the file with
 * AudioCacheLoader.read, or starts from an empty map when there is no file, sets the entry's path,
 * pinned flag and DOWNLOADED state, and writes the whole map back with AudioCacheSaver.write. Key,
 * path, the autoplay flag and any autoplay intent are echoed in the result broadcast so the
 * receiver can go on from there.
 */
package net.mivorio.dev260045.app406724;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the current one: loads that cache (the
 * registered map, or its file), marks the entry DOWNLOADED with its path and saves it.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "net.mivorio.dev260045.app406724.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "net.mivorio.dev260045.app406724.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "net.mivorio.dev260045.app406724.extra.KEY";
    public static final String EXTRA_PATH = "net.mivorio.dev260045.app406724.extra.PATH";
    public static final String EXTRA_AUTOPLAY = "net.mivorio.dev260045.app406724.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT";

    public static final String BROADCAST_SAVED = "net.mivorio.dev260045.app406724.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "net.mivorio.dev260045.app406724.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev260045.app406724.AudioCacheUpdater.broadcast.ERROR";

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Uses notification id 3, distinct from the saver's 2, with the notification the saver
        // builds.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));

        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Parcelable autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        broadcast.putExtra(EXTRA_PATH, path);
        broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        if (autoPlayIntent != null)
            broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);

        // Any missing piece, including a different action, yields CANCELLED without touching the
        // file.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || filename == null || filename.length() == 0
                || key == null || key.length() == 0) {
            broadcast.setAction(BROADCAST_CANCELLED);
        } else {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCache(filename);
                // A registered map is updated in place, so the change reaches its current users as
                // well as the file; otherwise the change lives only in the file.
                if (map == null)
                    map = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(null);

                // setStatus goes last, so a status listener on a registered map sees the path and
                // flag already set.
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                AudioCacheSaver.write(map, file);
                broadcast.setAction(BROADCAST_SAVED);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from an unknown state name in the file being
                // read.
                broadcast.setAction(BROADCAST_ERROR);
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
