/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. LOAD, EXPAND and SAVE run in
 * onHandleIntent, while CANCEL is caught earlier in onStartCommand, which sets the cancelled flag
 * and cancels the current loader and expander. Every status change goes through setStatus, which
 * also writes the status name to shared preferences so the static query methods can read it from
 * other components. The last loaded or expanded playlist sits in a static field. EXPAND and SAVE
 * act on that field, so without an earlier LOAD or setLoadedPlaylist call they end in an error
 * status.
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

public class Radio77550_PlaylistManager extends IntentService {

    private static final String PACKAGE = "net.mivorio.dev260045.app406724";
    /**
     * Shared-preferences file that holds the persisted status under the key "STATUS".
     */
    private static final String PREFS_NAME = PACKAGE + ".Radio77550.PlaylistManager";
    private static final String BROADCAST = PACKAGE + ".Radio77550.PlaylistManager.broadcast.";
    private static final String ACTION = PACKAGE + ".Radio77550.PlaylistManager.action.";
    /**
     * Extra keys use a prefix without the Radio77550 segment that action and broadcast names
     * carry, so senders and receivers must build keys from this exact string.
     */
    private static final String EXTRA = PACKAGE + ".PlaylistManager.extra.";
    /**
     * Static, so it outlives a single service instance; written on a successful load or expand and
     * read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class clears it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * The running loader and expander are kept in fields so onStartCommand and onDestroy, on the
     * main thread, can cancel them while the worker is busy.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status set, sent in error and not-loaded broadcasts; starts as
     * UNKNOWN until setStatus runs.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio77550_PlaylistManager() {
        super("Radio77550_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; an intent built without this
     * extra would get the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION + "LOAD", null, context, Radio77550_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", playlistFileName);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * ACTION and BROADCAST both start with this prefix, so a receiver can match either kind of
     * name against it.
     */
    public static String getActionPrefix() {
        return PACKAGE + ".Radio77550.PlaylistManager.";
    }

    /**
     * Returns null when the loader ends up cancelled or failed, when the file is too old, or
     * when it can't be found or read. In the cancelled case the status is left as the caller set
     * it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMilisecs) {
        Playlist playlist = null;
        // Stored in the field before load starts so a CANCEL arriving mid-load can mark this
        // loader cancelled.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Time is taken before loading, so the age is measured from when the load began.
                long millisecs = System.currentTimeMillis();
                playlistLoader.load(this, playlistFileName);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: now = 10,000 and timestamp = 4,000 give an age of 6,000 ms, well
                // under a one-day limit of 86,400,000. A negative age, from a file dated in the
                // future, also counts as stale.
                long loadAge = millisecs - playlistLoader.timestamp;
                // A limit of zero or less skips the check entirely, which is what
                // createLoadIntent's 0 relies on.
                if (maxAgeMilisecs > 0L && (loadAge < 0L || loadAge > maxAgeMilisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set only after getPlaylist returns, so STALE and error statuses never
                // get overwritten here.
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Stays null if either exception was caught.
        return playlist;
    }

    /**
     * Gives UNKNOWN when nothing was stored yet; a stored string that matches no constant would
     * make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sends the current status name so receivers can tell which failure happened, so setStatus
     * must run first; file name and id are added only when non-null.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "STATUS", status.name());
        if (playlistFileName != null) {
            intent.putExtra(EXTRA + "FILENAME", playlistFileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA + "PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Lets other components supply the playlist that EXPAND and SAVE will use.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Radio77550_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist or null or empty name fails at once with ERROR_SAVING; otherwise SAVING is
     * set first so isSavingOrExpanding reports it and onDestroy leaves the writing loader running.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist to write.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST + "PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA + "FILENAME", playlistFileName);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFileName, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so a getStatus call from another component right after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These three helpers read the persisted status rather than the field, so they work from any
     * component without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, since every broadcast path uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so a file write is not cut short; the expander is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // One branch per action; unknown actions and a null intent do nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION + "LOAD").equals(action)) {
                // LOADING is published before the file name is checked, so observers see the
                // attempt even if it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA + "FILENAME");
                // Without the extra the limit is one day; createLoadIntent's 0 disables it.
                final long maxAgeMilisecs = intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                } else {
                    final Playlist playlist = loadPlaylist(playlistFileName, maxAgeMilisecs);
                    // Cancellation is checked before the result, so a cancelled run broadcasts
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST + "PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored in the static field before AudioService is told and the
                            // broadcast goes out, so receivers can read it through
                            // getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            AudioService.onPlaylistLoaded(playlist);
                            broadcastIntent.putExtra(EXTRA + "FILENAME", playlistFileName);
                            broadcastIntent.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null playlist with no cancellation gets here; the status extra says
                        // why, e.g. a file older than the limit carries STALE and a missing file
                        // NOT_FOUND.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST + "PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA + "STATUS", status.name());
                        broadcastIntent.putExtra(EXTRA + "FILENAME", playlistFileName);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ((ACTION + "EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // A missing extra gives 0, which names no resource, so getStringArray below
                    // would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA + "FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0);
                    final String playlistFileName = intent.getStringExtra(EXTRA + "FILENAME");
                    // A null or empty name disables saving.
                    final boolean saveAfter = playlistFileName != null && !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // Checked before any work, so a CANCEL that came in during an earlier intent
                    // stops this one.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources r = getResources();
                            if (r != null) {
                                // Stored in the field before expand runs so a CANCEL can reach it
                                // mid-expansion.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (playlistExpander != null) {
                                    String[] fileNames = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);
                                    // Metadata is copied over so the expanded playlist keeps the
                                    // base URL, description, version and tags of the loaded one.
                                    playlistExpander.baseUrl = playlist.baseUrl;
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.version = playlist.version;
                                    playlistExpander.tags = playlist.tags;
                                    expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // If getResources returned null the expander field may be null;
                    // expandedPlaylist then stays null and the error branch runs.
                    if (playlistExpander == null || !playlistExpander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService hears of the new playlist before the static field is
                            // replaced and the broadcast goes out.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST + "PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA + "PLAYLIST_ID", expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfter) {
                                // Saving comes after the expanded broadcast, moving the status
                                // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, playlistFileName);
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
                    // No playlist was loaded, so there is nothing to expand and no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION + "SAVE").equals(action)) {
                // A null loaded playlist reaches savePlaylist and ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = loadedPlaylist;
                final String playlistFileName = intent.getStringExtra(EXTRA + "FILENAME");
                savePlaylist(playlist, playlistFileName);
            } else if ((ACTION + "CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * while another intent is still being handled; the CANCEL intent is still passed to super and
     * later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION + "CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
