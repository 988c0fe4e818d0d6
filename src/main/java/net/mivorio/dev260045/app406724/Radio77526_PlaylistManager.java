/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are caught earlier, in onStartCommand on the main thread, so they can reach a
 * job that is already running. Each step records a PlaylistStatus in a volatile field and under
 * the key STATUS in a private SharedPreferences file. The static query helpers read that file
 * back, so other components can check progress without a reference to the service. Outcomes go out
 * as local broadcasts that carry the filename, the playlist id or the status name. The last loaded
 * or expanded playlist is kept in a static field, and EXPAND and SAVE work on it, so a load or
 * setCurrentPlaylist has to come first.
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
 * PlaylistManager is an {@link IntentService} that loads, expands and saves a {@link Playlist}.
 * The current status is kept in shared preferences, and the results of loading, saving and
 * expanding are broadcast locally so that other parts of the app can respond to them.
 * @see #loadPlaylist(String, long)
 * @see #savePlaylist(Playlist, String)
 */
public class Radio77526_PlaylistManager extends IntentService {

    /**
     * Action strings for incoming requests; CANCEL is intercepted in onStartCommand, and the
     * others are dispatched in onHandleIntent.
     */
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app406724.Radio77526.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app406724.Radio77526.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app406724.Radio77526.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app406724.Radio77526.PlaylistManager.action.SAVE";

    /**
     * Keys for intent extras; they use a different prefix from the action strings, without the
     * Radio77526 segment.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Actions of the broadcasts this service sends back; they go through LocalBroadcastManager, so
     * only receivers registered there get them.
     */
    private static final String ACTION_ERROR = "net.mivorio.dev260045.app406724.Radio77526.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app406724.Radio77526.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev260045.app406724.Radio77526.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app406724.Radio77526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev260045.app406724.Radio77526.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Set on the main thread by a CANCEL request and read on the worker thread, hence volatile;
     * this class only ever sets it to true.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any one service instance; EXPAND and SAVE read it, and a successful
     * LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Kept in fields so that onStartCommand and onDestroy, running on the main thread, can cancel
     * the job the worker thread is running.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast report
     * this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Empty constructor required for instantiation via Manifest.
     */
    public Radio77526_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Radio77526_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check in
     * loadPlaylist; a LOAD intent without this extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context,
                Radio77526_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return i;
    }

    /**
     * Matches the start of every action and broadcast string above, but not the extra keys.
     */
    public static String getPrefix() {
        return "net.mivorio.dev260045.app406724.Radio77526.PlaylistManager.";
    }

    /**
     * Load a saved playlist.
     * @param filename String - name of the playlist file
     * @param maxAgeMillis long - maximum age of serialized Playlist to load
     * @return Playlist - the loaded playlist or null on error
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null on every failure and leaves the cause in status (CANCELLED_LOADING,
        // ERROR_LOADING, STALE or NOT_FOUND) for onHandleIntent to report.
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so elapsed runs from the saved timestamp to
                // the start of this call.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                    return result;
                }
                long elapsed = now - loader.timestamp;
                // A positive limit rejects files older than the limit as well as files timestamped
                // in the future. For example, a limit of 86400000 and a timestamp 90000000 ms old
                // give elapsed 90000000, which is over the limit, so the result is STALE. With a
                // limit of 0 the check is skipped and the result is FRESH.
                if (maxAgeMillis > 0l && (elapsed < 0l || elapsed > maxAgeMillis)) {
                    result = null;
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.getPlaylist(this /* context wrapper */);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Reads the value that setStatus persisted, so any component with a context can query
     * progress; before the first write it returns UNKNOWN. The stored string is an enum name
     * written by setStatus, which valueOf maps back to the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper senderContext) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = senderContext.getSharedPreferences("net.mivorio.dev260045.app406724.Radio77526.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * The status name lets receivers tell which operation failed; the filename and playlist id are
     * added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Lets other code set the playlist that a later EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist(Playlist pl) {
        Radio77526_PlaylistManager.currentPlaylist = pl;
    }

    /**
     * Save playlist to a file.
     * @param pl Playlist - playlist to save
     * @param filename String - name of file to save Playlist to
     */
    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist, or a null or empty filename, goes straight to the ERROR_SAVING path
        // below.
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field, where onDestroy sees it; onDestroy leaves the loader
            // alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                // An IOException leaves the try block without returning, so it falls to the error
                // status and error broadcast below.
                e.printStackTrace();
                // fall through to error code
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the field and the shared preferences; commit writes synchronously on the
     * calling thread, so the stored value is in place before the caller's next step or broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app406724.Radio77526.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These helpers read the persisted status, not the field, so they work from any component that
     * has only a context.
     */
    static boolean isExpanding(ContextWrapper senderContext) {
        return getStatus(senderContext) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper senderContext) {
        PlaylistStatus status = getStatus(senderContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper senderContext) {
        PlaylistStatus status = getStatus(senderContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load or expansion is cancelled when the service is torn down, but
        // the loader is left untouched while status is SAVING.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * <p>
     * The IntentService calls this method from the default worker thread with the intent that
     * started the service. When this method returns, IntentService stops the service, as appropriate.
     * </p>
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // LOAD, EXPAND and SAVE each set a final status and send a broadcast describing the
        // outcome; CANCEL does nothing here.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra a one-day limit (86400000 ms) applies; createLoadIntent
                // passes 0 to disable the limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled job reports
                    // CANCELLED_LOADING whatever status loadPlaylist left.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before AudioService and the receivers
                            // are told, so a receiver that calls getCurrentPlaylist gets the new
                            // playlist.
                            currentPlaylist = playlist;
                            AudioService.onPlaylistLoaded(playlist);

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING; the status extra tells
                        // receivers which one.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty filename is reported as a load error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // EXPAND rebuilds the current playlist from four string-array resources;
                // currentPlaylist must already have been set by a load or by setCurrentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = getCurrentPlaylist();
                if (pl != null) {
                    Playlist playlist = null;
                    // The id is copied first so that error broadcasts can still name the playlist
                    // when no new playlist is built.
                    final String playlistId = pl.id;
                    // All four resource ids must be passed; a missing extra reads as 0, which is
                    // not a valid resource id.
                    final int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty filename means no save.
                    boolean save = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point ends the job before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (expander != null) {
                                String[] trackFiles = res.getStringArray(trackFilesResId);
                                String[] trackTitles = res.getStringArray(trackTitlesResId);
                                String[] trackDescriptions = res.getStringArray(
                                        trackDescriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Metadata that is not taken from the arrays is copied from the
                                // current playlist into the expander before build.
                                expander.description = pl.description;
                                expander.imageUrl = pl.imageUrl;
                                expander.author = pl.author;
                                expander.genre = pl.genre;
                                playlist = expander
                                        .expand(trackFiles, trackTitles, trackDescriptions,
                                                trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation takes precedence over the result, and after that a null
                    // playlist counts as ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Status becomes EXPANDED before AudioService is notified and the
                        // broadcast is sent; when a save follows, the status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again and treats a null current playlist or filename as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // cancellation is handled in onStartCommand()

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, before IntentService
            // queues it, so a cancel reaches the running job instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, and the expander
                    // through cancel().
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to IntentService, which queues it; onHandleIntent then
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
