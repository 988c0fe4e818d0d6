/*
 * An Android activity that lists a radio playlist in a RecyclerView, binds to an audio playback
 * service and an audio cache service, and keeps play, pause and stop buttons, a seek bar, a time
 * label and a title line in step with the player. In onStart it binds both services and registers
 * three local-broadcast receivers, and onStop releases them in the matching order. The playlist is
 * either built directly from resource arrays or requested from a playlist manager service (load
 * first, expand when loading fails), whose result comes back by broadcast and is read from the
 * manager's static current playlist. Playback commands go out as started-service intents, and
 * state, position and title changes come back as broadcasts to AudioServiceReceiver. Long-press
 * menus on rows open a track info dialog, share a track, manage downloads and cache state, or set
 * a track as ringtone, notification or alarm sound after write-settings and storage permission
 * checks.
 */
package net.mivorio.dev260045.app406724;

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
import android.content.res.Resources;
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
import android.widget.AdapterView;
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
 * Acts as its own click listener for the control buttons, its own row click listener through
 * onItemClick, and its own row context-menu builder through onCreateItemContextMenu, so the
 * adapter is constructed with this activity passed in three roles.
 */
public class Radio77518 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Static, so every instance of the activity shares it; isToolbarEnabled returns it directly.
   */
  private static boolean enabled = true;
  /**
   * Static helper shared by all instances; isParentReachable asks it about this activity with the
   * key "material".
   */
  private static MivorioActivity.ActivityHelper ParentChecker = new MivorioActivity.ActivityHelper();

  @Override
  protected void setContentView() {
    // Inflates the main audio layout; onCreate later inflates the radio control bar into a
    // ViewStub inside it.
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return enabled;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent class names come from a string array resource rather than from code.
    Resources resources = getResources();
    return resources.getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return ParentChecker.isReachable(this, "material");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio77518_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * -1 means not yet resolved. onCreate fills it from AppColors and the share text uses it.
   */
  int themeColorIndex = -1;
  /**
   * Both stay -1 while no ringtone-style request is in flight. requestWriteSettings and
   * requestRingtonePermission fill them with a context-menu group id and a track index, and
   * onActivityResult, onRequestPermissionsResult and the dialog listeners reset them to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestTrack = -1;

  /**
   * Created in onCreate, which runs before onStart registers and onStop unregisters every receiver
   * through it.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Cleared when the cache service disconnects so no stale holder outlives the connection.
   */
  private CacheListener progressHolder;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private SeekBar seekBar;
  private TextView timeCurrentView;

  private TextView trackTitleView;

  /**
   * Replaced in onStart with the value stored by PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created once by showToast and reused, so a new message replaces the text of the visible toast
   * rather than stacking a second one.
   */
  private Toast toast = null;
  private int toolbarColor;
  /**
   * Both start at the same value and are overwritten by applyToolbarColor, which onCreate calls
   * with -1 to pick up the theme's toolbar text color.
   */
  private int toolbarColorValue = -536870913;
  private int toolbarTextColor = -536870913;
  /**
   * Mirror of the last text passed to setTrackTitle; it is saved in instance state and compared
   * with the no_track string to decide whether a stopped player should blank the title.
   */
  private String statusText;

  /**
   * serviceBinding is set when bindService is issued and serviceBound when the connection arrives;
   * onStop unbinds when either is set, so a bind that has not yet connected is released as well.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Feature switches read by the context-menu builder and handler; with the three sound options
   * false their entries are never added, while share starts enabled.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  /**
   * Gates the row share entry; shareMenuEnabled separately decides whether the toolbar share
   * action is kept.
   */
  private boolean shareAllowed = true;
  private boolean shareMenuEnabled = true;

  /**
   * Context-menu group ids. The ringtone, notification and alarm values also serve as permission
   * request codes, so onRequestPermissionsResult dispatches on the same constants.
   */
  private static final int CONTEXT_MENU_RINGTONE = 1;
  private static final int CONTEXT_MENU_NOTIFICATION = 2;
  private static final int CONTEXT_MENU_ALARM = 3;
  private static final int CONTEXT_MENU_SHARE_TRACK = 4;

  /**
   * Group id for the track info entry that opens the progress dialog and starts a metadata fetch.
   */
  protected static final int CONTEXT_MENU_HEADER = 6;

  /**
   * Group ids for cache and playback actions; onContextItemSelected handles them even though
   * onCreateItemContextMenu here only adds the header, sound and share groups.
   */
  protected static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
  protected static final int CONTEXT_MENU_DOWNLOAD = 12;
  protected static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
  protected static final int CONTEXT_MENU_PLAY = 14;
  protected static final int CONTEXT_MENU_PLAY_CACHED = 15;
  protected static final int CONTEXT_MENU_CACHE_PAUSE = 16;
  protected static final int CONTEXT_MENU_CACHE_STOP = 17;

  protected static final int CONTEXT_MENU_CLEAR = 18;
  protected static final int CONTEXT_MENU_DELETE = 19;

  /**
   * Flipped by blinkTimer on each tick to alternate the time label between visible and invisible
   * while paused.
   */
  private boolean titleBlinkOn = false;
  /**
   * Created with the activity on the main thread, so runnables posted from background callbacks
   * run on the UI thread where dialogs may be shown.
   */
  final private Handler handler = new Handler();
  /**
   * Display rotation recorded once in onCreate; -1 until then.
   */
  private int displayRotation = -1;

  /**
   * Both receivers are null while the activity is stopped; onStart creates and registers them only
   * when null, so a second onStart never registers twice.
   */
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Set up in onCreate; many handlers call getAdapter on it without a null check, so it must exist
   * before any broadcast or click arrives.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private Playlist playlist;
  private AudioService audioService;

  /**
   * Track index requested through the launching intent, or -1 for none; it is consumed by
   * whichever of onServiceConnected or refreshPlaylistAdapter first sees both a playlist and a
   * service.
   */
  private int autoPlayTrack = -1;
  /**
   * Requests playback of the first track when no explicit index was given; onCreate always resets
   * it to false.
   */
  private boolean autoPlayPending;

  /**
   * Set when the activity hands over a non-configuration instance and reset in onPause.
   */
  private boolean retainedInstance;

  /**
   * Refresh menu item captured in onCreateOptionsMenu; null when the menu has not been built or
   * the refresh action was removed.
   */
  private MenuItem refreshItem;
  /**
   * Remembers that the refresh spinner should run once the menu exists, since updateRefreshItem
   * may run before the menu is created.
   */
  private boolean startProgressWhenReady;

  /**
   * playlistExpandable says the playlist is built by the playlist manager service; needRefresh
   * decides whether the refresh action stays in the options menu.
   */
  private boolean playlistExpandable;
  private boolean needRefresh;

  /**
   * Connection to the playback service. The connect callback adopts or seeds the service's
   * playlist and then runs any autoplay request that was waiting for the service.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

    public void onServiceConnected(ComponentName className, IBinder service) {

      ServiceBinder binder = (ServiceBinder) service;
      // The binder exposes the service through a reference that may already be cleared, which is
      // why the later steps test audioService for null.
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      // Make sure the play and pause buttons are in the correct state.
      syncPlayerUi();

      if (audioService != null) {
        // A service paused on this playlist gets the blinking time label straight away, the same
        // as a Paused broadcast would give.
        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
          // Start blinking
          if (blinkTimer != null) blinkTimer.start();
        }
      }

      if (playlist != null && audioService != null) {

        Playlist oldPlaylist = audioService.getPlaylist();

        // An empty service gets the local playlist; a service already holding this same playlist
        // keeps its own copy and the activity and adapter switch to it, so both sides share one
        // object and one current index.
        if (oldPlaylist == null || oldPlaylist.size() == 0) {

          // The audio service has no playlist yet; hand it the local one.
          audioService.setPlaylist(playlist);
          // The same player type value is written whenever this activity hands the service a
          // playlist, and autoplay is turned off before any explicit play request.
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

        } else {

          // The audio service already has this playlist; use its copy locally.
          if (playlist.isSamePlaylist(oldPlaylist)) {

            playlist = oldPlaylist;

            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(oldPlaylist);
            }
          }
        }

        // Autoplay waits until the playlist is settled. An explicit index from the intent wins
        // over the pending first-track request, and both are cleared so they run only once.
        if (autoPlayTrack >= 0) {
          // Play track requested from activity's intent.
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          // Play track 1.
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    public void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };

  private AudioCacheService audioCacheService;

  /**
   * Connection to the cache service; the bound flag is set here as well as from bindService's
   * return value in onStart.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      audioCacheBound = true;

      // A cache file is selected before the load is requested, so the load applies to the selected
      // cache.
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.requestLoad("Radio77518_cache.dat");
    }

    public void onServiceDisconnected(ComponentName className) {
      audioCacheBound = false;
      progressHolder = null;
    }
  };

  private boolean audioCacheBound;
  private CacheSyncTask cacheTask;

  private SetRingtoneReceiver setRingtoneReceiver;

  /**
   * Registered in onStart for the two set-ringtone result actions sent after SetRingtoneService is
   * started from setRingtone.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  };

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {

    }
  };

  /**
   * Handles playback broadcasts for state, position, now-playing text and errors. Every broadcast
   * is ignored unless the service is playing this activity's playlist, so playback started
   * elsewhere does not move these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if (!isPlayingThisPlaylist()) {
        // Not playing this playlist.
        return;
      }

      if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action)) {

        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException when the extra is missing, so the sender must always supply a valid
        // state name.
        String stateStr = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
        intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);

        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);

        switch (state) {

          // Preparing shows the pause button, stops blinking, makes the time label visible and
          // rewinds the seek bar and time to zero before the new track starts.
          case Preparing:
            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
            updatePlayButtons(true /* playing */);
            if (blinkTimer != null && timeCurrentView != null) {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) seekBar.setProgress(0);
            setTimeText("0:00");
            break;

          case Playing: {
            // Playing re-syncs the whole player view, which also schedules progressUpdater while
            // the service reports it is playing.
            syncPlayerUi();
            updatePlayButtons(true /* playing */);
            if (blinkTimer != null && timeCurrentView != null) {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          }

          case Paused: {
            // Paused swaps back to the play button and starts the time label blinking until
            // another state stops it.
            updatePlayButtons(false /* playing */);
            if (blinkTimer != null) blinkTimer.start();
            break;
          }

          case Stopped:

            // The seek bar is looked up again here because onStop drops the cached view.
            if (seekBar == null) seekBar = findViewById(R.id.seekbar);
            if (seekBar != null) seekBar.setProgress(0);
            setTimeText("0:00");
            updatePlayButtons(false /* playing */);

            if (blinkTimer != null && timeCurrentView != null) {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }

            // The title is blanked when stopping unless it already shows the no_track text, which
            // is kept.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }

            break;
        }

        // Every state change redraws the rows so the list reflects the current track's state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action)) {
        // Position in the current song has changed.

        if (seekBar != null) {
          // The same position value drives the seek bar's progress and, through TimeFormatter, the
          // time label; without a seek bar only the label is updated.
          int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);

          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        } else {
          int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

        String text = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");

        // An empty or missing text becomes the no_track string. A real text is blanked when the
        // service is stopped and the current status is not no_track; for example, status "Song A"
        // while stopped turns an incoming "Song B" into "".
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }

        setTrackTitle(text);


      } else if ("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action)) {

        // A service error message is shown in the title line; a missing message leaves the title
        // unchanged.
        String text = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
        if (text != null) setTrackTitle(text);
      }
    }
  }

  private SharedPreferences getPrefs() {
    // Private preference file that holds the saved PLAYLIST_MODE and REPEAT_MODE names.
    return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", Context.MODE_PRIVATE);
  }

  private static Playlist.RepeatMode getRepeatModeDefault() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Resolves the shuffle mode by precedence: a saved preference first, then the local playlist's
   * mode, then the service's mode, and SEQUENTIAL when none exists. A stored name that is not a
   * ShuffleMode constant makes valueOf throw.
   */
  private Playlist.ShuffleMode getPlaylistMode() {

    String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode shuffle = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

    if (shuffle != null) return shuffle;
    if (playlist != null) return playlist.shuffleMode;
    if (audioService != null) return audioService.getShuffleMode();

    return Playlist.ShuffleMode.SEQUENTIAL;
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Reloaded on every start so a setting changed elsewhere applies when the activity returns.
    playerType = PodcastPreferences.getPlayerType(this);

    // The flags keep a second onStart from issuing another bind while one is already bound or
    // pending.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      // The bind intent carries the START action and the same player type extra that play requests
      // send.
      Intent intent = new Intent("net.mivorio.dev260045.app406724.audio.action.START", null, this, AudioService.class);
      intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (!audioCacheBound) {
      // Stores bindService's result, so a failed bind leaves the flag false and the next onStart
      // tries again.
      audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter =  new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
      // Each receiver filter adds the default category alongside its actions.
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter =  new IntentFilter("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter =  new IntentFilter("net.mivorio.dev260045.app406724.Radio77518.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev260045.app406724.Radio77518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev260045.app406724.Radio77518.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev260045.app406724.Radio77518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev260045.app406724.Radio77518.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Uses whatever service reference is already held; onServiceConnected repeats the sync once
    // the new connection arrives.
    syncPlayerUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The playlist is saved only when it came from the playlist manager and the manager is not
    // already saving or expanding.
    if (playlistExpandable && !Radio77518_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

    // The background cache pass is cancelled because it reads the activity's service references,
    // which are released below.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbind from the audio service.
    if (serviceBound || serviceBinding) {
      // Unbinding also covers a bind still in progress, and both flags are cleared so onStart
      // binds afresh.
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioCacheBound) {
      unbindService(cacheConnection);
      audioCacheBound = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Cached views are dropped so later updates look them up again; syncPlayerUi only resets the
    // title when trackTitleView is null.
    trackTitleView = null;
    seekBar = null;

    // Collapses the refresh spinner and clears the pending-start flag so it does not restart when
    // the menu is rebuilt.
    hideRefreshItem();
  }

  private void updatePlayButtons(boolean playing) {

    // The pause button shows only when playing and the service holds this playlist; in every other
    // case the play button shows.
    final boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();

    // Toggle visibility of play/pause buttons on UI
    if (playButton == null) playButton = findViewById(R.id.play);
    if (playButton != null) {
      if (isPlayingThisPlaylist) playButton.setVisibility(View.GONE);
      else playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null) pauseButton = findViewById(R.id.pause);
    if (pauseButton != null) {
      if (isPlayingThisPlaylist) pauseButton.setVisibility(View.VISIBLE);
      else pauseButton.setVisibility(View.GONE);
    }
  }

  private void syncPlayerUi() {
    // Only touches the controls when the service is playing this playlist, so another playlist's
    // playback leaves them unchanged.
    if (audioService != null &&  isPlayingThisPlaylist()) {

      if (audioService.hasTrack()) {

        // The title is taken from the service only when the title view has been dropped, as after
        // onStop or playTrack.
        if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

        final int pos = audioService.getPosition();

        // A position of -1 means none is known, shown as 0:00.
        if (pos != -1) setTimeText(TimeFormatter.format(pos));
        else setTimeText("0:00");

        if (audioService.isPlaying() && timeCurrentView != null) {
          // While playing, the first progress tick is scheduled one second later, and
          // progressUpdater keeps rescheduling itself.
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setTimeText("0:00");
      }

      // Button state follows the service's live playing flag rather than the last broadcast.
      updatePlayButtons(audioService.isPlaying());
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Saves the track info dialog state, the pending metadata item, the refresh flags and the
    // title so onCreate can rebuild them after recreation.
    super.onSaveInstanceState(outState);

    // Remember the song currently loading track info.
    if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);

    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // Remember the scroller position in the track info dialog.
    if (showingTrackInfo && trackInfoView != null) {

      // The dialog's scroll offset is read from the view at save time so the restored dialog
      // reopens at the same spot.
      View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    // Remember the track info state.
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);


  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Sets up controls and list, restores saved state, then either asks the playlist manager for a
    // playlist or builds one from resources, and finally applies volume, ad, rotation and color
    // settings.
    super.onCreate(savedInstanceState);

    // Must run before onStart, which registers receivers through this manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio77518_activity_title);

    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
      // -1 equals View.NO_ID, so the inflated control bar keeps the id from its own layout.
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(-1);

      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Get resource IDs for the button overlay and if they exist, set them.
    if (playButton == null) playButton = findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    if (stopButton == null) stopButton = findViewById(R.id.stop);
    if (stopButton != null) stopButton.setOnClickListener(this);

    recyclerView = findViewById(R.id.recycler);
    // Declares that row content changes do not resize the list itself.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColorIndex == -1) {
      themeColorIndex = AppColors.getThemeId(this);
    }

    // Set when track info was shown or being fetched before the restart.
    boolean trackInfoPending = false;

    if (savedInstanceState != null) {

      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoPending = showingTrackInfo;

      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      // A non-null saved item means the progress dialog was up; its fetch is restarted when the
      // managed dialog is prepared again.
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

      if (trackInfoItem != null) {
        trackInfoPending = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

      trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");

      // The saved title is put back at once, before any service broadcast arrives.
      if (statusText != null) setTrackTitle(statusText);

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // The intent's autoplay index is honored only on a fresh start, so a rotation does not start
      // the track again.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // When the manager is already loading or expanding, its broadcast will deliver the playlist,
    // so no new request is made.
    if (!Radio77518_PlaylistManager.isLoadingOrExpanding(this)) {

      // Expandable playlists are loaded from the saved JSON file; the age limit is 24 × 60 × 60 ×
      // 1000 = 86,400,000 ms, or 0 when track info is pending.
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio77518_track_types, R.array.Radio77518_track_files);
      if (playlistExpandable) {
        needRefresh = true;

        // Retrieve playlist from file or auto-expand.

        long maxAge = 0;

        if (!showingTrackInfo && !trackInfoPending) {
          // 24 hours
          maxAge = 24 * 60 * 60 * 1000;
        }

        startPlaylistLoad(maxAge);

      } else {

        // Non-expandable playlists are built synchronously from the resource arrays, with shuffle
        // from getPlaylistMode, repeat off and the activity's class name as id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio77518/radio_playlist_406724_260045_77518";
        expander = expander.withResources(this,
            R.array.Radio77518_track_files,
            R.array.Radio77518_track_titles,
            R.array.Radio77518_track_descriptions,
            R.array.Radio77518_track_types);
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        playlist = expander.build();
        refreshPlaylistAdapter();
      }

    } else {

      // Expandability is recomputed only on a fresh start; after recreation the restored flags
      // stand.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio77518_track_types, R.array.Radio77518_track_files);
        needRefresh = playlistExpandable;
      }

      // Shows the refresh spinner again, or marks it to start once the menu exists, while an
      // expansion is still running.
      if (Radio77518_PlaylistManager.isExpanding(this)) {
        updateRefreshItem();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) displayRotation = display.getRotation();

    // -1 asks applyToolbarColor to take the text color from the toolbar theme.
    applyToolbarColor(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    // Repeats the content ad load that onCreate performs.
    AdManager.loadContentAd(this, adLayout);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // On return from the background an expandable playlist is refreshed according to the manager's
    // stored status: EXPANDED starts a new expansion, SAVED starts a load with a 24-hour age
    // limit, and any other status does nothing.
    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Radio77518_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }

      if (status == PlaylistStatus.SAVED) {
        // 24 hours
        startPlaylistLoad(24 * 60 * 60 * 1000);
      }
    }
  }

  /**
   * Content view of the track info dialog, inflated in onCreateDialog and filled in
   * onPrepareDialog.
   */
  private View trackInfoView;

  /**
   * State of the track info dialog; all of it is saved in onSaveInstanceState and restored in
   * onCreate.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;


  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    // The share action is pinned to the toolbar or removed, and the refresh action is kept only
    // when needRefresh is set.
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefresh) {

      // Captured so updateRefreshItem and hideRefreshItem can expand or collapse its action view
      // later.
      refreshItem = menu.findItem(R.id.refresh);

      // Starts the spinner now for a refresh that was requested before the menu existed.
      if (startProgressWhenReady) {
        updateRefreshItem();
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
    boolean handled = false;

    switch (itemId) {

      // Builds share text from the service's current track, or from the playlist's current item
      // when the service has no track. With title "Song" on a remote item the text is the
      // listening_to string for "Song" followed by a space and the item's uri.
      case R.id.share: {

        // Get information about the currently playing song or stream.
        String songName = "";
        String shareText = null;

        if (audioService != null && audioService.hasTrack()) {

          String title = audioService.getNowPlayingText();

          // The no_track placeholder is never shared as a title.
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            songName = getString(R.string.listening_to, title);
          }

          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null && item2.isRemote()) {

            if (songName.length() > 0) songName += " ";

            songName += item2.uri;
          }
        } else {

          if (playlist != null && playlist.getCurrentIndex() != -1) {
            songName = buildTrackDescription(playlist.getCurrentItem());
          }
        }

        // With nothing to describe, the text falls back to the listening_to string with the app
        // name for themeColorIndex.
        if (songName.length() == 0) {
          shareText =
              getString(
                  R.string.listening_to,
                  AppColors.getAppName(this, themeColorIndex));
        } else shareText = songName;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

        startActivity(shareIntent);
        handled = true;

        break;
      }

      case R.id.goto_current_track: {
        // Only shows a toast; it does not scroll the list.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }

      case R.id.refresh: {

        // The scroll position is saved before expansion so refreshPlaylistAdapter can return to it
        // when the new playlist arrives.
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }

      // Sends the service's own stop action to its class.
      case R.id.stop:

        if (audioService != null) {
          Intent stopIntent = new Intent(
              audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;

      case R.id.shuffle_mode_off:

        // handled stays false for both shuffle items, so the superclass also receives them after
        // the mode is set.
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:

        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.repeat_mode_off:

        // Repeat items are handled only when a playlist exists; otherwise they go to the
        // superclass.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:

        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:

        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
    }

    if (!handled) return super.onOptionsItemSelected(item);

    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)  {

    // Request code 50 comes from requestWriteSettings. If write access is now granted and a
    // request is pending, the flow moves on to the storage permission step; otherwise the pending
    // request is dropped.
    if (requestCode ==  50) {

      if (canWriteSettings()) {

        if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
          requestRingtonePermission(pendingRequestCode, pendingRequestTrack);
        }
      } else {
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);

  }

  /**
   * Receives a metadata result, clears the pending task and item, and posts the UI work to the
   * main-thread handler, where it removes the progress dialog, fills the track info fields and
   * shows the info dialog.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

    infoTask = null;
    trackInfoItem = null;

    if (handler != null) {

      handler.post(new Runnable() {

        public void run() {

          removeDialog(DIALOG_GETTING_TRACK_INFO);

          String title = "";
          String shoutcast = "";

          // empty() is compared by reference. Only a real result adds the song title and the server
          // statistics.
          if (info != null && info != TrackInfo2.empty()) {

            String separator = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
              // With item title "Jazz FM" and song title "Tune" the dialog title is "Jazz FM", two
              // line separators, then "Tune"; an empty song title leaves just "Jazz FM".
              title = item.title + separator + separator + info.getSongTitle();
            } else {
              title = item.title;
            }

            shoutcast = "";
            // An online value of 0 shows the offline status; any other value shows online,
            // followed by listener counts, peak, maximum and bitrate lines.
            shoutcast += getString(info.online == 0
                ? R.string.metadata_status_offline
                : R.string.metadata_status_online);
            shoutcast += separator;
            shoutcast += getString(
                R.string.metadata_current_listeners,
                info.currentListeners, info.uniqueListeners);
            shoutcast += separator;
            shoutcast += getString(
                R.string.metadata_peak_listeners,
                info.peakListeners);
            shoutcast += separator;
            shoutcast += getString(
                R.string.metadata_max_listeners,
                info.maxListeners);
            shoutcast += separator;
            shoutcast += getString(
                R.string.metadata_bitrate,
                info.bitrate);

          } else {
            title = item.title;
          }

          trackInfoTitle = title;
          trackInfoShoutcast = shoutcast;
          // Artist, album and year are blanked on this path, so onPrepareDialog hides those
          // sections and only title, server statistics and description can show.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // A fresh result always opens at the top of the dialog.
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_SHOW_TRACK_INFO);

          isNewBadHtml(item.uri);
        }
      });
    }
  }

  // Called by the track-info helpers Radio77518StreamInfoListener, Radio77518TrackInfoCallback and Radio77518BlankInfoRunnable
  static void onTrackInfoReady(Radio77518 r, AudioItem item, TrackInfo2 info) {
    // Package-level entry point that hands a finished lookup to showTrackInfo on this activity.
    r.showTrackInfo(item, info);
  }

  static void clearPendingTrack(Radio77518 r) {
    // Drops the running task and pending item together, leaving no fetch to resume on recreation.
    r.infoTask = null;
    r.trackInfoItem = null;
  }

  static void resetTrackInfoScroll(Radio77518 r) {
    r.trackInfoScrollY = 0;
  }

  static void refreshOptionsMenu(Radio77518 r) {
    // Asks the support library to rebuild the options menu, which runs onCreateOptionsMenu again.
    r.supportInvalidateOptionsMenu();
  }

  /**
   * Volatile, so a value written on one thread is seen by reads on another; it is saved and
   * restored with instance state.
   */
  volatile String lastBadHtml;

  /**
   * True only for a non-null string that differs from lastBadHtml. With lastBadHtml null and a uri
   * "x" it returns true; a null argument always gives false.
   */
  private boolean isNewBadHtml(String html) {

    if (html != null && !html.equals(lastBadHtml)) {
      return true;
    }

    return false;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Stores the first fully visible row and the playlist state each time the activity leaves the
    // foreground.
    savePlaylistState();

    retainedInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onClick(View view) {

    // Dispatches on the clicked view's id; ids with no branch are ignored.
    if (view == null) return;

    int viewId = view.getId();
    int repeatResId;

    if (viewId == R.id.play) {
      if (audioService != null) {
        // Play hands the local playlist to the service and requests its current index, or index 0
        // when there is no playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        startIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
        startIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
        startService(startIntent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (viewId == R.id.pause) {
      if (audioService != null) {
        Intent pauseIntent = new Intent(
            audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }
    } else if (viewId == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent = new Intent(
            audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
    } else if (viewId == R.id.prev) {

      // While the service plays this playlist, previous and next go to the service; otherwise only
      // the local selection moves and the rows redraw, and without a playlist a toast explains why
      // nothing happened.
      if (isPlayingThisPlaylist()) {

        Intent prevIntent = new Intent(
            audioService.getPrevAction(), null, this, audioService.getClass());
        startService(prevIntent);

      } else if (playlist != null) {

        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.next) {

      if (isPlayingThisPlaylist()) {

        Intent nextIntent = new Intent(
            audioService.getNextAction(), null, this, audioService.getClass());
        startService(nextIntent);

      } else if (playlist != null) {

        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.indicator_shuffle) {

      // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getPlaylistMode resolves,
      // and shows a toast naming the new mode.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
    } else if (viewId == R.id.indicator_repeat) {

      // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, starting from OFF when there is no
      // playlist; each step shows a toast for the new mode.
      switch (playlist != null ? playlist.repeatMode : getRepeatModeDefault()) {
        case OFF:
          repeatResId = R.string.repeating_current_song;
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(repeatResId));
          break;

        case ONE_TRACK:
          repeatResId = R.string.repeating_all_songs;
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(repeatResId));
          break;

        case ALL_TRACKS:
          repeatResId = R.string.repeat_is_off;
          setRepeatMode(Playlist.RepeatMode.OFF, getString(repeatResId));
          break;

        default:
          break;
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {

  }

  /**
   * Looks the label up lazily because onStop and recreation can leave the field unset; when the
   * layout has no such view the text is dropped.
   */
  private void setTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  private boolean isPlayingThisPlaylist() {
    // True only when both exist and the service holds the same playlist as this activity.
    return audioService != null &&
        playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  protected static final int DIALOG_GETTING_TRACK_INFO = 3;
  protected static final int DIALOG_SHOW_TRACK_INFO = 2;

  /**
   * The item whose info is being fetched; non-null while the progress dialog's fetch is pending.
   */
  AudioItem trackInfoItem;

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {

    // Called on each showDialog, so opening the progress dialog always starts a fresh fetch for
    // trackInfoItem.
    super.onPrepareDialog(id, dialog);

    switch(id) {

      case DIALOG_GETTING_TRACK_INFO: {

        final AudioItem item = trackInfoItem;

        if (item != null) {

          // Live streams fetch server statistics only when the uri differs from lastBadHtml; a
          // match shows the dialog at once with the empty result.
          if (item.type.isLiveStream()) {

            if (isNewBadHtml(item.uri)) {

              trackInfoItem = item;

              // Get shoutcast info from the stream's server.
              MetadataTask metadataTask = new MetadataTask(new Radio77518StreamInfoListener(this, item));
              infoTask = metadataTask;
              metadataTask.execute(new String[]{item.uri});

            } else {
              showTrackInfo(item, TrackInfo2.empty());
            }

            break;
          }

          trackInfoItem = item;

          TrackInfoCallback callback = new Radio77518TrackInfoCallback(this, item);

          // Asset items are opened from the app's assets; a playlist folder "music" and uri
          // "a.mp3" give the path "music/a.mp3".
          if (item.isAsset()) {

            AssetInfoTask assetTask = new AssetInfoTask(callback);
            infoTask = assetTask;

            try {

              String assetPath = item.uri;

              if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                assetPath = playlist.folder + "/" + assetPath;
              }
              AssetFileDescriptor afd = getAssets().openFd(assetPath);
              assetTask.execute(new AssetFileDescriptor[]{afd});

            } catch (IOException e) {

              e.printStackTrace();

              infoTask = null;
              trackInfoItem = null;

              if (handler != null) {

                handler.post(new Radio77518BlankInfoRunnable(this, item));
              }
            }
            break;
          }

          // Read the information from the remote file.
          StreamInfoTask streamTask = new StreamInfoTask(callback);
          infoTask = streamTask;
          streamTask.execute(new String[]{item.uri});

        } else {

          // Without an item no fetch starts and an error toast is posted instead.
          if (handler != null) {
            handler.post(new Radio77518ErrorToastRunnable(this));
          }
        }

        break;
      }

      case DIALOG_SHOW_TRACK_INFO: {

        // Fills the info view only while it is meant to be showing; each optional section shows
        // heading, divider and text together when its value is non-empty and hides all three
        // otherwise.
        if (showingTrackInfo && trackInfoView != null) {

          TextView tv = trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            // An empty title falls back to the track_has_no_title string.
            tv.setText (trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle
                : getString(R.string.track_has_no_title));
          }

          View heading, line;

          heading = trackInfoView.findViewById(R.id.artist_heading);
          line = trackInfoView.findViewById(R.id.artist_line);
          tv = trackInfoView.findViewById(R.id.artist_text);

          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }

          } else {

            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          tv = trackInfoView.findViewById(R.id.album_text);

          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }

          } else {

            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          tv = trackInfoView.findViewById(R.id.year_text);

          if (trackInfoYear != null && trackInfoYear.length() > 0) {

            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }

          } else {

            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = trackInfoView.findViewById(R.id.shoutcast_text);

          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText (trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }

          } else {

            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);

          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          tv = trackInfoView.findViewById(R.id.description_text);

          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {


            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText (trackInfoDescription);
              tv.setVisibility(View.VISIBLE);

              final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {

                // The scroll is posted so it runs after layout; it is restored only inside the
                // description branch, the one section large enough to scroll.
                scrollView.post(new Runnable() {

                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }

          } else {

            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }
        }

        break;
      }
    }
  }

  /**
   * The running metadata task; cancelled from the progress dialog, in onDestroy and cleared once a
   * result arrives.
   */
  TrackInfoTask infoTask;

  @Override
  protected Dialog onCreateDialog(int id) {

    // Managed dialogs are created once per id and reused until removeDialog, so onCreateDialog
    // runs before the first onPrepareDialog for each id.
    switch (id) {

      case DIALOG_SHOW_TRACK_INFO: {

        LayoutInflater factory = LayoutInflater.from(this);
        // The view is kept in a field because onPrepareDialog and onSaveInstanceState look up its
        // children later.
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);

        return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton
                (android.R.string.ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {

                    // Closing the dialog by OK or by cancel clears the flag so the dialog is not
                    // restored after recreation.
                    showingTrackInfo = false;
                  }
                })
            .setOnCancelListener
                (new DialogInterface.OnCancelListener() {

                  public void onCancel(DialogInterface dialog) {

                    showingTrackInfo = false;
                  }
                }).create();
      }

      case DIALOG_GETTING_TRACK_INFO: {

        ProgressDialog p = new ProgressDialog(this);
        p.setMessage(getString(R.string.getting_track_info));
        p.setIndeterminate(true);
        p.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            // Cancelling stops the fetch, clears the pending item and removes the dialog, so the
            // next request builds a new one.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });

        return p;
      }
    }

    return super.onCreateDialog(id);
  }

  @Override
  protected void onDestroy() {

    // The task is cancelled and the service reference dropped before the superclass tears down the
    // activity.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {

    // Each added entry uses the action as group id and the row index as item id, which
    // onContextItemSelected decodes. Nothing is added for an index outside the playlist.
    if (playlist != null && playlist.isValidIndex(index)) {

      AudioItem item = playlist.getItem(index);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        // The track info entry is added only when the row has an item; otherwise the header shows
        // a generic title.
        menu.add(CONTEXT_MENU_HEADER, index, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a device with a phone type.
      if (ringtoneAllowed && hasPhoneService()) {
        menu.add(CONTEXT_MENU_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
      }

      if (notificationAllowed) {
        menu.add(CONTEXT_MENU_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }

      if (alarmAllowed) {
        menu.add(CONTEXT_MENU_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }

      if (shareAllowed) {
        menu.add(CONTEXT_MENU_SHARE_TRACK, index, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int itemId = menuItem.getItemId();

    // A menu item id of INVALID_POSITION carries no row index, so it goes straight to the
    // superclass.
    if(itemId == AdapterView.INVALID_POSITION) {
      return super.onContextItemSelected(menuItem);
    }

    switch (menuItem.getGroupId()) {

      // The three sound actions share one flow: without write-settings access the user is first
      // sent to the system setting, otherwise the storage permission step runs and ends in
      // setRingtone.
      case CONTEXT_MENU_RINGTONE:
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            requestRingtonePermission(CONTEXT_MENU_RINGTONE, itemId);
          } else {
            requestWriteSettings(CONTEXT_MENU_RINGTONE, itemId);
          }
          return true;
        }
        break;

      case CONTEXT_MENU_NOTIFICATION:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestRingtonePermission(CONTEXT_MENU_NOTIFICATION, itemId);
          } else {
            requestWriteSettings(CONTEXT_MENU_NOTIFICATION, itemId);
          }
          return true;
        }
        break;

      case CONTEXT_MENU_ALARM:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestRingtonePermission(CONTEXT_MENU_ALARM, itemId);
          } else {
            requestWriteSettings(CONTEXT_MENU_ALARM, itemId);
          }
          return true;
        }
        break;

      case CONTEXT_MENU_SHARE_TRACK:
        // Shares the long-pressed row's description, or the app-name fallback when the description
        // is empty; a missing item or playlist gives a toast instead.
        if (shareAllowed) {
          Intent shareIntent = null;
          AudioItem item = null;

          if (this.playlist != null) {
            item = playlist.getItem(itemId);
            if (item != null) {
              String songName = buildTrackDescription(item);
              String shareText = null;

              if (songName.length() == 0) {
                shareText =
                    getString(
                        R.string.listening_to,
                        AppColors.getAppName(this, themeColorIndex));
              } else {
                shareText = songName;
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            } else {
              int resId = R.string.error_could_not_get_selected_item;
              Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            }
          } else {
            int resId = R.string.error_no_playlist;
            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
            return true;
          }
        }
        break;

      case CONTEXT_MENU_DOWNLOAD: {

        AudioItem item = null;

        if (this.playlist != null) {

          item = playlist.getItem(itemId);

          if (item != null) {

            // Only downloadable items that are not live streams are downloaded, through the bound
            // cache service when connected or by starting it with a DOWNLOAD intent.
            if (item.isDownloadable() && !item.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.downloadFile(item.uri);
              } else {

                Intent serviceIntent = new Intent(
                    "net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);

                serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", item.uri);
                serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);

                startService(serviceIntent);
              }

              return true;
            }
          }
        }
        break;
      }

      case CONTEXT_MENU_CANCEL_DOWNLOAD: {

        AudioItem item = null;

        // Cancelling needs the bound cache service; without it the action falls through.
        if (this.playlist != null && audioCacheService != null) {

          item = playlist.getItem(itemId);

          if (item != null) {

            audioCacheService.cancelDownload(item.uri);
            return true;
          }
        }
        break;
      }

      case CONTEXT_MENU_PLAY:
      case CONTEXT_MENU_PLAY_CACHED:

        // Both play entries start the row's track through playTrack.
        playTrack(itemId);

        getEventName();
        getActivityTitleForAnalytics();
        return true;

      case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
        PendingIntent serviceIntent = null;
        AudioItem item = null;

        if (this.playlist != null) {
          item = playlist.getItem(itemId);

          if (item != null) {
            if (item.isDownloadable() && !item.type.isLiveStream()) {

              // A fresh request code for each PendingIntent keeps it from being matched with an
              // earlier one whose intent differs only in extras.
              int requestCode = RequestCodes.next();

              Playlist currentPlaylist = this.playlist;
              String title = item.title;

              // The play intent names the track index, playlist id, manager action prefix and,
              // when present, the title, plus a pending load of the saved playlist file, so
              // playback can start after the download without this activity.
              Intent playIntent = new Intent(
                  "net.mivorio.dev260045.app406724.audio.action.PLAY",
                  null,
                  this,
                  AudioService.class);

              playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", itemId);
              playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);

              if (currentPlaylist != null) {
                playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", currentPlaylist.id);
              }

              playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX",
                  Radio77518_PlaylistManager.getActionPrefix());

              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", title);
              }

              Intent loadIntent = Radio77518_PlaylistManager.createLoadIntent(
                  this, "Radio77518_playlist.json");

              PendingIntent loadPendingIntent = PendingIntent.getService(
                  this, RequestCodes.next(), loadIntent, 0);

              playIntent.putExtra(
                  "net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

              serviceIntent = PendingIntent.getService(
                  this, requestCode, playIntent, 0);

              if (serviceIntent != null) {

                if (audioCacheService != null) {
                  // The cache service is told to download and then fire the play PendingIntent;
                  // the fallback start intent carries the same PendingIntent with autoplay set.
                  audioCacheService.download(item.uri, false, true, serviceIntent);
                } else {
                  Intent startIntent = new Intent(
                      "net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);

                  startIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", item.uri);
                  startIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
                  startIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", serviceIntent);
                  startService(startIntent);
                }

              } else {
                int resId = R.string.error_unable_to_start_audio_service;
                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                return true;
              }

              getEventName();
              getActivityTitleForAnalytics();

              return true;
            }
          }
        }

        break;
      }

      case CONTEXT_MENU_CLEAR: {

        boolean cacheChanged = false;

        if (audioService != null && playlist != null) {

          // Clearing a row resets its cached progress to 0. If the row is the current track of the
          // service's playlist, playback is reset first; otherwise the reset needs the cache
          // service.
          boolean isPlayingThisPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());

          if (isPlayingThisPlaylist && playlist.isCurrentIndex(itemId)) {

            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.resetPlayback();

            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
            }
            cacheChanged = true;

          } else {
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
              cacheChanged = true;
            }
          }

          if (cacheChanged) {

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      }

      case CONTEXT_MENU_DELETE: {
        AudioItem item = null;

        if (this.playlist != null) {

          item = playlist.getItem(itemId);

          if (item != null) {

            // Deletion goes through the bound cache service when connected, otherwise by starting
            // it with a DELETE intent for the item's uri.
            if (audioCacheService != null) {
              audioCacheService.deleteFile(item.uri);
            } else {

              Intent serviceIntent = new Intent(
                  "net.mivorio.dev260045.app406724.AudioCache.action.DELETE",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);

              serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", item.uri);
              startService(serviceIntent);
            }

            return true;
          }
        }
        break;
      }

      case CONTEXT_MENU_CACHE_PAUSE: {

        if (audioService != null && playlist != null) {

          boolean samePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());

          // Pause and stop apply only to the current track of the playlist the service is playing;
          // any other row falls through.
          if (samePlaylist && playlist.isCurrentIndex(itemId)) {

            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent pauseIntent = new Intent(
                audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);

            return true;
          }
        }

        break;
      }

      case CONTEXT_MENU_CACHE_STOP: {

        if (audioService != null && playlist != null) {

          boolean samePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());

          if (samePlaylist && playlist.isCurrentIndex(itemId)) {

            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent stopIntent = new Intent(
                audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);

            return true;
          }
        }

        break;
      }

      case CONTEXT_MENU_HEADER: {

        if (playlist != null) {

          AudioItem item = playlist.getItem(itemId);

          if (item != null) {

            item.type.isLiveStream();

            // Setting trackInfoItem before showDialog is required, because onPrepareDialog starts
            // the fetch for that item.
            trackInfoItem = item;

            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        return true;
      }

      default:
        return super.onContextItemSelected(menuItem);
    }

    // Actions that break out of the switch still report the menu item as consumed.
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    // The request codes are the context-menu group ids, so a grant sets the pending track as the
    // matching sound type; the pending request is cleared afterwards whatever the result.
    switch (requestCode) {
      case CONTEXT_MENU_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case CONTEXT_MENU_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case CONTEXT_MENU_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingRequestTrack = -1;
  }

  private void showToast(String msg) {

    // Null or empty messages are ignored.
    if (msg == null || msg.length() == 0) return;

    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(msg);
      toast.show();
    }
  }

  private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {

    // Updates the local playlist and, through the shadowing local variable, the service's
    // playlist, then saves the mode name so getPlaylistMode finds it first next time.
    if (playlist != null) playlist.shuffleMode = mode;

    Playlist playlist;

    if (audioService != null) playlist = audioService.getPlaylist();
    else playlist = null;

    if (playlist != null) playlist.shuffleMode = mode;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the saved mode is in place before the method returns.
        edit.commit();
      }
    }

    if (msg != null && msg.length() > 0) showToast(msg);
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String msg) {

    // Updates the service, the local playlist and the saved preference in turn, then shows the
    // optional message.
    if (audioService != null) audioService.setRepeatMode(mode);

    if (playlist != null) playlist.repeatMode = mode;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", mode.name());
        edit.commit();
      }
    }

    if (msg != null && msg.length() > 0) showToast(msg);
  }

  private void setRingtone(int index, int type) {

    // External storage must be mounted before a sound is handed to SetRingtoneService; otherwise a
    // toast names the sound type that could not be set.
    boolean mounted =
        Environment.MEDIA_MOUNTED
            .equals(Environment.getExternalStorageState());

    if (mounted) {

      if (playlist != null) {

        AudioItem item = null;

        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }

        if (item != null) {

          if (item.type.isLiveStream()) {

            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type)),
                Toast.LENGTH_LONG)
                .show();
          } else {

            // A ringtone needs a phone-capable device, while notification and alarm sounds do not;
            // so TYPE_ALARM passes even when hasPhoneService is false.
            boolean canSet = hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE;

            if (canSet) {

              Intent intent = new Intent(this, SetRingtoneService.class);

              // The service gets the whole item, the playlist folder and the ringtone type.
              intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", type);

              startService(intent);

            } else {

              Toast.makeText(
                  this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG)
                  .show();
            }
          }

        } else {

          Toast.makeText(
              this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG)
              .show();
        }

      } else {

        Toast.makeText(
            this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG)
            .show();
      }
    } else {

      Toast.makeText(
          this,
          getString(
              R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(type)),
          Toast.LENGTH_LONG)
          .show();
    }
  }

  private boolean canWriteSettings() {

    boolean can = false;

    // From API 23 writing system settings needs an explicit user grant; earlier versions always
    // allow it.
    if (Build.VERSION.SDK_INT >= 23) {

      can = Settings.System.canWrite(this);

    } else {
      can = true;
    }

    return can;
  }

  private void requestWriteSettings(final int requestCode, final int index) {

    // The request is recorded before the dialog so onActivityResult can resume it when the user
    // comes back from settings.
    pendingRequestCode = requestCode;
    pendingRequestTrack = index;

    String message = getString(R.string.write_settings_permission_request);

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {

            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // Opens the write-settings screen for this package; the result comes back with request
            // code 50.
            intent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
            startActivityForResult(intent, 50);
            break;
          }

          case DialogInterface.BUTTON_NEGATIVE:
          default: {
            // Declining or cancelling drops the pending request.
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
            break;
          }
        }
      }
    };

    showPermissionDialog(message, listener, new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
      }
    });
  }

  private void requestRingtonePermission(final int requestCode, final int index) {

    pendingRequestCode = requestCode;
    pendingRequestTrack = index;

    final int saveRequestCode = requestCode;
    final int saveRequestTrack = index;

    // When storage permission is missing, either a rationale dialog is shown first or the system
    // prompt is opened directly; when it is held, the sound is set at once.
    int permission = ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permission != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        String message = getString(R.string.file_save_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                // The prompt uses the pending request code, so onRequestPermissionsResult can tell
                // which sound type was asked for.
                ActivityCompat.requestPermissions(Radio77518.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
                break;
              }
            }
          }
        };

        showPermissionDialog(message, listener, new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
          }
        });

        return;
      }

      ActivityCompat.requestPermissions(this,
          new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, saveRequestCode);

      return;
    }

    // Permission already held: the captured code picks the sound type and the pending request is
    // cleared.
    switch (requestCode) {
      case CONTEXT_MENU_RINGTONE: {
        setRingtone(saveRequestTrack, RingtoneManager.TYPE_RINGTONE);
        break;
      }

      case CONTEXT_MENU_NOTIFICATION: {
        setRingtone(saveRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }

      case CONTEXT_MENU_ALARM: {
        setRingtone(saveRequestTrack, RingtoneManager.TYPE_ALARM);
        break;
      }
    }

    pendingRequestCode = -1;
    pendingRequestTrack = -1;
  }

  private String getRingtoneTypeName(int type) {

    int resId;

    // Maps the three RingtoneManager types to display names; any other type throws
    // IllegalArgumentException.
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(resId);
  }

  @Override
  public final void onItemClick(int index) {

    // Negative indexes are ignored.
    if (index < 0) return;

    playTrack(index);

    getEventName();
    getActivityTitleForAnalytics();
  }

  private void playTrack(int index) {

    if (playlist != null) {
      // The local current index moves first, so the service receives a playlist that already
      // points at the chosen track.
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item comes from the adapter; if the adapter or the service is missing nothing is played.
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

    if (item != null && audioService != null) {

      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", index);
      startService(intent);

      // Dropping the title view makes syncPlayerUi take the new title from the service.
      trackTitleView = null;

      // When not yet bound, the same play intent is used to bind, and onServiceConnected then
      // refreshes the controls.
      if (!serviceBound) {

        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

      } else {
        // Make sure the play and pause buttons are in the correct state.
        syncPlayerUi();
      }
    }
  }

  private static String getEventName() {
    // Always yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  protected void onToolbarSwatchReady(int bgColor, int textColor) {

    // A swatch color of -1 leaves the control bar's background unchanged; the text color is
    // applied in every case.
    if (bgColor != -1) {
      toolbarColor = bgColor;

      LinearLayout controls = findViewById(R.id.music_controls);

      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColor(textColor);
  }

  private void applyToolbarColor(int color) {

    // -1 means: take the color from the toolbar theme.
    if (color == -1) {
      // With -1 the color comes from the toolbar theme's text color; if the theme attribute does
      // not resolve, the previous value is kept.
      int colorAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (colorAttr != 0) {
        toolbarColorValue = color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorAttr));
      }
    } else {
      toolbarColorValue = color;
    }

    toolbarTextColor = toolbarColorValue;
    // The tint is derived from the themed context and the chosen color, and falls back to that
    // color when the theme attribute does not resolve.
    int colorAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (colorAttr != 0) {
      toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, colorAttr),
          toolbarColorValue);
    }

    ImageView view;

    view = findViewById(R.id.play);
    // Play, pause and stop icons are tinted with SRC_IN, and the title and time labels take the
    // same color.
    if (view != null) view.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);

    view = findViewById(R.id.pause);
    if (view != null) view.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);

    TextView textView;

    textView = findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor (toolbarColorValue);
    }

    textView = findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor (toolbarColorValue);
    }

    view = findViewById(R.id.stop);
    if (view != null) view.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
  }

  private void savePlaylist() {

    Intent intent = new Intent(
        "net.mivorio.dev260045.app406724.Radio77518.PlaylistManager.action.SAVE",
        null,
        this,
        Radio77518_PlaylistManager.class);

    intent.putExtra(
        "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME",
        "Radio77518_playlist.json");

    // The playlist is published through the manager's static slot before the SAVE intent is
    // started.
    Radio77518_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  /**
   * Asks the playlist manager to load the saved JSON file with the given age limit; the outcome
   * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void startPlaylistLoad(long maxAgeMilliseconds) {

    Intent intent = new Intent(
        "net.mivorio.dev260045.app406724.Radio77518.PlaylistManager.action.LOAD",
        null,
        this,
        Radio77518_PlaylistManager.class);

    intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77518_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

    startService(intent);
  }

  private void expandPlaylist() {

    Intent intent = new Intent(
        "net.mivorio.dev260045.app406724.Radio77518.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Radio77518_PlaylistManager.class);

    // The expander gets only path, modes and id here; the resource arrays go to the manager as ids
    // in the extras, and the manager is asked to save after expanding.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio77518/radio_playlist_406724_260045_77518";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();

    Playlist currentPlaylist = expander.build();

    Radio77518_PlaylistManager.setCurrentPlaylist(currentPlaylist);

    intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio77518_track_files);

    intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio77518_track_titles);

    intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio77518_track_descriptions);

    intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio77518_track_types);

    intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME",
        "Radio77518_playlist.json");

    intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // Starts the refresh spinner, or marks it to start once the menu exists; PLAYLIST_EXPANDED or
    // an expansion error hides it.
    updateRefreshItem();
  }

  private void refreshPlaylistAdapter() {

    if (recyclerView == null) return;

    // The first call creates the adapter with this activity as click and context listener; later
    // calls swap the playlist into the existing adapter.
    if (recyclerView.getAdapter() == null) {

      int layoutResId = R.layout.audio_list_row_radio77518;
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, layoutResId);

      recyclerView.setAdapter(adapter);

    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Scrolls back to the row stored by savePlaylistState, or row 0 when none was saved.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

    if (prefs != null) {

      int trackIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(trackIndex);
      }
    }

    if (playlist != null && audioService != null) {

      if (autoPlayTrack >= 0) {

        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // Autoplay runs when the service is stopped, or paused on another playlist, since || binds
        // looser than &&; a service paused on this playlist or playing keeps playing. The intent
        // index is cleared even when autoplay is skipped.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;

      } else if (autoPlayPending) {

        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }

      } else {
        // With no autoplay request the method returns without touching autoPlayPending.
        return;
      }

      autoPlayPending = false;
    }
  }

  private void savePlaylistState() {

    if (layoutManager != null) {

      // Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
      // player state and current index.
      int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (trackIndex == AdapterView.INVALID_POSITION) {
        trackIndex = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs != null) {

        SharedPreferences.Editor edit = prefs.edit();

        if (edit != null) {

          edit.putInt("listIndex", trackIndex);

          if (playlist != null) {

            edit.putString("playerState", playlist.playerState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }

  /**
   * Builds "title (album, artist, year)" from whichever parts exist, appends the uri for remote
   * items, and uses the bare uri when the title is empty. For title "Song", album "LP" and year
   * "1999" the result is the listening_to string for "Song (LP, 1999)".
   */
  private String buildTrackDescription(AudioItem item) {
    String description = "";

    if (item != null) {
      String title = item.title;

      if (title != null && title.length() > 0) {

        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean conditionA = album != null && album.length() > 0;
        boolean conditionB = artist != null && artist.length() > 0;
        boolean conditionC = year != null && year.length() > 0;

        description = title;

        if (conditionA || conditionB || conditionC) {

          description = title + " (";

          if (conditionA) {
            description += album;

            if (conditionB) {
              description += ", " + artist;
            }

            if (conditionC) {
              description += ", " + year;
            }
          } else if (conditionB) {

            description += artist;

            if (conditionC) {
              description += ", " + year;
            }
          } else if (conditionC) {
            description += year;
          }

          description += ")";
        }

        if (item.isRemote()) {

          if (description.length() > 0) {
            description += " ";
          }

          description += item.uri;
        }

      } else {

        String source = item.uri;

        if (source != null && source.length() > 0) {

          description = item.uri;
        }
      }
    }

    // A non-empty result is wrapped in the listening_to format string; an empty one stays empty.
    return description.length() > 0 ? getString(R.string.listening_to, description) : "";
  }

  private void updateRefreshItem() {

    // With a menu item present the spinner starts now; otherwise the flag makes
    // onCreateOptionsMenu start it.
    boolean start = true;

    if (refreshItem != null) {
      start = false;
      MenuItemCompat.expandActionView(refreshItem);
    }

    startProgressWhenReady = start;
  }

  private void hideRefreshItem() {

    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Handles the playlist manager's results: loads and expansions replace the local playlist, a
   * failed load starts an expansion, and errors stop the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if ("net.mivorio.dev260045.app406724.Radio77518.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // Computed before the playlist is replaced, so it compares the service with the old local
        // playlist; a service with no playlist also counts as a match.
        boolean sameAsPlaying = audioService != null &&
            (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeat = getRepeatModeDefault();
        Playlist.ShuffleMode shuffle = getPlaylistMode();

        Playlist loadedPlaylist = Radio77518_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {

          playlist = loadedPlaylist;
          // The loaded playlist always gets the default repeat mode OFF and the shuffle mode from
          // getPlaylistMode.
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;

          // The service's current track is carried over before the adapter redraws, then the
          // playlist is saved back to file.
          syncPlaylistWithService(playlist);
          refreshPlaylistAdapter();

          savePlaylist();

          if (sameAsPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          syncPlayerUi();

          if (audioService != null) {
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
              // Start blinking
              if (blinkTimer != null) blinkTimer.start();
            }
          }
        }

      } else if ("net.mivorio.dev260045.app406724.Radio77518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A failed or too-old load falls back to building the playlist afresh.
        expandPlaylist();

      } else if ("net.mivorio.dev260045.app406724.Radio77518.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        boolean sameAsPlaying = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeat = getRepeatModeDefault();
        Playlist.ShuffleMode shuffle = getPlaylistMode();

        Playlist loadedPlaylist = Radio77518_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {

          playlist = loadedPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;

          syncPlaylistWithService(playlist);
          refreshPlaylistAdapter();

          if (sameAsPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // Runs even when the manager returned no playlist, so the spinner never stays on.
        hideRefreshItem();

      } else if ("net.mivorio.dev260045.app406724.Radio77518.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("net.mivorio.dev260045.app406724.Radio77518.PlaylistManager.broadcast.ERROR".equals(action)) {

        String statusName = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");

        if (statusName != null) {

          // valueOf throws for a status name that is not a PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);

          switch (status) {

            // Only an expansion error stops the spinner; the other errors change nothing.
            case ERROR_EXPANDING:
              hideRefreshItem();

            default:
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
          }
        }
      }
    }
  }

  /**
   * Background pass that reconciles cache records with files on disk and with the service's
   * current track. Its activity field must be set before execute, and the result reports whether
   * anything changed so rows can redraw.
   */
  final class CacheSyncTask extends AsyncTask {

    Radio77518 activity;

    protected void onCancelled() {

    }

    protected final Object doInBackground (Object[] params) {

      boolean cacheChanged = false;

      if (activity.playlist != null && activity.audioCacheService != null) {

        // Checked once per pass; with caching disabled every cached file counts as missing.
        boolean enabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {

          boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // With another playlist playing, the empty item stands in for the current track, so no
          // row matches it.
          AudioItem samePlaylistItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int size = activity.playlist.size();

          for (int index = 0; index < size && !isCancelled(); ++index) {

            AudioItem item = activity.playlist.getItem(index);

            if (item != null) {

              String srcUri = item.uri;

              AudioItem sameAs = item;
              boolean samePlaylistTrack = sameAs.isSameAs(samePlaylistItem);

              if (activity.audioCacheService.isDownloaded(srcUri)) {

                CacheItem cacheItem = activity.audioCacheService.getItem(srcUri);

                // A flagged item whose file is gone loses its flag.
                if (cacheItem.pinned) {

                  // Check that the checkpointed file is still there.
                  boolean cacheExists = enabled && activity.audioCacheService != null &&
                      cacheItem.path != null && cacheItem.path.length() > 0 &&
                          (new File(activity.audioCacheService.getPath(cacheItem.path))).exists();

                  // Checkpoint is stale.
                  if (!cacheExists) {
                    activity.audioCacheService.setItemFlag(srcUri, false);

                    cacheChanged = true;
                  }

                } else {

                  // An unflagged downloaded item is reset to NONE when its file is gone, or gets
                  // its flag when the file exists; either way the list redraws.
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                    // The downloaded file may have been deleted or moved.
                    boolean cacheExists = enabled && activity.audioCacheService != null &&
                        cacheItem.path != null && cacheItem.path.length() > 0 &&
                        (new File(activity.audioCacheService.getPath(cacheItem.path))).exists();

                    if (!cacheExists) {
                      activity.audioCacheService.setItemStatus(srcUri, CacheItem.CacheState.NONE);
                    } else {
                      activity.audioCacheService.setItemFlag(srcUri, true);
                    }

                    cacheChanged = true;
                  }
                }

                CacheItem.CacheState cacheState = cacheItem.state;

                // Manage previously queued items.

                if (autoDownload &&
                    cacheState == CacheItem.CacheState.QUEUED) {

                  AudioItem audioItem = item;

                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    activity.audioCacheService.downloadFile(audioItem.uri);
                  }

                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                    cacheState == CacheItem.CacheState.STREAMING) {

                  if (!samePlaylist || !samePlaylistTrack) {

                    // The item is no longer the one being played.
                    activity.audioCacheService.setItemStatus(srcUri, CacheItem.CacheState.STOPPED);

                    cacheChanged = true;
                  }
                }
              }

              // The current track's record follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused.
              if (samePlaylist && samePlaylistTrack) {

                if (activity.audioService.isPlaying()) {

                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(srcUri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(srcUri, CacheItem.CacheState.PLAYING);
                  }

                  cacheChanged = true;

                } else if (activity.audioService.isPaused()) {

                  activity.audioCacheService.setItemStatus(srcUri, CacheItem.CacheState.PAUSED);

                  cacheChanged = true;
                }
              }
            }
          }

        } else {

          // Without a service only the file checks run, with no playback states to update.
          int size = activity.playlist.size();

          for (int index = 0; index < size && !isCancelled(); ++index) {

            AudioItem item = activity.playlist.getItem(index);

            if (item != null) {

              String path = item.uri;

              if (activity.audioCacheService.isDownloaded(path)) {

                CacheItem cacheItem = activity.audioCacheService.getItem(path);

                if (cacheItem.pinned) {

                  // Check that the checkpointed file is still there.
                  boolean cacheExists = enabled && activity.audioCacheService != null &&
                      cacheItem.path != null && cacheItem.path.length() > 0 &&
                          (new File(activity.audioCacheService.getPath(cacheItem.path))).exists();

                  // Checkpoint is stale.
                  if (!cacheExists) {
                    activity.audioCacheService.setItemFlag(path, false);

                    cacheChanged = true;
                  }

                } else {

                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                    // The downloaded file may have been deleted or moved.
                    boolean cacheExists = enabled && activity.audioCacheService != null &&
                        cacheItem.path != null && cacheItem.path.length() > 0 &&
                        (new File(activity.audioCacheService.getPath(cacheItem.path))).exists();

                    if (!cacheExists) {
                      activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);

                    } else {
                      activity.audioCacheService.setItemFlag(path, true);
                    }

                    cacheChanged = true;
                  }
                }
              }
            }
          }
        }

      } else if (activity.playlist != null) {

        AudioCacheService cacheService = activity.audioCacheService;
      }

      return new Boolean (cacheChanged);
    }

    protected final void onPostExecute (Object result) {

      Boolean cacheChanged = (Boolean) result;

      // Rows redraw only when the pass changed something and was not cancelled.
      if (!isCancelled() && cacheChanged) {
        if (activity.recyclerView != null) {

          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Carries the service's current track into a new playlist object and then hands that object to
   * the service, so both share one playlist.
   */
  private void syncPlaylistWithService(Playlist playlist) {

    if (audioService != null && playlist != null) {

      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {

        Playlist.prepare();

        // When the service's playlist matches the activity's current field nothing is carried
        // over; a playlist that is not the same playlist leaves the service untouched.
        if (!servicePlaylist.matches((Object) this.playlist)) {

          if (!servicePlaylist.isSamePlaylist(playlist)) {
            return;
          }

          // Carry the service's current track over to the new playlist.
          int currentIndex = servicePlaylist.getCurrentIndex();

          // If the service's index no longer points at its current item, the item is looked up in
          // the new playlist by object and then by uri, and -1 means not found.
          if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {

            AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null) {
              currentIndex = playlist.indexOf(currentItem);
              if (currentIndex == -1) {
                currentIndex = playlist.indexOf(currentItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }

          // An index outside the new playlist is not applied.
          if (playlist.isValidIndex(currentIndex)) {
            playlist.setCurrentIndex(currentIndex);
          }
        }

        // The player state is copied whenever the service already has a playlist.
        playlist.playerState = audioService.getState();
      }

      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
    }
  }

  private Blinker blinkTimer = new Blinker(new Runnable() {
    public void run() {

      if (timeCurrentView != null) {
        // Each tick shows or hides the time label and flips the flag, so the label blinks while
        // the player is paused.
        timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
        titleBlinkOn = !titleBlinkOn;
      }
    }
  });

  private void setTrackTitle(String text) {

    // statusText is updated even when no title view exists, so it can still be saved and compared
    // later.
    statusText = text;

    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private boolean hasPhoneService() {

    // A device whose phone type is PHONE_TYPE_NONE has no phone service; if the TelephonyManager
    // is unavailable it is treated as having one.
    boolean hasPhone = true;
    TelephonyManager phoneMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

    if (phoneMgr != null) {

      if (phoneMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        hasPhone = false;
      }
    }

    return hasPhone;
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument; the cancel
   * listener covers back-press and outside taps.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
    (new AlertDialog.Builder(this))
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  private Runnable progressUpdater = new Runnable() {
    public void run() {

      // Runs once per second while the service is playing: it updates the seek bar and time label
      // and reschedules itself on the seek bar, or on the time label when there is no seek bar.
      if(audioService != null) {
        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
          int currentPosition = audioService.getPosition();

          // A position of -1 means none is known, and the label then shows 0:00.
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(currentPosition);
            setTimeText("0:00");
          }

          boolean stillPlaying = audioService.isPlaying();

          if (stillPlaying) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int currentPosition = audioService.getPosition();

          if (currentPosition != -1) {
            setTimeText(TimeFormatter.format(currentPosition));
          } else {
            setTimeText("0:00");
          }

          boolean stillPlaying = audioService.isPlaying();

          if (stillPlaying) {
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };
}
