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
 * The Radio77514_PlaylistManager manages playlists in the background. It can load and save
 * a playlist, and it can expand a playlist within a Playlist object.
 * <p>
 * Intents to load a playlist can be created with <code>createLoadIntent</code>.
 * <p>
 * The Radio77514_PlaylistManager maintains the current playlist and the status of playlist
 * management tasks (e.g., "loading", "expanding", "saving", etc.),
 * allowing you to query them using the method <code>getStatus</code>. You can
 * also determine the current playlist using <code>getCurrentPlaylist</code>.
 */
public class Radio77514_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread.
     * Once true, it stays true until this service instance is destroyed.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance of the service and outlives a stopped service. It
     * is not persisted, so it is lost when the process ends.
     */
    private static Playlist currentPlaylist;

    public Radio77514_PlaylistManager() {
        // IntentService uses this name for its worker thread, which handles queued intents one at
        // a time.
        super("Radio77514_PlaylistManager");
    }

    /**
     * Creates an Intent that can be used to start the PlaylistManager to load a playlist.
     *
     * @param context  the Context.
     * @param fileName the name of the file containing the playlist.
     * @return the Intent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio77514_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns the age check off. Without this extra, onHandleIntent would fall
        // back to 86,400,000 ms, which is 24 hours.
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the prefix for actions and broadcasts.
     *
     * @return the prefix.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app406724.Radio77514.PlaylistManager.";
    }

    /**
     * Returns the status of the PlaylistManager.
     *
     * @param context the context.
     * @return the status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This file name must match the one in setStatus. The status lives in preferences so that
        // static callers can read it without a service instance.
        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev260045.app406724.Radio77514.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // The stored string always comes from status.name() in setStatus, so valueOf maps
                // it back to the same constant.
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    /**
     * Sets the status of the playlist manager.
     *
     * @param status the status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first because broadcastError and the not-loaded broadcast read
        // status.name() from it.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app406724.Radio77514.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so getStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Loads the playlist in the background.
     *
     * @param fileName   the name of the file to load.
     * @param maxAgeMsec the maximum age of the playlist in msec. If it is greater than 0 and the
     *                   playlist was loaded longer ago than this, no playlist is returned.
     * @return the playlist, or null if it could not be loaded or is too old.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMsec) {
        Playlist playlist = null;

        // Create the loader.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Import the file. This might throw IOException.
                long timeBefore = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // If the time elapsed from playlist load time
                    // is within maxAgeMsec, set playlist and return it.
                    long elapsed = timeBefore - loader.timestamp;
                    // The check only applies when maxAgeMsec > 0. A negative elapsed time counts
                    // as stale. Example: last loaded at 1,000 and timeBefore 5,000 gives elapsed
                    // 4,000, which passes only if maxAgeMsec >= 4,000.
                    if (maxAgeMsec <= 0 || (elapsed >= 0 && elapsed <= maxAgeMsec)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // If the loader was cancelled, neither branch runs, so the caller's
                        // status stays in place and null is returned.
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
     * Cancels loading and expanding tasks still in progress.
     */
    @Override
    public void onDestroy() {
        // Skipped while SAVING because savePlaylist puts its own loader in this field to do the
        // save.
        if (status != PlaylistStatus.SAVING && this.loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Called when the PlaylistManager is called.
     *
     * @param intent the intent to start PlaylistManager. The intent contains the action
     *               and its extras.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Status is set to LOADING before any work so that isLoadingOrExpanding reports it at
            // once.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME");
                // The fallback of 86,400,000 ms (24 h) applies only when the intent carries no
                // max-age extra.
                long maxAge = intent.getLongExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = this.loadPlaylist(fileName, maxAge);
                    // Cancellation may come from onStartCommand on the main thread while this
                    // thread is loading, so all three markers are checked.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist == null) {
                            Intent errIntent = new Intent();
                            errIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            errIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                            errIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS", status.name());
                            errIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", fileName);
                            broadcaster.sendBroadcast(errIntent);
                        } else {
                            if (playlist != null) {
                                Intent okIntent = new Intent();
                                okIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                okIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before the broadcast so that
                                // receivers calling getCurrentPlaylist see it.
                                this.currentPlaylist = playlist;
                                AudioService.onPlaylistLoaded(playlist);
                                okIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", fileName);
                                okIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(okIntent);
                            }
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist expandedPlaylist = null;
                Resources resources = null;
                String playlistID = null;
                int filenamesResId = 0;
                int titlesResId = 0;
                int descrResId = 0;
                int trackTypeRes = 0;
                String fileName = null;
                boolean doSave = false;

                // Expansion always works on the static current playlist, so a successful load must
                // come first.
                playlist = this.currentPlaylist;
                if (playlist != null) {
                    playlistID = playlist.id;
                    // All four resource ids must be supplied. The default 0 is not a valid
                    // resource id for getStringArray.
                    filenamesResId = intent.getIntExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descrResId = intent.getIntExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypeRes = intent.getIntExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    fileName = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME");
                    // A null or empty file name turns saving off.
                    doSave = (fileName == null || "".equals(fileName)) ? false : intent.getBooleanExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Cancelled before starting, so no expander is created.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {

                        if (playlist != null) {
                            resources = getResources();
                            if (resources != null) {
                                String[] fileNames = null;
                                String[] titles = null;
                                String[] descrs = null;
                                String[] trackTypes = null;

                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                                if (expander != null) {
                                    fileNames = resources.getStringArray(filenamesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descrs = resources.getStringArray(descrResId);
                                    trackTypes = resources.getStringArray(trackTypeRes);
                                    expander.title = playlist.title;
                                    expander.author = playlist.author;
                                    expander.description = playlist.description;
                                    expander.imageUrl = playlist.imageUrl;
                                    expandedPlaylist = expander.expand(fileNames, titles, descrs, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Did we get cancelled?
                    // If so, don't do anything else.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent okIntent = new Intent();
                                okIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                okIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before the
                                // broadcast, so receivers read the expanded version.
                                this.currentPlaylist = expandedPlaylist;
                                okIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcaster.sendBroadcast(okIntent);
                            }
                            // Saving runs after the expanded broadcast, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (doSave) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist, the error broadcast carries neither a file name
                    // nor a playlist id.
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME");
                // A null current playlist or an empty file name ends in ERROR_SAVING.
                savePlaylist(this.currentPlaylist, fileName);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Saves a playlist.
     *
     * @param playlist the playlist to save.
     * @param fileName the name of the file to store the playlist.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, which is why onDestroy does not cancel it while
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", fileName);
                broadcaster.sendBroadcast(savedIntent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached on invalid input and after an IOException. A successful save returns earlier.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Broadcasts an error.
     *
     * @param fileName   the file name.
     * @param playlistId the playlist ID.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errIntent = new Intent();
        errIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so callers must call setStatus before this.
        errIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS", status.name());
        // Extras are added only when non-null, so receivers must handle them being absent.
        if (fileName != null) {
            errIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            errIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(errIntent);
    }

    /**
     * Creates the broadcaster that sends local broadcasts.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled. All broadcasts stay inside this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This runs on the main thread even while onHandleIntent is busy, so a cancel can reach a
     * running loader or expander. The CANCEL intent is still passed to super and queued, but
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the intent is a cancellation, set the flag
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns true if a playlist is being expanded.
     *
     * @param context the context.
     * @return true if a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status, so they return the last stored value even after
        // the service has stopped.
        return (Radio77514_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if a playlist is being saved or expanded.
     *
     * @param context the context.
     * @return true if a playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio77514_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if a playlist is being loaded or expanded.
     *
     * @param context the context.
     * @return true if a playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio77514_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns a reference to the current playlist or null if there isn't one.
     *
     * @return the playlist.
     */
    static Playlist getCurrentPlaylist() {
        // This value is process-wide and may be replaced by a later load or expansion.
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist the playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
