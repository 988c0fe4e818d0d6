/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can query progress through
 * the static helpers, and broadcasts can carry the status name. A loaded or expanded playlist is
 * kept in a static field shared by all instances. EXPAND and SAVE work on that field, so a LOAD or
 * setLoadedPlaylist must come first. CANCEL is intercepted in onStartCommand on the main thread so
 * it can reach a request already running on the worker.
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
 * <p/>
 */
public class Radio77543_PlaylistManager extends IntentService {

    /**
     * Besides prefixing the action and broadcast names, PREFIX is the SharedPreferences file name
     * that setStatus writes and getStatus reads.
     */
    static final String PREFIX = "net.mivorio.dev260045.app406724.Radio77543.PlaylistManager";

    static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    static final String EXTRA_STATUS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";

    /**
     * Key under which the status enum's name is stored in that preferences file.
     */
    static final String STATUS = "STATUS";

    /**
     * An instance of android.support.v4.content.LocalBroadcastManager
     * is used to send broadcast Intents in the local app only.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread by setStatus and read by onDestroy and the broadcast code,
     * hence volatile. It holds UNKNOWN until the first request sets it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and read by the worker. Nothing in this class sets
     * it back to false, so once set, later LOAD and EXPAND requests in the same instance stop at
     * their cancellation checks.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives one service instance. LOAD, EXPAND and setLoadedPlaylist write it;
     * EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Holds the loader of the most recent load or save so that CANCEL and onDestroy can mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Last expander created by an EXPAND request. It stays set after that request ends, so a later
     * LOAD's cancellation check also sees its cancelled state.
     */
    private volatile Playlist.PlaylistExpander expander;

    @SuppressWarnings("unused")
    public Radio77543_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio77543_PlaylistManager");
    }

    /**
     * Builds a LOAD intent aimed at this service. A max age of 0 turns off the staleness check in
     * loadPlaylist, unlike an intent without the extra, which gets the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Radio77543_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String getPrefix() {
        return PREFIX + ".";
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
     * or failed. When cancelled the status is left as the caller set it; a failure sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load so the age is measured from the moment loading began.
                long loadTime = System.currentTimeMillis();

                loader.load(this, filename);
                if (! loader.isCancelled() && ! loader.hasFailed()) {
                    long age = loadTime - loader.timestamp;
                    // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before loadTime,
                    // the age exceeds the limit and the result is STALE with no playlist. A
                    // negative age, where the timestamp is after loadTime, is stale too. A limit
                    // of 0 or less skips the test.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set whatever getPlaylist returns, so a null here reaches
                        // onHandleIntent's not-loaded branch with status FRESH.
                        result = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

            catch(FileNotFoundException fnfEx) {
                // FileNotFoundException is caught before its parent IOException so that a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }

            catch(IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status persisted by setStatus, so any component with a context can check it
     * without the service instance. It returns UNKNOWN when nothing is stored yet. A stored string
     * matching no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The broadcast carries the current status name, so callers set the specific failure status
     * before calling this. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Radio77543_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error
        // broadcast without creating a loader.
        boolean error = (playlist == null);
        if (! error) {
            error = (filename == null) || "".equals(filename);
        }
        if (! error) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist. While status is SAVING,
            // onDestroy leaves this loader's state alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is set and the saved broadcast sent only if save returns without an
                    // IOException.
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    error = true;
                }
            } else {
                return;
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers test the persisted status, so they reflect the last recorded step even after
     * the service instance is gone.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the field first, then commits the preference synchronously, so the stored value
     * matches before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Every outcome is broadcast through this manager, so it must exist before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is in progress, a pending or running loader is marked cancelled through
        // its state field. A pending or running expander is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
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
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit defaults to 24 * 60 * 60 * 1000 = 86,400,000
                // ms.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

                // Overwrites LOADING with ERROR_LOADING before the broadcast so the broadcast
                // reports the failure.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loaded = loadPlaylist(filename, maxAgeMillis);

                // Cancellation wins over any playlist loadPlaylist returned, which is then
                // dropped. The expander test looks at whatever expander an earlier EXPAND left.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())
                ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loaded != null) {
                    if (loaded != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before AudioService is notified and before the
                        // broadcast, so receivers calling getLoadedPlaylist get the new playlist.
                        // Status stays as loadPlaylist set it.
                        loadedPlaylist = loaded;
                        AudioService.onPlaylistLoaded(loaded);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded, for example STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // With no playlist from an earlier LOAD or setLoadedPlaylist, this fails at once
                // with ERROR_EXPANDING and a broadcast without ids.
                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // All four resource ids default to 0, which is no valid resource id, so
                // getStringArray below throws Resources.NotFoundException unless the caller
                // supplies each one.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null or empty filename disables saving.
                boolean saveAfterExpanding = filename != null && "".equals(filename) == false
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
                // Catches a cancel that arrived before expansion; a cancel during expansion is
                // caught by the expander.isCancelled() test afterwards.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander gets the original id and title, and the author,
                        // description, image URL and link are copied over before the four string
                        // arrays are passed to expand and build produces the new playlist.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] resFiles      = resources.getStringArray(filesResId);
                            String[] resTitles     = resources.getStringArray(titlesResId);
                            String[] resDescs      = resources.getStringArray(descriptionsResId);
                            String[] resTrackTypes = resources.getStringArray(trackTypesResId);

                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.link = playlist.link;

                            expanded = expander.expand(resFiles, resTitles, resDescs, resTrackTypes).build();
                        }
                    }
                }

                // A cancel during expansion discards any built playlist and reports
                // CANCELLED_EXPANDING with the original id.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    // AudioService gets the expanded playlist before the static field is replaced.
                    // Saving runs after the broadcast, so receivers get EXPANDED first and then a
                    // separate saved or error broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expanded;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves the current static playlist. savePlaylist sets SAVING again, then SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may be busy, so a cancel handled here
        // reaches the running request instead of waiting in the queue behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the system to stop the service. The intent is still passed to super
            // afterwards.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
