/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through LocalBroadcastManager. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll it through
 * readStatus and the isLoading/isSaving helpers without binding to the service. A load keeps its
 * result in the static loadedPlaylist. An expand builds a new playlist from four string-array
 * resources plus the loaded playlist's settings, replaces loadedPlaylist and can chain into a
 * save. A CANCEL intent is handled in onStartCommand on the main thread, where it flags the
 * running loader or expander while the worker is still busy.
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
public class Radio77546_PlaylistManager extends IntentService {
    /**
     * Preferences file that holds the "STATUS" key; setStatus writes it and readStatus reads it.
     */
    private static final String PREFERENCES_NAME = "net.mivorio.dev260045.app406724.Radio77546.PlaylistManager";

    /**
     * Request actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app406724.Radio77546.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app406724.Radio77546.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app406724.Radio77546.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app406724.Radio77546.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through the local broadcaster, each with CATEGORY_DEFAULT; load
     * errors, save errors and cancellations all share the ERROR action, and EXTRA_STATUS tells
     * them apart.
     */
    private static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev260045.app406724.Radio77546.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app406724.Radio77546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app406724.Radio77546.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev260045.app406724.Radio77546.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOAD_ERROR = "net.mivorio.dev260045.app406724.Radio77546.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys lack the Radio77546 segment that the actions and getKeyPrefix carry, so they
     * cannot be built from that prefix.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Last status set by this instance; broadcasts read this field, while outside code reads the
     * persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives one service instance and is shared by load, expand and save
     * requests and by callers of getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader playlistStorage = null;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a CANCEL intent and checked by load and expand handling on the
     * worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate, which runs before any onHandleIntent call, so every broadcast path can
     * use it.
     */
    private LocalBroadcastManager broadcaster;

    public Radio77546_PlaylistManager() {
        super("Radio77546_PlaylistManager");
    }

    public static String getKeyPrefix() {
        return "net.mivorio.dev260045.app406724.Radio77546.PlaylistManager.";
    }

