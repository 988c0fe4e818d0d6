/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in
 * a field and in private shared preferences, so the static helpers can read the state from any
 * context without a service instance. A successful load or expand replaces the static current
 * playlist and passes it to AudioService, and SAVE writes that current playlist to a file. CANCEL
 * is acted on in onStartCommand, on the main thread, by setting volatile state that the worker
 * checks after loading or expanding.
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

public class Radio77532_PlaylistManager extends IntentService {
  /**
   * The prefix ends with a dot, and the preferences file name is this prefix with that dot
   * removed. Broadcast actions built from PACKAGE plus "Radio77532.PlaylistManager.broadcast."
   * equal this prefix plus "broadcast.".
   */
  public static String getActionPrefix() {
    return "net.mivorio.dev260045.app406724.Radio77532.PlaylistManager.";
  }

  /**
   * Builds an explicit LOAD intent for this service. The maximum age is set to 0, which turns off
   * the age check in loadPlaylist; the 24-hour default in onHandleIntent applies only when the
   * extra is absent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio77532_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * The STATUS extra is the status field's current value, so callers set the status before calling
   * this. The file and playlist id are added only when they are non-null.
   */
  private void broadcastError(String file, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS", status.name());
    if (file != null) {
      broadcast.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", file);
    }
    if (playlistId != null) {
      broadcast.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * The new loader is stored in the loader field so that onStartCommand and onDestroy can cancel
   * it. A playlist is returned only when the status becomes FRESH; every other outcome returns
   * null.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    try {
      // The time is taken before loading, so a slow load does not count toward the file's age.
      long now = System.currentTimeMillis();
      loader.load(this, filename);
      // A cancelled load returns null without changing the status; a failed one sets ERROR_LOADING.
      if (!loader.isCancelled() && !loader.hasFailed()) {
        // For example, with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age is
        // 90000000, which is over the limit, so STALE is set and null is returned.
        long age = (now - loader.timestamp);
        // a positive maximum age rejects files that are too old or dated in the future
        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
        } else {
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        }
      } else if (!loader.isCancelled()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Reads the status last persisted by setStatus from the same preferences file, and yields
   * UNKNOWN when no status has been stored. Because it is static, it works from any context while
   * no service is running.
   */
  static PlaylistStatus getStoredStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(getActionPrefix().substring(
        0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
    if (settings != null && settings.contains("STATUS")) {
      String tmp = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(tmp);
    }
    return status;
  }

  /**
   * The playlist is static, so it is shared by every service instance and readable by other
   * classes. The service replaces it after each successful load or expand.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * This check and the two after it read the persisted status, not the instance field, so they
   * reflect the last status that any instance wrote.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = getStoredStatus(context);
    return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = getStoredStatus(context);
    return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = getStoredStatus(context);
    return playlistStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * IntentService uses this name for its worker thread.
   */
  public Radio77532_PlaylistManager() {
    super(Radio77532_PlaylistManager.class.getSimpleName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // This must be set before any broadcast is sent; IntentService calls onCreate before it
    // handles any intent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return;

    // Each branch compares the action with the prefix plus its suffix, and any other action is
    // ignored.
    final String action = intent.getAction();
    if ((getActionPrefix() + "action.LOAD").equals(action)) {
      // LOADING is stored first, so isLoadingOrExpanding reports true while the filename is
      // checked and the file is read.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME");
      long maxAgeMillis = intent.getLongExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // Checked after loading returns, so a playlist already marked FRESH is still not published
      // here.
      if (cancelled || (loader != null && loader.isCancelled()) ||
          (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      if (playlist != null) {
        Intent broadcast = new Intent();
        final String PACKAGE = "net.mivorio.dev260045.app406724.";
        broadcast.setAction(PACKAGE + "Radio77532.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is published before the broadcast is sent, so receivers that call
        // getCurrentPlaylist see the new playlist.
        currentPlaylist = playlist;
        AudioService.onPlaylistLoaded(playlist);
        broadcast.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", filename);
        broadcast.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(broadcast);
      } else {
        final String PACKAGE = "net.mivorio.dev260045.app406724.";
        Intent broadcast = new Intent();
        broadcast.setAction(PACKAGE + "Radio77532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
        broadcast.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS", status.name());
        broadcast.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
      }
      return;
    } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
      // EXPAND rebuilds the current playlist from four string-array resources whose ids come in
      // the intent. It keeps the current playlist's id, title, description, genre, author and
      // image URL.
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = currentPlaylist;
      Playlist expandedPlaylist = null;
      String playlistId = null;
      String filename = null;
      boolean saveAfterExpand = false;
      if (playlist != null) {
        playlistId = playlist.id;
        int filesResId = intent.getIntExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        filename = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME");
        // Saving needs the flag and a non-null, non-empty filename.
        saveAfterExpand = (filename != null && !"".equals(filename) &&
            intent.getBooleanExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        // A CANCEL received before this point stops the expansion before any resources are read.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else if (playlist != null) {
          Resources resources = getResources();
          if (resources != null) {
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              expander.description = playlist.description;
              expander.genre = playlist.genre;
              expander.author = playlist.author;
              expander.imageUrl = playlist.imageUrl;
              // Expanding and building run synchronously on this worker thread, so a cancel that
              // arrives meanwhile is caught only by the isCancelled check below.
              expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }

      if (expandedPlaylist != null) {
        // EXPANDED is stored before AudioService and the broadcast are notified. A following save
        // then moves the status on to SAVING, then to SAVED or ERROR_SAVING.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null) {
          Intent broadcast = new Intent();
          final String PACKAGE = "net.mivorio.dev260045.app406724.";
          broadcast.setAction(PACKAGE + "Radio77532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expandedPlaylist;
          broadcast.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          broadcastManager.sendBroadcast(broadcast);
        }
        if (saveAfterExpand) {
          savePlaylist(expandedPlaylist, filename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
      // SAVE writes whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING when that is
      // null or the filename is null or empty.
      setStatus(PlaylistStatus.SAVING);
      Playlist playlist = currentPlaylist;
      String filename = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME");
      savePlaylist(playlist, filename);
    } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
      return;
    }
  }

  /**
   * Writes the playlist through a loader built around it. The loader field is replaced, so a later
   * CANCEL in onStartCommand targets this save.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader != null) {
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        final String PACKAGE = "net.mivorio.dev260045.app406724.";
        broadcast.setAction(PACKAGE + "Radio77532.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish, because the loader is cancelled only when the status
    // is not SAVING.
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

  /**
   * The status name is persisted with commit, which writes synchronously, so getStoredStatus in
   * other components sees the new value once this method returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences settings = getSharedPreferences(
        getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by CANCEL in onStartCommand and read by the LOAD and EXPAND branches.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
}
