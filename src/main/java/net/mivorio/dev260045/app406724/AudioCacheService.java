/*
 * Keeps one in-memory AudioCacheMap for the selected cache file and drives the FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services with intents. It listens for
 * their local broadcasts and reports results through its own AudioCache broadcasts. Clients call
 * the public methods through the binder, or send actions that onStartCommand dispatches. Each
 * download puts the service in the foreground and is counted until a DOWNLOADED, CANCELLED or
 * ERROR broadcast brings the count to zero; then the map is saved if changed and the notification
 * removed. A static name-to-map registry outlives each service instance, and onCreate must run
 * first because it sets broadcastManager and registers the receivers.
 */
package net.mivorio.dev260045.app406724;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * This is the main service for the Audio Cache.
 * </p>
 * It can...
 * <ul>
 * <li>Download audio files from the web</li>
 * <li>Save the state of the cache</li>
 * <li>Load the state of the cache</li>
 * <li>Delete a file and broadcast a notification when it has been deleted</li>
 * </ul><br>
 */

public class AudioCacheService extends Service implements CacheListener {
    /**
     * Name of the cache file that cache belongs to. Download and cancel intents carry it as
     * AUDIO_CACHE_FILENAME, and FileDownloaderReceiver compares the echoed name with it to tell
     * whether a result is for the current map. An empty value means nothing is selected yet, which
     * makes selectCache merge instead of save.
     */
    private String currentFile = "";
    /**
     * Name of the file whose save is in flight; startSaving ignores a repeat request for the same
     * name, and AudioCacheSaverReceiver accepts only broadcasts carrying this name before
     * resetting it to an empty string.
     */
    private String savingFile;
    /**
     * Name of the file whose plain load is in flight; loadFile ignores a repeat request for it,
     * and loader results are matched against it before it is reset to an empty string.
     */
    private String loadingFile;
    /**
     * This is a file that should be loaded as soon as we finish saving the current file.
     */
    private String pendingFile = "";

    /**
     * Optional extra listener that statusCallback calls after sending its broadcast; a null value
     * simply skips that step.
     */
    private CacheListener.StatusListener statusListener;

    /**
     * Registry shared by every instance in the process, created lazily by registerCache as a
     * ConcurrentHashMap; it stays null until the first registration, so getCache must tolerate
     * that.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * URIs of downloads whose completion is awaited; kept null rather than empty, because each
     * removal that empties the set drops it, so readers go through isPending or check for null.
     */
    private Set<String> pendingDownloads = null;

