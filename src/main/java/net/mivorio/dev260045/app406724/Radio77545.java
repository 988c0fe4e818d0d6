/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks per-item cache state. The
 * playlist is either built at once from resource arrays or, when it is expandable, loaded and
 * expanded by the Radio77545_PlaylistManager service, which answers with local broadcasts that
 * PlaylistManagerReceiver uses to swap the playlist and hand it to the audio service. onStart
 * binds both services and registers three local receivers, and onStop undoes each step.
 * AudioServiceReceiver updates the title, time, seek bar and play/pause buttons, but only while
 * the service plays this activity's playlist. Row context menus lead to track info dialogs filled
 * by background tasks, sharing, downloads and a two-stage permission flow for setting ringtones.
 */
package net.mivorio.dev260045.app406724;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Playlist row clicks and context menus reach this activity through the PlaylistAdapter listener
 * interfaces, and the control buttons through View.OnClickListener. Most playback commands are
 * sent as start-service intents built from the action strings that the bound AudioService reports.
 */
public class Radio77545 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

  private static boolean defaultEnabled = true;
  /**
   * Shared by every instance. isParentReachable asks it whether the parent screen can be reached.
   */
  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

  /**
   * A value of -1 means not yet resolved. onCreate fills it from AppColors.getThemeId, and the
   * share paths pass it to AppColors.getAppName for the fallback text.
   */
  int themeColor = -1;
  private AudioService audioService;
  private Playlist playlist;
  private SeekBar seekBar;
  private TextView timeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  /**
   * Reloaded from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created on first use by showToast and then reused, so a new message replaces the one on screen
   * instead of queuing behind it.
   */
  private Toast toast = null;
  /**
   * Overwritten by applyToolbarTheme, which onCreate calls. It tints the play, pause and stop
   * icons and colors the title and elapsed-time text.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * serviceBound becomes true only in onServiceConnected. serviceBinding is set as soon as
   * bindService is called, so onStart does not bind a second time while a callback is still
   * pending. onStop unbinds when either flag is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These three flags gate both the adding of the matching context menu entries and the handling
   * of those entries when one is chosen.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;
  /**
   * Toggled on each blinker tick, so the elapsed time alternates between visible and invisible.
   */
  private boolean titleBlinkOn = false;
  /**
   * Created on the main thread. The track-info paths post to it so dialogs are changed from the UI
   * thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Row index to play once a playlist and the service are both ready. It is read from the
   * AutoPlayTrack extra on a fresh start only, is -1 when there is none, and is reset to -1 after
   * onServiceConnected or updatePlaylistView uses it.
   */
  private int autoPlayTrack = -1;
  private boolean autoPlayFirst;
  private CacheListener cacheSession;
  /**
   * refreshable decides whether the refresh menu item is kept. playlistExpandable decides whether
   * the playlist goes through the manager service at all. refreshInProgress records that a refresh
   * began before the menu item existed, so onCreateOptionsMenu can show the progress state late.
   * All three survive recreation through the saved state.
   */
  private boolean refreshable;
  private boolean playlistExpandable;
  private boolean refreshInProgress;
  private MenuItem refreshItem;
  /**
   * Set to true in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingInstance;
  private int toolbarColor;
  /**
   * Inflated by onCreateDialog for dialog 2 and filled again by onPrepareDialog each time that
   * dialog is shown.
   */
  private View trackInfoView;
  /**
   * The contents of the track info dialog. They are kept in fields so onSaveInstanceState can
   * store them and the dialog can be rebuilt after recreation without fetching again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll of the track info dialog. onSaveInstanceState captures it from the live view,
   * and onPrepareDialog restores it after layout.
   */
  int trackInfoScrollY;
  /**
   * Compared with an item uri by isNewPageHtml to decide whether stream metadata must be fetched.
   * It is saved and restored under the LastBad7Html key.
   */
  volatile String lastPageHtml;
  /**
   * Set when the track info dialog is shown and cleared by its OK button or by cancelling it. With
   * the pending item it decides the maxAge used in onCreate.
   */
  boolean showingTrackInfo;
  /**
   * The item whose info is being fetched. It is non-null while the progress dialog (id 3) runs, is
   * saved as a parcelable, and a restored value makes onCreate treat the activity as busy.
   */
  AudioItem pendingItem;
  /**
   * The running info fetch. It is cancelled by the progress dialog's cancel listener and by
   * onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * The last text passed to setTrackTitleText, kept even when no title view was found. It is
   * restored into the title in onCreate and compared with the no_track string by the receiver.
   */
  private String statusText;
  /**
   * The ringtone request kept across the permission dialogs and the system settings screen. The
   * type (1 ringtone, 2 notification, 3 alarm) is also used as the permission request code. Both
   * values go back to -1 once the request is finished or declined.
   */
  private int pendingRingtoneType = -1;
  private int pendingItemIndex = -1;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Delivers the in-app broadcasts from the audio, ringtone and playlist manager services. It is
   * obtained in onCreate before onStart registers any receiver.
   */
  private LocalBroadcastManager broadcastManager;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  /**
   * Cancelled and dropped in onStop so a sync does not outlive the bound services.
   */
  private CacheSyncTask loadTask;

  /**
   * Brings the cache records of the playlist's items into line with the files on disk and with the
   * player state, off the main thread. The activity field must be set before execute. The result
   * is true when any record changed, and onPostExecute then redraws the list.
   */
  final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

    Radio77545 activity;

    @Override
    protected Boolean doInBackground(Object[] unused) {
      Playlist list = activity.playlist;
      boolean changed = false;
      // Both a playlist and a bound cache service are required. Otherwise the task reports no
      // change.
      if (list != null && activity.cacheService != null) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // The playing state is only written for items when the service plays this same playlist.
          boolean currentInPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another playlist, an empty item is compared instead of the
          // service's current item. The current-item branch further down also requires
          // currentInPlaylist.
          AudioItem currentItem = currentInPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int listCount = activity.playlist.size();
          // The loop checks for cancellation before each item, so onStop's cancel ends it between
          // items.
          for (int i = 0; i < listCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) continue;
            String uri = item.uri;
            boolean isCurrentItem = item.isSameAs(currentItem);
            if (activity.cacheService.isDownloaded(uri)) {
              CacheItem cacheItem = activity.cacheService.getItem(uri);
              // A pinned record whose file is missing, or pinned while caching is disabled, loses
              // its pin. An existing file with caching enabled needs no change.
              if (cacheItem.pinned) {
                if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.path))) {
                  // marked as cached, but the file is not there
                  activity.cacheService.setItemFlag(uri, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.path)) {
                  activity.cacheService.setItemFlag(uri, true);
                } else {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              CacheItem.CacheState cs = cacheItem.state;
              // With auto-download on, a QUEUED item is downloaded again, but only when it can be
              // downloaded and is not a live stream.
              if (queueEnabled && cs == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.cacheService.downloadFile(item.uri);
                }
              } else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) && (!currentInPlaylist || !isCurrentItem)) {
                // no longer playing
                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
            // The current item takes its state from the service: playing and streaming gives
            // STREAMING, playing from a file gives PLAYING, paused gives PAUSED. Any other state
            // leaves the record untouched through continue.
            if (currentInPlaylist && isCurrentItem) {
              // current item of the service's playlist
              CacheItem.CacheState newState;
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  newState = CacheItem.CacheState.STREAMING;
                } else {
                  newState = CacheItem.CacheState.PLAYING;
                }
              } else if (activity.audioService.isPaused()) {
                newState = CacheItem.CacheState.PAUSED;
              } else {
                continue;
              }
              activity.cacheService.setItemStatus(uri, newState);
              changed = true;
            }
          }
        } else {
          // Without the audio service only the pin and file checks run. No playing state is
          // written.
          int listCount = activity.playlist.size();
          for (int i = 0; i < listCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) continue;
            String uri = item.uri;
            if (activity.cacheService.isDownloaded(uri)) {
              CacheItem cacheItem = activity.cacheService.getItem(uri);
              if (cacheItem.pinned) {
                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.path)) {
                  continue;
                }
                activity.cacheService.setItemFlag(uri, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.path)) {
                  activity.cacheService.setItemFlag(uri, true);
                } else {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
              }
              changed = true;
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // Redraws the rows only for a completed run that changed something, and only while the list
      // view exists.
      if (!isCancelled() && result && activity.playlistView != null) {
        // refresh list control
        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Runs once the audio service binding completes. It adopts or hands over the playlist and then
   * carries out a pending auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      // The binder wraps a reference to the service whose get() result is stored directly. Later
      // steps check audioService for null before using it.
      audioService = (AudioService) serviceBinder.serviceRef.get();
      serviceBound = true;
      updateNowPlaying();
      // A service already paused on this playlist restarts the elapsed-time blink, which a
      // recreated activity would otherwise lack.
      if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // When the service holds a non-empty playlist equal to this one, the service's instance is
        // adopted, so the current index and state are shared and the adapter is pointed at it.
        // When the service holds an empty playlist or none, this playlist is handed over. A
        // different non-empty playlist is left alone.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // A requested track takes priority and is consumed once. The early return skips the
        // play-first step.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
          return;
        }
        if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared. The audioService reference stays in place.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
      cacheBound = true;
      cacheService.selectCache("audio_cache.dat");
      cacheService.requestLoad("Radio77545_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheSession = null;
    }
  };

  // blinks the elapsed time while paused
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      // Each tick flips the time view between visible and invisible. stopBlinking makes it visible
      // again afterwards.
      if (timeView != null) {
        timeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
        titleBlinkOn = !titleBlinkOn;
      }
    }
  });

  /**
   * Refreshes the seek bar and elapsed time from the service once a second. It reposts itself only
   * while the service is playing, so a pause or stop ends the loop without any explicit cancel.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        // onStop sets seekBar to null, so it is looked up again here.
        if (seekBar == null) {
          seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
          int value = audioService.getPosition();
          // A position of -1 shows 0:00, and the bar receives that same -1.
          if (value != -1) {
            seekBar.setProgress(value);
            setTimeText(TimeFormatter.format(value));
          } else {
            seekBar.setProgress(value);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000);
          }
        } else {
          int value = audioService.getPosition();
          if (value != -1) {
            setTimeText(TimeFormatter.format(value));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeView.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  /**
   * True only when the bound service is playing this activity's own playlist. It gates the
   * broadcast handling and the play-control state.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * A null or empty path returns false without touching the disk. Otherwise the cache-relative
   * path is resolved through the cache service and checked for existence.
   */
  private boolean isCachedFilePresent(String path) {
    return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Making the view visible again is needed because the blinker may stop during an invisible
   * phase.
   */
  private void stopBlinking() {
    if (blinker != null && timeView != null) {
      blinker.stop();
      timeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Rewinds the seek bar and time display to zero, looking the bar up again if onStop dropped it.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  /**
   * Handles player broadcasts, ignoring all of them unless the service is playing this activity's
   * playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action)) {
        String stateStr = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
        intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);
        // valueOf requires the STATE extra to name a PlayerState constant exactly.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
        switch (state) {
          // Preparing shows the service's title text and the pause button, and zeroes the progress
          // display before playback starts.
          case Preparing:
            if (audioService != null) {
              setTrackTitleText(audioService.getNowPlayingText());
            }
            updatePlayControls(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          // Stopped hides the title, except when it already shows the no_track text, so that
          // message stays visible.
          case Stopped:
            resetProgress();
            updatePlayControls(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitleText("");
            }
            break;
          case Playing:
            updateNowPlaying();
            updatePlayControls(true);
            stopBlinking();
            break;
          // Paused swaps in the play button and blinks the frozen time.
          case Paused:
            updatePlayControls(false);
            startBlinking();
            break;
          default:
            break;
        }
        // Every state change redraws the rows so their per-row play state follows the player.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action)) {
        // The seek position arrives as an int extra that defaults to 0, formatted by TimeFormatter
        // for the time display.
        if (seekBar != null) {
          int value = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
          seekBar.setProgress(value);
          setTimeText(TimeFormatter.format(value));
        } else {
          int value = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(value));
        }
      } else if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows no_track. A non-empty text is still blanked when the
        // player is stopped and the title is not showing no_track, matching the Stopped branch.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          if (audioService != null) {
            if (audioService.getState() == AudioService.PlayerState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                text = "";
              }
            }
          }
        }
        setTrackTitleText(text);
      } else if ("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action)) {
        // An error message replaces the title. A null message leaves the title as it is.
        String msg = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
        if (msg != null) {
          setTrackTitleText(msg);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Handles the playlist manager's answers to the load, expand and save requests this activity
   * sends.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev260045.app406724.Radio77545.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Whether the service plays this playlist is decided before the playlist is replaced. It
        // is also true when the service has no playlist.
        boolean mine = false;
        if (audioService != null) {
          mine = audioService.getPlaylist() == null ||
                  audioService.getPlaylist().isSamePlaylist(playlist);
        }
        // A loaded playlist always starts with repeat off and takes its shuffle order from the
        // stored preference.
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffle = getCurrentPlaylistOrder();
        Playlist p = Radio77545_PlaylistManager.getLoadedPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          // The order is: take over the service's position, rebind the list, save the file, then
          // give the service the new instance when it was playing the old one.
          syncWithServicePlaylist(playlist);
          updatePlaylistView();
          savePlaylistFile();
          if (mine) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateNowPlaying();
          if (audioService != null && isPlayingPlaylist()
                  && audioService.getState() == AudioService.PlayerState.Paused) {
            startBlinking();
          }
        }
      } else if ("net.mivorio.dev260045.app406724.Radio77545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A failed load falls back to expanding the playlist from resources.
        refreshPlaylist();
      } else if ("net.mivorio.dev260045.app406724.Radio77545.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Handled like a load, without saving here: refreshPlaylist asks the manager to save after
        // expanding. The refresh progress ends either way.
        boolean mine = false;
        if (audioService != null) {
          mine = audioService.getPlaylist() == null ||
                  audioService.getPlaylist().isSamePlaylist(playlist);
        }
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffle = getCurrentPlaylistOrder();
        Playlist p = Radio77545_PlaylistManager.getLoadedPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncWithServicePlaylist(playlist);
          updatePlaylistView();
          if (mine) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        showRefreshAction();
      } else if ("net.mivorio.dev260045.app406724.Radio77545.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("net.mivorio.dev260045.app406724.Radio77545.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
        if (status != null) {
          // Only an expansion error changes the UI, by ending the refresh progress. Load and save
          // errors are ignored here.
          PlaylistStatus ps = PlaylistStatus.valueOf(status);
          switch (ps) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              showRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  private static String getEventName() {
    // Evaluates to radio_event.
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio77545_activity_title);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio77545_activity_title);
    // The control bar comes from a stub swapped for radio_controls. An inflated id of -1
    // (View.NO_ID) lets the inflated root keep the id from its own layout.
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      viewStub.setInflatedId(-1);
      View v = viewStub.inflate();
      if (v == null) {
        viewStub.setVisibility(View.GONE);
      }
    }
    // Each button is looked up only when not yet known, and a missing button is simply not wired.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    // Rows keep a fixed size, and a vertical linear layout manager is used so savePlaylistPosition
    // can ask it for the first visible row.
    playlistView = (RecyclerView) findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);
    if (themeColor == -1) {
      themeColor = AppColors.getThemeId(this);
    }
    boolean working = false;
    // A restored dialog state or pending info request marks the activity as busy, which later
    // disables the cached-playlist age limit.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      working = showingTrackInfo;
      lastPageHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        working = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Restores the last title text into the view.
      if (statusText != null) {
        setTrackTitleText(statusText);
      }
      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshable = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      // Only a fresh start honours AutoPlayTrack, so recreation after a rotation does not start
      // the track again.
      autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirst = false;
    // When the manager is idle, an expandable playlist is loaded from its saved file, and any
    // other playlist is built at once from the resource arrays.
    if (!Radio77545_PlaylistManager.isLoadingOrExpanding(this)) {
      // no saved playlist
      playlistExpandable = Playlist.isExpandable(this,
              R.array.Radio77545_track_types,
              R.array.Radio77545_track_files);
      if (playlistExpandable) {
        refreshable = true;
        // The age limit is 86,400,000 ms, which is 24 × 60 × 60 × 1000, or one day. It becomes 0
        // when a dialog or info request was restored.
        long maxAge = !showingTrackInfo && !working ? 86400000L : 0L;
        loadPlaylist(maxAge);
      } else {
        // The non-expandable path builds the playlist synchronously from the files, titles,
        // descriptions and types arrays, using the stored shuffle order and repeat off. The class
        // name serves as the playlist id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio77545/radio_playlist_406724_260045_77545";
        Playlist.PlaylistExpander loaded = expander.withResources(this,
                R.array.Radio77545_track_files,
                R.array.Radio77545_track_titles,
                R.array.Radio77545_track_descriptions,
                R.array.Radio77545_track_types);
        loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
        loaded.shuffleMode = getCurrentPlaylistOrder();
        loaded.repeatMode = Playlist.RepeatMode.OFF;
        loaded.id = getClass().getName();
        playlist = loaded.build();
        updatePlaylistView();
      }
    } else {
      // While the manager is busy, the flags are derived again only on a fresh start, because the
      // saved state already holds them otherwise.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio77545_track_types,
                R.array.Radio77545_track_files);
        refreshable = playlistExpandable;
      }
      // An expansion in progress shows the refresh progress state.
      if (Radio77545_PlaylistManager.isExpanding(this)) {
        // needs expanding
        hideRefreshAction();
      }
    }
    // Routes the volume keys to the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 makes applyToolbarTheme take its colors from the toolbar theme attribute.
    applyToolbarTheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog 2 shows track info and dialog 3 is the progress dialog shown while the info is
    // fetched. onPrepareDialog fills the first and starts the fetch for the second.
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // Clearing the flag on OK or cancel keeps the dialog from being rebuilt after
                    // recreation.
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                })
                .create();
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling stops the fetch and removes the dialog, so the next showDialog(3) builds a
        // new one and prepares it again.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each optional section is shown only when its text is non-empty. Its heading, rule and text
    // are hidden otherwise, and a missing view is skipped.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty or null title shows the track_has_no_title string.
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                  : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // Posting the scroll waits until the dialog has been laid out, because scrolling an
            // unmeasured view would have no effect.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // restore the saved scroll position once laid out
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Picks the fetcher by item type. A live stream whose uri differs from lastPageHtml gets a
      // MetadataTask, and any other live stream goes straight to showStreamInfo with empty
      // metadata. A bundled asset gets an AssetInfoTask, and any other item gets a StreamInfoTask.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewPageHtml(item.uri)) {
            pendingItem = item;
            MetadataTask.ResultListener streamListener = new Radio77545StreamInfoListener(this, item);
            MetadataTask task = new MetadataTask(streamListener);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
            return;
          }
          showStreamInfo(item, TrackInfo2.empty());
          return;
        }
        pendingItem = item;
        TrackInfoCallback infoListener = new Radio77545TrackInfoCallback(this, item);
        if (item.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(infoListener);
          trackInfoTask = task;
          try {
            String uri = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // The asset path is the playlist folder joined with the uri. For example, folder radio
            // and uri a.mp3 give radio/a.mp3, while an empty or null folder leaves the uri alone.
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Radio77545BlankInfoRunnable(this, item));
            }
          }
          return;
        }
        StreamInfoTask task = new StreamInfoTask(infoListener);
        trackInfoTask = task;
        task.execute(new String[]{item.uri});
        return;
      }
      // With no pending item there is nothing to fetch, so the progress dialog is removed with a
      // message.
      if (handler != null) {
        // Reached when dialog 3 is prepared with no pending item.
        handler.post(new Radio77545ErrorToastRunnable(this));
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The scroll offset is written only while the dialog is open. Otherwise onCreate reads the
    // default of 0.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastPageHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View child = trackInfoView.findViewById(R.id.scrollview);
      if (child != null) {
        trackInfoScrollY = child.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    outState.putBoolean("NeedRefreshAction", refreshable);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists react on return. A finished expansion is expanded again, and a
    // saved file is reloaded when younger than one day.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus loaded = Radio77545_PlaylistManager.readStatus(this);
      if (loaded == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (loaded == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Storing the visible row and current track on every pause lets updatePlaylistView scroll back
    // to the same place.
    savePlaylistPosition();
    retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Binds with the START action and the player-type extra. The cache binding flag takes
    // bindService's return value, so a failed bind is tried again on the next onStart.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent serviceIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.START",
              null,
              this,
              AudioService.class);
      serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
      bindService(serviceIntent,
              audioConnection,
              Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Receivers are registered once per start. A null field means unregistered, which onStop
    // restores.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.Radio77545.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev260045.app406724.Radio77545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev260045.app406724.Radio77545.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev260045.app406724.Radio77545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev260045.app406724.Radio77545.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    updateNowPlaying();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The playlist file is saved on stop unless the manager is already saving or expanding.
    if (playlistExpandable) {
      boolean ignore = Radio77545_PlaylistManager.isSavingOrExpanding(this);
      if (!ignore) {
        savePlaylistFile();
      }
    }
    if (loadTask != null) {
      loadTask.cancel(true);
      loadTask = null;
    }
    // Unbinding happens even when the bind is still pending, which is why serviceBinding is
    // checked as well.
    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Dropped view references are looked up again on next use by setTrackTitleText,
    // resetProgress and progressUpdater.
    titleView = null;
    seekBar = null;
    showRefreshAction();
  }

  @Override
  protected void onDestroy() {
    // An unfinished info fetch is cancelled and the service reference dropped before the activity
    // goes away.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  private boolean isNewPageHtml(String pageHtml) {
    // A null value is never new, and the same value as last time is not new either.
    return pageHtml != null && !pageHtml.equals(lastPageHtml);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  // AudioListAdapter implementation
  @Override
  public void onItemClick(int index) {
    // Negative indices are ignored, and any other row plays at once.
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {
    // The group id of each entry encodes the action and the item id encodes the row index.
    // onContextItemSelected decodes both. The info entry needs a resolvable item, and the ringtone
    // entry also needs telephony.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Entries added here carry the row index as their id, and -1 goes to the base class.
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    if (groupId == 6) {
      // track info
      if (playlist != null) {
        AudioItem track = playlist.getItem(index);
        if (track != null) {
          track.type.isLiveStream();
          // showDialog(3) leads to onPrepareDialog, which starts the fetch for pendingItem.
          pendingItem = track;
          showDialog(3);
        }
      }
      return true;
    }
    Intent intent = null;
    switch (groupId) {
      // Groups 1 to 3 first need permission to write system settings, then storage permission in
      // setRingtoneWithPermission.
      case 1:
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, index);
          } else {
            requestWriteSettingsPermission(1, index);
          }
        }
        return true;
      case 2:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, index);
          } else {
            requestWriteSettingsPermission(2, index);
          }
        }
        return true;
      case 3:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, index);
          } else {
            requestWriteSettingsPermission(3, index);
          }
        }
        return true;
      case 4:
        if (shareAllowed) {
          if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
              String text = buildListeningText(track);
              // An item that yields no text falls back to listening_to with the app name.
              if (text.length() == 0) {
                text = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                      .show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        return true;
      // The cache service receives a PendingIntent that will send PLAY for this row once the
      // download ends, together with a second PendingIntent that reloads the playlist file. Each
      // gets its own RequestCodes.next() code, because PendingIntents that differ only in extras
      // would otherwise be matched as one.
      case 11: // download and play
        if (playlist != null) {
          AudioItem track = playlist.getItem(index);
          if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
            int requestCode = RequestCodes.next();
            Playlist playlist = this.playlist;
            String title = track.title;
            Intent playIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", index);
            playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
            if (playlist != null) {
              playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX", Radio77545_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", title);
            }
            Intent loadIntent = Radio77545_PlaylistManager.createLoadIntent(this, "Radio77545_playlist.json");
            playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            // A null PendingIntent is reported with a toast and nothing is downloaded.
            if (playPendingIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                      .show();
              return true;
            }
            // With a bound cache service the download is requested directly. Otherwise a DOWNLOAD
            // intent starts the service with autoplay and the play intent.
            if (cacheService != null) {
              cacheService.download(track.uri, false, true, playPendingIntent);
            } else {
              Intent downloadIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
              downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", track.uri);
              downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
              downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        return true;
      case 12: // download
        if (playlist != null) {
          AudioItem track = playlist.getItem(index);
          if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.downloadFile(track.uri);
            } else {
              Intent downloadIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
              downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", track.uri);
              downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        return true;
      case 13: // cancel download
        if (playlist != null && cacheService != null) {
          AudioItem track = playlist.getItem(index);
          if (track != null) {
            cacheService.cancelDownload(track.uri);
          }
        }
        return true;
      // Groups 14 and 15 both play the row.
      case 14: // play
      case 15:
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case 16: // pause
        // Pause and stop only act when the row is the service's current track of this same
        // playlist.
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        return true;
      case 17: // stop
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        return true;
      case 18: // clear
        if (audioService != null && playlist != null) {
          boolean shouldUpdate = false;
          // Clearing the current track resets playback and zeroes its saved progress. Any other
          // row only has its progress zeroed, and only with the cache service bound. The list is
          // redrawn when something changed.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.resetPlayback();
            if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUri(index), 0);
            }
            shouldUpdate = true;
          } else if (cacheService != null) {
            cacheService.setItemProgress(playlist.getUri(index), 0);
            shouldUpdate = true;
          }
          if (shouldUpdate) {
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      case 19: // delete
        if (playlist != null) {
          AudioItem track = playlist.getItem(index);
          if (track != null) {
            // Deleting goes through the bound cache service when there is one, and through a
            // DELETE start intent otherwise.
            if (cacheService != null) {
              cacheService.deleteFile(track.uri);
            } else {
              Intent deleteIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
              deleteIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", track.uri);
              startService(deleteIntent);
            }
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean handled = super.onPrepareOptionsMenu(menu);
    return handled;
  }

  private boolean canWriteSettings() {
    // Before API 23 the permission is granted at install time, so the check passes.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Records the request first, so it can be resumed after a permission answer. Without storage
   * permission it shows the rationale dialog or asks directly, using the type as the request code,
   * and onRequestPermissionsResult finishes the job. With permission it sets the sound at once and
   * clears the pending request.
   */
  private void setRingtoneWithPermission(int type, int index) {
    pendingRingtoneType = type;
    pendingItemIndex = index;
    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // pendingRingtoneType is read when the button is pressed and becomes the request
                // code matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Radio77545.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRingtoneType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
                break;
              default:
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
          }
        };
        showPermissionDialog(message, listener, cancelListener);
        return;
      } else {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                type);
        return;
      }
    }
    switch (type) {
      case 1:
        setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingRingtoneType = -1;
    pendingItemIndex = -1;
  }

  /**
   * Explains the need, then opens the system write-settings screen with request code 50.
   * onActivityResult checks the permission again on return, because that screen returns no result
   * code worth reading.
   */
  private void requestWriteSettingsPermission(int type, int index) {
    pendingRingtoneType = type;
    pendingItemIndex = index;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            settingsIntent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
            startActivityForResult(settingsIntent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
            break;
          default:
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
      }
    };
    showPermissionDialog(message, listener, cancelListener);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // returning from the write settings screen
    if (requestCode == 50) {
      boolean settings = canWriteSettings();
      if (!settings) {
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
      } else if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
        setRingtoneWithPermission(pendingRingtoneType,
                pendingItemIndex);
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    // Request codes 1 to 3 are the ringtone types. An empty grant array, as after an interrupted
    // request, counts as a denial. The pending request is cleared on every path.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRingtoneType = -1;
    pendingItemIndex = -1;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // The share item is always shown as an action, and removed when sharing is turned off.
    if (shareMenuVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when refreshable. A refresh that started before the menu
    // existed switches the item to its progress view now.
    if (refreshable) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        hideRefreshAction();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    boolean processed = false;
    Intent intent = null;
    switch (itemId) {
      case R.id.share:
        String text = "";
        // Share text example: a current track titled Song from a remote item gives the
        // listening_to text for Song, then a space, then its uri. Without a playing track it falls
        // back to the playlist's current item, and then to the app name.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
                  !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null) {
            if (item2.isRemote()) {
              if (text.length() > 0) {
                text += " ";
              }
              text += item2.uri;
            }
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem track = playlist.getCurrentItem();
          text = buildListeningText(track);
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        processed = true;
        break;
      case R.id.refresh:
        savePlaylistPosition();
        refreshPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        processed = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                .show();
        processed = true;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE,
                null);
        // Shuffle items report false, so the base class also receives the item.
        processed = false;
        break;
      case R.id.shuffle_mode_off:
        setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL,
                null);
        processed = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                  null);
          processed = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                  null);
          processed = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF,
                  null);
          processed = true;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass());
          startService(stopIntent);
        }
        processed = true;
        break;
      default:
        break;
    }
    if (processed) {
      return true;
    } else {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    // Play hands this playlist to the service and sends the playlist's current index, or 0 when
    // there is no playlist.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent runIt = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
        runIt.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0);
        runIt.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE",
                3);
        startService(runIt);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent runIt = new Intent(audioService.getPauseAction(),
                null,
                this,
                audioService.getClass());
        startService(runIt);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent runIt = new Intent(audioService.getStopAction(),
                null,
                this,
                audioService.getClass());
        startService(runIt);
      }
    } else if (id == R.id.prev) {
      // Previous and next are sent to the service while it plays this playlist. Otherwise only the
      // local cursor moves and the list is redrawn.
      if (isPlayingPlaylist()) {
        Intent runIt = new Intent(audioService.getPrevAction(),
                null,
                this,
                audioService.getClass());
        startService(runIt);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
      }
    } else if (id == R.id.next) {
      if (isPlayingPlaylist()) {
        Intent runIt = new Intent(audioService.getNextAction(),
                null,
                this,
                audioService.getClass());
        startService(runIt);
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // The shuffle indicator toggles between SHUFFLE and SEQUENTIAL, starting from the stored
      // order.
      if (getCurrentPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE,
                getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL,
                getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
      // playlist or mode counts as OFF.
      Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
              ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (mode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
                  getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * With -1, the primary color is the text color of the toolbar theme. If that theme attribute is
   * missing, the previous primary color stays. The secondary color is a tint derived from the
   * primary one. Only the primary color is applied to the play, pause and stop icons, the title
   * and the time.
   */
  private void applyToolbarTheme(int swatchColor) {
    if (swatchColor == -1) {
      int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (attr != 0) {
        swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
        primaryColor = swatchColor;
      }
    } else {
      primaryColor = swatchColor;
    }
    secondaryColor = primaryColor;
    int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (attr != 0) {
      secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, attr), primaryColor);
    }
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private SharedPreferences getPrefs() {
    // A shared preference file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
    // activity's own getPreferences file, which holds the list position.
    return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", MODE_PRIVATE);
  }

  private void loadPlaylist(long maxAge) {
    // Asks the manager to load the saved playlist file. The answer arrives as a PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED broadcast.
    Intent loadIntent = new Intent("net.mivorio.dev260045.app406724.Radio77545.PlaylistManager.action.LOAD",
            null,
            this,
            Radio77545_PlaylistManager.class);
    loadIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77545_playlist.json");
    loadIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadIntent);
  }

  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener that tells them apart by which, and dismissing the dialog
    // goes to the cancel listener.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, listener);
    builder.setNegativeButton(android.R.string.cancel, listener);
    builder.setOnCancelListener(cancelListener);
    builder.create().show();
  }

  private void showToast(String message) {
    // Null or empty messages are ignored.
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  void showStreamInfo(final AudioItem item, final TrackInfo2 metadata) {
    // The request state is cleared at once. The dialog swap is posted to the handler because this
    // runs from the fetch listener.
    trackInfoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          setStreamTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewPageHtml(item.uri);
        }
      });
    }
  }

  // Called by the track-info helpers Radio77545TrackInfoCallback and Radio77545BlankInfoRunnable: the request has ended.
  void resetTrackInfo() {
    // Clearing both fields lets a new request start and keeps a finished one from being saved as
    // pending.
    trackInfoTask = null;
    pendingItem = null;
  }

  // New track info opens at the top.
  void updateTrackInfoViews() {
    // Sets the saved scroll position back to 0.
    trackInfoScrollY = 0;
  }

  private void setStreamTrackInfo(AudioItem item, TrackInfo2 metadata) {
    String shoutcast;
    // TrackInfo2.empty() is compared by reference. With real metadata, the title becomes the item
    // title, a blank line, then the song title, for example Station, an empty line, then Song. The
    // stream status block lists online state, current and unique listeners, peak, maximum and
    // bitrate, one line each.
    if (metadata != null && metadata != TrackInfo2.empty()) {
      String newline = System.getProperty("line.separator");
      trackInfoTitle = metadata.getSongTitle().length() > 0
              ? item.title + newline + newline + metadata.getSongTitle()
              : item.title;
      shoutcast = new StringBuilder()
              .append(getString(metadata.online != 0
                      ? R.string.metadata_status_online
                      : R.string.metadata_status_offline)).append(newline)
              .append(getString(R.string.metadata_current_listeners,
                      Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
              .append(getString(R.string.metadata_peak_listeners,
                      Integer.valueOf(metadata.peakListeners))).append(newline)
              .append(getString(R.string.metadata_max_listeners,
                      Integer.valueOf(metadata.maxListeners))).append(newline)
              .append(getString(R.string.metadata_bitrate,
                      Integer.valueOf(metadata.bitrate))).toString();
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    // Stream items have no artist, album or year, so those sections are hidden, and the
    // description comes from the item.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * The mode is applied to the local playlist and to the service's playlist, then stored as
   * PLAYLIST_MODE so getCurrentPlaylistOrder returns it next time. commit writes synchronously.
   */
  private void setPlaylistOrder(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The service, the local playlist and the REPEAT_MODE preference are updated together.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  // keeps the current track and state when the service already plays an equivalent playlist
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    // When the service's playlist does not match the one being replaced, a new playlist with a
    // different identity leaves the service untouched. For an equal one, the current index is
    // taken from the service. If that index is -1 or points at a different item than the service
    // is playing, the playing item is found in the new list, first by item and then by uri.
    if (audioService != null && newPlaylist != null) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.prepare();
        if (!current.matches((Object) playlist)) {
          if (!current.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = current.getCurrentIndex();
          // Example: the service plays the item at index 4, but the reloaded list has it at index
          // 2. The index 4 check fails, indexOf finds 2, and the new list's current index becomes
          // 2.
          if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOf(item.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes the player state, then replaces the service's playlist.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  private void setTrackTitleText(String value) {
    // The text is stored before the view lookup, so it survives even when the title view is
    // missing.
    statusText = value;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(value);
    }
  }

  private void setTimeText(String value) {
    if (timeView == null) {
      timeView = (TextView) findViewById(R.id.time_current);
    }
    if (timeView != null) {
      timeView.setText(value);
    }
  }

  private void savePlaylistFile() {
    Intent saveIntent = new Intent(
            "net.mivorio.dev260045.app406724.Radio77545.PlaylistManager.action.SAVE",
            null,
            this,
            Radio77545_PlaylistManager.class);
    saveIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77545_playlist.json");
    // The playlist is handed to the manager through a static slot before the service starts, and
    // the SAVE action writes that instance.
    Radio77545_PlaylistManager.setLoadedPlaylist(playlist);
    startService(saveIntent);
  }

  private void savePlaylistPosition() {
    if (layoutManager == null) {
      return;
    }
    // The first fully visible row is stored, and -1 (none fully visible) is stored as 0. The
    // player state name and the current track go in with it, so playerState must be non-null.
    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (listIndex == -1) {
      listIndex = 0;
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs == null) {
      return;
    }
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) {
      return;
    }
    editor.putInt("listIndex", listIndex);
    if (playlist != null) {
      editor.putString("playerState", playlist.playerState.name());
      editor.putInt("currentTrack", playlist.getCurrentIndex());
    }
    editor.commit();
  }

  private Playlist.ShuffleMode getCurrentPlaylistOrder() {
    // A stored PLAYLIST_MODE wins, then the playlist's mode, then the service's, then SEQUENTIAL.
    // valueOf requires the stored text to name a ShuffleMode constant.
    SharedPreferences prefs = getPrefs();
    String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    Playlist.ShuffleMode order = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
    if (order == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      order = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return order;
  }

  private void updatePlaylistView() {
    if (playlistView == null) {
      return;
    }
    // The adapter is created once with this activity as its click, context-menu and listener
    // source. Later calls only swap its playlist.
    if (playlistView.getAdapter() == null) {
      playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77545));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
        // Because && binds tighter, this reads as stopped, or paused on a different playlist.
        // Example: paused on another list plays the track; paused on this list does not.
        if (audioService.isStopped() || audioService.isPaused() && !same) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayFirst) {
          return;
        }
        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !same) {
          playTrack(0);
        }
      }
      autoPlayFirst = false;
    }
  }

  private void refreshPlaylist() {
    // Seeds the manager with an empty skeleton playlist through the static slot, then sends the
    // resource array ids to expand it, with a request to save afterwards. The refresh item shows
    // progress until a PLAYLIST_EXPANDED or ERROR broadcast arrives.
    Intent expandIntent = new Intent(
            "net.mivorio.dev260045.app406724.Radio77545.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio77545_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio77545/radio_playlist_406724_260045_77545";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getCurrentPlaylistOrder();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio77545_PlaylistManager.setLoadedPlaylist(expander.build());
    expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77545_track_files);
    expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77545_track_titles);
    expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77545_track_descriptions);
    expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77545_track_types);
    expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77545_playlist.json");
    expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    hideRefreshAction();
  }

  void hideRefreshAction() {
    // With the menu item present, its action view is expanded now and no late start is needed.
    // Without it, refreshInProgress is set so onCreateOptionsMenu expands it later.
    boolean done;
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      done = false;
    } else {
      done = true;
    }
    refreshInProgress = done;
  }

  private void showRefreshAction() {
    // Collapses the action view and clears any pending late start.
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshInProgress = false;
  }

  private void playTrack(int index) {
    if (playlist != null) {
      // The track is read from the adapter, so both the adapter and the service must exist for
      // anything to play.
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if (track != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent runIt = new Intent(audioService.getPlayAction(),
              null,
              this,
              audioService.getClass());
      runIt.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", index);
      startService(runIt);
      // Dropping the title view makes updateNowPlaying set the title again from the service.
      titleView = null;
      // When the service is not bound yet, the play intent is also used to bind.
      // onServiceConnected then refreshes the display.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(runIt,
                audioConnection,
                Context.BIND_AUTO_CREATE);
        return;
      }
      updateNowPlaying();
    }
  }

  private void updateNowPlaying() {
    // Acts only while the service plays this playlist. The title is written only when the title
    // view is not yet known, as after playTrack or onStop. While playing, progressUpdater is
    // scheduled one second ahead.
    if (audioService != null && isPlayingPlaylist()) {
      if (audioService.hasTrack()) {
        if (titleView == null) {
          setTrackTitleText(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && timeView != null) {
          timeView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayControls(audioService.isPlaying());
    }
  }

  private void updatePlayControls(boolean playing) {
    // The pause button replaces play only while this playlist is the one playing.
    boolean show = playing && isPlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(show ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }
  }

  private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony, and only PHONE_TYPE_NONE rules it
    // out.
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Needs mounted external storage, a valid row, a non-live item and, for a ringtone, telephony.
   * Each failure shows a toast naming the sound type. The copy itself is left to
   * SetRingtoneService.
   */
  private void setRingtoneFromTrack(int index, int type) {
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
              .show();
      return;
    }
    if (playlist != null) {
      AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
      if (item != null) {
        if (item.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", type);
        startService(ringtoneIntent);
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                .show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show();
    }
  }

  private String getRingtoneTypeName(int which) {
    // Only the three RingtoneManager types have names. Any other value throws.
    switch (which) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + which);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int state, int swatchColor) {
    // A state of -1 leaves the control bar background as it is, and the icons are colored again
    // either way.
    if (state != -1) {
      toolbarColor = state;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(swatchColor);
  }

  /**
   * Builds the share text, e.g. "Song (Album, Artist, 1999)". Empty parts and their commas are
   * left out, and share-link items append their uri. Without a title only the uri is used. A
   * non-empty result goes through the listening_to format; an empty one is returned as "".
   */
  private String buildListeningText(AudioItem item) {
    String name = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean an = album != null && album.length() > 0;
        boolean ar = artist != null && artist.length() > 0;
        boolean ay = year != null && year.length() > 0;
        // With the album first, for example Song (Album, Artist, 1999), each later part adds a
        // comma.
        if (an || ar || ay) {
          title += " (";
          if (an) {
            title += album;
            if (ar) {
              title += ", " + artist;
            }
            if (ay) {
              title += ", " + year;
            }
          } else if (ar) {
            title += artist;
            if (ay) {
              title += ", " + year;
            }
          } else if (ay) {
            title += year;
          }
          title += ")";
        }
        name = title;
        if (item.isRemote()) {
          if (name.length() > 0) {
            name += " ";
          }
          name += item.uri;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          name = item.uri;
        }
      }
    }
    return name.length() == 0 ? "" : getString(R.string.listening_to, name);
  }
}
