/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * asset folder and sound type, addSound writes the track into a new media store entry, and
 * RingtoneManager makes that entry the default. Success or failure is then sent as a local
 * broadcast. On creation the service binds to AudioCacheService, and a latch lets the worker wait
 * briefly for that binding so that a cached copy can be used instead of a download.
 */
package net.mivorio.dev260045.app406724;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Copies a track (asset, cached copy or download) into the public Ringtones, Notifications or
 * Alarms folder, adds it to the media store and makes it the default sound of its type.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "net.mivorio.dev260045.app406724.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    // The cached copy of a downloadable track is looked up in AudioCacheService.
    private final CountDownLatch cacheConnected = new CountDownLatch(1);
    /**
     * Written by the connection callbacks on the main thread and read on the worker thread, hence
     * volatile.
     */
    private volatile AudioCacheService audioCacheService;
    /**
     * Records whether bindService succeeded, so that onDestroy only unbinds a connection that was
     * actually made.
     */
    private boolean cacheBound;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any other binder type is skipped, and serviceRef.get() gives null once the service
            // has been collected. In every case the latch is still released.
            if (binder instanceof ServiceBinder)
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheConnected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // If binding fails, the latch is released at once so that cachedPath does not wait the
        // full five seconds.
        if (!cacheBound)
            cacheConnected.countDown();
    }

    @Override
    public void onDestroy() {
        if (cacheBound)
            unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the error action and changes only after both the copy and
        // setActualDefaultRingtoneUri succeed, so any exception still sends a broadcast.
        String result = BROADCAST_ERROR;
        try {
            Uri uri = addSound(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set the sound", e);
        }
        Intent broadcast = new Intent(result);
        // With CATEGORY_DEFAULT added, only receivers whose filters list that category match this
        // broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Copies the track into the public folder of its type and returns its media store entry. */
    private Uri addSound(AudioItem item, String folder, int type) throws IOException {
        if (item == null || item.uri == null)
            throw new IOException("no track");
        // The file name is the URI's last path segment, e.g. a/b/song.mp3 gives song.mp3. A
        // missing or empty name fails before anything is written.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.isEmpty())
            throw new IOException("no file name in " + item.uri);
        // Notification and alarm types get their own folders, and every other type value goes to
        // Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The text after the last dot picks the MIME type, e.g. song.MP3 gives mp3 and so
        // audio/mpeg. A name with no dot uses the whole name.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && !item.title.isEmpty() ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
        // Exactly one flag is true for ringtone, notification or alarm. Any other type value
        // leaves all three false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store places the file in the public folder and hands out a stream to it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null)
                throw new IOException("media store refused " + name);
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copy(item, folder, out);
            } catch (IOException | RuntimeException e) {
                // Deletes the half-written entry so a failed copy leaves no broken item in the
                // media store, then rethrows the error.
                resolver.delete(uri, null, null);
                throw e;
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // Failing to create the folder aborts before any file is opened.
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("cannot create " + dir);
            File file = new File(dir, name);
            try (OutputStream out = new FileOutputStream(file)) {
                copy(item, folder, out);
            } catch (IOException | RuntimeException e) {
                // Removes the partial file before rethrowing, so no truncated copy stays in the
                // public folder.
                file.delete();
                throw e;
            }
            // Before Q the entry is inserted only after the copy, so DATA and SIZE describe the
            // finished file.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null)
                throw new IOException("media store refused " + file);
        }
        return uri;
    }

    /** Writes the asset, the cached copy or the download of the track to {@code out}. */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        HttpURLConnection connection = null;
        InputStream in;
        // Assets are opened relative to the folder when one is given, e.g. folder sounds and uri
        // a.mp3 open sounds/a.mp3.
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        } else {
            String cached = cachedPath(item);
            if (cached != null) {
                in = new FileInputStream(cached);
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                // Connect and read each time out after 15 seconds; the timeout reaches
                // onHandleIntent as an IOException.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                // The connection is closed here because this throw comes before the finally below.
                if (code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " for " + item.uri);
                }
                in = connection.getInputStream();
            }
        }
        // The input stream is closed by try-with-resources and any HTTP connection is closed by
        // the finally, on success and on failure alike.
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0)
                out.write(buffer, 0, n);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private String cachedPath(AudioItem item) {
        // Only downloadable items are looked up in the cache. Other items get null here, so the
        // caller downloads them.
        if (!item.isDownloadable())
            return null;
        try {
            // Waits up to five seconds for the binding. After a timeout or an interrupt it goes on
            // with whatever audioCacheService holds, which may be null.
            cacheConnected.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        AudioCacheService cache = audioCacheService;
        // Needs both the cache's record and the file on disk, so a stale entry whose file is gone
        // falls back to a download.
        if (cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).isFile())
            return cache.getPath(item.uri);
        return null;
    }
}
