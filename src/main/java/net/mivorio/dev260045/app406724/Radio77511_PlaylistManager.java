/*
 * Runs playlist load, expand and save requests one at a time on a background worker, reports each
 * outcome through local broadcasts, and records progress as a status kept both in a field and in
 * private shared preferences. A load reads a named file, rejects it when its timestamp falls
 * outside the allowed age, and publishes the result as the static loaded playlist. An expand
 * builds a fuller playlist from that loaded playlist plus four string-array resources, so it needs
 * a prior successful load, and it may save the result afterwards. Cancel requests are caught in
 * onStartCommand, which marks the active loader or expander as cancelled and stops the service.
 * Other components read progress through the static status helpers, which read the persisted
 * value, so every change goes through setStatus.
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

public class Radio77511_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name shares the prefix from getActionPrefix, while the extras use
     * a separate fixed prefix, so receivers must filter on these exact constants.
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String PREF_STATUS = "STATUS";
    static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE = "net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand and read by the worker in onHandleIntent, hence volatile; it is
     * never reset, so once set it affects every request this instance handles afterwards.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever expander or loader is currently active so that onStartCommand and onDestroy
     * can cancel it from outside the worker.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistStorage;
    /**
     * Mirrors the last value written by setStatus; broadcastError reads this field, so callers set
     * the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives any single service instance and is the input for the next
     * expand or save request.
     */
    private static Playlist loadedPlaylist;

    public Radio77511_PlaylistManager() {
        super("Radio77511_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
     * for a positive age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio77511_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app406724.Radio77511.PlaylistManager.";
    }

    /**
     * Returns the playlist only when the load succeeds and is fresh, and sets FRESH in that case.
     * Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING. A cancel that does not
     * also fail leaves the status unchanged (LOADING).
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        playlistStorage = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        PlaylistStatus playlistStatus = null;

        if (playlistStorage != null) {
            try {
                long now = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
                    if (playlistStorage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Age is measured from the time just before load started. For example, with a
                // one-day limit of 86400000 and a file stamped two days earlier, fileAge is
                // 172800000, so the result is STALE. A timestamp in the future gives a negative
                // age and is also STALE.
                long fileAge = now - playlistStorage.timestamp;
                if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistStorage.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                return playlist;
            } catch (FileNotFoundException e) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playlistStatus);
        }
        return playlist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * The stored string must be the name of a PlaylistStatus constant, because valueOf throws on
     * any other value. UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = contextWrapper.getSharedPreferences("net.mivorio.dev260045.app406724.Radio77511.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(Radio77511_PlaylistManager.PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(Radio77511_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The error broadcast carries the current status name as its reason, plus whichever of
     * filename and playlist id are known; null ones are left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio77511_PlaylistManager.EXTRA_STATUS, status.name());
        if ( filename != null ) {
            intent.putExtra(Radio77511_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if ( playlistId != null ) {
            intent.putExtra(Radio77511_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Both checks read the persisted status, so they reflect the last setStatus call from any
     * service instance, not only a running one.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        if ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ) {
            return true;
        }

        return false;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        if ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ) {
            return true;
        }

        return false;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the write is not marked cancelled; a pending
        // or running load is marked cancelled. The expander is cancelled in every case.
        if ( status != PlaylistStatus.SAVING ) {
            if (playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ( playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Resources res;
        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();
            // Requests arrive here one at a time on the worker thread, in the order they were
            // started.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                // An absent or empty filename skips loading and is reported as ERROR_LOADING
                // through the error broadcast, not as PLAYLIST_NOT_LOADED.
                if ( filename != null && ! "".equals(filename) ) {
                    playlist = loadPlaylist(filename, maxAge);
                    // A cancel counts if it reached the service flag, the loader or the expander,
                    // each of which onStartCommand may set while the load runs.
                    if ( ! cancelled && ( playlistStorage == null || ! playlistStorage.isCancelled()) && ( playlistExpander == null || ! playlistExpander.isCancelled()) ) {
                        if ( playlist != null ) {
                            final Intent notifyIntent = new Intent();
                            notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist and AudioService are updated before the
                            // broadcast so that receivers calling getLoadedPlaylist see the new
                            // playlist.
                            loadedPlaylist = playlist;
                            AudioService.onPlaylistLoaded(playlist);
                            notifyIntent.putExtra(EXTRA_FILENAME, filename);
                            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(notifyIntent);
                        } else {
                            final Intent notifyIntent = new Intent();
                            notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                            notifyIntent.putExtra(EXTRA_STATUS, status.name());
                            notifyIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notifyIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the playlist left by the last successful load or
                // expand; with none, the request fails with ERROR_EXPANDING and no id.
                playlist = loadedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each resource id defaults to 0 when the extra is missing, so callers must
                    // supply all four for getStringArray to find real arrays.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving requires both the flag and a non-null, non-empty filename.
                    boolean saveAfterExpand = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    String[] urls;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;

                    // Checked before any work so that a cancel received earlier ends the request
                    // without building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null && (res = getResources()) != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            urls = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);

                            // The new expander copies the metadata of the source playlist so that
                            // the expanded result keeps its description, image, author and link.
                            playlistExpander.description = playlist.description;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.author = playlist.author;
                            playlistExpander.link = playlist.link;
                            expandedPlaylist = playlistExpander.expand(urls, titles, descriptions, trackTypes).build();
                        }
                    }

                    // The expander may be cancelled from onStartCommand while expand runs, so this
                    // is checked again after the build, before the result is published.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent notifyIntent = new Intent();
                            notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later save or
                            // expand works on the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(notifyIntent);
                        }
                        // A save here moves the status on from EXPANDED to SAVING and then to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is currently loaded; with none, or with no filename,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Any failure path, whether an invalid argument or an IOException, falls through to
     * ERROR_SAVING and an error broadcast that carries the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ( playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing playlistStorage with a loader wrapping this playlist lets onDestroy see
            // the active storage while the status is SAVING.
            playlistStorage = new Playlist.PlaylistLoader(playlist);

            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notifyIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here so they take effect before queued work runs
        if (intent != null) {
            final String action = intent.getAction();
            // This runs before the intent is queued for onHandleIntent, so flags set here are
            // visible to any request already being handled.
            if (Radio77511_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if ( playlistStorage != null ) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ( playlistExpander != null ) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent treats ACTION_CANCEL
        // as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously, so once this returns the static getStatus helpers in other
     * components read the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences("net.mivorio.dev260045.app406724.Radio77511.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(Radio77511_PlaylistManager.PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
}
