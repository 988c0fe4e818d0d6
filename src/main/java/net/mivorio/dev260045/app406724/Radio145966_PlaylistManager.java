/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving a playlist. Each step writes a
 * PlaylistStatus both to a field and to private SharedPreferences, so the static getters can
 * report progress to other components even after this service instance is gone. Results go to
 * AudioService, into the static currentPlaylist, and out as local broadcasts whose extras reuse
 * the EXTRA_ keys. A CANCEL intent is handled in onStartCommand on the main thread, so it can
 * interrupt work that onHandleIntent is running and cannot wait in the intent queue.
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

public class Radio145966_PlaylistManager extends IntentService {

    /**
     * The returned prefix ends with a dot, so appending "action.LOAD" to it gives exactly
     * ACTION_LOAD.
     */
    public static  String getActionPrefix() {
        return "net.mivorio.dev260045.app406724.Radio145966"+".PlaylistManager.";
    }

    /**
     * These keys serve both incoming request intents and outgoing broadcasts, for example FILENAME
     * and STATUS. Unlike the action and broadcast names, EXTRA_PREFIX has no "Radio145966"
     * segment.
     */
    public static final String
            EXTRA_PREFIX = "net.mivorio.dev260045.app406724"+".PlaylistManager.extra",
            EXTRA_FILENAME = EXTRA_PREFIX+".FILENAME",
            EXTRA_FILES_RES_ID = EXTRA_PREFIX+".FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX+".TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+".DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+".TRACK_TYPES_RES_ID",
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX+".PLAYLIST_ID",
            EXTRA_STATUS = EXTRA_PREFIX+".STATUS",
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+".SAVE_AFTER_EXPANDING",
            EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+".MAX_AGE_MILLISECS";

    /**
     * These are private, so createLoadIntent is the only request builder in this class.
     */
    private static final String
            ACTION_PREFIX = "net.mivorio.dev260045.app406724.Radio145966"+".PlaylistManager",
            ACTION_LOAD = ACTION_PREFIX+".action.LOAD",
            ACTION_CANCEL = ACTION_PREFIX+".action.CANCEL",
            ACTION_SAVE = ACTION_PREFIX+".action.SAVE",
            ACTION_EXPAND = ACTION_PREFIX+".action.EXPAND";

    /**
     * Receivers must register through LocalBroadcastManager to get these, because every send here
     * goes through it.
     */
    static final String
            BROADCAST_PREFIX = "net.mivorio.dev260045.app406724.Radio145966"+".PlaylistManager.broadcast",
            BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+".PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+".PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+".PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+".PLAYLIST_SAVED",
            BROADCAST_ERROR = BROADCAST_PREFIX+".ERROR";

