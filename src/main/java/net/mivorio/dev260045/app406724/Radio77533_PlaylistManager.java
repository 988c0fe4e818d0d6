/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread, each
 * chosen by the intent action. A load reads a saved playlist and returns it only if it is young
 * enough; an expand builds a new playlist from the current one plus four string-array resources
 * and can then save it; a save writes the current playlist to a named file. The static
 * currentPlaylist carries results between these steps, and AudioService is told of each new one.
 * The loader and expander fields let the main-thread cancel and destroy paths stop work in
 * progress.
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
 * A service to load, expand and save playlists in the background.
 * Results are reported through local broadcasts, and the current status is
 * kept in shared preferences.
 * <p/>
 * The CANCEL action is only handled when it is delivered through
 * Service.onStartCommand(); it does nothing once it reaches onHandleIntent().
 */
public class Radio77533_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers through the static accessors; a successful LOAD or
     * EXPAND replaces it, and EXPAND and SAVE take it as input, so either one run before any load
     * finds null and reports an error.
     */
    private static Playlist currentPlaylist;
    /**
     * CANCEL is acted on in onStartCommand, the other three in onHandleIntent.
     */
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app406724.Radio77533.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app406724.Radio77533.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app406724.Radio77533.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app406724.Radio77533.PlaylistManager.action.SAVE";

    /**
     * PLAYLIST_NOT_LOADED covers a load that ended without a playlist but was not cancelled, while
     * ERROR covers cancellations and all other failures.
     */
    private static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev260045.app406724.Radio77533.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app406724.Radio77533.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev260045.app406724.Radio77533.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "net.mivorio.dev260045.app406724.Radio77533.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app406724.Radio77533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Extra keys shared by request intents and broadcasts; unlike the action strings they lack the
     * Radio77533 segment.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Holds the last status as the enum name under STATUS_PREF, written by setStatus and read by
     * readStatus.
     */
    private static final String SHARED_PREFS_FILE_NAME = "net.mivorio.dev260045.app406724.Radio77533.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * Set on the main thread by a CANCEL and read on the worker thread, hence volatile; nothing
     * clears it, so every later LOAD or EXPAND handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status, read by onDestroy and copied into the status extra
     * of broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * The most recent loader or expander, kept so onStartCommand and onDestroy, on the main
     * thread, can cancel work the worker thread is doing.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Radio77533_PlaylistManager() {
        super("Radio77533_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so a saved playlist is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio77533_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Matches the start of every ACTION_ constant and broadcast action, but neither the EXTRA_
     * keys nor the preferences file name.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app406724." + "Radio77533" + ".PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status =  PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS_PREF)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as loading too, so this is true while either a LOAD or an EXPAND is under
     * way.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast this service sends goes through this local manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist both sets SAVING and swaps playlistLoader for the loader doing the save, so
        // this check is what keeps a running save from being cancelled.
        if (status != PlaylistStatus.SAVING) {
            // stop loading if still in progress, but not while still saving (let it finish!)
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, whereas onHandleIntent only
        // sees it after earlier queued requests finish, so cancellation must act here to reach
        // work already in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still passed to super and queued like any other, reaching
        // onHandleIntent where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Holds the loaded or expanded result; stays null on every failure or cancellation.
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // loadPlaylist replaces LOADING with FRESH, STALE, NOT_FOUND or ERROR_LOADING, and
                // leaves it in place when the loader was cancelled.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
                    // A cancel signal wins over a loaded playlist, so a load cancelled after
                    // reading finished still reports CANCELLED_LOADING and leaves currentPlaylist
                    // unchanged.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                        return;
                    }
                    // Status stays FRESH from loadPlaylist; currentPlaylist is replaced before
                    // AudioService is told and before the broadcast goes out, so both can read it
                    // through getCurrentPlaylist.
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent actionIntent = new Intent();
                            actionIntent.setAction(ACTION_PLAYLIST_LOADED);
                            actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            AudioService.onPlaylistLoaded(playlist);
                            actionIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                            actionIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(actionIntent);
                        }
                    } else {
                        // A null playlist without a cancel means the load was rejected or failed;
                        // the status extra says which, such as STALE or NOT_FOUND.
                        final Intent actionIntent = new Intent();
                        actionIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        actionIntent.putExtra(EXTRA_STATUS, status.name());
                        actionIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        broadcastManager.sendBroadcast(actionIntent);
                    }
                } else {
                    // A null or empty filename fails without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Uses whatever the last successful LOAD or EXPAND left, or a value set through
                // setCurrentPlaylist.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    // Missing resource ids default to 0, and getStringArray then throws
                    // Resources.NotFoundException, so callers must set all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing or empty filename means no save.
                    boolean needToSave = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Only the flag is checked before expanding; a cancel that arrives during
                    // expand is seen through the expander's isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // Stored in the field before expand runs so a CANCEL or onDestroy
                                // can cancel this expansion; the title, author, description and
                                // image come from the source playlist.
                                playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                                if (playlistExpander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypesAsStrings = res.getStringArray(trackTypesResId);
                                    playlistExpander.title = playlistToExpand.title;
                                    playlistExpander.author = playlistToExpand.author;
                                    playlistExpander.description = playlistToExpand.description;
                                    playlistExpander.imageUrl = playlistToExpand.imageUrl;
                                    playlist = (playlistExpander.expand(files, titles, descriptions, trackTypesAsStrings)).build();
                                }
                            }
                        }

                    }
                    // A cancelled expander takes precedence over a built playlist, so a playlist
                    // finished just as the cancel arrived is dropped with CANCELLED_EXPANDING.
                    if (playlistExpander == null || !playlistExpander.isCancelled()) {
                        if (playlist != null) {
                            // EXPANDED is set and the playlist published before any save, so
                            // receivers of the EXPANDED broadcast may then see the status move to
                            // SAVING and on to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                final Intent actionIntent = new Intent();
                                actionIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                actionIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(actionIntent);
                            }
                            if (needToSave) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            // Reached when resources were unavailable or build returned null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistToExpand.id);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist the error carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is written even when savePlaylist then rejects a null playlist or empty
                // filename and switches to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // This will not actually do anything! CANCEL MUST BE SENT BY calling startService()
            }
        }
    }

    /**
     * Replaces playlistLoader with a new loader, reads the file and returns the playlist only when
     * it is fresh enough, recording the outcome in the status; null covers stale, missing, failed
     * and cancelled loads.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
            try {
                // Taken before load, so the age is measured from when the load started.
                long nowMillisecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMillisecs = nowMillisecs - playlistLoader.timestamp;
                    // A timestamp in the future (negative age) also counts as stale, and a max age
                    // of 0 or less skips the check. With the one-day default, a copy saved 30
                    // hours earlier gives 108000000 > 86400000, so it is STALE and no playlist is
                    // returned.
                    if (maxAgeMillisecs > 0 && //check for update
                            (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // UNKNOWN means no exception was caught and the loader did not fail, so the status set
            // above stays in place.
            if (errorStatus != PlaylistStatus.UNKNOWN) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Ends in one broadcast: PLAYLIST_SAVED on success, or ERROR with ERROR_SAVING when the
     * playlist is null, the filename is null or empty, or writing throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the field, so a CANCEL marks it cancelled while onDestroy
            // leaves it alone because the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent actionIntent = new Intent();
                actionIntent.setAction(ACTION_PLAYLIST_SAVED);
                actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                actionIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(actionIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit blocks until the write finishes, so any status check through readStatus that runs
     * after this returns reads the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(STATUS_PREF, status.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * The status extra is the current status, so callers must set the error status before calling;
     * the filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent actionIntent = new Intent();
        actionIntent.setAction(ACTION_ERROR);
        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        actionIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            actionIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            actionIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(actionIntent);
    }
}
