/*
 * Runs playlist load, expand and save requests one at a time as a background service, and reports
 * each outcome to the app through local broadcasts. Each request moves a status value through
 * stages such as LOADING, FRESH, EXPANDING, EXPANDED, SAVING or an error. The status is kept both
 * in a field and in private shared preferences, so other components can query it through the
 * static helpers without a service instance. A static playlist field links the steps: a successful
 * load or expand stores the result there, EXPAND rebuilds from it, and SAVE writes it out. A
 * CANCEL intent is acted on as soon as it arrives, not queued, so it can stop work already in
 * progress.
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
 * IntentService calls onHandleIntent on one worker thread, one intent at a time, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields below are shared across
 * those threads.
 */
public class Radio77542_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the value last written to shared preferences by setStatus; broadcastError and the
     * NOT_LOADED broadcast copy its name into their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread and checked by the worker thread after a load and
     * before an expansion.
     */
    private volatile boolean cancelled;

    /**
     * Hold the loader and expander for the current request so onStartCommand and onDestroy can
     * cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader  loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Shared by every instance and by callers through the static accessors; a successful LOAD or
     * EXPAND replaces it.
     */
    private static Playlist loadedPlaylist;

    public Radio77542_PlaylistManager()
    {
        super("Radio77542_PlaylistManager");
        return;
    }

    /**
     * A max age of 0 makes loadPlaylist skip the freshness check. An intent without this extra
     * gets the 24-hour default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent = new Intent(LOAD, null, context, Radio77542_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns the prefix including its trailing dot, the same string the action and broadcast
     * names start with.
     */
    public static String getActionPrefix()
    {
        return PREFIX;
    }

    /**
     * Returns the parsed playlist or null, and always leaves the reason in status. A null result
     * with status STALE, NOT_FOUND or ERROR_LOADING tells onHandleIntent which broadcast to send.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs)
    {

        loader = new Playlist.PlaylistLoader ();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // The current time is taken before loading, so the load time does not count toward the
            // playlist's age.
            final long timeNow = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // Example: with maxAgeMs 86,400,000 (24 hours) and a timestamp 90,000,000 ms before
            // timeNow, the age is over the limit and the result is STALE. A timestamp later than
            // timeNow gives a negative age and is also STALE. A maxAgeMs of 0 or less skips the
            // check.
            final long playlistAge = timeNow- loader.timestamp;
            if (maxAgeMs > 0) {
                if (playlistAge < 0 || playlistAge > maxAgeMs) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            playlist = loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
        }
        catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component; the context only supplies shared
     * preferences. It gives UNKNOWN when the key is absent, and the stored string must be the name
     * of a PlaylistStatus constant for valueOf to accept it.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Callers set status first, because the intent carries whatever status holds at the time of
     * sending. The filename and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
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
        broadcastManager.sendBroadcast(intent);
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
        return;
    }

    /**
     * An empty or null filename, or a null playlist, fails at once with ERROR_SAVING and an error
     * broadcast. On success the status ends as SAVED and a SAVED broadcast carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after this returns sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
        return;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These checks use the persisted value, not the field, so they reflect the most recent
     * setStatus of any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcast manager must exist before any intent is handled, because every outcome
        // path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        return;
    }

    @Override
    public void onDestroy()
    {
        // A loader is not cancelled while status is SAVING, so a save in progress can finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();

        return;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename;

        if (intent != null) {
            final String action = intent.getAction();

            // LOAD: the status is set to LOADING before the filename is even checked, so observers
            // see LOADING until an outcome status replaces it.
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                // Default max age is 24 * 60 * 60000 = 86,400,000 ms, one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, (long) (24 * 60 * 60000));

                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAge);
                    // A cancel can arrive while loadPlaylist runs. It takes priority over any
                    // result, replacing the FRESH or error status with CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    else if (playlist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before AudioService and the broadcast
                        // receivers are notified, so receivers that call getLoadedPlaylist get the
                        // new playlist.
                        loadedPlaylist = playlist;
                        AudioService.onPlaylistLoaded(playlist);
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                    else {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, also when the
                        // loader reported failure.
                        intent2.putExtra(EXTRA_STATUS, status.name());
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
            }
            else if (EXPAND.equals(action)) {
                // EXPAND rebuilds the current static playlist from four parallel string-array
                // resources, whose ids come from the intent extras.
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy keeps the same playlist for the whole expansion even if
                // setLoadedPlaylist is called meanwhile.
                final Playlist current = loadedPlaylist;
                Playlist playlist = null;

                if (current != null) {
                    // The id is kept so the cancel and error broadcasts below can name the
                    // playlist being expanded.
                    String playlistId = current.id;
                    final int filesResId     = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId    = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId     = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename                 = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty filename means no save.
                    final boolean autosave   = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_EXPANDED, false);
                    // A CANCEL received before this point stops the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies the source playlist's id, title, description,
                            // author, image URL and genre, so only the tracks change.
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (expander != null) {
                                final String[] pathFilenames = resources.getStringArray(filesResId);
                                final String[] trackNames    = resources.getStringArray(titlesResId);
                                final String[] trackDescs    = resources.getStringArray(descsResId);
                                final String[] trackTypes    = resources.getStringArray(trackTypesResId);
                                expander.description = current.description;
                                expander.author          = current.author;
                                expander.imageUrl = current.imageUrl;
                                expander.genre           = current.genre;
                                playlist                 = expander.expand(pathFilenames, trackNames, trackDescs, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancel during expansion reports
                    // CANCELLED_EXPANDING even when a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService and loadedPlaylist both get the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        // Autosave runs after the EXPANDED broadcast. savePlaylist then moves the
                        // persisted status on from EXPANDED to SAVING and to SAVED or
                        // ERROR_SAVING.
                        if (autosave) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (SAVE.equals(action)) {
                // SAVE writes the current static playlist. If none is loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = loadedPlaylist;
                savePlaylist(playlist, filename);
            }
            else if (CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is handled here because this runs at once on the main thread, while
        // onHandleIntent would only reach it after the current request finishes.
        if (intent != null) {
            final String action = intent.getAction();

            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests that the service stop. When it does, onDestroy also cancels any loader
                // or expander still pending or running.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on to IntentService to be queued;
        // onHandleIntent does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    //////////

    private static final String PREFIX               = "net.mivorio.dev260045.app406724.Radio77542.PlaylistManager" + ".";
    /**
     * The preferences file name is PREFIX without its trailing dot.
     */
    private static final String PREFS_NAME           = PREFIX.substring(0, PREFIX.length() - 1);
    private static final String PREFERENCE_STATUS    = "STATUS";

    // extras use a prefix without the "Radio77542" part
    private static final String EXTRA_PREFIX         = "net.mivorio.dev260045.app406724.PlaylistManager";

    /**
     * Private, so LOAD intents are built through createLoadIntent, which also sets the max-age
     * extra.
     */
    private static final String LOAD                 = PREFIX +   "action.LOAD";
    public static final String EXPAND                = PREFIX + "action.EXPAND";
    public static final String SAVE                  = PREFIX + "action.SAVE";
    public static final String CANCEL                = PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME        = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_MAX_AGE         = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID    = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID   = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_EXPANDED = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS          = EXTRA_PREFIX + ".extra.STATUS";
    /**
     * The playlist id extra appears only on LOADED, EXPANDED and some ERROR broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID    = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    /**
     * Receivers match these action names and the default category that every broadcast here adds.
     */
    public static final String BROADCAST_PLAYLIST_LOADED       = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED   = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED     = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED        = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR                 = PREFIX + "broadcast.ERROR";

}
