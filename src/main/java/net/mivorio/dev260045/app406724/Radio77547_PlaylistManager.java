/*
 * An IntentService that runs playlist work on its worker thread: it loads a playlist from a file,
 * expands the current playlist with tracks taken from string-array resources, and saves it. Each
 * step records a status both in a volatile field and in a private shared preference, so other
 * components can poll it through readStatus and the static isX helpers. Results go out as local
 * broadcasts carrying the filename, the playlist id or the status name. A loaded or expanded
 * playlist is kept in a static field and handed to AudioService. A CANCEL intent is caught in
 * onStartCommand on the main thread, which sets a flag and cancels the active loader or expander.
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

public class Radio77547_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below starts with this prefix; the extra keys use a
     * different one and do not.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app406724.Radio77547.PlaylistManager.";

    /**
     * The LOAD, EXPAND and SAVE actions run in order on the worker thread in onHandleIntent;
     * CANCEL is acted on in onStartCommand.
     */
    private static final String LOAD = "net.mivorio.dev260045.app406724.Radio77547.PlaylistManager.action.LOAD";
    private static final String EXPAND = "net.mivorio.dev260045.app406724.Radio77547.PlaylistManager.action.EXPAND";
    private static final String SAVE = "net.mivorio.dev260045.app406724.Radio77547.PlaylistManager.action.SAVE";
    private static final String CANCEL = "net.mivorio.dev260045.app406724.Radio77547.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String PLAYLIST_LOADED = "net.mivorio.dev260045.app406724.Radio77547.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app406724.Radio77547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "net.mivorio.dev260045.app406724.Radio77547.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "net.mivorio.dev260045.app406724.Radio77547.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent for an empty filename, for cancellation and for expand or save failures; it always
     * carries STATUS_EXTRA with the status name.
     */
    private static final String PLAYLIST_ERROR = "net.mivorio.dev260045.app406724.Radio77547.PlaylistManager.broadcast.ERROR";

    private static final String FILENAME_EXTRA = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME";
    /**
     * buildLoadIntent sets this to 0, which disables the age check; when the extra is absent,
     * onHandleIntent uses 86400000 ms, one day.
     */
    private static final String MAX_AGE_MILLISECS_EXTRA = "net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA = "net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_EXTRA = "net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID_EXTRA = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Holds PlaylistStatus.name() in the shared preference that setStatus writes and readStatus
     * reads.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance for as long as the process lives; LOAD, EXPAND
     * and setCurrentPlaylist write it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set on the main thread by onStartCommand and never cleared, so every later LOAD or EXPAND
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced on the worker thread and cancelled from the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio77547_PlaylistManager() {
        super("Radio77547_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns an Intent that starts this service to load a playlist.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        final Intent result = new Intent(LOAD, null, context, Radio77547_PlaylistManager.class);
        result.putExtra(FILENAME_EXTRA, filename);
        // Zero makes loadPlaylist skip the staleness check, so an old file still loads.
        result.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Gets the specified playlist from a file.
     * @param maxAge max age in millisecs or zero for no restriction.
     * @return the playlist loaded from file, or null
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAge) {

        // Stored in the field before load starts so that a CANCEL arriving mid-load can mark this
        // same loader.
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the
                // request.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel or parse failure result stays null; on cancel the status is left as
                // the caller set it, a failure sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // A timestamp in the future gives a negative age and also counts as stale; for
                    // example, maxAge 86400000 with timestamp 1000 and now 90000000 gives age
                    // 89999000, which is over the limit, so the result is STALE and null.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the same preference file that setStatus writes, so the two name strings must stay
     * equal; with no stored key it returns UNKNOWN, and valueOf throws if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(
                "net.mivorio.dev260045.app406724" + "."
                        + "Radio77547" + "."
                        + "PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * STATUS_EXTRA is taken from the status field, so callers set the status before calling this.
     */
    private void broadcastError(final String filename, final String currentPlaylistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        if (currentPlaylistId != null) broadcastIntent.putExtra(PLAYLIST_EXTRA, currentPlaylistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Lets other code install the playlist that later EXPAND and SAVE intents work on.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Radio77547_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves the given playlist into a file.
     */
    private void savePlaylist(final Playlist currentPlaylist,
                              final String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (currentPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a save loader; onDestroy leaves it running while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(currentPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the arguments were invalid or save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Saves status in a shared preference so that it is readable by other components
     */
    private void setStatus(final PlaylistStatus status) {
        // commit writes synchronously on the worker thread, so the stored status is updated before
        // the next step runs.
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(
                "net.mivorio.dev260045.app406724" + "."
                        + "Radio77547" + "."
                        + "PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(KEY_STATUS, status.name());
                ed.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored preference, not the field, so they work from any component
     * without a reference to the service.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, since every branch of onHandleIntent broadcasts
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled when the service is destroyed; other loader work is
        // marked CANCELLED through its state field.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                // LOADING is stored before validation, so pollers see the attempt even when it
                // fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
                // An empty or missing filename fails with ERROR_LOADING without touching the
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading and takes precedence over any loaded
                // result.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status tells why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                    broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before AudioService is told and before the
                    // broadcast, so receivers calling getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    AudioService.onPlaylistLoaded(playlist);
                    broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcastIntent.putExtra(PLAYLIST_EXTRA, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the static field, so a concurrent setCurrentPlaylist does not
                // change the playlist being expanded.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {

                    // The playlist id goes into the error broadcasts below as PLAYLIST_EXTRA.
                    final String baseUrl = playlist.id;
                    // The caller must supply all four resource ids; 0 is not a valid resource id,
                    // and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // A null or empty filename disables saving.
                    final boolean saving = filename != null && !"".equals(filename)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    // This local shadows the static field; the static is written explicitly
                    // through the class name further down.
                    Playlist currentPlaylist = null;
                    // A CANCEL that arrived before expansion started stops here without creating
                    // an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The new expander takes the source playlist's id and title, and
                                // its author, description, link and image URL are copied below.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descsResId);
                                    final String[] types = res.getStringArray(typesResId);
                                    expander.author = playlist.author;
                                    expander.description = playlist.description;
                                    expander.link = playlist.link;
                                    expander.imageUrl = playlist.imageUrl;
                                    currentPlaylist = expander.expand(files, titles, descriptions, types).build();
                                } else {
                                    currentPlaylist = null;
                                }
                            } else {
                                currentPlaylist = null;
                            }
                        }
                    }

                    // A cancel during expansion wins over any playlist the expander returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseUrl);
                    } else if (currentPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the static field is updated and the
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (currentPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio77547_PlaylistManager.currentPlaylist = currentPlaylist;
                            broadcastIntent.putExtra(PLAYLIST_EXTRA, currentPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expanded broadcast, so status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saving) {
                            savePlaylist(currentPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseUrl);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and reports ERROR_SAVING when no playlist is
                // current.
                savePlaylist(currentPlaylist,
                             intent.getStringExtra(FILENAME_EXTRA));
            } else if (CANCEL.equals(action)) {
                // handled in onStartCommand below
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                // This runs on the main thread as soon as the intent arrives, whereas
                // onHandleIntent would reach CANCEL only after the queued work finished.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf makes the service stop once the worker has finished, and onDestroy then
                // cancels anything still pending.
                stopSelf();
            }
        }
        // super still queues the CANCEL intent, which onHandleIntent receives and ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
