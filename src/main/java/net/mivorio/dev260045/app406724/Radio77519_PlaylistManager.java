/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. Each outcome goes out as a local broadcast, and the latest status is written to private
 * shared preferences, so the static status helpers can report it without a running service. A load
 * reads a file through Playlist.PlaylistLoader, optionally rejects it as stale, and stores it in
 * the static currentPlaylist. An expand builds a new playlist from four resource string arrays
 * plus currentPlaylist's id, title and metadata, and can then save it; a save writes
 * currentPlaylist to a named file. A cancel intent is caught in onStartCommand on the main thread,
 * which sets a flag and cancels any active loader or expander; the worker checks these after each
 * step.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio77519_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file; under PREF_STATUS it holds the name of a
     * PlaylistStatus constant, written by setStatus and read back by getStatus.
     */
    private static final String PLAYLISTMANAGER_PREFERENCES_KEY = "net.mivorio.dev260045.app406724.Radio77519.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";

    /**
     * Extras use their own prefix, which differs from the action prefix returned by
     * getActionPrefix.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "net.mivorio.dev260045.app406724.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX+"FILENAME";
    public static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX+"STATUS";
    /**
     * A long in milliseconds; zero or less turns off the staleness check. A load intent without it
     * uses one day, 24*60*60*1000 = 86,400,000 ms.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX+"PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX+"FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX+"TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance; load and expand replace it, while expand and
     * save read it as their input.
     */
    private static Playlist currentPlaylist= null;
    /**
     * Volatile because the main thread reads it in onDestroy while the worker thread writes it
     * through setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can reach the object the
     * worker is using and cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcastManager;

    public Radio77519_PlaylistManager() {
        super("Radio77519_PlaylistManager");
    }

    /**
     * Creates an intent for loading a specific playlist file.
     *
     * @param context the context
     * @param filename the filename of the playlist
     * @return the intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Max age 0 disables the staleness check in loadPlaylist, so a file of any age is
        // accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio77519_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app406724.Radio77519.PlaylistManager.";
    }

    /**
     * Returns the playlist or null, leaving status at FRESH, STALE, NOT_FOUND or ERROR_LOADING; a
     * plain cancellation returns null and leaves the caller's LOADING in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader!= null) {
            try {
                // Age is measured from before the load starts. A file stamped 1,000 ms earlier
                // gives fileAge 1,000, which passes a 86,400,000 limit; a timestamp after the
                // start gives a negative age and counts as stale.
                long startLoadTime = System.currentTimeMillis();
                loader.load(this,filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return loadedPlaylist;
                }
                long fileAge = startLoadTime - loader.timestamp;
                if (0 < maxAgeMilliseconds) {   // are we checking for stale playlist files?
                    // couldn't find out the age of the playlist file, or it's too old?
                    if (fileAge < 0 || fileAge > maxAgeMilliseconds) {
                        setStatus(PlaylistStatus.STALE);
                        return loadedPlaylist;
                    }
                }
                // The Playlist object is built only after the failure and age checks pass.
                loadedPlaylist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the persisted value, so it works from any ContextWrapper with the service stopped and
     * returns UNKNOWN if nothing was stored. valueOf throws IllegalArgumentException if the stored
     * text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences hostPreferences = cw.getSharedPreferences(PLAYLISTMANAGER_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (hostPreferences != null) {
            if (hostPreferences.contains(PREF_STATUS))
                playlistStatus = PlaylistStatus.valueOf(hostPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * The current status name is the only thing that tells receivers which failure or cancellation
     * happened; filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets other code set the playlist that a later expand or save works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it. Success gives SAVED and a saved
     * broadcast; a null playlist, a null or empty filename, or an IOException gives ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees this save loader, but it skips
            // cancelling it while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader== null) {
                return;
            }
            else {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    saved = false;
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }

    /**
     * Updates the field and the preferences; commit writes synchronously, so getStatus called
     * straight after returns the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences hostPreferences = getSharedPreferences(PLAYLISTMANAGER_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (hostPreferences != null) {
            SharedPreferences.Editor hostPreferencesEdit = hostPreferences.edit();
            if (hostPreferencesEdit != null) {
                hostPreferencesEdit.putString(PREF_STATUS, status.name());
                hostPreferencesEdit.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the preferences, so they reflect the last status written even by an
     * earlier service instance.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return Radio77519_PlaylistManager.getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts for this check and for isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus currentStatus = getStatus(cw);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus currentStatus = getStatus(cw);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up here, before any onHandleIntent call, because every branch sends broadcasts
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A save in progress is left alone so the file write can finish; the expander is cancelled
        // in any status.
        if (status != PlaylistStatus.SAVING) {
            // ask the loader to stop (if it's running)
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // ask the expander to stop (if it's running)
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method runs on a worker thread and doesn't need to return until the work is complete
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is validated, so status queries show a
                // load in progress right away.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Checked after loading, so a playlist loaded successfully is still thrown
                    // away if a cancel arrived meanwhile.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                        return;
                    }
                    // did we actually get a playlist? if so, notify
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent intentLoaded = new Intent();
                            intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before AudioService and the broadcast
                            // receivers are told, so anything calling getCurrentPlaylist in
                            // response sees the new playlist.
                            currentPlaylist = loadedPlaylist;
                            AudioService.onPlaylistLoaded(loadedPlaylist);
                            intentLoaded.putExtra(EXTRA_FILENAME, filename);
                            intentLoaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(intentLoaded);
                        }
                    }
                    else {
                        Intent intentNotLoaded = new Intent();
                        intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is what loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentNotLoaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a playlist already held in currentPlaylist; without one it fails
                // at once with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                boolean expandingOkay = true;
                String playlistId = null;
                Playlist resultingPlaylist = null;
                // A local copy keeps the same input for the whole expansion even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null)
                    playlistId = originalPlaylist.id;
                else {
                    expandingOkay = false;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,playlistId);
                }
                if (expandingOkay) {
                    // The four ids default to 0 when absent; each is passed to
                    // Resources.getStringArray below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);  // an optional filename to save to
                    boolean saveAfterExpanding = false;
                    // A null or empty filename means no save.
                    if (filename != null && !"".equals(filename)) {
                        // The save flag is read only when a filename is given, so a missing
                        // filename always means no save.
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }


                    // check for cancellation of the playlist before we bother starting to expand it
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                        expandingOkay = false;
                        return;
                    } else if (originalPlaylist != null) {
                        // expand the current playlist as specified
                        Resources r = this.getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id,originalPlaylist.title);
                            if (expander != null) {
                                String[] filesList = r.getStringArray(filesResId);
                                String[] titlesList = r.getStringArray(titlesResId);
                                String[] descriptionsList = r.getStringArray(descriptionsResId);
                                String[] trackTypeList = r.getStringArray(trackTypesResId);

                                // copy defaults from the original (currently loaded) playlist
                                expander.artist = originalPlaylist.artist;
                                expander.album = originalPlaylist.album;
                                expander.genre = originalPlaylist.genre;
                                expander.imageUrl = originalPlaylist.imageUrl;

                                // Four parallel arrays of files, titles, descriptions and track
                                // types; the expander builds one playlist from them.
                                resultingPlaylist = expander.expand(filesList,titlesList,descriptionsList, trackTypeList).build();
                            } else
                                expandingOkay = false;
                        } else
                            expandingOkay = false;
                    }
                    else
                        expandingOkay = false;

                    // Cancellation during expand discards the result; currentPlaylist keeps the
                    // original.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                        return;
                    } else if (expandingOkay && resultingPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist; currentPlaylist switches to
                        // the expanded one just after.
                        AudioService.onPlaylistExpanded(resultingPlaylist);
                        if (resultingPlaylist != null) {
                            Intent intentExpanded = new Intent();
                            intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here currentPlaylist is the expanded playlist, which later save
                            // intents will write.
                            currentPlaylist = resultingPlaylist;
                            intentExpanded.putExtra(EXTRA_PLAYLIST_ID, resultingPlaylist.id);
                            broadcastManager.sendBroadcast(intentExpanded);
                        }
                        if (saveAfterExpanding) {
                            // do a save after expanding of the specified playlist to the specified filename
                            savePlaylist(resultingPlaylist,filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when the intent is handled, which may be
                // the result of a load or an expand queued earlier.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel works
        // even while the worker is busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                // ask the loader to stop (if it's running)
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                // ask the expander to stop (if it's running)
                if (expander != null)
                    expander.cancel();
                // Asks the system to stop the service, which leads to onDestroy cancelling the
                // expander.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
