/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader and checks its age. An expand builds a fuller playlist from the static
 * lastPlaylist plus string-array resources through Playlist.PlaylistExpander, and can save the
 * result afterward. A save writes lastPlaylist to a file. Outcomes are recorded as a
 * PlaylistStatus, both in a volatile field and in shared preferences, so static helpers can query
 * progress without a service instance. Cancel requests are acted on in onStartCommand on the main
 * thread, which sets flags that the worker checks.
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
 * {@link IntentService} subclass for handling asynchronous intents, such as:
 * Loading the current Playlist,
 * Expanding the current Playlist,
 * Saving the current Playlist.
 */
public class Radio254399_PlaylistManager extends IntentService {

    // Actions
    public static final String ACTION_LOAD = "net.mivorio.dev260045.app406724.Radio254399.PlaylistManager.action.LOAD";
    /**
     * An expand takes its base playlist from lastPlaylist, not from the intent, so a successful
     * load must come first.
     */
    public static final String ACTION_EXPAND = "net.mivorio.dev260045.app406724.Radio254399.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "net.mivorio.dev260045.app406724.Radio254399.PlaylistManager.action.SAVE";
    /**
     * This action is acted on in onStartCommand rather than in the queued handler, so it takes
     * effect while another request is still running.
     */
    public static final String ACTION_CANCEL = "net.mivorio.dev260045.app406724.Radio254399.PlaylistManager.action.CANCEL";
    // Broadcasts
    // A notification of an error when loading, expanding and saving a Playlist.
    public static final String BROADCAST_ERROR = "net.mivorio.dev260045.app406724.Radio254399.PlaylistManager.broadcast.ERROR";
    // A notification that a Playlist has been loaded.
    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app406724.Radio254399.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // A notification that a Playlist had not been loaded.
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app406724.Radio254399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // A notification that a Playlist has been expanded.
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app406724.Radio254399.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // A notification that a Playlist has been saved.
    public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app406724.Radio254399.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Extra data for actions and broadcasts, Playlist not included

    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME";
    /**
     * These resource ids name string arrays; onHandleIntent reads each with a default of 0 when
     * the extra is absent.
     */
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less turns the age check off, as buildLoadIntent does. When the extra is
     * absent, onHandleIntent uses 86400000 ms, which is one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * This flag is honoured only when EXTRA_FILENAME is also non-null and non-empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries a PlaylistStatus constant name, as produced by name(), for receivers to parse.
     */
    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Names the preferences file that holds the persisted status, so readStatus works from any
     * ContextWrapper, even after the service has stopped.
     */
    public static final String PLAYLIST_MANAGER_PREFS = "net.mivorio.dev260045.app406724.Radio254399.PlaylistManager";
    /**
     * Its value is a PlaylistStatus name, written by setStatus and parsed by readStatus.
     */
    public static final String PREF_STATUS = "STATUS";