    /**
     * Builds an explicit intent for this service; a max age of 0 turns off loadPlaylist's age
     * check, unlike the one-day default that onHandleIntent uses when the extra is absent.
     */
    static  Intent createLoadIntent(final Context context,
                                                final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                                   Radio77546_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist, this will load a persisted playlist into {@link net.mivorio.dev260045.app406724.Playlist}
     * class
     *
     * @param filename     the name of the persisted playlist file to be loaded.
     * @param maxAgeMillis the maximum age in millisenconds for which the playlist is valid. If the persisted file is
     *                     older than this then a status of {@link net.mivorio.dev260045.app406724.PlaylistStatus#STALE}
     *                     will be stored and can be read with {@link net.mivorio.dev260045.app406724.Radio77546_PlaylistManager#readStatus(android.content.ContextWrapper)}
     *                     If maxAgeMillis is 0 then no maximum age check will be made.
     * @return the loaded playlist or null if there is an error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // list stays null on every path except a fresh, in-range load, so stale, missing,
        // cancelled and failed loads all return null.
        Playlist list = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                // now is taken before the load, so the load's own duration is not counted in the
                // age.
                long now = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                // Cancelled or failed loads return null; only a failure changes the status.
                if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
                    // There was some error.
                    if (playlistStorage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return list;
                }
                // Example: with maxAgeMillis 86400000 and a file saved 90000000 ms ago, age
                // exceeds the max and the status becomes STALE without the playlist being read. A
                // timestamp in the future gives a negative age and is also STALE. With
                // maxAgeMillis 0, both checks are skipped and the list is always read.
                long age = now - playlistStorage.timestamp;
                // Ensure timestamp age is appropriate. Age must be valid and less than max if max given.
                if (!(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))) {
                    list = playlistStorage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is caught before IOException because it is a subclass;
                // NOT_FOUND lets callers tell a missing file from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return list;
    }

    /**
     * Reads the status that setStatus wrote, from any context, and gives UNKNOWN when nothing has
     * been stored yet. A stored name with no matching constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, 0);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Sends the current status field, so callers must set the failure status first. The filename
     * and playlistId are added only when they are non-null.
     */
    private void broadcastError(String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOAD_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last step recorded by any
     * instance, even after that instance has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Saves only a non-null playlist to a non-empty filename. Success sets SAVED and sends
     * PLAYLIST_SAVED. Every other outcome, including an IOException, falls through to ERROR_SAVING
     * and an error broadcast that carries the filename when there is one.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The wrapping loader is stored in playlistStorage; because the status is SAVING,
            // onDestroy leaves it running.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                    // Returning here skips the shared failure tail below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, so a broadcast sent right after sees the new status. commit writes
     * synchronously, so a readStatus call after this returns sees it too. Mode 0 is MODE_PRIVATE.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        final SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, 0);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", stat.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is stopped by setting the loader state directly, but not while saving, so
        // a save in progress can finish writing.
        if (status != PlaylistStatus.SAVING && playlistStorage != null &&
                (playlistStorage.isRunning() || playlistStorage.isPending())) {
            // Loader still busy, cancel it so we can finish asap.
            playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // Expansion ongoing, tell it to cancel so we can finish asap.
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles load, expand and save requests on the service's worker thread.
     *
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this once per queued intent, in order, so load, expand and save
        // requests never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Check to see if the load was cancelled
                    if (cancelled || playlistStorage != null && playlistStorage.isCancelled() ||
                            expander != null && expander.isCancelled()) {
                        // Report the cancelled load through the error broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // There was an error
                        if (playlist == null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            intent2.putExtra(EXTRA_STATUS, status.name());
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(intent2);
                        } else {
                            if (playlist != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction(ACTION_PLAYLIST_LOADED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored and handed to AudioService before the
                                // LOADED broadcast, so receivers can fetch it with
                                // getLoadedPlaylist.
                                setLoadedPlaylist(playlist);
                                AudioService.onPlaylistLoaded(playlist);
                                intent2.putExtra(EXTRA_FILENAME, filename);
                                intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(intent2);
                            }
                        }
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without touching
                    // storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is recorded before checking for a loaded playlist; when there is none,
                // the request ends at ERROR_EXPANDING with no ids in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getLoadedPlaylist();
                if (playlist != null) {
                    // The id is captured here so that cancellation and failure broadcasts can name
                    // the playlist.
                    final String playlist_id = playlist.id;
                    // Missing resource ids default to 0, and all four arrays are fetched with
                    // getStringArray, which throws Resources.NotFoundException for an unknown id,
                    // so callers supply all four.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing or empty filename disables saving.
                    final boolean save = filename != null && !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    // A cancel that arrived before this point ends the request without building an
                    // expander.
                    if (!cancelled) {
                        Resources res = null;
                        if (playlist != null) {
                            res = getResources();
                        }
                        if (res != null) {
                            expander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions =
                                        res.getStringArray(descriptionsId);
                                String[] trackTypes =
                                        res.getStringArray(trackTypesId);
                                // These four settings are copied from the loaded playlist so that
                                // expansion runs with them.
                                expander.maxMetadataLength = playlist.maxMetadataLength;
                                expander.downloadArtwork = playlist.downloadArtwork;
                                expander.networkTimeoutMs = playlist.networkTimeoutMs;
                                expander.minFileSize = playlist.minFileSize;

                                // expand and build run synchronously on this worker thread; a
                                // CANCEL sent meanwhile reaches the expander from onStartCommand
                                // through the volatile field.
                                expanded = expander.expand(files, titles,
                                                                descriptions,
                                                                trackTypes).build();
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // This is checked before the result, so an expansion cancelled midway reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        // Report the cancelled expansion through the error broadcast
                        // instead of the expanded broadcast.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before loadedPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(ACTION_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(expanded);
                            intent2.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(intent2);
                        }
                        // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after a
                        // chained save the persisted status no longer reads EXPANDED.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        // A null result without cancellation counts as an expansion error.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever getLoadedPlaylist holds; with nothing loaded or no filename,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here, cancelling is done in onStartCommand.
            }
        }
    }

    /**
     * Handles a cancel request for this service before it is queued: any running load or
     * expansion is told to stop and the service is stopped.
     * @param intent the intent containing the action. For cancelling the action is {@value #ACTION_CANCEL}
     * @param flags  as described by Android documentation.
     * @param startId as described by Android documentation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches work already
        // running on the worker thread instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Signal task cancelled
                if (playlistStorage != null) {
                    // The loader state is set directly, as onDestroy does.
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // super.onStartCommand still queues this intent after stopSelf; onHandleIntent
                // does nothing with CANCEL.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
