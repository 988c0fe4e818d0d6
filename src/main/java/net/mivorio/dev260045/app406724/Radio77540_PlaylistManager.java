/*
 * Runs playlist jobs for the app: LOAD reads a playlist file, EXPAND builds a fuller playlist from
 * string-array resources, and SAVE writes the current playlist back to a file. LOAD, EXPAND and
 * SAVE run one at a time on the IntentService worker thread, while CANCEL is caught on the main
 * thread in onStartCommand so it can flag a job that is already running. Progress is kept in a
 * volatile field and also committed to SharedPreferences, so the static isLoading, isExpanding and
 * isSaving checks work without a service instance. The playlist is shared through a static field:
 * LOAD sets it, EXPAND reads it and replaces it with the expanded copy, and SAVE writes it, so
 * EXPAND and SAVE need an earlier LOAD or setLoadedPlaylist. Outcomes go out as local broadcasts
 * and as static AudioService calls.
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
 * An {@link IntentService} subclass for handling asynchronous requests to load,
 * expand and save a playlist.
 */
public class Radio77540_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, which runs before any onHandleIntent, so every broadcast path can use it
     * without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes these and onStartCommand and onDestroy read them
     * on the main thread to cancel a running job.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * This in-memory copy is what broadcasts send in EXTRA_STATUS; setStatus keeps it in step with
     * the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Preferences file holding one key, "STATUS", whose value is the name of a PlaylistStatus
     * constant.
     */
    private static final String SHARED_PREFERENCE_LOCATION_NAME = "net.mivorio.dev260045.app406724.Radio77540.PlaylistManager";

    private static final String ACTION_LOAD = "net.mivorio.dev260045.app406724.Radio77540.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app406724.Radio77540.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app406724.Radio77540.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app406724.Radio77540.PlaylistManager.action.CANCEL";

    /**
     * Extra keys lack the "Radio77540." segment, so they do not start with getActionPrefix() as
     * the actions and broadcasts do.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app406724.Radio77540.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app406724.Radio77540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app406724.Radio77540.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app406724.Radio77540.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app406724.Radio77540.PlaylistManager.broadcast.ERROR";

    /**
     * Static so the playlist outlives each service instance and can be read by other classes in
     * the same process.
     */
    private static Playlist loadedPlaylist;

    public Radio77540_PlaylistManager() {
        super("Radio77540_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to perform action LOAD with no age limit.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns the staleness check off; an intent without this extra would fall
        // back to the 24-hour default in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio77540_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Matches the start of every action and broadcast name, but not the extra keys.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app406724.Radio77540.PlaylistManager.";
    }

    /**
     * <p>
     * Loads the Playlist from the file with the specified filename.
     * Checks also that the file is not too old, which is determined by whether its last
     * modified timestamp is more than maxAgeMillis ago.  Set maxAgeMillis to 0 to ignore the age.
     * </p>
     * <p>
     * Returns the Playlist object or null.
     * </p>
     *
     * @return Playlist
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {

        // Every outcome sets a status (FRESH, STALE, NOT_FOUND or ERROR_LOADING), and a playlist
        // is returned only for FRESH.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // Taken before load so the time spent reading the file does not count toward the
                // file's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {

                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);

                } else {

                    long age = now - loader.timestamp;

                    // With maxAgeMillis 86,400,000 (24 hours), a file stamped 90,000,000 ms ago
                    // gives age 90,000,000, which is stale; a timestamp in the future gives a
                    // negative age and is also stale.
                    if ((maxAgeMillis > 0L) && (age < 0L || age > maxAgeMillis)) {

                        // Stale file, do not use
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);

                    } else {

                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }

            } catch (FileNotFoundException fnf_x) {

                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException io_x) {

                io_x.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both checks report true
     * during an expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so the result reflects the last setStatus call even after the
     * service has stopped; UNKNOWN is returned when the key has never been written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_LOCATION_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a string that is not
                // a constant name; in the shown code only setStatus writes this key, and it writes
                // status.name().
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * commit() writes synchronously, so once this returns, readStatus on any thread sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCE_LOCATION_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the error status before calling this; the
     * file name and playlist id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcasts the Intent.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets another component supply the playlist that a later EXPAND or SAVE will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and ends as ERROR_SAVING with an
     * error broadcast; an IOException from save leads to the same result.
     */
    private void savePlaylist(Playlist expandedPlaylist, String filename) {
        if (expandedPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader with one that wraps the playlist to write; onDestroy
            // leaves it running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(expandedPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Post-save broadcast but no new loaded playlist
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                // Broadcasts the Intent.
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here keeps the success path from reaching the ERROR_SAVING lines
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is stopped by setting its state directly, and only when it is pending or
        // running.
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

                // Set before the filename is checked so isLoading reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Default max age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

                Playlist playlist = null;

                if (fileName == null || "".equals(fileName)) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);

                } else {

                    playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Checked after loading, so a cancel that arrives during the load throws away
                    // even a successfully read playlist; an expander left cancelled by an earlier
                    // EXPAND also counts.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);

                    } else if (playlist != null) {
                        playlistLoaded(playlist, fileName);
                    } else {
                        // Broadcast that the playlist has not been loaded
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        // Broadcasts the Intent.
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Local copy so that a change to the static field during expansion does not affect
                // this request.
                final Playlist sourcePlaylist = loadedPlaylist;

                if (sourcePlaylist != null) {

                    // Kept apart from the source playlist so the error broadcasts below can name
                    // the playlist.
                    String playlistId = sourcePlaylist.id;

                    // An extra that is missing gives id 0, for which Resources.getStringArray
                    // throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty filename means no save.
                    final boolean saveAfter = fileName != null && !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;

                    } else if (sourcePlaylist != null) {

                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = sourcePlaylist.description;
                                expander.author = sourcePlaylist.author;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.copyright = sourcePlaylist.copyright;

                                // Expand the playlist from resources
                                playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A CANCEL that arrives during expand() is seen here and the result is dropped
                    // even if the build finished.
                    if (expander != null && expander.isCancelled()) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {

                        // Order matters: AudioService gets the playlist first, then
                        // playlistExpanded makes it the shared playlist and broadcasts, and only
                        // then does the optional save change the status to SAVING and SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        playlistExpanded(playlist);
                        if (saveAfter) {
                            savePlaylist(playlist, fileName);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    // Reached when nothing was loaded yet, so the error broadcast has neither a
                    // filename nor a playlist id.
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is shared now, which is the expanded one after a
                // successful EXPAND.
                savePlaylist(loadedPlaylist, fileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Stop loading and expanding the playlist
                cancelled = true;
                // Stop a currently executing loader, but safe if it has stopped
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Stop a currently executing expander, but safe if it has stopped
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancel checks.
                stopSelf();
            }
        }
        // CANCEL intents are still passed on and queued, so they also reach onHandleIntent, where
        // they do nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The shared playlist is set before AudioService is called and before the broadcast, so
     * anything reacting to either one gets this playlist from getLoadedPlaylist.
     */
    private void playlistLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {

            // Post-load broadcast but no new expanded playlist
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Note that the loadedPlaylist must be set
            // so that other classes can get the playlistId
            loadedPlaylist = playlist;
            // Hand the latest playlist to the AudioService
            AudioService.onPlaylistLoaded(playlist);
            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // Broadcasts the Intent.
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    /**
     * Does not call AudioService; the EXPAND branch calls AudioService.onPlaylistExpanded just
     * before this.
     */
    private void playlistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {

            // Post-expand broadcast but no new loaded playlist
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Note that the loadedPlaylist must be set to the expanded version
            // so that other classes can get all the playlist details
            loadedPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            // Broadcasts the Intent.
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
}