    /**
     * Both fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Reused for both loading and saving, so it holds whichever of the two ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    // Used to prevent actions from being executed after a request to cancel them.
    private volatile boolean cancelled;
    // The current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The Playlist created during the most recently successful loading and expanding
    private static Playlist lastPlaylist;
    // Broadcast manager
    private LocalBroadcastManager broadcaster;

    /**
     * The string passed to super names the worker thread.
     */
    public Radio254399_PlaylistManager() {
        super("Radio254399_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so broadcaster is set by the time any broadcast
        // is sent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is running or pending is marked cancelled, unless the status is SAVING,
        // when the loader field holds the one created for the save.
        if ((status != PlaylistStatus.SAVING) && (null != loader) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader
                    .LoaderState.CANCELLED;
        }
        // Tell the expander to stop what it is doing.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Sets a max age of 0, so the loaded file is accepted whatever its timestamp.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio254399_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the prefix shared by the ACTION and BROADCAST strings; the EXTRA strings use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app406724.Radio254399.PlaylistManager.";
    }

    // Load the Playlist from a file. The Playlist in the file must be newer than
    // the maximum age value in milliseconds, unless the maximum age is not positive.
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // Returns null when cancelled, stale, missing or unreadable, and the status records which.
        Playlist playlist = null;

        // A fresh loader replaces any earlier one, so a cancel from onStartCommand reaches the
        // current load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {

                // Time is taken before the load, so the load's own duration does not add to the
                // computed age.
                long now = System.currentTimeMillis();
                // Another thread may set the loader's state to CANCELLED during this call; the
                // check just below catches that.
                loader.load(this, filename);
                if (loader.isCancelled()) {
                    // Indicate the operation was cancelled.
                    return playlist;
                }

                if (!loader.hasFailed()) {
                    // Load the Playlist.
                    long age = now - loader.timestamp;
                    // Example: with maxAge 86400000 and a file timestamp 90000000 ms before now,
                    // age exceeds the maximum and the result is STALE. A future timestamp gives a
                    // negative age, which is also STALE. A maxAge of 0 skips the test.
                    if ((maxAgeMilliseconds > 0) &&
                            ((age < 0) || (age > maxAgeMilliseconds))) {
                        // Playlist was too old.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Load the Playlist from storage local to the app.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Pull the status out of our own preferences data.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result;
        result = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, 0);
        if ((settings != null) && settings.contains(PREF_STATUS)) {
            // The default passed to getString is unused here, because contains() has already
            // confirmed the key. A stored name that matches no PlaylistStatus constant makes
            // valueOf throw IllegalArgumentException.
            result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    // Notifies receivers of an error, providing the current status as extra data.
    private void broadcastError(String filename, String playlistId) {
        // The status comes from the field, so callers must call setStatus before this method for
        // the broadcast to carry the right reason.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    // Change status of the PlaylistManager.
    private void setStatus(PlaylistStatus status) {
        // Updates the field first, so the worker sees the new value at once. It then persists the
        // value with a synchronous commit on the calling thread.
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS, 0);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(PREF_STATUS, status.name());
                settingsEditor.commit();
            }
        }

    }

    /**
     * This accessor and the setter below let other components read or seed the playlist that
     * expand and save work on.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, not the field. A status left at SAVING, LOADING or
     * EXPANDING by a service that stopped mid-task still reads as busy until a later step
     * overwrites it.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result;
        PlaylistStatus status = readStatus(context);
        result = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result;
        PlaylistStatus status = readStatus(context);
        result = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    // Save the Playlist to a file.
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // Playlist is available. Save it.
            setStatus(PlaylistStatus.SAVING);
            // Replaces loader with one that wraps the playlist. This is why onDestroy leaves the
            // loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is recorded before the broadcast, so receivers that check the status see
                // the final value.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                // Returning here skips the error path below, which is reached only on invalid
                // input or an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            if (ACTION_LOAD.equals(action)) {
                // Attempt to load the Playlist
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    // Load the Playlist from storage local to the app.
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // The result is dropped if any cancel signal is seen: the service flag, the
                    // loader's state, or the expander's state.
                    if (!cancelled && ((null == loader) || !loader.isCancelled()) &&
                            ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Advertise the successful load to potential listeners
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // lastPlaylist is set before AudioService is told and before the
                                // broadcast, so anyone calling getLastPlaylist in response sees
                                // the new playlist.
                                lastPlaylist = playlist;
                                AudioService.onPlaylistLoaded(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status says why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Overwrites the status that loadPlaylist set, so the error broadcast
                        // carries CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the previously loaded Playlist
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist;
                // Copied into a local so that a concurrent setLastPlaylist cannot change the base
                // playlist partway through the expansion.
                final Playlist basePlaylist = lastPlaylist;
                if (basePlaylist != null) {
                    String playlistId = basePlaylist.id;
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty filename turns saving off.
                    boolean saveAfterExpanding = (filename != null) && !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // cancelled is only ever set to true, so once a cancel arrives, every later
                    // load and expand handled by this service instance ends in its cancelled
                    // branch.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        playlist = null;
                        // Returns before the expander checks below, so only this branch's status
                        // and broadcast are sent.
                        return;
                    } else {
                        if (basePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {

                                // Expander inner class of Playlist expands a Playlist
                                // using data sent along in the intent and stored in resources.
                                expander = new Playlist.PlaylistExpander(basePlaylist.id,
                                        basePlaylist.title);
                                if (expander != null) {

                                    // Read the track data arrays from the resources.
                                    String[] files = resources.getStringArray(filesResID);
                                    String[] titles = resources.getStringArray(titlesResID);
                                    String[] descriptions = resources.getStringArray(descriptionsResID);
                                    String[] trackTypes = resources.getStringArray(trackTypesResID);
                                    // Metadata is copied from the base playlist, so the expanded
                                    // playlist keeps its title, genre, description and image.
                                    expander.title = basePlaylist.title;
                                    expander.genre = basePlaylist.genre;
                                    expander.description = basePlaylist.description;
                                    expander.imageUrl = basePlaylist.imageUrl;
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // The cancel check comes before the success check, so a playlist built after a
                    // cancel is discarded, not published.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Advertise the successful expansion to potential listeners
                        setStatus(PlaylistStatus.EXPANDED);
                        // Unlike the load path, AudioService is told before lastPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker thread before the next request, so the
                        // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                    }
                } else {
                    // With no earlier successful load, lastPlaylist is null and the expand fails
                    // at once.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded even if lastPlaylist is null; savePlaylist then changes it to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier request.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Sets the loader's state directly; loadPlaylist reads it through isCancelled
                    // once load returns.
                    loader.state = Playlist.PlaylistLoader
                            .LoaderState.CANCELLED;
                }
                // Tell the expander to stop what it is doing.
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the loader and expander
                // cancellation.
                stopSelf();
            }
        }
        // super still queues the cancel intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startid);
    }

}
