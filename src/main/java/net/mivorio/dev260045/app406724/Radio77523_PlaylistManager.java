/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each request first sets a status, which setStatus
 * keeps both in a volatile field and in private shared preferences, so that getStatus and the
 * isLoading-style helpers can read it without a service instance. A loaded or expanded playlist is
 * held in the static currentPlaylist, and EXPAND and SAVE work on whatever it holds, so a LOAD or
 * setCurrentPlaylist has to come first. CANCEL is acted on in onStartCommand on the calling
 * thread, so it can reach a loader or expander that is busy on the worker thread.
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

public class Radio77523_PlaylistManager extends IntentService {
	
    /**
     * Request actions dispatched by onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app406724.Radio77523.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app406724.Radio77523.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app406724.Radio77523.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app406724.Radio77523.PlaylistManager.action.CANCEL";
    
    /**
     * Result actions sent through LocalBroadcastManager; error and not-loaded broadcasts carry the
     * current status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app406724.Radio77523.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app406724.Radio77523.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app406724.Radio77523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app406724.Radio77523.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app406724.Radio77523.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
     * The four *_RES_ID extras name string-array resources that are read during expansion.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS";
    
    /**
     * Status is also stored under this preferences name so that static callers can read the last
     * state through any ContextWrapper.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "net.mivorio.dev260045.app406724.Radio77523.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREFS_KEY_STATUS = "STATUS";
    
    /**
     * Default used only when a LOAD intent has no EXTRA_MAX_AGE_MILLISECS; a value of 0 or less
     * turns off the age check in loadPlaylist.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000L; // one day

    private LocalBroadcastManager broadcastManager;
    
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, cancel these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request and never cleared here, so afterwards this instance drops every
     * LOAD result and ends EXPAND requests at once.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives each service instance and is readable through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio77523_PlaylistManager() {
        super("Radio77523_PlaylistManager");
    }

    /**
     * Every ACTION_ and BROADCAST_ constant begins with this string, but the EXTRA_ keys do not.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app406724.Radio77523.PlaylistManager.";
    }

    /**
     * Max age 0 makes loadPlaylist accept the stored playlist however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio77523_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is only saving is left to finish, but an expander still in progress is
        // always cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the sender left out the extra.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLIS);
                // With a null filename the error broadcast carries no filename, because
                // broadcastError skips null extras.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading finishes, so a playlist that loaded is
                    // still dropped if a cancel arrived meanwhile.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist here means loadPlaylist set STALE, NOT_FOUND or
                        // ERROR_LOADING, and that status travels in the not-loaded broadcast.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before AudioService and the receivers
                            // hear of it, so a getCurrentPlaylist call from them sees the new
                            // playlist.
                            currentPlaylist = playlist;
                            AudioService.onPlaylistLoaded(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty filename means no save.
                    boolean saveAfterExpanding = filename != null && !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion began ends the request without
                    // creating an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is kept in the field so that CANCEL or onDestroy can
                            // stop it while expand runs; the current playlist's id, title,
                            // description, image, author and expandTimestamp are copied onto it.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.expandTimestamp = playlist.expandTimestamp;
                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked after expand returns, so a playlist that was built
                    // is still discarded if a cancel arrived meanwhile.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (expandedPlaylist != null) {
                        // Order: status EXPANDED, AudioService notified, currentPlaylist replaced,
                        // broadcast sent, then the optional save, which moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else { // playlist == null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because the worker thread may be busy
            // with the very request being cancelled, and a queued CANCEL would only run after it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING and returns a playlist only when FRESH. For
     * example, with a one-day limit of 86,400,000 ms and a timestamp 25 hours old, the age is
     * 90,000,000 ms, so the status becomes STALE and the method returns null. A timestamp in the
     * future gives a negative age and is also STALE. A loader that was cancelled without failing
     * leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not add to
                // the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long playlistAge = now - playlistLoader.timestamp;
                    if (maxAgeMillis > 0
                            && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasFailed()) {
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
     * The playlist is wrapped in a new loader and stored in playlistLoader, where a CANCEL can
     * still reach it; onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads status when it sends, so callers set the failure status before calling it.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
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
     * commit writes synchronously, so a getStatus call right after this sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MANAGER_PREFS_KEY_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been stored; valueOf matches the stored string exactly,
     * and setStatus writes it with name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String prefsName = PLAYLIST_MANAGER_PREFS_NAME;
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PLAYLIST_MANAGER_PREFS_KEY_STATUS)) {
                final String statusStr = preferences.getString(PLAYLIST_MANAGER_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Counts EXPANDING as loading as well.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        boolean isLoading = status == PlaylistStatus.LOADING
                    || status == PlaylistStatus.EXPANDING;
        return isLoading;
    }

    /**
     * True while a save or an expansion is marked as in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        boolean isSavingOrExpanding = status == PlaylistStatus.SAVING
                    || status == PlaylistStatus.EXPANDING;
        return isSavingOrExpanding;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        boolean isExpanding = status == PlaylistStatus.EXPANDING;
        return isExpanding;
    }
}