    /**
     * Set in onCreate; every broadcast here goes through this local manager, so receivers in the
     * same process are the only ones that see them.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is created and registered once in onCreate and unregistered and nulled in
     * onDestroy, so the null checks tell whether it is currently registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Built lazily and then reused, so the foreground notification from download and the progress
     * updates share one builder and keep its settings.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Stores the map under the file name, or removes the entry when the map is null; a null or
     * empty name is ignored, so no entry is ever keyed by "".
     */
    public static void registerCache(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cache != null)
                    caches.put(file, cache);
                else
                    caches.remove(file);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is held under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (caches != null)
                return caches.get(filename);
        }

        return null;
    }

    /**
     * Attached to every map the service adopts, so a finished deletion becomes a DELETED broadcast
     * with both paths or an ERROR broadcast whose localized message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String from, String toPath, boolean result) {
            if (result)
                broadcastDeleted(from, toPath);
            else
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * The map behind every public query and update; switchToFile, onCreate and the loader receiver
     * replace it, and onDestroy sets it to null, which is why each public method checks for null
     * first.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Installed as statusListener on each adopted map. Stamping lastUpdateTime first makes
     * hasChanged report unsaved work; the STATUS_CHANGE broadcast then carries the enum name and
     * the path before the optional outside listener is called.
     */
    private CacheListener.StatusListener statusCallback = new CacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String path, CacheItem.CacheState status) {
            lastUpdateTime = System.currentTimeMillis();

            Intent cacheIntent = new Intent();
            cacheIntent.setAction("net.mivorio.dev260045.app406724.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
            cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.STATUS", status.name());
            cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.FILE", path);
            broadcastManager.sendBroadcast(cacheIntent);

            if (statusListener != null)
                statusListener.onStatusChanged(path, status);
        }
    };

    /**
     * Count of downloads holding the service in the foreground. download increments it, and
     * endUnstartedDownload or a final downloader or updater broadcast decrements it; it is clamped
     * at zero, and reaching zero leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Millisecond wall-clock stamps from System.currentTimeMillis: the last map change, the start
     * time of the last save that succeeded, and the start time of the save in flight.
     */
    private long lastUpdateTime;
    private long lastSavedTime;
    private long savingStartTime;

    public AudioCacheService() {
    }

    /**
     * A strict comparison of change time against saved time. For example, a change at 500 followed
     * by a save that started at 600 and succeeded gives 500 > 600, false; a change at 650 during
     * that save gives true, so the next check saves again.
     */
    private boolean hasChanged() {
        return lastUpdateTime > lastSavedTime;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. The builder is
     * ongoing and alerts only once, so the repeated notify calls from progress updates replace the
     * notification without alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The title stays fixed at the downloading string, while download and the progress
            // handler change only the content text and progress bar.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Makes path the current file. With no registered map, a fresh map with statusCallback is
     * registered and the loader is asked to fill it, and the previous entries are not carried
     * over. With a registered map, its listeners are reattached and, when merge is true and it is
     * a different object, the current entries are copied into it before it is adopted.
     */
    private void switchToFile(String path, boolean merge) {
        AudioCacheMap map = getCache(path);

        // Example: with "a" current and nothing registered for "b", switchToFile("b", false) gives
        // an empty map for "b", registers it and starts loading "b".
        if (map == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusCallback;

            registerCache(path, cache);
            loadFile(path);

        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusCallback;

            if (merge && cache != null && map != cache)
                map.copyFrom(cache);

            cache = map;
        }

        // Set only after the map is in place, so currentFile names whichever map was adopted on
        // either branch.
        currentFile = path;
    }

    /**
     * Saves only the current map under currentFile, and only when a status change is newer than
     * the last successful save.
     */
    private void saveCacheIfChanged() {
        if (hasChanged()) {
            long now = System.currentTimeMillis();

            save(currentFile);
        }
    }

    /**
     * Records a per-file flag in the private "AudioCacheService" preferences under "notfound_"
     * plus the name; requestLoad reads the same key to skip files that are gone. apply writes the
     * flag asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences info = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (info != null) {
                SharedPreferences.Editor editor = info.edit();
                if (editor != null) {
                    String notFoundKey = "notfound_" + filename;
                    editor.putBoolean(notFoundKey, true);

                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the file name, then starts AudioCacheSaver as a foreground service
     * with only that name in the intent. Null or empty names and null maps are ignored, and so is
     * a second request while a save for the same name is in flight.
     */
    private void startSaving(String file, AudioCacheMap items) {
        if (file != null && file.length() > 0) {
            if (items != null) {
                if (!file.equals(savingFile)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);

                    registerCache(file, items);

                    intent.putExtra("net.mivorio.dev260045.app406724.extra.FILENAME", file);
                    // A request for a different name replaces savingFile, and from then on the
                    // saver receiver only accepts broadcasts for the newer name.
                    savingFile = file;
                    // This start time becomes lastSavedTime on SAVED, so changes stamped after it
                    // still count as unsaved.
                    savingStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Saves the current map under the given name, which need not be currentFile, for example when
     * SAVE_CACHE names another file.
     */
    private void save(String file) {
        startSaving(file, cache);
    }

    /**
     * The set is created on first use; adding the same URI twice keeps one entry.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(key);
    }

    /**
     * Undoes the increment made in download when no downloader was started; unlike the completion
     * paths, it leaves the foreground without saving the cache.
     */
    private void endUnstartedDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    // Interface

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app406724.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app406724.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast with a message and the key it concerns, used for failed deletions.
     */
    final void broadcastErrorMessage(String key, String error) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app406724.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE", error);
        intent.putExtra("net.mivorio.dev260045.app406724.extra.FILE", key);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent once a loaded file has been adopted or merged into the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app406724.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app406724.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for cancelled saves and cancelled plain loads of the tracked file.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app406724.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app406724.extra.FILENAME", file);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the source URI and the local path that was removed.
     */
    final void broadcastDeleted(String uriPath, String filePath) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app406724.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", uriPath);
        intent.putExtra("net.mivorio.dev260045.app406724.extra.TO_PATH", filePath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for finished downloads, both from the downloader for the current map and from the
     * updater for another cache file.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app406724.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", uri);
        intent.putExtra("net.mivorio.dev260045.app406724.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null key or when nothing is pending, because the set is null whenever it would
     * be empty.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null &&
                key != null &&
                pendingDownloads.contains(key));
    }

    /**
     * Starts AudioCacheLoader as an ordinary service with the file name. Null or empty names are
     * ignored, and a request repeating the name already in loadingFile is skipped until a loader
     * result clears it.
     */
    final void loadFile(String path) {
        if (path != null && path.length() > 0) {
            if (!path.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("net.mivorio.dev260045.app406724.extra.FILENAME", path);

                loadingFile = path;
                startService(intent);

                // Starting the load of the queued pending name satisfies that entry, so it is
                // cleared to keep the saver receiver from loading it a second time.
                if (path.equals(pendingFile))
                    pendingFile = "";
            }
        }
    }

    /**
     * Tells the cache to switch to a different audio cache.<br>
     *
     * @param filename is the file the cache is associated with.
     */
    public final void selectCache(String filename) {
        // filename must not be null; an empty name is ignored, and selecting the current file
        // again does nothing.
        if (filename.length() == 0)
            return;
        if (cache != null) {
            if (filename.equals(currentFile))
                return;
            // With no file selected yet, the entries gathered so far are merged into the target
            // file's map instead of being saved under an empty name.
            if (currentFile == null || currentFile.length() <= 0) {
                switchToFile(filename, true);
                return;
            }
            // The outgoing map is re-registered and saved under its own name before switching, so
            // its state is not lost when cache is replaced.
            registerCache(currentFile, cache);
            save(currentFile);
        }

        // Also reached when cache is null, in which case nothing is saved first.
        switchToFile(filename, false);
    }

    /**
     * Asks the loader to merge the given cache file into the current cache and delete it,
     * unless it has been marked as not found.
     *
     * @param filename is the file the cache is associated with.
     */
    public final void requestLoad(String filename) {
        // filename must not be null. The request becomes a loader job with MERGE_AND_DELETE, which
        // the loader receiver handles by merging that file's map with the current one and deleting
        // the stored file.
        if (filename.length() == 0)
            return;

        boolean notFound = false;

        if (filename.length() > 0) {
            // Reads the flag written by markNotFound; once a file has been merged and deleted, or
            // reported missing during a merge, later requests for it are skipped here.
            SharedPreferences info = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (info != null) {
                String notFoundKey = "notfound_" + filename;
                notFound = (info.getBoolean(notFoundKey, false));
            }
        }

        if (!notFound)
            if (filename != null && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("net.mivorio.dev260045.app406724.extra.FILENAME", filename);
                intent.putExtra("net.mivorio.dev260045.app406724.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
    }

    /**
     * Downloads a file to the cache.
     * <p>
     * Sends a message when it is downloaded, or right away if it is already in the cache.
     * </p>
     *
     * @param uri      is the address of the audio file.
     * @param autoPlay should be true if the file should be played as soon as it is downloaded.
     * @return true if the request was handled, or false if the download could not be started.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayAction) {
        // A repeated request for a URI that is already pending returns true without adding a
        // second foreground count.
        if (isPending(uri))
            return true;

        // The foreground notification is posted and counted before any check, so each later path
        // must either hand the job to FileDownloader or call endUnstartedDownload to balance the
        // count.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);

        String to;
        File toFile;

        // A null cache, or a null or empty URI, falls through to the balancing call and returns
        // false.
        if (cache != null && uri != null && uri.length() > 0) {
            // The cached copy is reused only when overwrite is off, the map has the URI and the
            // file still exists on disk; a cached entry whose file is missing falls through to a
            // fresh download.
            if (!overwrite && cache.isCached(uri)) {
                String path = cache.getPath(uri);
                File fileCheck = new File(path);

                if (fileCheck.exists()) {
                    // Setting READY goes through statusCallback, which broadcasts STATUS_CHANGE
                    // and marks the map as changed.
                    cache.setStatus(uri, CacheItem.CacheState.READY);

                    Intent cacheIntent = new Intent();
                    cacheIntent.setAction("net.mivorio.dev260045.app406724.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", uri);
                    cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.TO_PATH", path);

                    broadcastManager.sendBroadcast(cacheIntent);

                    endUnstartedDownload();
                    return true;
                }
            }

            // When the cache is not available, nothing is queued and the method balances the count
            // and returns false.
            if (CacheSettings.isCacheAvailable()) {
                // Download the file, then when it has downloaded, update the cache if it's the current cache
                // On the other hand, if it's not the current cache, create an intent to update that
                // that cache when the service is started.
                cache.setStatus(uri, CacheItem.CacheState.QUEUED);

                // The directory is created before FileDownloader receives a path inside it.
                toFile = new File(cache.getDirectory());
                toFile.mkdirs();

                // The path is built and stored in the map first, so the TO_PATH sent to the
                // downloader is the same path later queries return.
                to = cache.buildPath(uri);
                cache.setPath(uri, to);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", uri);
                intent.putExtra("net.mivorio.dev260045.app406724.extra.TO_PATH", cache.getPath(uri));
                intent.putExtra("net.mivorio.dev260045.app406724.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", autoPlay);
                // The cache file name travels with the job and returns on every downloader
                // broadcast; the receiver compares it with currentFile at that time to decide
                // between updating this map and forwarding the result to AudioCacheUpdater.
                intent.putExtra("net.mivorio.dev260045.app406724.extra.AUDIO_CACHE_FILENAME", currentFile);
                // The timestamp stamps this request in the intent; the cancel intent carries one
                // too.
                intent.putExtra("net.mivorio.dev260045.app406724.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayAction != null)
                    intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", autoPlayAction);

                intent.putExtra("net.mivorio.dev260045.app406724.extra.OVERWRITE", false);

                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("net.mivorio.dev260045.app406724.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                startService(intent);

                // The URI is marked pending only after the job is started; the receivers decrement
                // activeDownloads only for pending URIs or those for the current cache.
                addPendingDownload(uri);

                return true;
            }
        }

        endUnstartedDownload();
        return false;
    }

    /**
     * Downloads the specified file to the cache (internal memory).
     *
     * @param uri is the address of the file.
     * @return true if downloading started or is already finished downloading
     */
    public final boolean downloadFile(String uri) {
        // No overwrite, no autoplay and no action to fire when the download ends.
        return download(uri, false, false, null);
    }

    /**
     * Cancels a download if it is queued or in progress.<br>
     *
     * @param uri is the address of the file.
     */
    public final void cancelDownload(String uri) {
        // Only QUEUED or DOWNLOADING items get a CANCEL intent; the status is left unchanged here
        // and updated when FileDownloader answers with a CANCELLED broadcast, which also releases
        // the foreground count.
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(uri);

            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("net.mivorio.dev260045.app406724.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);

                intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", uri);
                intent.putExtra("net.mivorio.dev260045.app406724.extra.TIMESTAMP", System.currentTimeMillis());

                intent.putExtra("net.mivorio.dev260045.app406724.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Tries to delete a file from the cache.<br>
     *
     * @param uri is the address of the file.
     * @return true if the URI is in the cache and the request was handled.<br>
     */
    public final boolean deleteFile(String uri) {
        // Returns true for any cached URI, even when its path is empty or the file is already
        // gone; false when the URI, cache or cache availability rule it out.
        if (cache != null && uri != null && uri.length() > 0) {
            if (CacheSettings.isCacheAvailable()) {
                if (cache.isCached(uri)) {
                    final String path = cache.getPath(uri);
                    final String url = uri;

                    if (path != null && path.length() > 0) {
                        File fileToTest = new File(path);

                        if (fileToTest.exists()) {
                            // The file is removed off the calling thread by FileDeleteTask; its
                            // callback clears the flag, resets the status to READY and broadcasts
                            // DELETED, or broadcasts a localized error naming the path.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                @Override
                                public final void onResult(boolean success) {
                                    if (success) {
                                        cache.setFlag(url, false);
                                        cache.setStatus(url, CacheItem.CacheState.READY);

                                        broadcastDeleted(url, path);
                                    } else
                                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                }
                            });

                            task.execute(new String[]{path});
                            return true;
                        } else {
                            // A missing file needs no deletion, so the entry is reset at once and
                            // no DELETED broadcast is sent.
                            cache.setFlag(url, false);
                            cache.setStatus(url, CacheItem.CacheState.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * @return whether a URL has been downloaded.
     */
    public final boolean isDownloaded(String uri) {
        // Each of these accessors delegates to the current map and falls back to false, an empty
        // path or CacheItem.empty() when the service has no map.
        if (cache != null)
            return cache.isDownloaded(uri);
        return false;
    }

    /**
     * @return Whether a URL has been cached and has an associated local path.
     */
    public final boolean isCached(String uri) {
        if (cache != null)
            return cache.isCached(uri);
        return false;
    }

    /**
     * @return The path associated with the given URI, or an empty string if there is no cache.
     */
    public final String getPath(String uri) {
        if (cache != null)
            return cache.getPath(uri);
        return "";
    }

    public final CacheItem getItem(String uri) {
        if (cache != null)
            return cache.getItem(uri);
        return CacheItem.empty();
    }

    /**
     * Writes to the current map only and do nothing when it is null; status writes go through
     * statusCallback and so mark the map as changed.
     */
    public final void setItemFlag(String uri, boolean flag) {
        if (cache != null)
            cache.setFlag(uri, flag);
    }

    public final void setItemStatus(String uri, CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatus(uri, status);
    }

    public final void setItemProgress(String uri, int progress) {
        if (cache != null)
            cache.setProgress(uri, progress);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance, so the client can call the
        // public methods directly.
        ServiceBinder<AudioCacheService> binder = new ServiceBinder<>(this);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // broadcastManager must be set before the receivers below are registered and before any
        // method that broadcasts is used.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        // On Android O and later, a foreground notification needs an existing channel, so
        // "audio_cache" is created here at low importance, hidden on the lock screen and without
        // badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);

            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared AudioCacheMap.EMPTY with a private one before
        // attaching statusCallback, so listeners are not attached to the shared constant.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(deleteListener);
        cache.statusListener = statusCallback;

        IntentFilter filter;

        // Every downloader action is routed to one receiver; CATEGORY_DEFAULT is required because
        // each sender adds it to its intents.
        if (downloaderReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev260045.app406724.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev260045.app406724.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.mivorio.dev260045.app406724.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.mivorio.dev260045.app406724.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev260045.app406724.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev260045.app406724.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.mivorio.dev260045.app406724.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev260045.app406724.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Save tracking starts with an empty name once the saver receiver is listening.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev260045.app406724.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.mivorio.dev260045.app406724.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.mivorio.dev260045.app406724.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev260045.app406724.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Load tracking likewise starts with an empty name.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            // The updater reports on downloads that were recorded into a cache file other than the
            // current one.
            filter = new IntentFilter("net.mivorio.dev260045.app406724.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.mivorio.dev260045.app406724.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev260045.app406724.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no broadcast reaches a service being torn down; the
        // saved state is reset along with them.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a final save only if something changed. The saver runs as its own service, and
        // the map stays reachable through the static registry after this instance is gone; the
        // SAVED reply is no longer received here.
        saveCacheIfChanged();

        // Detaching both listeners before dropping the map keeps a registered map from calling
        // back into this destroyed instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles the start, save, load, download and delete actions.
     *
     * @return START_NOT_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null. START only makes sure the service is
        // created, so it falls through to the return.
        String command = intent.getAction();

        if (!command.equals("net.mivorio.dev260045.app406724.AudioCache.action.START")) {
            if (command.equals("net.mivorio.dev260045.app406724.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.FILENAME");

                // SAVE_CACHE without a name saves under currentFile; if both are empty,
                // startSaving ignores the empty name.
                if ((filename == null || filename.length() == 0) &&
                        currentFile != null && currentFile.length() > 0)
                    filename = currentFile;

                // With ONLY_IF_CHANGED set, the save is skipped unless a status change is newer
                // than the last successful save.
                boolean onlyIfChanged = intent.getBooleanExtra("net.mivorio.dev260045.app406724.extra.ONLY_IF_CHANGED", false);

                if (!onlyIfChanged || hasChanged())
                    save(filename);

            } else if (command.equals("net.mivorio.dev260045.app406724.AudioCache.action.LOAD_CACHE")) {
                // LOAD_CACHE falls back to currentFile the same way, and loadFile ignores an empty
                // result.
                String filename = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.FILENAME");

                if ((filename == null || filename.length() == 0) &&
                        currentFile != null && currentFile.length() > 0)
                    filename = currentFile;

                loadFile(filename);

            } else if (command.equals("net.mivorio.dev260045.app406724.AudioCache.action.SET_ITEM")) {


            } else if (command.equals("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD")) {
                // The DOWNLOAD extras map one-to-one onto download's parameters; the boolean
                // result is not reported to the sender.
                String uri = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("net.mivorio.dev260045.app406724.extra.OVERWRITE", false);
                boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
                PendingIntent autoPlayAction = intent.getParcelableExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT");

                download(uri, overwrite, autoPlay, autoPlayAction);

            } else if (command.equals("net.mivorio.dev260045.app406724.AudioCache.action.DELETE")) {
                // DELETE carries only the URI; the outcome arrives later as a DELETED or ERROR
                // broadcast.
                String uri = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.FROM_URI");

                deleteFile(uri);

            }
        }

        // With START_NOT_STICKY, the system does not restart the service after it is killed unless
        // start requests are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again later.
        return true;
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads into a cache file other than
     * the current one. SAVED may fire the autoplay action and always broadcasts DOWNLOADED; for a
     * pending URI it also removes it and releases the foreground count. CANCELLED and ERROR only
     * release the count for a pending URI and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getAction();

            if ("net.mivorio.dev260045.app406724.AudioCacheUpdater.broadcast.SAVED".equals(command)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.KEY");

                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);

                    if (autoPlay) {
                        // The updater intent was built from the downloader's extras, so AUTOPLAY
                        // and AUTOPLAY_INTENT arrive here unchanged.
                        PendingIntent autoPlayAction = intent.getParcelableExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT");

                        if (autoPlayAction != null) {
                            try {
                                autoPlayAction.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay action is no longer valid; ignore it.
                            }
                        }
                    }

                    // A download forwarded to the updater was not counted down by the downloader
                    // receiver, so its count is released here once the record is saved.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(uri, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // The last pending download saves the current map, if changed, before
                            // the notification is removed.
                            saveCacheIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("net.mivorio.dev260045.app406724.AudioCacheUpdater.broadcast.CANCELLED".equals(command)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.KEY");

                if (uri != null && uri.length() > 0)
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();

                            stopForeground(true);
                        }
                    }

            } else if ("net.mivorio.dev260045.app406724.AudioCacheUpdater.broadcast.ERROR".equals(command)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.KEY");

                if (uri != null && uri.length() > 0)
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();

                            stopForeground(true);
                        }
                    }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. forCurrentCache is decided when each broadcast arrives,
     * so a cache switched mid-download routes the result elsewhere; an item the current map
     * already reports as downloaded is still updated here. Finished downloads for another cache
     * file are also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getAction();
            String filename = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.AUDIO_CACHE_FILENAME");
            // A null echoed name, for example from a broadcast without the extra, counts as not
            // for the current cache.
            boolean forCurrentCache = (filename != null && filename.equals(currentFile));

            if ("net.mivorio.dev260045.app406724.FileDownloader.broadcast.DOWNLOADING".equals(command)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.FROM_URI");

                if (uri != null && uri.length() > 0)
                    if (forCurrentCache || cache.isDownloaded(uri)) {
                        String path = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.TO_PATH");

                        CacheItem.CacheState status = CacheItem.CacheState.DOWNLOADING;
                        // Setting DOWNLOADING goes through statusCallback, which also broadcasts
                        // STATUS_CHANGE; the separate DOWNLOADING broadcast below adds the target
                        // path.
                        cache.setStatus(uri, status);

                        addPendingDownload(uri);  // So we know what downloads to wait for before saving the cache

                        Intent cacheIntent = new Intent();
                        cacheIntent.setAction("net.mivorio.dev260045.app406724.AudioCache.broadcast.DOWNLOADING");
                        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", uri);
                        cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.TO_PATH", path);

                        broadcastManager.sendBroadcast(cacheIntent);
                    }

            } else if ("net.mivorio.dev260045.app406724.FileDownloader.broadcast.DOWNLOADED".equals(command)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (forCurrentCache || cache.isDownloaded(uri)) {
                        String path = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.TO_PATH");

                        // The flag is set before the status, so listeners reacting to the
                        // DOWNLOADED status already see the item flagged.
                        cache.setFlag(uri, true);
                        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayAction = intent.getParcelableExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT");

                            if (autoPlayAction != null) {
                                try {
                                    autoPlayAction.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay action is no longer valid; ignore it.
                                }
                            }
                        }

                        // Computed before the URI is removed from the pending set, because
                        // isPending would be false afterwards. For example, a pending URI for
                        // another file gives cleanup true; a non-pending one gives false and
                        // leaves the count to the updater.
                        boolean cleanup = (forCurrentCache || isPending(uri));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // DOWNLOADED is broadcast before the count drops, so listeners hear of the
                        // file before any final save starts.
                        broadcastDownloaded(uri, path);

                        if (cleanup) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // For another cache file, the whole original extras bundle is forwarded to
                    // AudioCacheUpdater, with the file name, KEY and PATH added under the names
                    // the updater receiver reads back. The forward is dropped when the name, URI
                    // or path is empty.
                    if (!forCurrentCache) {
                        String path = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.TO_PATH");

                        if (filename != null && filename.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app406724.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);

                            if (intent != null)
                                cacheIntent.putExtras(intent.getExtras());

                            cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUDIO_CACHE_FILENAME", filename);
                            cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.KEY", uri);
                            cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.PATH", path);

                            // Started as a foreground service, matching how the saver is started.
                            ContextCompat.startForegroundService(AudioCacheService.this, cacheIntent);
                        }
                    }
                }

            } else if ("net.mivorio.dev260045.app406724.FileDownloader.broadcast.PROGRESS".equals(command)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.FROM_URI");

                if (uri != null && uri.length() > 0)
                    if (forCurrentCache || cache.isDownloaded(uri)) {
                        // A missing extra reads as 0, and both values are narrowed to int for the
                        // progress bar.
                        long progress = intent.getLongExtra("net.mivorio.dev260045.app406724.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("net.mivorio.dev260045.app406724.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.TO_PATH");
                        // The text shows only the last path segment, split at '/' or else '\\'.
                        // For example, "/files/cache/song.mp3" gives "song.mp3", and a path with
                        // no separator is shown whole.
                        String summaryText = "";
                        if (toPath != null) {
                            summaryText = toPath;
                            int offset = summaryText.lastIndexOf('/');
                            if (offset < 0)
                                offset = summaryText.lastIndexOf('\\');
                            if (offset >= 0)
                                summaryText = summaryText.substring(offset + 1);
                        }

                        Notification summaryNotification = getNotificationBuilder()
                                .setContentText(summaryText)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Posting under the same id passed to startForeground replaces the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, summaryNotification);
                    }

            } else if ("net.mivorio.dev260045.app406724.FileDownloader.broadcast.CANCELLED".equals(command)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.FROM_URI");

                if (uri != null && uri.length() > 0)
                    if (forCurrentCache || cache.isDownloaded(uri)) {
                        // The CANCELLED status reaches listeners through statusCallback; the count
                        // is released only for the current cache or a pending URI.
                        cache.setStatus(uri, CacheItem.CacheState.CANCELLED);

                        if (forCurrentCache || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

            } else if ("net.mivorio.dev260045.app406724.FileDownloader.broadcast.ERROR".equals(command)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.FROM_URI");

                if (uri != null && uri.length() > 0)
                    if (forCurrentCache || cache.isDownloaded(uri)) {
                        // An ERROR with text is rebroadcast with that text and the URI as FILE;
                        // without text, a plain error with an empty FILE is sent.
                        cache.setStatus(uri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent cacheIntent = new Intent();
                            cacheIntent.setAction("net.mivorio.dev260045.app406724.AudioCache.broadcast.ERROR");
                            cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE", errorMessage);
                            cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.FILE", uri);

                            broadcastManager.sendBroadcast(cacheIntent);
                        } else
                            broadcastError();

                        // Same release rule as for cancellations, so a failed download does not
                        // hold the foreground.
                        if (forCurrentCache || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
            }
        }
    }

    /**
     * Handles AudioCacheSaver broadcasts, ignoring any whose file name is not the save in flight.
     * Each of the three outcomes clears savingFile and then starts a queued pendingFile load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getAction();

            if ("net.mivorio.dev260045.app406724.AudioCacheSaver.broadcast.SAVED".equals(command)) {
                String file = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.FILENAME");

                if (file != null && file.equals(savingFile)) {
                    // Every update stamped before the save started now counts as saved. For
                    // example, with updates at 100 and 150, a save started at 160 and SAVED
                    // received at 200, hasChanged returns false.
                    lastSavedTime = savingStartTime;

                    Intent cacheIntent = new Intent();
                    cacheIntent.setAction("net.mivorio.dev260045.app406724.AudioCache.broadcast.SAVED");
                    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.FILENAME", file);

                    broadcastManager.sendBroadcast(cacheIntent);

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("net.mivorio.dev260045.app406724.AudioCacheSaver.broadcast.CANCELLED".equals(command)) {
                String file = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.FILENAME");

                if (file != null && file.equals(savingFile)) {
                    // A cancelled save leaves lastSavedTime unchanged, so the map still counts as
                    // changed and the next check saves again.
                    broadcastCancelled(file);

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }

            } else if ("net.mivorio.dev260045.app406724.AudioCacheSaver.broadcast.ERROR".equals(command)) {
                String file = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.FILENAME");

                if (file != null && file.equals(savingFile)) {
                    // An error is handled the same way: the change stamp stays ahead of
                    // lastSavedTime, and the next check retries the save.
                    broadcastError();

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader broadcasts in two modes. A merge request, from requestLoad, folds
     * another file's registered map into the current one and deletes that file. A plain load, from
     * loadFile, is accepted only when it is for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getAction();

            if ("net.mivorio.dev260045.app406724.AudioCacheLoader.broadcast.LOADED".equals(command)) {
                String file = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.FILENAME");
                Boolean onlyDeleteIfEmpty = false;

                if (file != null && file.length() > 0) {
                    // For a merge, LOADED is acted on only when the file differs from currentFile
                    // and a map is registered under its name; otherwise the broadcast is ignored.
                    onlyDeleteIfEmpty = intent.getBooleanExtra("net.mivorio.dev260045.app406724.extra.MERGE_AND_DELETE", false);

                    if (onlyDeleteIfEmpty) {
                        if (file != null && file.length() > 0 && !file.equals(currentFile)) {
                            AudioCacheMap cache = getCache(file);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusCallback;

                                    // The current entries are copied into the loaded map, which is
                                    // then adopted; currentFile stays the same.
                                    if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null)
                                        cache.copyFrom(AudioCacheService.this.cache);

                                    AudioCacheService.this.cache = cache;

                                    // Re-registering under currentFile makes the merged map the
                                    // one saved and found for the current file from now on.
                                    registerCache(currentFile, AudioCacheService.this.cache);

                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the stored copy is deleted there, and the
                                // deletion result is not used.
                                File fileToTest = getFileStreamPath(file);
                                final String path = fileToTest.getAbsolutePath();

                                if (fileToTest.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public final void onResult(boolean success) {

                                        }
                                    });

                                    task.execute(new String[]{path});
                                }

                                // The name is marked as not found and its registry entry removed,
                                // so later requestLoad calls skip it and getCache no longer
                                // returns the merged map under the old name.
                                markNotFound(AudioCacheService.this, file);

                                if (file != null && file.length() > 0)
                                    if (caches != null)
                                        caches.remove(file);

                                // Stamping the change time makes the merged map count as unsaved,
                                // so the next check writes it under currentFile.
                                lastUpdateTime = System.currentTimeMillis();
                                broadcastLoaded(file);
                            }
                        }
                    } else {
                        // For a plain load, only the current file is adopted, with the existing
                        // entries merged in. If no map is registered under the name, switchToFile
                        // registers a fresh one, and its inner loadFile call is skipped because
                        // loadingFile still holds this name.
                        if (file.equals(currentFile)) {
                            switchToFile(file, true);

                            if (file.equals(pendingFile))
                                pendingFile = "";

                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(file);

                            // Cleared last, after switchToFile, which is what keeps the inner
                            // loadFile call from starting a second load.
                            loadingFile = "";
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app406724.AudioCacheLoader.broadcast.CANCELLED".equals(command)) {
                String file = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.FILENAME");

                // Only the load in flight is reported as cancelled and its tracking cleared.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);

                    loadingFile = "";
                }

            } else if ("net.mivorio.dev260045.app406724.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(command)) {
                String file = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.FILENAME");
                boolean onlyDeleteIfEmpty = intent.getBooleanExtra("net.mivorio.dev260045.app406724.extra.MERGE_AND_DELETE", false);

                // A missing file during a merge is recorded so requestLoad stops asking for it; a
                // missing file during a plain load is reported as an error only when it is the
                // load in flight.
                if (onlyDeleteIfEmpty) {
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
                }

            } else if ("net.mivorio.dev260045.app406724.AudioCacheLoader.broadcast.ERROR".equals(command)) {
                String file = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.FILENAME");
                boolean onlyDeleteIfEmpty = intent.getBooleanExtra("net.mivorio.dev260045.app406724.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are dropped without a broadcast; only a failed plain load
                // of the tracked file is reported, which also clears loadingFile.
                if (!onlyDeleteIfEmpty) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
        }
    }
}
