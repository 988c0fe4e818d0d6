/*
 * Background service that loads, expands and saves a playlist on IntentService's single worker
 * thread, one queued intent at a time. A load reads a cached playlist through PlaylistLoader,
 * checks its age, and publishes it as the shared static current playlist. An expand builds a new
 * playlist from that current one plus string-array resources through PlaylistExpander, and can
 * then save it. A save writes the current playlist to a file. Each step records its PlaylistStatus
 * in SharedPreferences so static helpers can query progress without an instance, and outcomes are
 * announced through local broadcasts; cancellation arrives through onStartCommand on the main
 * thread.
 */
package net.mivorio.dev260045.app406724;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app406724.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app406724.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one after another, so load, expand and save never overlap within one
 * instance; status and currentPlaylist describe the last one handled.
 */
public class Radio77536_PlaylistManager extends IntentService {
    // IntentService can perform, e.g. ACTION_LOAD
	public static final String ACTION_LOAD = "net.mivorio.dev260045.app406724.Radio77536.PlaylistManager.action.LOAD";
	/**
	 * Each action is handled in onHandleIntent; CANCEL is instead acted on in onStartCommand
	 * before the intent is queued.
	 */
	public static final String ACTION_EXPAND = "net.mivorio.dev260045.app406724.Radio77536.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "net.mivorio.dev260045.app406724.Radio77536.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "net.mivorio.dev260045.app406724.Radio77536.PlaylistManager.action.CANCEL";

    // Broadcasts notifications
    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app406724.Radio77536.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent with EXTRA_STATUS and EXTRA_FILENAME so receivers can tell a missing file (NOT_FOUND)
     * from a stale or unreadable cache.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app406724.Radio77536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app406724.Radio77536.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app406724.Radio77536.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Broadcasts notifications
    public static final String BROADCAST_ERROR = "net.mivorio.dev260045.app406724.Radio77536.PlaylistManager.broadcast.ERROR";

    // Extra data names passed in Intents
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME";
    /**
     * Long maximum cache age in milliseconds; when the extra is absent onHandleIntent falls back
     * to one day, 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final String EXTRA_MAX_AGE = "net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Extra data names passed in Intents
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID";

    // Extra data names passed in Intents
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_PLAYLIST = "net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries PlaylistStatus.name(); receivers can turn it back with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS";

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; mirrored into SharedPreferences by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and never reset in this class, so later load and expand intents
     * handled by the same instance stop at their cancellation checks.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist; a load sets it, an expand reads it as input and replaces it with the
     * result, a save writes it out.
     */
    private static Playlist currentPlaylist;