    /**
     * The preferences file holds one key, "STATUS", written by setStatus and read by getStatus.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME ="net.mivorio.dev260045.app406724.Radio145966.PlaylistManager";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing here resets it to false.
     */
    private volatile boolean cancelled;
    /**
     * The broadcasts read this field for EXTRA_STATUS, so setStatus must run before the broadcast
     * that reports the outcome.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives the service instance and can be read through getCurrentPlaylist. It is
     * written on the worker thread and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * A new loader is created for each load and each save, so onDestroy and onStartCommand always
     * act on the most recent one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager localBroadcastManager;

    public Radio145966_PlaylistManager() {
        super("Radio145966_PlaylistManager");
    }

    /**
     * Reads the persisted status, so the answer reflects the last value any instance wrote, even
     * after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status==PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age. Without this extra,
     * onHandleIntent would use a default of 86400000 ms, which is one day.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(Radio145966_PlaylistManager.ACTION_LOAD,null,context,Radio145966_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return intent;
    }

    /**
     * Falls back to UNKNOWN when the key was never written. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,Context.MODE_PRIVATE);
        if (prefs!=null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The field is set first, and commit writes synchronously, so a status read through getStatus
     * straight after this call already shows the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper dereferences it without a null check.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel a running loader unless a save is in progress, and any running expander
        if (status!= PlaylistStatus.SAVING && loader!=null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled whatever the status, while the loader is spared during SAVING.
        if (expander!=null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any validation, so every exit path below overwrites
                // it.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);

                // A null or empty filename ends with ERROR_LOADING and an error broadcast carrying
                // no filename extra when it was null.
                if (playlistFilename==null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename,null);
                    return;

                } else {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

                    // Any cancel signal discards even a successful load, leaving currentPlaylist
                    // unchanged and reporting CANCELLED_LOADING.
                    if (!cancelled && (loader==null || !loader.isCancelled()) && (expander==null || !expander.isCancelled())) {
                        if (playlist!=null) {
                            // currentPlaylist is set before AudioService and the broadcast, so
                            // anything they trigger that calls getCurrentPlaylist sees the new
                            // playlist. The status stays FRESH.
                            currentPlaylist = playlist;
                            AudioService.onPlaylistLoaded(playlist);
                            broadcastPlaylistLoaded(playlistFilename,playlist);
                        } else {
                            // The broadcast carries whatever status loadPlaylist left: NOT_FOUND,
                            // STALE or ERROR_LOADING.
                            broadcastPlaylistNotLoaded(playlistFilename);
                        }

                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename,null);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes one snapshot of the static playlist, so a concurrent setCurrentPlaylist
                // does not change what is expanded.
                final Playlist originalPlaylist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (originalPlaylist!=null) {
                    playlistId = originalPlaylist.id;

                    // An absent extra yields 0, which is not a valid resource id, so
                    // getStringArray in expandPlaylist would throw Resources.NotFoundException.
                    final int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty filename skips the save.
                    boolean saveAfterExpanding = (playlistFilename != null && !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));

                    // Checked before expansion so a cancel that arrived first skips the resource
                    // reads entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,originalPlaylist.id);
                        return;
                    } else expandedPlaylist = expandPlaylist(originalPlaylist,trackFilesResId,trackTitlesResId,trackDescriptionsResId,trackTypesResId);


                    // After expansion only the expander's own cancel state is checked, and a
                    // cancelled expansion leaves currentPlaylist as the original.
                    if (expander!=null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);

                    } else {
                        if (expandedPlaylist!=null) {
                            // EXPANDED is set before a possible save, and savePlaylist then
                            // replaces it with SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist, before currentPlaylist is
                            // replaced.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist!=null) {
                                currentPlaylist = expandedPlaylist;
                                broadcastPlaylistExpanded(expandedPlaylist);
                            }

                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, playlistFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null,playlistId);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment. If it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, playlistFilename);

            } else if (ACTION_CANCEL.equals(action)) {
                /* cancellation is handled in onStartCommand */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null) {
            String action = intent.getAction();
            // This runs on the main thread even while onHandleIntent is busy, so the flag and the
            // cancel calls reach the running job at once. super.onStartCommand still queues the
            // intent, and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf leads to onDestroy, which repeats the cancellation for a loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before load starts so that a cancel from the main thread can reach
        // this loader while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader!=null) {
            try {
                // Age is measured from the start of the load. Example: saved at 1000, now 5000,
                // max 3000 gives age 4000, which is STALE. A negative age (timestamp after
                // now) is also STALE unless the max age is 0 or less.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);

                // A cancelled load leaves the status at LOADING and a failed load sets
                // ERROR_LOADING; both return null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;

                    // a non-positive maximum age accepts a cached playlist of any age
                    if (maxAgeMillisecs<=0L || ((age>=0L && age<=maxAgeMillisecs))) {
                        // The playlist is built only when it is fresh enough. A stale one is not
                        // returned, so the caller broadcasts NOT_LOADED with status STALE.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else setStatus(PlaylistStatus.STALE);
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException notFoundX) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioX) {
                ioX.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // A null playlist or a null or empty filename is rejected before any loader is created.
        if (playlist==null || playlistFilename==null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename,null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The save reuses the loader field, and while the status is SAVING, onDestroy leaves this
        // loader alone.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader!=null) {
            try {
                loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                // SAVED is set before broadcasting so that status readers agree with the
                // broadcast.
                broadcastPlaylistSaved(playlistFilename);

            } catch (IOException ioX) {
                ioX.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename,null);
            }
        }
    }



    /**
     * The four arrays are passed to the expander in one call along with the original playlist's
     * id, title, description, image URL, author and link. Returns null only when getResources
     * returns null.
     */
    private Playlist expandPlaylist(Playlist originalPlaylist, int trackFilesArrayResId, int trackTitlesArrayResId, int descriptionsArrayResId, int trackTypesArrayResId) {
        Playlist expandedPlaylist = null;
        Resources res = getResources();
        if (res!=null) {
            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
            if (expander !=null) {
                final String[] trackFiles = res.getStringArray(trackFilesArrayResId);
                final String[] trackTitles = res.getStringArray(trackTitlesArrayResId);
                final String[] trackDescriptions = res.getStringArray(descriptionsArrayResId);
                final String[] trackTypes = res.getStringArray(trackTypesArrayResId);
                expander.description = originalPlaylist.description;
                expander.imageUrl = originalPlaylist.imageUrl;
                expander.author = originalPlaylist.author;
                expander.link = originalPlaylist.link;

                expandedPlaylist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
            }
        }
        return expandedPlaylist;
    }

    /**
     * The status extra comes from the field, so callers set the failure status first. Filename and
     * id are added only when non-null, and receivers must allow for either to be missing.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,status.name());
        if (playlistFilename!=null) {
            intent.putExtra(EXTRA_FILENAME,playlistFilename);
        }
        if (playlistId!=null) {
            intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,playlistFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries only the id. Receivers fetch the expanded playlist through getCurrentPlaylist, which
     * is already updated when this is sent.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after currentPlaylist is set, so the id matches getCurrentPlaylist at send time.
     */
    private void broadcastPlaylistLoaded(String playlistFilename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,playlistFilename);
        intent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra tells receivers why nothing loaded: NOT_FOUND, STALE or ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,status.name());
        intent.putExtra(EXTRA_FILENAME,playlistFilename);
        localBroadcastManager.sendBroadcast(intent);
    }
}
