/*
 * Saves a registered cache to its file: onHandleIntent first puts the service in the foreground
 * with the shared cache notification, looks up the map AudioCacheService holds under the given
 * file name, writes it with write and reports the outcome in one local broadcast that carries the
 * file name. A name with no registered map is reported as cancelled. foregroundNotification and
 * write are static and package-visible, and AudioCacheUpdater reuses both.
 */
package net.mivorio.dev260045.app406724;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the cache that AudioCacheService has registered under a file name to that app-private
 * file. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406724.extra.FILENAME";

    public static final String BROADCAST_SAVED = "net.mivorio.dev260045.app406724.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "net.mivorio.dev260045.app406724.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev260045.app406724.AudioCacheSaver.broadcast.ERROR";

    /** Its own id, so that ending this service leaves the download notification alone. */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Entering the foreground is the first step, so even a request that ends as cancelled
        // shows the notification.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only a null map leads to CANCELLED; the file name itself is not checked here.
        AudioCacheMap map = AudioCacheService.getCache(filename);

        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        if (map == null) {
            broadcast.setAction(BROADCAST_CANCELLED);
        } else {
            try {
                // getFileStreamPath points into the app's private files directory, the same place
                // AudioCacheLoader and AudioCacheUpdater read from.
                write(map, getFileStreamPath(filename));
                broadcast.setAction(BROADCAST_SAVED);
            } catch (IOException | JSONException e) {
                broadcast.setAction(BROADCAST_ERROR);
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The notification of the cache services that run in the foreground ("audio_cache" channel). */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /** Writes a cache file: [{uri, path, state, pinned, progress}, ...]. */
    static void write(AudioCacheMap map, File file) throws IOException, JSONException {
        JSONArray entries = new JSONArray();
        // Iterating a ConcurrentHashMap is weakly consistent, so entries added or changed while
        // the array is built may or may not appear in it.
        for (Map.Entry<String, CacheItem> e : map.items.entrySet()) {
            CacheItem item = e.getValue();
            JSONObject entry = new JSONObject();
            entry.put("uri", e.getKey());
            // JSONObject.put with a null value removes the key, and AudioCacheLoader then reads a
            // missing path back as the empty string.
            entry.put("path", item.path);
            // The enum name is stored because CacheState.valueOf on load expects exactly that
            // name; state must not be null here.
            entry.put("state", item.state.name());
            entry.put("pinned", item.pinned);
            entry.put("progress", item.progress);
            entries.put(entry);
        }

        // FileOutputStream replaces the previous contents of the file.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
