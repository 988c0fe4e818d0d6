/*
 * Runs playlist work on the IntentService worker thread: load, expand and save requests arrive as
 * intents, are handled one at a time in onHandleIntent, and report their outcome as local
 * broadcasts. Each step records a PlaylistStatus in a volatile field and in private shared
 * preferences, so the static helpers such as isLoading can read the last status from any context.
 * A loaded or expanded playlist is kept in a static field that expand and save work on, and that
 * callers reach through getCurrentPlaylist and setCurrentPlaylist. A cancel request is caught in
 * onStartCommand on the main thread, so it can mark the running loader or expander cancelled while
 * the worker thread is still busy.
 */
package net.mivorio.dev260045.app406724;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Radio167880_PlaylistManager extends IntentService {

    private final static String ACTION_LOAD = "net.mivorio.dev260045.app406724.Radio167880.PlaylistManager.action.LOAD";
    private final static String ACTION_SAVE = "net.mivorio.dev260045.app406724.Radio167880.PlaylistManager.action.SAVE";
    private final static String ACTION_EXPAND = "net.mivorio.dev260045.app406724.Radio167880.PlaylistManager.action.EXPAND";
    private final static String ACTION_CANCEL = "net.mivorio.dev260045.app406724.Radio167880.PlaylistManager.action.CANCEL";

    /**
     * Each broadcast is sent with CATEGORY_DEFAULT through LocalBroadcastManager, so only
     * receivers registered in this process get it.
     */
    private final static String BROADCAST_PREFIX = "net.mivorio.dev260045.app406724.Radio167880.PlaylistManager.broadcast.";
    private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Preferences file and key that hold the name of the last status, written by setStatus and
     * read back by readStatus.
     */
    private final static String PREFS_NAME = "net.mivorio.dev260045.app406724.Radio167880.PlaylistManager";
    private final static String PREFS_PROPERTY_STATUS = "STATUS";

    private final static String EXTRA_FILENAME = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private final static String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private final static String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_STATUS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS";

    private final static String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so the playlist outlives this service instance and a later instance, or any caller,
     * sees the same value.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so it holds for the rest of this instance; a
     * new instance starts with it false.
     */
    private volatile boolean cancelled;


    public Radio167880_PlaylistManager() {
        super("Radio167880_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Creates an intent for loading a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent naming this service, so the request reaches onHandleIntent here.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio167880_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a cached file of any
        // age is accepted; an intent without this extra falls back to one day in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        // Every action and broadcast name in this class begins with this string; the extra keys do
        // not.
        return "net.mivorio.dev260045.app406724.Radio167880.PlaylistManager.";
    }

    /**
     * Loads the specified playlist file
     */
    private Playlist loadPlaylist(String filename, long maxCacheAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // began.
                long timeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load sets no status here; onHandleIntent sees loader.isCancelled and
                // stores CANCELLED_LOADING instead.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a max age of 86400000 and a timestamp two days old, diff is
                    // 172800000, which is over the limit, so the status is STALE and null is
                    // returned; a timestamp in the future gives a negative diff and is also stale.
                    long diff = (timeMillis - loader.timestamp);
                    if (maxCacheAgeMillis > 0 &&
                            (diff < 0 || diff > maxCacheAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the PlaylistStatus from the saved preferences
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is the result when the key has never been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                Radio167880_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            // The stored value is an enum name written by setStatus, turned back into a constant
            // with valueOf.
            if (preferences.contains(Radio167880_PlaylistManager.PREFS_PROPERTY_STATUS))
                status = PlaylistStatus.valueOf(preferences.getString(
                        Radio167880_PlaylistManager.PREFS_PROPERTY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Broadcasts an "error".
     *
     * @param filename   if not null, the name of the file to broadcast
     * @param playlistId if not null, the id of the playlist to broadcast
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status current at the time of the call, so callers store the new status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Changes the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified Playlist to the specified filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename writes nothing and ends as ERROR_SAVING with
        // an error broadcast carrying the filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the shared field so onDestroy can see it; onDestroy leaves it running while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver that calls readStatus sees
                // SAVED.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Saves a status to the preferences
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Commit the change
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_PROPERTY_STATUS, newStatus.name());
                // commit writes synchronously on the worker thread, so the new value is already
                // stored when any following broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Returns the current playlist or null
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks whether the playlist manager thinks a playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the playlist manager thinks a playlist is being loaded or expanded
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, since an expand can end with
        // a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the playlist manager thinks a playlist is being saved or expanded
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so the write can finish; a pending or running load is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so an empty name still goes from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxCacheAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxCacheAgeMillis);
                    // Checked before the result because a cancelled load returns null, which would
                    // otherwise be broadcast as NOT_LOADED; an expander cancelled earlier on this
                    // instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced and AudioService told before the
                            // broadcast, so a receiver calling getCurrentPlaylist gets the new
                            // one.
                            currentPlaylist = playlist;
                            AudioService.onPlaylistLoaded(playlist);
                            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(intentBroadcast);
                        }
                    } else {
                        // The null result was not a cancel, so EXTRA_STATUS carries what
                        // loadPlaylist stored, such as STALE, NOT_FOUND or ERROR_LOADING, letting
                        // receivers tell them apart.
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                        intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(intentBroadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding works on the static playlist, so a load or setCurrentPlaylist must
                // have set it; when it is null the result is ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // The playlist id is kept to identify the playlist in the error broadcasts
                    // after expanding.
                    final String baseUrl = playlist.id;
                    // Each resource id defaults to 0 when the extra is absent and is passed as is
                    // to getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty filename skips the save.
                    final boolean shouldSave = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the id and title, then takes artist, image
                            // URL, album and track type from the source playlist before expand
                            // runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(trackTypesResId);
                                expander.artist = playlist.artist;
                                expander.imageUrl = playlist.imageUrl;
                                expander.album = playlist.album;
                                expander.trackType = playlist.trackType;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, types, each read from the resource id the intent
                                // named.
                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel that arrived during expand, through onStartCommand calling
                    // expander.cancel, ends as CANCELLED_EXPANDING even when a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseUrl);
                        return;
                    }
                    // Expanding finished.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the static playlist means a later save or expand works on
                            // the expanded list.
                            currentPlaylist = expandedPlaylist;
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(intentBroadcast);
                        }
                        // Save it, if requested
                        if (shouldSave) {
                            // The save runs after the expanded broadcast, so receivers get
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseUrl);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static playlist holds at this moment; savePlaylist stores
                // SAVING again before writing.
                savePlaylist(Radio167880_PlaylistManager.currentPlaylist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which lets a cancel reach work that
        // onHandleIntent is already doing.
        final String action = (intent != null ? intent.getAction() : null);
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The cancel intent is still passed to super below, but no branch in onHandleIntent
            // matches it, so it does nothing there.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
