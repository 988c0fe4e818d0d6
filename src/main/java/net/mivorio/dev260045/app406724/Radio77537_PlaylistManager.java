/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Callers start a load with createLoadIntent, or
 * send EXPAND, SAVE or CANCEL actions, and onHandleIntent dispatches on the action string. Each
 * status change is written at once to a private SharedPreferences file, so the static helpers such
 * as getStatus can read progress from any context. The loaded or expanded playlist is kept in a
 * static field shared through getCurrentPlaylist. CANCEL is handled in onStartCommand on the main
 * thread, where it flags the volatile loader and expander fields that the worker thread is using.
 */
package net.mivorio.dev260045.app406724;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio77537_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts are named by appending a suffix such as "action.LOAD" or
     * "broadcast.ERROR" to this prefix, and the prefix without its trailing dot also names the
     * preferences file that holds the status.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app406724.Radio77537.PlaylistManager.";
    /**
     * Every extra key is this prefix plus a suffix such as "extra.FILENAME". Receivers must build
     * keys from this prefix, which differs from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app406724.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes the status on the worker thread. setStatus also writes a copy to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request in onStartCommand. The LOAD branch checks it after loading
     * finishes, and the EXPAND branch checks it before any expansion work starts.
     */
    private volatile boolean cancelled;

    /**
     * Holds the most recent loader, or the saver made in savePlaylist, so that the main thread can
     * mark it CANCELLED while the worker thread is still using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives a single service instance. It is replaced after each successful load
     * or expand, and SAVE and EXPAND requests read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Radio77537_PlaylistManager() {
        super("Radio77537_PlaylistManager");
    }

    /**
     * Creates an {@link Intent} that can load the specified playlist file.
     *
     * @return An intent that can be passed to {@link Radio77537_PlaylistManager}
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // The explicit component makes this intent start this service whatever the action string.
        final Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio77537_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist accept a file of any age, so playlists loaded through
        // this intent are never reported as STALE.
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns null if the playlist is stale, missing, unreadable, cancelled or failed. For
     * cancelled or failed loads the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from just before loading starts. For example, a timestamp 1000
                // ms before start with a max age of 86400000 gives an age of 1000, which is FRESH.
                // A timestamp after start gives a negative age, which is STALE whenever the max
                // age is positive.
                final long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long loadTime = loader.timestamp;
                    final long age = start - loadTime;

                    // A max age of zero or less accepts a playlist of any age
                    if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status that setStatus last persisted, so the answer reflects work done by any
     * instance of the service. It returns UNKNOWN when no status has been stored yet. Enum valueOf
     * throws if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The file name must match the one built in setStatus, or the stored status will not be
        // found.
        final SharedPreferences sp = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                final String raw = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(raw);
            }
        }
        return result;
    }

    /**
     * Each of these helpers makes one preferences read through getStatus and compares the result
     * with fixed statuses.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The STATUS extra copies the current status field, so callers set the error status before
     * calling this. Filename and playlist id are attached only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist, or a null or empty filename, ends as ERROR_SAVING with an error broadcast.
     * Otherwise the status moves from SAVING to SAVED and PLAYLIST_SAVED is broadcast, or to
     * ERROR_SAVING if writing throws.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader with a saver, together with the SAVING status, means onDestroy
            // leaves this object unmarked while the save runs.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(savedIntent);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit() writes synchronously, so the new status is on disk before any broadcast that
     * follows. Receivers calling getStatus therefore see a value that matches the broadcast.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences sp = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor se = sp.edit();
            if (se != null) {
                se.putString("STATUS", newStatus.name());
                se.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this in-process manager, so only receivers registered with
        // LocalBroadcastManager in this app get results.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, so destroying the service does not flag
        // a save that is still being written.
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
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                // Load a playlist (initiated by Radio77537_PlaylistManager.createLoadIntent())
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");

                // The one-day default applies only when the extra is missing. createLoadIntent
                // always sets it to 0.
                final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    final Playlist loaded = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after loadPlaylist returns. A CANCEL that arrives
                    // during the load turns even a successful read into CANCELLED_LOADING.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is stored before AudioService is told and before the
                            // broadcast, so receivers that call getCurrentPlaylist get the new
                            // playlist.
                            setCurrentPlaylist(loaded);
                            AudioService.onPlaylistLoaded(loaded);

                            broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                            broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", loaded.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // This branch covers stale, missing and failed reads. Its STATUS extra
                        // carries STALE, NOT_FOUND or ERROR_LOADING, as loadPlaylist set it.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                        broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                // Expand the current playlist
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist original = currentPlaylist;
                Playlist expanded = null;
                if (original != null) {
                    final String playlistId = original.id;
                    // The four ids name string-array resources that are read below and passed
                    // together to the expander. A missing extra reads as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                    // Saving is skipped for a null or empty filename.
                    final boolean saveAfterExpand = (filename == null || "".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false); // Note testing filename's blankness

                    // Checking before any resources are read means a cancel that arrived earlier
                    // stops the expand with no work done.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander gets only the id and title. The other metadata is
                            // copied across below so that the expanded playlist keeps it.
                            expander = new Playlist.PlaylistExpander(original.id, original.title);
                            if (expander != null) {
                                final String[] filenames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = original.description;
                                expander.author = original.author;
                                expander.genre = original.genre;
                                expander.imageUrl = original.imageUrl;

                                final Playlist.PlaylistExpander e = expander.expand(filenames, titles, descriptions, trackTypes);
                                expanded = e.build();
                            }
                        }
                    }

                    // The expander's own cancelled flag, set from onStartCommand, takes priority
                    // over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(expanded);

                            broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", expanded.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs on the same worker thread after the expanded broadcast, so
                        // PLAYLIST_EXPANDED always comes before PLAYLIST_SAVED or the save error.
                        // The status then moves from EXPANDED through SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is neither a filename nor an id to report, so
                    // both are left out of the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                // Save the current playlist (expanded, if it has been)
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist itself handles a null current playlist or a missing filename by
                // reporting ERROR_SAVING.
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // Nothing!
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // CANCEL is handled here rather than in onHandleIntent because queued intents run only
            // after the current one finishes, which would be too late to stop a load or expand in
            // progress.
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // Cancel any load or expand operation in progress
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // The worker thread may still be running. It sees the flags set above at its next
                // check.
                stopSelf();
            }
        }

        // The intent is still queued for onHandleIntent, where a CANCEL action does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
