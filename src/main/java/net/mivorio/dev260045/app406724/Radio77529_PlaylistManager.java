/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome as a local broadcast and recording a status in shared preferences so
 * other components can query it. A cancel request is handled on the main thread in onStartCommand,
 * which sets a flag and cancels the active loader or expander that the worker checks afterwards. A
 * loaded or expanded playlist is kept in a static field that expand and save then act on, so a
 * load or a setCurrentPlaylist call must come first. Successful loads and expansions are also
 * handed to AudioService.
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
 * An {@link android.app.IntentService} subclass for loading, expanding and saving
 * the playlist on a background thread.
 */
public class Radio77529_PlaylistManager extends IntentService {

    private static final String PACKAGE_PREFIX = "net.mivorio.dev260045.app406724";
    private static final String LAUNCH_ACTION_PREFIX =
            PACKAGE_PREFIX + "." + "Radio77529" + "." + "PlaylistManager";

    public static String getPackagePrefix() {
        // With the constants above this yields
        // "net.mivorio.dev260045.app406724.Radio77529.PlaylistManager.", the prefix of every
        // action and broadcast name below.
        return LAUNCH_ACTION_PREFIX + ".";
    }

    /**
     * The preferences file is named after the launch prefix, without the trailing dot.
     */
    private static final String PREFERENCES_KEY = LAUNCH_ACTION_PREFIX;
    private static final String STATUS_PREFERENCE = "STATUS";
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * The loader and expander are assigned on the worker thread but read on the main thread in
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel request and never cleared, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status that setStatus also persists; broadcasts report this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

    private static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

    /* The extras are keyed without the Radio77529 part. */
    private static final String EXTRA_PREFIX = PACKAGE_PREFIX + ".PlaylistManager.extra.";
    private static final String INTENT_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String INTENT_EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String INTENT_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String INTENT_EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String INTENT_EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /* Default maximum age of a saved playlist: one day. */
    private static final long MAX_AGE_MILLISECS = 86400000L;

    /**
     * Builds an explicit intent for this service. Because the max-age extra is always present, the
     * one-day default applied in onHandleIntent is used only for load intents built elsewhere
     * without it.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio77529_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, fileName);
        /* A max age of 0 accepts a saved playlist of any age. */
        intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status, so it can be called from any component without a service
     * instance. The stored string must be a PlaylistStatus constant name, as setStatus writes,
     * since valueOf rejects any other.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_KEY,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFERENCE)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Updates the field first, then commits synchronously, so a getStatus call made after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCE, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell which step failed. The file name and
     * playlist id are optional and added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(INTENT_EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public Radio77529_PlaylistManager() {
        super("Radio77529_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper relies on it, and onCreate runs before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, possibly while the worker is still inside loadPlaylist or expand.
     */
    @Override
    public void onDestroy() {

        /* Signal a loader that is still running to stop, unless it is saving. */
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                // Sets the loader state directly; the worker then sees the loader as cancelled and
                // returns no playlist.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                     loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }

        }
        // The cancel intent is also queued here, but onHandleIntent ignores that action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                // An empty or missing name fails without creating a loader.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, (String)null);
                } else {
                    // loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING.
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    /* Notify the result. */
                    if (cancelled || ((loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))) {
                        // Cancellation is checked before the result, so a playlist returned just
                        // before the cancel landed is discarded. This also covers a cancel that
                        // arrived while loadPlaylist left the status at LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, (String)null);
                    } else if (playlist != null) {
                        /* Broadcast a successful result. */
                        if (playlist != null) {
                            Intent successIntent = new Intent();
                            successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before notifying AudioService and broadcasting, so any
                            // receiver calling getCurrentPlaylist gets the new playlist. The
                            // status stays FRESH after a successful load.
                            currentPlaylist = playlist;
                            /* Let the AudioService know about the change in playlist. */
                            AudioService.onPlaylistLoaded(playlist);
                            successIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
                            successIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(successIntent);
                        }
                    } else {
                        /* Broadcast that the playlist wasn't loaded. */
                        Intent failureIntent = new Intent();
                        // The status extra tells receivers why, for example STALE or NOT_FOUND.
                        failureIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        failureIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
                        failureIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(failureIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so a setCurrentPlaylist call during expansion does not change which
                // playlist is expanded.
                Playlist orig = currentPlaylist;
                if (orig == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                } else {
                    String origPlaylistID = orig.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResID = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String originalFileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null or empty file name means no save.
                    if (originalFileName != null && !"".equals(originalFileName)) {
                        // The save flag is honoured only when a file name is given.
                        saveAfterExpanding =
                                intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expanded = null;

                    if (cancelled) {
                        // A cancel that arrived before this request was handled skips expansion
                        // entirely.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, orig.id);
                    } else if (orig != null) {
                        Resources resources = getResources();
                        if (resources != null) {

                            /* Build up the expansion data. */
                            expander = new Playlist.PlaylistExpander(orig.id, orig.title);
                            // The field holds the expander before expand runs, so onStartCommand
                            // and onDestroy can cancel it mid-expansion.
                            if (expander != null) {
                                // The four arrays are passed to expand side by side.
                                String[] fileNames = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypeNames = resources.getStringArray(trackTypesResID);
                                // Metadata is copied from the original so the expanded playlist
                                // keeps it.
                                expander.author = orig.author;
                                expander.imageUrl = orig.imageUrl;
                                expander.description = orig.description;
                                expander.link = orig.link;
                                expanded = expander.expand(fileNames, titles, descriptions, trackTypeNames).build();
                            }
                        }
                    }

                    // Checked again because the flag may have been set during expansion. If it was
                    // set before, the cancellation was already broadcast above.
                    if (cancelled) {
                        /* Already reported as cancelled above. */
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, origPlaylistID);
                    } else if (expanded != null) {
                        // A cancelled expander takes priority over a non-null result.
                        setStatus(PlaylistStatus.EXPANDED);
                        /* Let the AudioService know about the expanded playlist. */
                        AudioService.onPlaylistExpanded(expanded);
                        /* Broadcast a successful result. */
                        if (expanded != null) {
                            Intent successIntent = new Intent();
                            successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist means a later save writes the
                            // expanded version.
                            currentPlaylist = expanded;
                            successIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(successIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread after the expanded broadcast, moving
                            // the status to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expanded, originalFileName);
                        }
                    } else {
                        // Reached when no playlist was built, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, origPlaylistID);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // A missing current playlist or file name ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                /* Handled in onStartCommand. */
            }
        }
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Uses the persisted status, which stays as last written until the next setStatus.
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets callers provide the playlist that expand and save act on without loading a file.
        currentPlaylist = playlist;
    }

    /**
     * Returns null on cancellation, loader failure, staleness, a missing file or an I/O error.
     * Only a fresh load yields a playlist; the caller notifies AudioService.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled()) {
                    /* Loading was cancelled; return no playlist. */
                } else if (loader.hasFailed()) {
                    /* Loading did not complete; return no playlist. */
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000 ms,
                    // within the one-day default, so the playlist is FRESH.
                    long ageMillisecs = now - loader.timestamp;
                    // A maximum of 0 or less skips the check. A negative age, meaning a timestamp
                    // later than now, counts as stale.
                    if (maxAgeMillisecs > 0 &&
                            (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch(FileNotFoundException e) {
                // Caught before IOException because it is a subclass, so a missing file is
                // reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Any of these inputs fails before a loader is created.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, (String)null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field while the status is SAVING keeps onDestroy from
            // cancelling this write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    // SAVED is set only after save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(INTENT_EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, (String)null);
                }
            }
        }
    }
}
