/*
 * Runs playlist load, expand, save and cancel requests one at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus in
 * a volatile field and also in private SharedPreferences under one key, so the static helpers such
 * as getStatus and isLoadingOrExpanding can read progress from any ContextWrapper without a
 * service instance. A load stores its result in the static currentPlaylist and notifies
 * AudioService. An expand reads that playlist, rebuilds it from four string-array resources,
 * replaces it, and may then save it. Cancel intents are caught in onStartCommand on the main
 * thread, which sets a flag and cancels the active loader or expander; the worker checks these
 * after its long steps.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio77524_PlaylistManager extends IntentService {

    /**
     * Action strings select the branch taken in onHandleIntent; of the four, only EXPAND is
     * public.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app406724.Radio77524.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "net.mivorio.dev260045.app406724.Radio77524.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app406724.Radio77524.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app406724.Radio77524.PlaylistManager.action.CANCEL";

    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. It is used only when a load intent lacks the
     * max-age extra; createLoadIntent always puts 0L, so its loads accept a playlist of any age.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Key under which setStatus stores the enum name and getStatus reads it back.
     */
    private static final String PREFKEY_STATUS = "STATUS";

    /**
     * Sent through LocalBroadcastManager, so they reach only receivers registered in this process.
     */
    public static final String BROADCAST_ERROR = "net.mivorio.dev260045.app406724.Radio77524.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app406724.Radio77524.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app406724.Radio77524.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app406724.Radio77524.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app406724.Radio77524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. Once set, cancelled stays true for this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a single service instance and is shared with setCurrentPlaylist,
     * getCurrentPlaylist and the EXPAND and SAVE branches.
     */
    private static Playlist currentPlaylist;

    public Radio77524_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Radio77524_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 makes loadPlaylist skip the
     * age check.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio77524_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the class-qualified prefix with a trailing dot; getStatus and setStatus strip that
     * dot to name the preferences file.
     */
    public static String getPrefix() {
        return "net.mivorio.dev260045.app406724.Radio77524.PlaylistManager" + ".";
    }

    /**
     * Loads playlist from file.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field rather than a local so that onStartCommand and onDestroy can cancel
        // it while load is running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the file is read, so the age is measured from the start of the
                // request.
                long currentTime = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                // If the header read is cancelled, the caller's status (LOADING) is left as is; if
                // it fails, the status is ERROR_LOADING. Null is returned either way.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: timestamp 1,000 and currentTime 5,000 give age 4,000, which is
                    // FRESH with the one-day default but STALE with a max age of 3,000. A
                    // timestamp later than currentTime gives a negative age, which is STALE unless
                    // maxAge is non-positive.
                    long playlistAge = currentTime - loader.timestamp;
                    // A non-positive max age accepts a playlist of any age
                    if ((maxAge <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAge))) {
                        // The playlist body is built only for a fresh header; a stale playlist
                        // returns null.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key was never written. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name must match the one setStatus uses, or the two would read and write
        // separate stores.
        SharedPreferences prefs = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFKEY_STATUS)) {
                String statusName = prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Sends the status held in the field at send time, so callers set the status first. A null
     * filename or id leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Replaces the playlist that later SAVE and EXPAND requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING below.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the in-memory playlist in a loader so the same class writes it out. The field
            // assignment also exposes it to onStartCommand's cancel.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for invalid arguments or after an IOException; the error broadcast carries
        // ERROR_SAVING.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set before the preferences write, so broadcasts sent right after this call use
     * the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFKEY_STATUS, status.name());
                // commit writes synchronously, so getStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it can be called from components that have no handle on the
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so broadcaster is set before any broadcast is
        // sent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so that it is not cut off. A load is stopped by setting the
        // loader state directly.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, once per queued intent and in arrival
        // order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the one-day default applies.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after the blocking load. Any of the flag, the loader's state or an
                // expander's state marks the load as cancelled, and the cancel overrides whatever
                // loadPlaylist returned.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before AudioService is told and before
                        // the broadcast, so receivers that call getCurrentPlaylist see the new
                        // one.
                        currentPlaylist = playlist;
                        AudioService.onPlaylistLoaded(playlist);
                        intent1.putExtra(EXTRA_FILENAME, filename);
                        intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(intent1);
                    }
                    return;
                }
                else {
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is STALE, NOT_FOUND or ERROR_LOADING, depending on where
                    // loadPlaylist stopped.
                    intent2.putExtra(EXTRA_STATUS, status.name());
                    intent2.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent2);
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The local copy of the static field keeps the rest of this branch on one playlist
                // even if setCurrentPlaylist runs meanwhile.
                final Playlist currentPlaylist = Radio77524_PlaylistManager.currentPlaylist;
                Playlist expandedPlaylist = null;
                final boolean saveAfter;
                if (currentPlaylist != null) {
                    final String fileName = currentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing; callers supply all
                    // four arrays.
                    final int filesArrayResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty filename disables saving.
                    saveAfter = (saveToFilename != null && !"".equals(saveToFilename))
                            ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                            : false;
                    // The cancel flag is checked before any resource work begins.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field so a cancel arriving during expand can reach it.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesArrayResId);
                                String[] titles = resources.getStringArray(titlesArrayResId);
                                String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                                String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
                                // Copies shuffle, repeat, current index and position so that
                                // playback state carries over to the expanded playlist.
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                expander.currentIndex = currentPlaylist.getCurrentIndex();
                                expander.currentPosition = currentPlaylist.currentPosition;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand wins over any result, and the expanded playlist is
                    // discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fileName);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the static playlist before the broadcast, as the LOAD
                            // branch does.
                            Radio77524_PlaylistManager.currentPlaylist = expandedPlaylist;
                            intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(intent1);
                        }
                        // The save runs after the EXPANDED broadcast, so the persisted status
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfter) savePlaylist(expandedPlaylist, saveToFilename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, fileName);
                    }
                    return;
                }
                // Reached only when there was no current playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever static playlist is current; savePlaylist turns a null playlist or
                // filename into ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy. The super call still queues the CANCEL intent, which onHandleIntent
     * ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    // The loader state is set directly, and the worker reads it through
                    // isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any pending or running
                // expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
