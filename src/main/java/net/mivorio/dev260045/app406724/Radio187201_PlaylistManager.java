/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a stored playlist, checks its
 * timestamp against a maximum age, and on success puts it in the static current playlist and hands
 * it to AudioService. An expand builds a fuller playlist from the current one plus four
 * string-array resources and can save it afterwards, while a save writes the current playlist
 * under a given filename. Every step records its status both in a field and in private
 * SharedPreferences, so the static helpers can report progress without a running instance. Cancel
 * requests act at once in onStartCommand on the loader or expander in use.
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
public class Radio187201_PlaylistManager extends IntentService {
    /**
     * Every action name starts with this prefix, which getActionPrefix exposes to callers.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app406724.Radio187201.PlaylistManager.";
    /**
     * SharedPreferences file that holds the last status under the key "STATUS".
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app406724.Radio187201.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Error broadcasts always carry EXTRA_STATUS, plus the filename or playlist id when the caller
     * of broadcastError knows them.
     */
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    static final String EXTRA_PREFIX = "net.mivorio.dev260045.app406724.PlaylistManager.extra.";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /**
     * Private, so outside this class only createLoadIntent puts a filename into an intent.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so every later load or expand on this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance: load and expand replace it, expand and
     * save read it, and setCurrentPlaylist and getCurrentPlaylist share it.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the loader from the most recent load or save, so that cancellation and onDestroy can
     * reach it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Radio187201_PlaylistManager() {
        super("Radio187201_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must be set before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone so that a write in progress is not
        // cut short; a load that is pending or running is marked cancelled instead.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isPending() || playlistStore.isRunning()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is 1000*60*60*24 = 86,400,000 ms, one day.
                final long maxFileAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A null or empty name fails before any loader is created, so the later
                // cancellation checks never see it.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist result = loadPlaylist(filename, maxFileAgeInMillisecs);

                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (result != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast goes out, so receivers that
                        // call getCurrentPlaylist see the new one.
                        currentPlaylist = result;
                        AudioService.onPlaylistLoaded(result);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the static current playlist, so a load or
                // setCurrentPlaylist must come first.
                final Playlist unexpanded = currentPlaylist;
                if (unexpanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expanded = null;
                final String playlistId = unexpanded.id;

                // An absent id stays 0, which getStringArray cannot resolve, so a caller has to
                // supply all four array ids.
                final int filesArrayRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesArrayRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsArrayRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesArrayRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-null, non-empty name.
                final boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this point stops the expand before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpanded.id);
                    return;
                } else if (unexpanded != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The new expander is kept in the field so a cancel request can reach it
                        // while expand runs.
                        expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesArrayRes);
                            final String[] titles = res.getStringArray(titlesArrayRes);
                            final String[] descriptions = res.getStringArray(descriptionsArrayRes);
                            final String[] trackTypes = res.getStringArray(trackTypesArrayRes);
                            // Only these four metadata fields are carried over from the unexpanded
                            // playlist; the tracks come from the arrays.
                            expander.author = unexpanded.author;
                            expander.link = unexpanded.link;
                            expander.description = unexpanded.description;
                            expander.imageUrl = unexpanded.imageUrl;
                            // The four arrays are passed in the same order as their resource ids
                            // were read: files, titles, descriptions, track types.
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // An expander cancelled during expand outranks any result it built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the expanded playlist before
                        // currentPlaylist is swapped for it.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist takes the place of the unexpanded one only
                            // after AudioService has been told.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on this same worker thread after the expanded broadcast,
                        // moving the status on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at the time; a null playlist or a missing
                // name ends in an ERROR_SAVING broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * young enough; otherwise it returns null with the status saying why. For example, with a
     * limit of 86,400,000 ms and a timestamp 90,000,000 ms old, the age exceeds the limit, the
     * status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxFileAgeInMillisecs) {
        Playlist result = null;
        // Stored in the field before loading so onStartCommand and onDestroy can cancel it
        // mid-load.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The clock is read before the load, so the time spent loading does not add to the
                // file's age.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled loader leaves the status at LOADING and returns null; the caller
                // then detects the cancellation.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long fileAge = now - playlistStore.timestamp;
                    // A negative age, meaning a timestamp in the future, also counts as stale, and
                    // a limit of 0 or less turns the check off.
                    if (maxFileAgeInMillisecs > 0 && (fileAge < 0 || fileAge > maxFileAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean failed = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            failed = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field while the status is SAVING keeps onDestroy from cancelling this
            // write.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            } else {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                }
            }
        }

        // Both a bad argument and a failed write end here with ERROR_SAVING and the filename, if
        // one was given.
        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The broadcast reads the status field, so each caller sets its error status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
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
     * This runs on the main thread for each start request, so a cancel acts at once instead of
     * waiting behind queued work. The intent is still passed to super, and onHandleIntent ignores
     * it when it reaches the front of the queue.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds an explicit load intent with a maximum age of 0, so a file loaded through it is never
     * reported as stale.
     */
    static Intent createLoadIntent(final Context pkgContext, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, pkgContext, Radio187201_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status persisted by setStatus and gives UNKNOWN when none has been written yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx_) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx_.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * The field and the preference are updated together; commit writes synchronously, so a
     * readStatus call right after this sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading as well as LOADING.
     */
    static boolean isLoading(final ContextWrapper ctx_) {
        final PlaylistStatus status = readStatus(ctx_);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper ctx_) {
        return readStatus(ctx_) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper ctx_) {
        final PlaylistStatus status = readStatus(ctx_);
        // EXPANDING counts here too, along with SAVING.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
