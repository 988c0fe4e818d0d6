/*
 * Loads a cache file on the service's worker thread: onHandleIntent takes the file name from the
 * intent, parses the app-private file with read, registers the resulting map with
 * AudioCacheService under that name, and answers on every path with one local broadcast whose
 * action tells the outcome (loaded, cancelled, file not found, error). The broadcast carries the
 * file name and the merge-and-delete flag back, so the receiver decides what to do with the
 * registered map. read is static and package-visible, and AudioCacheUpdater reuses it.
 */
package net.mivorio.dev260045.app406724;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a cache file (app-private, a JSON array of entries) into a new AudioCacheMap and registers
 * it with AudioCacheService under the file's name.
 */
public class AudioCacheLoader extends IntentService {
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406724.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "net.mivorio.dev260045.app406724.extra.MERGE_AND_DELETE";

    public static final String BROADCAST_LOADED = "net.mivorio.dev260045.app406724.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "net.mivorio.dev260045.app406724.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "net.mivorio.dev260045.app406724.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev260045.app406724.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The merge-and-delete flag is only echoed back in the broadcast; this service does not
        // act on it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));

        // A missing or empty name is reported as cancelled, not as an error, and no file is
        // touched.
        if (filename == null || filename.length() == 0) {
            broadcast.setAction(BROADCAST_CANCELLED);
        } else {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                broadcast.setAction(BROADCAST_FILE_NOT_FOUND);
            } else {
                try {
                    // read finishes before registerCache is called, so a parse failure registers
                    // nothing.
                    AudioCacheService.registerCache(filename, read(file));
                    broadcast.setAction(BROADCAST_LOADED);
                } catch (IOException | JSONException | IllegalArgumentException e) {
                    broadcast.setAction(BROADCAST_ERROR);
                }
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Parses a cache file: [{uri, path, state, pinned, progress}, ...]. */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        String text;
        try (InputStream in = new FileInputStream(file)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }

        // The loaded map has no delete listener until a caller sets one.
        AudioCacheMap map = new AudioCacheMap(null);
        JSONArray entries = new JSONArray(text);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.path = entry.optString("path", "");
            // A missing state defaults to NONE, but a present name that is not a CacheState makes
            // valueOf throw IllegalArgumentException, which onHandleIntent reports as an error.
            item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
            item.pinned = entry.optBoolean("pinned", false);
            item.progress = entry.optInt("progress", 0);
            // The uri is required, since getString throws JSONException when it is absent; a
            // duplicate uri overwrites the earlier entry, so the last one in the file wins.
            map.items.put(entry.getString("uri"), item);
        }
        return map;
    }
}
