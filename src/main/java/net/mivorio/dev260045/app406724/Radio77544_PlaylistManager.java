/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job by action strings built from getActionPrefix. Each outcome goes out as a local
 * broadcast whose action ends in PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED,
 * PLAYLIST_SAVED or ERROR. A loaded or expanded playlist is kept in a static field, so EXPAND
 * works on what an earlier LOAD or EXPAND stored there, and SAVE writes it out. Progress is
 * mirrored into a SharedPreferences STATUS string, which other components read through the static
 * helpers. CANCEL is handled in onStartCommand on the main thread, where it sets volatile flags
 * that the worker checks between steps.
 */
package net.mivorio.dev260045.app406724;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio77544_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance between requests. It stays null until a
     * load succeeds; LOAD and EXPAND write it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread replaces it on each load or save, while onStartCommand
     * and onDestroy read it and mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;
    
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Set by a CANCEL intent on the main thread. The worker reads it after a load finishes and
     * before an expansion starts.
     */
    private volatile boolean cancelled;
    
    /**
     * In-memory copy of the status; setStatus also persists it. broadcastError puts this field's
     * name into its intent, so callers set the status first.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio77544_PlaylistManager() {
        super("Radio77544_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app406724.Radio77544.PlaylistManager.";
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is. A LOAD intent without
     * this extra falls back to 86400000 ms, which is one day.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                ctx, Radio77544_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)(0));
        return intent;
    }

    /**
     * A null filename or id is left out of the intent rather than sent as an empty extra, so
     * receivers should test with hasExtra.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel the
     * status stays as the caller left it (LOADING); a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // The time is taken before load runs, so the load's own duration does not add to
                // the file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !(playlistLoader.hasFailed())) {
                    // Example: with a max age of 86400000, a timestamp 1000 ms before now gives a
                    // delta of 1000, which is FRESH. A timestamp 1000 ms in the future gives
                    // -1000, which is STALE.
                    final long delta = now - playlistLoader.timestamp;
                    // with a positive max age, a negative age or one above the max age makes the playlist stale
                    if (maxAgeMilliSecs <= 0 || (delta >= 0 && delta <= maxAgeMilliSecs)) {
                        // The playlist is built only on the fresh path; the STALE and failure
                        // paths return null.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and goes straight to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                // The early return keeps a successful save from also reaching the error status and
                // broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId,
                                    int trackTypesResId) {
        Playlist expandedPlaylist = null;
        if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
                // The expander starts with the source's id and title, then takes its options,
                // settings, attributes and metadata, so the result keeps them and only the tracks
                // come from resources.
                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (playlistExpander != null) {
                    // Each id must name a string array resource. The EXPAND handler passes 0 for
                    // any resource-id extra that is missing.
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    playlistExpander.options = playlist.options;
                    playlistExpander.settings = playlist.settings;
                    playlistExpander.attributes = playlist.attributes;
                    playlistExpander.metadata = playlist.metadata;
                    expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        return expandedPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component of
     * the app, even with no service running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously on the worker thread, so a getStatus call made right after
        // returning sees the new value.
        SharedPreferences sp = getSharedPreferences("net.mivorio.dev260045.app406724.Radio77544.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences("net.mivorio.dev260045.app406724.Radio77544.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // UNKNOWN is used when the key is absent. valueOf throws if the stored string is not
            // an enum name; setStatus writes only names.
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it is set here, before any intent reaches
        // onHandleIntent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running loader is left alone during SAVING so a write in progress is not cut off. An
        // active expander is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is persisted before the extras are read, so callers of
                // isLoadingOrExpanding see it as soon as the job starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME");
                final long maxAgeMilliSecs = intent.getLongExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Any one of the three signals counts as cancellation: the service flag, the
                    // loader state, or the expander state. On cancellation the else branch sends
                    // CANCELLED_LOADING.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        // A null playlist here falls through to the PLAYLIST_NOT_LOADED broadcast
                        // below.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is set before AudioService is told and before
                                // the broadcast goes out, so receivers that call
                                // getCurrentPlaylist get the new playlist.
                                setCurrentPlaylist(playlist);
                                AudioService.onPlaylistLoaded(playlist);
                                intent2.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", filename);
                                intent2.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(intent2);
                            }
                            return;
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // Not cancelled and no playlist. STATUS tells receivers why: STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    Intent intent2 = new Intent();
                    intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS", status.name());
                    intent2.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent2);
                    return;
                } else {
                    // A missing or empty filename sends no load attempt and no NOT_LOADED
                    // broadcast, only ERROR_LOADING through broadcastError.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                broadcastError(filename, null);
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist already stored by a LOAD; without one, the code at
                // the end of this branch reports ERROR_EXPANDING with no filename or id.
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    // The id is kept here because the static playlist is replaced by the expanded
                    // one on success.
                    String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String savedToFilename = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME");
                    // A missing or empty filename disables saving.
                    final boolean saveAfterExpansion =
                            savedToFilename != null && !"".equals(savedToFilename) && intent.getBooleanExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    final Intent intent2 = new Intent();
                    // a cancelled expansion reports the cancellation and stops here
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }

                    // Cancellation found after expand returns discards any result and reports the
                    // id of the original playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // EXPANDED is set first; a following save then moves the status through
                        // SAVING to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            intent2.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers hear of the
                        // expansion before the file is written.
                        if (saveAfterExpansion) {
                            savePlaylist(expandedPlaylist, savedToFilename);
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } 
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again. A null current playlist or a missing filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME"));
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is done in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is caught here because onHandleIntent would reach it only after the current
            // job ended. The intent still goes to super and is queued, and onHandleIntent ignores
            // it.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancellation of
                // an active loader or expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