    /**
     * Obtained in onCreate; every broadcast goes only to receivers registered with this app's
     * LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds a load request whose maximum age is 0, which disables the staleness check in
     * loadPlaylist so any cached copy is accepted.
     */
    static Intent createLoadIntent(Context context, String cacheFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio77536_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, cacheFileName);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * The name given to super is used for the worker thread.
     */
    public Radio77536_PlaylistManager() {
        super("Radio77536_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get default instance of the broadcast manager
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    /**
     * The loader is cancelled only while the status is not SAVING, so a save in progress is left
     * to finish; the expander is cancelled regardless of status.
     */
    @Override
    public void onDestroy() {
        // Stop doing the current task if possible
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    // Cancels by setting the state directly, and only if the loader has not
                    // already finished.
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
    		if (expander.isRunning() || expander.isPending())
    			expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the intent on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load the playlist
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String cacheFileName = intent
                        .getStringExtra(EXTRA_FILENAME);
                // A request built by createLoadIntent carries 0 here, so only intents without the
                // extra get the one-day default.
                final long ageInMilliSeconds = intent.getLongExtra(
                        EXTRA_MAX_AGE, 24L * 60L * 60L * 1000L);

                // An absent or empty file name fails at once with ERROR_LOADING; when the name is
                // null the error broadcast carries no file-name extra.
                if (cacheFileName == null || "".equals(cacheFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(cacheFileName, null);
                    return;
                }

                // loadPlaylist sets its own outcome status (FRESH, STALE, NOT_FOUND or
                // ERROR_LOADING) and returns a playlist only on the path that ends in FRESH.
                Playlist playlist = loadPlaylist(cacheFileName, ageInMilliSeconds);

                // Cancellation is checked before the result, so a cancel that lands during loading
                // discards even a successfully loaded playlist; a cancelled expander from an
                // earlier expand in this instance also counts.
                if ((cancelled)
                        || ((loader != null)
                        && (loader.isCancelled()))
                        || ((expander != null) && (expander
                        .isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Broadcast cancellation notification
                    broadcastError(cacheFileName, null);
                    return;
                }

                if (playlist != null) {

                    if (playlist != null) {
                        // Broadcast success notification
                        Intent broadcastMsg = new Intent();
                        broadcastMsg.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);

                        // The playlist becomes shared and AudioService is told before the
                        // broadcast goes out, so receivers reacting to it can already read
                        // getCurrentPlaylist; the status stays FRESH.
                        currentPlaylist = playlist;
                        AudioService.onPlaylistLoaded(playlist);
                        broadcastMsg.putExtra(EXTRA_FILENAME, cacheFileName);
                        broadcastMsg.putExtra(EXTRA_PLAYLIST_ID,
                                currentPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastMsg);
                    }
                    return;
                }

                // Broadcast failure notification
                Intent broadcastMsg = new Intent();
                // Reached only when loadPlaylist returned null; the status it set travels in
                // EXTRA_STATUS.
                broadcastMsg
                        .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastMsg
                        .addCategory(Intent.CATEGORY_DEFAULT);
                broadcastMsg.putExtra(EXTRA_STATUS, status.name());
                broadcastMsg.putExtra(EXTRA_FILENAME, cacheFileName);
                broadcastManager.sendBroadcast(broadcastMsg);
                return;

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a current playlist from a prior load or setCurrentPlaylist;
                // without one the error broadcast carries only the status.
                Playlist inputPlaylist = currentPlaylist;

                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }

                String playlistId = inputPlaylist.id;

                // Each id names a string-array resource read below; an absent extra yields 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                        0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);

                // Example: a file name of "list.cache" without the save flag, or the flag with an
                // empty name, both leave savePlaylist false.
                final String saveFileName = intent
                        .getStringExtra(EXTRA_FILENAME);
                // A null or empty file name means no save.
                final boolean savePlaylist = (saveFileName != null) && !"".equals(saveFileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_PLAYLIST, false);

                Playlist outputPlaylist = null;

                if (cancelled) {
                    // Stop here: nothing is expanded once cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, inputPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {

                        // Stored in the field before expanding so onStartCommand and onDestroy can
                        // cancel it mid-run.
                        expander = new PlaylistExpander(
                                inputPlaylist.id,
                                inputPlaylist.title);
                        if (expander != null) {

                            String[] fileNames = resources
                                    .getStringArray(filesResId);
                            String[] titles = resources
                                    .getStringArray(titlesResId);
                            String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);

                            // Author, link, description and image URL are copied from the input
                            // playlist onto the expander before expand and build run; id and title
                            // were passed to its constructor.
                            PlaylistExpander tmpPlaylistExpander = expander;
                            tmpPlaylistExpander.author = inputPlaylist.author;
                            tmpPlaylistExpander.link = inputPlaylist.link;
                            tmpPlaylistExpander.description = inputPlaylist.description;
                            tmpPlaylistExpander.imageUrl = inputPlaylist.imageUrl;

                            outputPlaylist = tmpPlaylistExpander.expand(fileNames,
                                    titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Checked even when expand returned a playlist, so a cancel during expansion
                // discards the result and leaves currentPlaylist unchanged.
                if ((expander != null)
                        && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistId);
                    return;
                }

                if (outputPlaylist != null) {

                    // On success AudioService hears first, then currentPlaylist is replaced and
                    // the broadcast names its id.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(outputPlaylist);

                    if (outputPlaylist != null) {

                        // Broadcast success notification
                        Intent broadcastMsg = new Intent();
                        broadcastMsg
                                .setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastMsg
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = outputPlaylist;
                        broadcastMsg.putExtra(EXTRA_PLAYLIST_ID,
                                currentPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastMsg);
                    }

                    // Saving happens after the expanded broadcast on the same worker thread, and
                    // leaves the status as SAVED or ERROR_SAVING rather than EXPANDED.
                    if (savePlaylist) {
                        savePlaylist(outputPlaylist, saveFileName);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlistId);
                }

                return;

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist turns a null playlist or an
                // empty file name into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String saveFileName = intent
                        .getStringExtra(EXTRA_FILENAME);

                Playlist inputPlaylist = currentPlaylist;
                savePlaylist(inputPlaylist, saveFileName);
                return;

            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it joins the worker queue, so a
     * cancel reaches the running task instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
				// Flags the instance and both tasks, then asks the service to stop, which also
				// leads to onDestroy's cancellation.
				cancelled = true;

				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
            }
        }


        // The cancel intent is still passed to super, which queues it; onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Returns the shared prefix of the action and broadcast names; the extra names use a different
     * prefix without the Radio77536 part.
     */
    public static String getPackagePrefix() {
        return "net.mivorio.dev260045.app406724.Radio77536.PlaylistManager.";
    }

    /**
     * Updates the field and persists the name under STATUS; commit writes synchronously, so
     * readStatus in the same process sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences p = getSharedPreferences("net.mivorio.dev260045.app406724.Radio77536.PlaylistManager", 0);
        if (null != p) {
            SharedPreferences.Editor editor = p.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }

    }

    /**
     * Reads the persisted status, so it works from any context without a service instance; with no
     * stored value it reports UNKNOWN. A stored name that is no PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences p = ctx.getSharedPreferences("net.mivorio.dev260045.app406724.Radio77536.PlaylistManager", 0);
        if (null != p) {
            if (p.contains("STATUS")) {
                String statusName = p.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }


    /**
     * Creates a fresh loader in the shared field so cancellation can reach it, loads the cache
     * file, then rejects a cancelled or failed load and a stale one before building the playlist.
     */
    private Playlist loadPlaylist(String cacheFileName, long ageInMilliSeconds) {

        Playlist playlist = null;

        loader = new PlaylistLoader();
        if (loader != null) {
            try {

                long startTime = System.currentTimeMillis();

                loader.load(this, cacheFileName);

                if ((loader.isCancelled()) || (loader.hasFailed())) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Cache age is the time this call started minus the loader's timestamp. Example:
                // with a one-day limit, a timestamp 30 hours old gives 108,000,000 > 86,400,000
                // and STALE; a timestamp in the future gives a negative age, also STALE.
                long elapsedTimeMillis = startTime - loader.timestamp;

                // A limit of 0 or less skips both tests, so any age is accepted.
                if ((ageInMilliSeconds > 0)
                        && ((elapsedTimeMillis < 0)
                        || (elapsedTimeMillis > ageInMilliSeconds))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

            } catch (FileNotFoundException e) {
                // A missing cache file is reported as NOT_FOUND, apart from other I/O failures;
                // both leave playlist null.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }


    /**
     * Returns the shared playlist, which is null until a load, expand or setCurrentPlaylist has
     * set it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Static method to query whether an instance of
     * <code>Radio77536_PlaylistManager</code> is currently expanding a playlist.
     *
     * @param ctx Context used to read the stored status.
     * @return true if this service is currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Static method to query whether an instance of
     * <code>Radio77536_PlaylistManager</code> is currently loading or expanding a playlist.
     *
     * @param ctx Context used to read the stored status.
     * @return true if this service is currently loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Same persisted-status check as the two helpers above, here for saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other code supply the input for a later expand or save without loading.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * The status is always included; file name and playlist id only when non-null. Example: an
     * expand with no current playlist sends just EXTRA_STATUS set to ERROR_EXPANDING.
     */
    private void broadcastError(String fileName, String playlistId) {

        // Broadcast failure notification
        Intent broadcastMsg = new Intent();
        broadcastMsg.setAction(BROADCAST_ERROR);
        broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMsg.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastMsg.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastMsg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastMsg);
    }

    /**
     * Rejects a null playlist or an empty name with ERROR_SAVING; otherwise replaces the shared
     * loader with one wrapping the playlist, writes it and broadcasts PLAYLIST_SAVED with the file
     * name.
     */
    private void savePlaylist(Playlist playlist, String saveFileName) {
        // Save the playlist if necessary

        if ((playlist == null) || (saveFileName == null) || ("".equals(saveFileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, saveFileName);

                    // Status becomes SAVED before the broadcast, so a receiver calling readStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast success notification
                    Intent broadcastMsg = new Intent();
                    broadcastMsg.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastMsg.putExtra(EXTRA_FILENAME, saveFileName);

                    broadcastManager.sendBroadcast(broadcastMsg);

                } catch (IOException e) {
                    // On failure the error broadcast carries the file name and ERROR_SAVING.
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(saveFileName, null);
                }
            }
        }
    }


}
