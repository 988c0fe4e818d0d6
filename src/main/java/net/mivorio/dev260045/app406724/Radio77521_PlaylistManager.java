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
 * Handles one intent at a time on a worker thread. Each status change is also written to shared
 * preferences, so other components can read it through the static helpers even after this service
 * has stopped.
 */
public class Radio77521_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app406724.Radio77521.PlaylistManager.";
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app406724.PlaylistManager.";
    private static final String NAME = "net.mivorio.dev260045.app406724.Radio77521.PlaylistManager";
    /**
     * setStatus and getStoredStatus must open the same preferences file, or stored status reads
     * would always give UNKNOWN.
     */
    private static final String PREFS_NAME = NAME;
    private static final String PREF_STATUS = "STATUS";

    /** Broadcast sent when the playlist has been loaded and is ready to be played */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /** Broadcast sent when the playlist has been expanded */
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /** Broadcast sent when the playlist could not be loaded (stale, not found or error loading) */
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcast sent when the playlist has been saved */
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /** Broadcast sent when an error occurs (cancelled, error loading, error expanding, error saving) */
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";


    /** Start loading the playlist specified in the FILENAME_EXTRA intent parameter */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /** Start expanding the current playlist */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /** Start saving the current playlist to the file specified in the FILENAME_EXTRA intent parameter */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /** Cancel current activity */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


    /** (String) name of the playlist file */
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
    /** (String) ID of the playlist */
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /** (long) maximum allowable playlist age in milliseconds */
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /** (String) name of the current playlist status */
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";

    /** (int) ID of the string array resource that contains the files */
    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /** (int) ID of the string array resource that contains the titles */
    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /** (int) ID of the string array resource that contains the descriptions */
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /** (int) ID of the string array resource that contains the audio item types */
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /** (boolean) true if the playlist should be saved to FILENAME_EXTRA after being expanded */
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";


    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the loaded playlist outlives this service instance, which is destroyed once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by a cancel request and read by the worker thread between steps.
     */
    private volatile boolean cancelled;

    // Create an intent that loads a playlist using this Service, no matter how old it is
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio77521_PlaylistManager.class);
        loadIntent.putExtra(FILENAME_EXTRA, filename);
        // A max age of 0 turns the age check in loadPlaylist off, because that check runs only
        // when the max age is > 0.
        loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return loadIntent;
    }

    /**
     * Kept in fields so a cancel request or onDestroy on the main thread can reach the work that
     * is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    public Radio77521_PlaylistManager() {
        super("Radio77521_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // While saving, loader holds the saving loader created in savePlaylist, so it is not
        // marked cancelled and the save can finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before any work so isLoadingOrExpanding reports it to other components
                // during the load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Without the extra, the max age defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms,
                // one day.
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24 * 60 * 60 * 1000L);
                if (filename != null && !"".equals(filename)) {
                    // Load the playlist from the file
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Report a cancellation if the service, the loader or the expander was cancelled
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Replaces whatever status loadPlaylist set, so receivers see the
                        // cancellation and not STALE or FRESH.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers that call getCurrentPlaylist
                            // get this playlist.
                            currentPlaylist = playlist;
                            AudioService.onPlaylistLoaded(playlist);
                            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The reason is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once, so a setCurrentPlaylist call during expansion does not change which
                // playlist is expanded.
                Playlist collapsedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (collapsedPlaylist != null) {
                    final String playlistId = collapsedPlaylist.id;

                    // Get the string array resource IDs of the files, titles, descriptions and track types
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

                    // Get the name of the file that this playlist will be saved in if SAVE_AFTER_EXPANDING_EXTRA is true
                    String filename = intent.getStringExtra(FILENAME_EXTRA);

                    // Determine if this playlist should be saved after it is expanded
                    boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA,
                        false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collapsedPlaylist.id);
                        return;
                    } else if (collapsedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expand runs so a cancel request can stop
                            // it midway.
                            expander = new Playlist.PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.title);
                            if (expander != null) {
                                // All four resource IDs must be passed. The default of 0 is not a
                                // valid resource ID, and getStringArray throws
                                // Resources.NotFoundException for it.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Carries the collapsed playlist's attributes, options, settings
                                // and flags over to the expanded one.
                                expander.attributes = collapsedPlaylist.attributes;
                                expander.options = collapsedPlaylist.options;
                                expander.settings = collapsedPlaylist.settings;
                                expander.flags = collapsedPlaylist.flags;

                                expandedPlaylist = expander.expand(files, titles, descriptions,
                                    trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion takes precedence over any result it produced.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, before currentPlaylist
                            // is replaced below.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast so receivers read the expanded
                                // playlist.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            // False when the filename is missing or empty.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded, so the error carries neither a filename nor an
                    // ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a null or empty filename ends in ERROR_SAVING.
                savePlaylist(Radio77521_PlaylistManager.currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    // Load the playlist from the given file. Returns null if it is too old, wasn't found or couldn't be loaded.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Assigned to the field before load so a cancel request can mark it cancelled while it
        // runs.
        if ((loader = new Playlist.PlaylistLoader()) != null) {
            try {
                // Age is measured from when loading started, not from when it finished.
                final long loadStartTime = System.currentTimeMillis();
                loader.load(this, filename);

                // When the loader is cancelled or reports an error, the result is null. A cancel
                // leaves the status LOADING and a reported error sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Determine the loaded playlist's age and return if it's too old
                    long playlistAgeMillisecs = loadStartTime - loader.timestamp;
                    // A timestamp later than the start time counts as stale. Example: with a max
                    // of 86,400,000 ms, a playlist saved 90,000,000 ms before the start is stale.
                    if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file gets NOT_FOUND and
                // not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Returns the last status stored in the shared preferences
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        // UNKNOWN when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException for a stored name with no matching constant,
            // so renaming a PlaylistStatus constant breaks values already stored.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    /**
     * Reads the stored status, so the answer can describe work from a service instance that no
     * longer exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio77521_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, gives ERROR_SAVING without touching any
        // file.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; onDestroy does not cancel it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current status, so callers must call setStatus before broadcasting an error.
        broadcastIntent.putExtra(STATUS_EXTRA, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    // Keep the status in memory and store it in the shared preferences
    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously, so the stored status is in place before any broadcast that
        // follows it.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    // A cancel request is handled here, before it is queued, so that the running load or expansion is stopped
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // The worker checks this after a load and before an expansion starts.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any running loader or
                // expander again.
                stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
