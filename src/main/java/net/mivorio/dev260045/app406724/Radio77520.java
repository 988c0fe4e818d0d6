/*
 * Activity that lists a radio playlist in a RecyclerView, binds to AudioService for playback and
 * to AudioCacheService for cached files, and keeps the play, pause, time and title controls in
 * step with the service's local broadcasts. The playlist is either built at once from resource
 * arrays or obtained through the Radio77520_PlaylistManager service, whose results reach
 * PlaylistManagerReceiver and then pass through syncServicePlaylist and setupPlaylistView. Track
 * details are requested by storing pendingItem and showing dialog 3, whose onPrepareDialog starts
 * a lookup task kept in currentTask. Results fill the info fields, which dialog 2's
 * onPrepareDialog copies into its views. Services and receivers are attached in onStart and
 * released in onStop, and the info fields and flags are saved in onSaveInstanceState and read back
 * in onCreate.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio77520 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean firstLaunch = true;
  /**
   * Shared by all instances; isParentReachable asks it whether the parent can be reached, passing
   * the "material" key.
   */
  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
  private int toolbarColor;
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver serviceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  private CacheSyncTask cacheTask;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the details dialog's scroll view. onSaveInstanceState reads it from
   * the live view, onPrepareDialog scrolls back to it, and each new stream result resets it to 0
   * so a fresh dialog starts at the top.
   */
  int trackInfoScrollY;
  /**
   * These info fields are what dialog 2 displays. onPrepareDialog hides the heading, rule and text
   * of any field that is null or empty, and all six are saved and restored across recreation.
   */
  String infoTitle;
  String infoAlbum;
  String infoArtist;
  String infoYear;
  /**
   * Holds the multi-line stream status built by fillTrackInfo; it is saved under the
   * TrackInfoShoutcast key.
   */
  String infoComment;
  String infoDescription;
  /**
   * Item whose details dialog 3 is fetching. It is set before showDialog(3) and read by
   * onPrepareDialog. It is cleared when a result arrives, when the progress dialog is cancelled
   * and in onDestroy. A non-null value saved as GettingTrackInfo makes onCreate treat track info
   * as being restored.
   */
  AudioItem pendingItem;
  /**
   * The running lookup, kept so that cancelling dialog 3 or destroying the activity can cancel it.
   */
  TrackInfoTask currentTask;
  /**
   * Declared volatile. hasNewHtml compares item URLs against it, and it is saved and restored
   * under the LastBad7Html key.
   */
  volatile String lookupErrorMessage;
  /**
   * True when the playlist is built from the track resources by the Radio77520_PlaylistManager
   * service. It decides whether onCreate loads through that service, whether onRestart reloads and
   * whether onStop saves.
   */
  private boolean playlistExpandable;
  /**
   * When true, the first track is started once both a playlist and the service are available, in
   * onServiceConnected or setupPlaylistView; each of them clears the flag afterwards.
   */
  private boolean playlistLoadPending;
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item. It is null until onCreateOptionsMenu runs, and also when refreshNeeded is
   * false and the item was removed.
   */
  private MenuItem refreshItem;
  /**
   * Set when the refresh spinner was requested before the menu existed, so onCreateOptionsMenu can
   * expand it later; it is saved as StartProgressWhenActionReady.
   */
  private boolean progressPending;
  /**
   * Whether the options menu keeps its refresh item. It follows playlistExpandable on a fresh
   * start.
   */
  private boolean refreshNeeded;
  /**
   * True while dialog 2 should show filled-in info. It must be set before showDialog(2) because
   * onPrepareDialog fills the views only when it is true. The dialog's OK button and its cancel
   * clear it.
   */
  boolean infoDialogRequested;
  private Playlist playlist;
  private CacheListener cacheObserver;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 until onCreate resolves it with AppColors.getThemeId. The share paths pass it to
   * AppColors.getAppName to build fallback text.
   */
  int fallbackTitleRes = -1;
  /**
   * Request code (1 ringtone, 2 notification, 3 alarm) and track index, held while a permission
   * dialog or the system write-settings screen is open. -1 in either means nothing is pending, and
   * each outcome resets both.
   */
  private int permissionRequestCode = -1;
  private int permissionTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int toolbarColorOverride = -536870913;
  private int toolbarTextColor = -536870913;
  /**
   * serviceStarting is set as soon as bindService is called and serviceBound once the connection
   * reports in. onStart skips binding while either is true, and onStop unbinds and clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;
  /**
   * Phase of the paused-time blink; it flips after every toggle of the time view.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted to it, including the
   * track-info results, run on the UI thread.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * Track index from the AutoPlayTrack extra, read only on a fresh start; -1 means none. It is
   * consumed once, by whichever of onServiceConnected or setupPlaylistView first has both playlist
   * and service.
   */
  private int pendingAutoPlayTrack = -1;

  /**
   * Connection for AudioService. Connecting adopts or hands over the playlist and starts any track
   * queued before the bind finished.
   */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service, and get() may yield null, which is why
      // every later step checks audioService.
      Radio77520.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      Radio77520.this.serviceBound = true;
      Radio77520.this.refreshPlaybackUi();
      // If the service is already paused on this activity's playlist, the elapsed time starts
      // blinking at once, just as a later Paused broadcast would make it blink.
      if ((Radio77520.this.audioService != null) && (Radio77520.this.isPlaylistPlaying()) && (Radio77520.this.audioService.getState() == AudioService.PlayerState.Paused))
        Radio77520.this.startBlinking();
      if ((Radio77520.this.playlist != null) && (Radio77520.this.audioService != null))
      {
        Playlist servicePlaylist = Radio77520.this.audioService.getPlaylist();
        // If the service already holds a non-empty playlist that is the same one, the activity
        // adopts the service's instance, so both share one object with the service's current index
        // and state. If the service holds a different non-empty playlist, nothing is replaced and
        // that playback keeps running. Only an empty or missing service playlist receives this
        // activity's list.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Radio77520.this.playlist.isSamePlaylist(servicePlaylist))
          {
            Radio77520.this.playlist = servicePlaylist;
            Radio77520.this.audioService.playerType = 3;
            Radio77520.this.audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Radio77520.this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          Radio77520.this.audioService.setPlaylist(Radio77520.this.playlist);
          Radio77520.this.audioService.playerType = 3;
          Radio77520.this.audioService.setAutoPlay(false);
        }
        // A queued auto-play index wins over playlistLoadPending, and both are cleared so the
        // track starts only once. Example: launched with AutoPlayTrack 4, the service connects,
        // track 4 plays and pendingAutoPlayTrack returns to -1.
        if (Radio77520.this.pendingAutoPlayTrack >= 0)
        {
          Radio77520.this.playTrack(Radio77520.this.pendingAutoPlayTrack);
          Radio77520.this.pendingAutoPlayTrack = -1;
          Radio77520.this.playlistLoadPending = false;
          return;
        }
        if (Radio77520.this.playlistLoadPending)
        {
          Radio77520.this.playTrack(0);
          Radio77520.this.playlistLoadPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Radio77520.this.serviceBound = false;
    }
  };

  /**
   * Connection for AudioCacheService. On connect the service reference is stored and the flag set,
   * then the cache file is selected before the activity's own cache file is requested to load.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Radio77520.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      Radio77520.this.cacheServiceBound = true;
      Radio77520.this.audioCacheService.selectCache("audio_cache.dat");
      Radio77520.this.audioCacheService.requestLoad("Radio77520_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Disconnect clears only cacheObserver; cacheServiceBound keeps its value until onStop.
      Radio77520.this.cacheObserver = null;
    }
  };

  // Toggles the elapsed time display on and off while playback is paused
  private Blinker flashController = new Blinker(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Radio77520.this.currentTimeView != null)
      {
        TextView view;
        int visibility;
        // Visibility 0 is View.VISIBLE and 4 is View.INVISIBLE. INVISIBLE keeps the view's space
        // in the layout, so the controls do not shift while the time blinks.
        if (Radio77520.this.blinkVisible)
        {
          view = Radio77520.this.currentTimeView;
          visibility = 0;
        }
        else
        {
          view = Radio77520.this.currentTimeView;
          visibility = 4;
        }
        view.setVisibility(visibility);
        Radio77520.this.blinkVisible = !Radio77520.this.blinkVisible;
      }
    }
  });

  /**
   * Refreshes the seek bar and elapsed time from the service once a second. It reposts itself only
   * while the service reports playing, so the loop ends by itself on pause or stop;
   * refreshPlaybackUi starts it again.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Radio77520.this.audioService != null)
      {
        // The seek bar is looked up lazily and cleared in onStop, so after a restart it is found
        // again here.
        if (Radio77520.this.seekBar == null)
          Radio77520.this.seekBar = (SeekBar)Radio77520.this.findViewById(R.id.seekbar);
        if (Radio77520.this.seekBar != null)
        {
          int position = Radio77520.this.audioService.getPosition();
          // A position of -1 is shown as 0:00.
          if (position != -1)
          {
            Radio77520.this.seekBar.setProgress(position);
            Radio77520.this.setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            Radio77520.this.seekBar.setProgress(position);
            Radio77520.this.setCurrentTimeText("0:00");
          }
          if (Radio77520.this.audioService.isPlaying())
            Radio77520.this.seekBar.postDelayed(Radio77520.this.progressRunnable, 1000L);
          return;
        }
        // Without a seek bar only the time text is updated, and the repost goes through the time
        // view.
        int position = Radio77520.this.audioService.getPosition();
        if (position != -1)
          Radio77520.this.setCurrentTimeText(TimeFormatter.format(position));
        else
          Radio77520.this.setCurrentTimeText("0:00");
        if (Radio77520.this.audioService.isPlaying())
          Radio77520.this.currentTimeView.postDelayed(Radio77520.this.progressRunnable, 1000L);
      }
    }
  };

  /**
   * Builds the share text for an item. Example: title "Song" with artist "A", an empty album and
   * year "1999" gives "Song (A, 1999)". With only album "B" it gives "Song (B)", and with none of
   * the three it stays "Song". An item with no title falls back to its URI alone.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            String withArtist = details + artist;
            // Separators are added only between parts that exist, so no empty ", " pieces appear.
            details = hasAlbum ? withArtist + ", " + album : withArtist;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (!hasAlbum)
          {
            if (hasYear)
              details = details + year;
          }
          else
          {
            details = details + album;
            if (hasYear)
              details = details + ", " + year;
          }
          title = details + ")";
        }
        // A remote item also carries its URI after a space, so "Song" with URI U becomes "Song U".
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String url = item.uri;
        if ((url != null) && (url.length() > 0))
          text = item.uri;
      }
    }
    // A non-empty result is wrapped in the listening_to string; empty text stays empty.
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  /**
   * Makes the item at trackIndex a ringtone, notification or alarm sound. Without storage
   * permission it records the request, then either explains the need in a dialog or asks straight
   * away, and onRequestPermissionsResult carries on. With permission it maps request code 1, 2, 3
   * to ringtone type 1, 2, 4 and clears the stored request. Example: alarm request 3 calls
   * setAsRingtone(index, 4), and ringtoneTypeName(4) gives alarm_sound.
   */
  private void setAudioAsType(int requestCode, int trackIndex)
  {
    this.permissionRequestCode = requestCode;
    this.permissionTrackIndex = trackIndex;
    // 0 is PackageManager.PERMISSION_GRANTED.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // -2 is the negative button and -1 the positive one. Only the positive button asks the
            // system, and it uses the stored request code so the answer reaches the matching case
            // of onRequestPermissionsResult.
            switch (which)
            {
            case -2:
              Radio77520.this.permissionRequestCode = -1;
              Radio77520.this.permissionTrackIndex = -1;
              return;
            case -1:
              ActivityCompat.requestPermissions(Radio77520.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio77520.this.permissionRequestCode);
              return;
            default:
              Radio77520.this.permissionRequestCode = -1;
              Radio77520.this.permissionTrackIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Radio77520.this.permissionRequestCode = -1;
            Radio77520.this.permissionTrackIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    switch (requestCode)
    {
    case 1:
      setAsRingtone(trackIndex, 1);
      break;
    case 2:
      setAsRingtone(trackIndex, 2);
      break;
    case 3:
      setAsRingtone(trackIndex, 4);
      break;
    default:
      break;
    }
    this.permissionRequestCode = -1;
    this.permissionTrackIndex = -1;
  }

  /**
   * Asks the Radio77520_PlaylistManager service to load the saved JSON playlist, passing
   * maxAgeMillis as an extra. onCreate passes 86400000 ms (24 hours) normally and 0 while track
   * info is being restored. PlaylistManagerReceiver, registered in onStart, handles the
   * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED actions.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77520.PlaylistManager.action.LOAD", null, this, Radio77520_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77520_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * One listener serves both buttons and tells them apart by its which argument. A back press or
   * an outside touch goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Delivers a stream lookup result. The task and the pending item are cleared at once on the
   * calling thread, and the dialog work is posted to the main-thread handler.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 metadata)
  {
    this.currentTask = null;
    this.pendingItem = null;
    if (this.handler != null)
    {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog is removed before the info is filled. infoDialogRequested is set
          // before showDialog(2) because onPrepareDialog fills the views only when it is true.
          Radio77520.this.removeDialog(3);
          Radio77520.this.fillTrackInfo(item, metadata);
          Radio77520.this.trackInfoScrollY = 0;
          Radio77520.this.infoDialogRequested = true;
          Radio77520.this.showDialog(2);
          Radio77520.this.hasNewHtml(item.uri);
        }
      });
    }
  }

  // Called by the track-info helpers Radio77520StreamInfoListener, Radio77520TrackInfoCallback and Radio77520BlankInfoRunnable
  static void onTrackInfoReady(Radio77520 r, AudioItem item, TrackInfo2 info)
  {
    r.showTrackInfo(item, info);
  }

  /**
   * Package-level helpers that other classes of the package call with the activity as argument, to
   * clear the request state, reset the scroll or rebuild the menu.
   */
  static void clearPendingTrack(Radio77520 r)
  {
    r.currentTask = null;
    r.pendingItem = null;
  }

  static void resetTrackInfoScroll(Radio77520 r)
  {
    r.trackInfoScrollY = 0;
  }

  /**
   * supportInvalidateOptionsMenu makes the framework call onCreateOptionsMenu again, which
   * re-evaluates the share and refresh items.
   */
  static void refreshOptionsMenu(Radio77520 r)
  {
    r.supportInvalidateOptionsMenu();
  }

  /**
   * Applies a shuffle mode to both the activity's playlist and the service's playlist, which may
   * be separate objects. It then commits the mode under PLAYLIST_MODE so getShuffleModeSetting and
   * later playlist builds pick it up. A toast appears only for a non-empty message, so the
   * options-menu paths that pass null stay silent.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.playlist != null)
      this.playlist.shuffleMode = shuffleMode;
    Playlist servicePlaylist;
    if (this.audioService != null)
      servicePlaylist = this.audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
      servicePlaylist.shuffleMode = shuffleMode;
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Same pattern for repeat mode: the service is told through setRepeatMode, the activity's
   * playlist field is set, and the choice is committed under REPEAT_MODE. commit writes
   * synchronously, so the value is stored before the method returns.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(repeatMode);
    if (this.playlist != null)
      this.playlist.repeatMode = repeatMode;
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Fills the dialog fields from stream metadata. Artist, album and year are always blanked on
   * this path, and the description comes from the item.
   */
  private void fillTrackInfo(AudioItem item, TrackInfo2 metadata)
  {
    String shoutcastText;
    // TrackInfo2.empty() is compared by reference, so only that exact object selects the plain
    // branch; a null result selects it too.
    if ((metadata != null) && (metadata != TrackInfo2.empty()))
    {
      String separator = System.getProperty("line.separator");
      // Example: item title "Radio X" with song title "Tune" gives "Radio X", two line separators,
      // then "Tune". An empty song title leaves just "Radio X".
      this.infoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
      // Five lines, joined by the platform line separator: online or offline status, current and
      // unique listeners, peak listeners, max listeners and bitrate.
      shoutcastText = new StringBuilder()
        .append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
    }
    else
    {
      this.infoTitle = item.title;
      shoutcastText = "";
    }
    this.infoComment = shoutcastText;
    this.infoArtist = "";
    this.infoAlbum = "";
    this.infoYear = "";
    this.infoDescription = item.description;
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when playing is true and the
   * service holds this activity's playlist. 8 is View.GONE and 0 is View.VISIBLE.
   */
  private void updatePlayButtons(boolean playing)
  {
    boolean showPause = playing && isPlaylistPlaying();
    if (this.playButton == null)
      this.playButton = (ImageButton)findViewById(R.id.play);
    if (this.playButton != null)
    {
      if (showPause)
        this.playButton.setVisibility(8);
      else
        this.playButton.setVisibility(0);
    }
    if (this.pauseButton == null)
      this.pauseButton = (ImageButton)findViewById(R.id.pause);
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(0);
        return;
      }
      this.pauseButton.setVisibility(8);
    }
  }

  /**
   * True when url is non-null and differs from lookupErrorMessage. onPrepareDialog uses it to
   * decide whether a live stream gets a metadata request. For a URL equal to lookupErrorMessage,
   * the empty info is shown straight away.
   */
  private boolean hasNewHtml(String url)
  {
    return (url != null) && (!url.equals(this.lookupErrorMessage));
  }

  /**
   * False when the cache service is not connected or the name is null or empty. Otherwise the file
   * at the path the service reports must exist.
   */
  private boolean isCachedFilePresent(String fileName)
  {
    return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.audioCacheService.getPath(fileName)).exists());
  }

  /**
   * Asks the user to allow system-settings writes. The positive button opens the system
   * MANAGE_WRITE_SETTINGS screen for this package with request code 50, and onActivityResult picks
   * up the stored request. Any other outcome clears it.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    this.permissionRequestCode = requestCode;
    this.permissionTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -2:
          Radio77520.this.permissionRequestCode = -1;
          Radio77520.this.permissionTrackIndex = -1;
          return;
        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
          Radio77520.this.startActivityForResult(intent, 50);
          return;
        default:
          Radio77520.this.permissionRequestCode = -1;
          Radio77520.this.permissionTrackIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Radio77520.this.permissionRequestCode = -1;
        Radio77520.this.permissionTrackIndex = -1;
      }
    });
  }

  /**
   * Reuses one Toast, so a new message replaces the text of the toast already created. Duration 0
   * is Toast.LENGTH_SHORT.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", 0);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  // Hands the new playlist to the audio service, keeping the current track selected where possible
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // If the service's playlist does not match the activity's current one but is the same
        // playlist as the new one, the service's current track is carried over. If it is a
        // different playlist, the method returns and the service keeps its own list.
        if (!servicePlaylist.matches((Object)this.playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
            return;
          // The service's index is kept if it still points at the playing item. Otherwise the
          // playing item is looked up in the new list, first as an item and then by URI. Example:
          // service index 2 no longer holds the playing item, the item is found at 5 in the new
          // list, and the new list's current index becomes 5. -1 or an invalid index leaves the
          // new list's index untouched.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOf(currentItem.uri);
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The service's player state is copied onto the new list before that list replaces the
        // service's playlist.
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  /**
   * Tints the playback controls and texts. -1 means use the text colour of the toolbar theme
   * attribute; if that attribute does not resolve, the previous toolbarColorOverride stays in use.
   * toolbarTextColor receives a tint derived from the same theme, while the five controls below
   * use toolbarColorOverride.
   */
  private void applyToolbarColor(int color)
  {
    if (color == -1)
    {
      int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (themeResId != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        this.toolbarColorOverride = color;
      }
    }
    else
    {
      this.toolbarColorOverride = color;
    }
    this.toolbarTextColor = this.toolbarColorOverride;
    int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (themeResId != 0)
      this.toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), this.toolbarColorOverride);
    // SRC_IN keeps each icon's shape and replaces its colour with the override.
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(this.toolbarColorOverride, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(this.toolbarColorOverride, PorterDuff.Mode.SRC_IN);
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setTextColor(this.toolbarColorOverride);
    TextView timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null)
      timeView.setTextColor(this.toolbarColorOverride);
    ImageView stopView = (ImageView)findViewById(R.id.stop);
    if (stopView != null)
      stopView.setColorFilter(this.toolbarColorOverride, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Checks run in this order: external storage mounted, a playlist present, a valid index with an
   * item, not a live stream, and telephony for type 1. The first failure shows a long toast (1 is
   * Toast.LENGTH_LONG). If all checks pass, SetRingtoneService gets the item, the playlist folder
   * and the type.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(trackIndex))
          item = this.playlist.getItem(trackIndex);
        else
          item = null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), 1).show();
            return;
          }
          // Only type 1, the ringtone, needs telephony; notification and alarm sounds go ahead on
          // devices without a phone.
          if ((!hasTelephony()) && (ringtoneType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), 1).show();
  }

  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = (TextView)findViewById(R.id.time_current);
    if (this.currentTimeView != null)
      this.currentTimeView.setText(text);
  }

  /**
   * Selects the track and asks the service to play it. Nothing is sent when the adapter has no
   * item at that index or the service is not connected.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes refreshPlaybackUi set the title again, since it
      // writes the title only when that view is null.
      this.trackTitleView = null;
      // If the service is not bound yet, the same intent is used to bind (flag 1 is
      // BIND_AUTO_CREATE), and the UI refresh waits for onServiceConnected.
      if (!this.serviceBound)
      {
        this.serviceStarting = true;
        bindService(intent, this.playbackConnection, 1);
        return;
      }
      refreshPlaybackUi();
    }
  }

  private void setTrackTitle(String title)
  {
    // statusText is saved in onSaveInstanceState and reapplied in onCreate, so the title line
    // survives recreation.
    this.statusText = title;
    if (this.trackTitleView == null)
      this.trackTitleView = (TextView)findViewById(R.id.track_title);
    if (this.trackTitleView != null)
      this.trackTitleView.setText(title);
  }

  /**
   * Maps 1 to the ringtone name, 2 to the notification sound and 4 to the alarm sound. Any other
   * value, 3 included, throws IllegalArgumentException, which is why callers convert request code
   * 3 to type 4 first.
   */
  private String ringtoneTypeName(int ringtoneType)
  {
    int nameRes;
    if (ringtoneType != 4)
    {
      switch (ringtoneType)
      {
      case 1:
        nameRes = R.string.ringtone;
        break;
      case 2:
        nameRes = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    else
    {
      nameRes = R.string.alarm_sound;
    }
    return getString(nameRes);
  }

  /**
   * Yields "radio_event"; the call sites discard the value.
   */
  private static String analyticsEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Rebuilds the playlist from the track resource arrays. The built expander is handed over
   * through setCurrentPlaylist before the EXPAND intent is sent with the filename and
   * SAVE_AFTER_EXPANDING. The refresh spinner shown here is hidden by PLAYLIST_EXPANDED, by an
   * ERROR_EXPANDING status or by onStop.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77520.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77520_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio77520/radio_playlist_406724_260045_77520";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleModeSetting();
    // Expanded playlists always start with repeat off and the saved shuffle mode.
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio77520_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77520_track_files);
    intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77520_track_titles);
    intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77520_track_descriptions);
    intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77520_track_types);
    intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77520_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshing();
  }

  /**
   * Binds the playlist to the list. The adapter is created once and afterwards only given the new
   * playlist, and the list scrolls back to the row stored under listIndex.
   */
  private void setupPlaylistView()
  {
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio77520));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(this.playlist);
    }
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(listIndex);
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      // A queued track plays only if the service is stopped, or is paused on a different playlist,
      // so a track paused on this same list is not restarted. The queued index is cleared either
      // way. Example: with the service paused on this list and pendingAutoPlayTrack 3, nothing
      // plays and the value becomes -1.
      if (this.pendingAutoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrack(this.pendingAutoPlayTrack);
        this.pendingAutoPlayTrack = -1;
      }
      else
      {
        if (!this.playlistLoadPending)
          return;
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrack(0);
      }
      this.playlistLoadPending = false;
    }
  }

  private SharedPreferences getAudioPreferences()
  {
    // Mode 0 is Context.MODE_PRIVATE. This file holds the PLAYLIST_MODE and REPEAT_MODE keys.
    return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", 0);
  }

  /**
   * Order of precedence: the saved PLAYLIST_MODE value, then the activity's playlist, then the
   * service, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.ShuffleMode getShuffleModeSetting()
  {
    SharedPreferences preferences = getAudioPreferences();
    String modeName = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
    Playlist.ShuffleMode shuffleMode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;
    if (shuffleMode == null)
    {
      if (this.playlist != null)
        return this.playlist.shuffleMode;
      if (this.audioService != null)
        return this.audioService.getShuffleMode();
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Stores the first fully visible row in the activity's own preferences, plus the playlist's
   * player state and current index. The row is 0 when no row is fully visible, since that lookup
   * then returns -1. Runs on every pause and before a refresh.
   */
  private void savePlaybackState()
  {
    if (this.layoutManager != null)
    {
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1)
        firstVisible = 0;
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service is connected and holds the same playlist as this activity. Most
   * playback UI updates and service broadcasts are ignored otherwise.
   */
  private boolean isPlaylistPlaying()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  private void stopBlinking()
  {
    // Stopping also forces the time visible (0 is View.VISIBLE), so it is not left hidden in the
    // off phase of a blink.
    if ((this.flashController != null) && (this.currentTimeView != null))
    {
      this.flashController.stop();
      this.currentTimeView.setVisibility(0);
    }
  }

  /**
   * Before API 23, writing system settings needs no runtime grant, so this reports true.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23)
      return Settings.System.canWrite(this);
    return true;
  }

  /**
   * Only PHONE_TYPE_NONE (0) counts as no telephony; a missing TelephonyManager is treated as
   * having telephony.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }

  /**
   * Expands the refresh action view when the menu item exists. Otherwise progressPending keeps the
   * request for onCreateOptionsMenu.
   */
  private void showRefreshing()
  {
    boolean pending;
    if (this.refreshItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    this.progressPending = pending;
  }

  private void resetProgress()
  {
    if (this.seekBar == null)
      this.seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  private void hideRefreshing()
  {
    if (this.refreshItem != null)
      MenuItemCompat.collapseActionView(this.refreshItem);
    this.progressPending = false;
  }

  /**
   * Updates title, time and buttons only while the service plays this activity's playlist. The
   * progress loop is started when the service is playing and the time view exists.
   */
  private void refreshPlaybackUi()
  {
    if ((this.audioService != null) && (isPlaylistPlaying()))
    {
      if (this.audioService.hasTrack())
      {
        if (this.trackTitleView == null)
          setTrackTitle(this.audioService.getNowPlayingText());
        int position = this.audioService.getPosition();
        setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if ((this.audioService.isPlaying()) && (this.currentTimeView != null))
          this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
      }
      else
      {
        setCurrentTimeText("0:00");
      }
      updatePlayButtons(this.audioService.isPlaying());
    }
  }

  /**
   * The playlist is stored with setCurrentPlaylist before the SAVE intent is started, so this list
   * is in place when the request is sent.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77520.PlaylistManager.action.SAVE", null, this, Radio77520_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77520_playlist.json");
    Radio77520_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  private void startBlinking()
  {
    if (this.flashController != null)
      this.flashController.start();
  }

  @Override
  public final void onItemClick(int index)
  {
    // Negative positions are ignored.
    if (index < 0)
      return;
    playTrack(index);
    analyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's item id is the track index and its group id is the action: 6 track info, 1
   * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back. Track info
   * is offered only when an item exists, and the ringtone entry also needs telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
    {
      AudioItem item = this.playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneAllowed) && (hasTelephony()))
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationAllowed)
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      if (this.alarmAllowed)
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      if (this.shareAllowed)
        menu.add(4, index, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio77520_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 is the return from the write-settings screen. If the grant is now in place and
   * a request is stored, setAudioAsType continues it and may still ask for storage permission;
   * otherwise the stored request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.permissionRequestCode != -1) && (this.permissionTrackIndex != -1))
          setAudioAsType(this.permissionRequestCode, this.permissionTrackIndex);
      }
      else
      {
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Handles the control buttons. While the service plays this playlist, previous and next go to
   * the service. Otherwise only the list's own selection moves and the rows are redrawn, without
   * starting playback.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          // Without a playlist the play intent asks for index 0.
          intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
          startService(intent);
          analyticsEventName();
          getActivityTitleForAnalytics();
          return;
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null)
        {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          return;
        }
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null)
        {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          return;
        }
      }
      else
      {
        if (id == R.id.prev)
        {
          if (isPlaylistPlaying())
          {
            startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            return;
          }
          if (this.playlist != null)
          {
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
          return;
        }
        if (id == R.id.next)
        {
          if (isPlaylistPlaying())
          {
            startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            return;
          }
          if (this.playlist != null)
          {
            this.playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
          return;
        }
        if (id == R.id.indicator_shuffle)
        {
          // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getShuffleModeSetting, which
          // reads the saved preference first.
          if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL)
          {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        }
        if (id == R.id.indicator_repeat)
        {
          // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
          // or a null mode counts as OFF.
          Playlist.RepeatMode repeatMode = (this.playlist != null) && (this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch (repeatMode)
          {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            return;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            return;
          default:
            return;
          }
        }
      }
    }
  }

  /**
   * The item id is the track index and the group id the action. Every group returns true except
   * unknown groups, which go to super, as does an item id of -1.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId != -1)
    {
      int groupId = item.getGroupId();
      // Group 6 is track info; every other group is handled in this switch.
      if (groupId != 6)
      {
        groups:
        switch (groupId)
        {
        case 1:
          // Ringtone, notification and alarm first check the write-settings grant and, if it is
          // missing, ask for it with the request stored. Otherwise setAudioAsType continues with
          // the storage permission check. An entry whose feature is disabled does nothing.
          if (this.ringtoneAllowed)
          {
            if (canWriteSettings())
            {
              setAudioAsType(1, itemId);
              return true;
            }
            requestWriteSettingsPermission(1, itemId);
            return true;
          }
          break;
        case 2:
          if (this.notificationAllowed)
          {
            if (canWriteSettings())
            {
              setAudioAsType(2, itemId);
              return true;
            }
            requestWriteSettingsPermission(2, itemId);
            return true;
          }
          break;
        case 3:
          if (this.alarmAllowed)
          {
            if (canWriteSettings())
            {
              setAudioAsType(3, itemId);
              return true;
            }
            requestWriteSettingsPermission(3, itemId);
            return true;
          }
          break;
        case 4:
          if (this.shareAllowed)
          {
            Intent shareIntent = null;
            if (this.playlist != null)
            {
              AudioItem audioItem = this.playlist.getItem(itemId);
              if (audioItem != null)
              {
                String text = buildNowPlayingText(audioItem);
                // An empty text falls back to listening_to with the app name.
                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppColors.getAppName(this, this.fallbackTitleRes)) : text;
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
            if (shareIntent != null)
            {
              startActivity(shareIntent);
              return true;
            }
          }
          break;
        default:
          // Groups 11 to 19 act on cached and downloaded items. A plain break leaves this inner
          // switch and reaches the shared true return below. break groups leaves the outer switch,
          // and the method then returns true from its end.
          switch (groupId)
          {
          case 11:
            if (this.playlist != null)
            {
              AudioItem audioItem = this.playlist.getItem(itemId);
              // Download-and-play is offered only for downloadable items that are not live
              // streams. The play intent carries the track index, player type 3, playlist id,
              // manager prefix, title and a pending load intent for the playlist file. It is
              // wrapped in a PendingIntent that goes with the download request, either through the
              // bound cache service or through a DOWNLOAD intent with AUTOPLAY set.
              if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
              {
                int requestCode = RequestCodes.next();
                Playlist currentPlaylist = this.playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null)
                  playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", currentPlaylist.id);
                playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX", Radio77520_PlaylistManager.getActionPrefix());
                if ((title != null) && (!title.isEmpty()))
                  playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", title);
                Intent loadIntent = Radio77520_PlaylistManager.buildLoadIntent(this, "Radio77520_playlist.json");
                playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (service != null)
                {
                  if (this.audioCacheService != null)
                  {
                    this.audioCacheService.download(audioItem.uri, false, true, service);
                    break;
                  }
                  Intent downloadIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", service);
                  startService(downloadIntent);
                  break;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                return true;
              }
            }
            break groups;
          case 12:
            if (this.playlist != null)
            {
              AudioItem audioItem = this.playlist.getItem(itemId);
              // Plain download without autoplay. It uses the bound cache service when connected,
              // and otherwise a DOWNLOAD intent with AUTOPLAY false.
              if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
              {
                if (this.audioCacheService != null)
                {
                  this.audioCacheService.downloadFile(audioItem.uri);
                  return true;
                }
                Intent downloadIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
              }
            }
            break groups;
          case 13:
            // Cancel needs the bound cache service; without it nothing happens and true is still
            // returned.
            if ((this.playlist != null) && (this.audioCacheService != null))
            {
              AudioItem audioItem = this.playlist.getItem(itemId);
              if (audioItem != null)
              {
                this.audioCacheService.cancelDownload(audioItem.uri);
                return true;
              }
            }
            break groups;
          case 14:
          // Groups 14 and 15 both play the track through playTrack.
          case 15:
            playTrack(itemId);
            break;
          case 16:
            // Pause and stop act only when the service holds this playlist and the index is its
            // current track.
            if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
            {
              this.audioService.playerType = 3;
              this.audioService.setAutoPlay(false);
              startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
              return true;
            }
            break groups;
          case 17:
            if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
            {
              this.audioService.playerType = 3;
              this.audioService.setAutoPlay(false);
              startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
              return true;
            }
            break groups;
          case 18:
            // Reset: for the current track of this playlist, playback is reset and the cached
            // progress set to 0. For any other track only the cached progress is set to 0, which
            // needs the cache service. The rows are redrawn only when something changed.
            if ((this.audioService != null) && (this.playlist != null))
            {
              boolean changed = false;
              if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
              {
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                this.audioService.resetPlayback();
                if (this.audioCacheService != null)
                  this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                changed = true;
              }
              else if (this.audioCacheService != null)
              {
                this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                changed = true;
              }
              if (changed)
              {
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            break groups;
          case 19:
            if (this.playlist != null)
            {
              AudioItem audioItem = this.playlist.getItem(itemId);
              if (audioItem != null)
              {
                // Delete goes through the bound cache service when connected, and otherwise
                // through a DELETE intent to that service.
                if (this.audioCacheService != null)
                {
                  this.audioCacheService.deleteFile(audioItem.uri);
                  return true;
                }
                Intent deleteIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                startService(deleteIntent);
                return true;
              }
            }
            break groups;
          default:
            return super.onContextItemSelected(item);
          }
          analyticsEventName();
          getActivityTitleForAnalytics();
          return true;
        }
      }
      else if (this.playlist != null)
      {
        // The item is stored as pendingItem before showDialog(3), because onPrepareDialog for that
        // dialog reads it to start the lookup.
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null)
        {
          audioItem.type.isLiveStream();
          this.pendingItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Sets up the controls and the list, restores saved state, then gets the playlist. It goes
   * through the manager when the resources are expandable, and is otherwise built directly from
   * the resource arrays.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio77520_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated layout keeps its own root id.
      stub.setInflatedId(-1);
      if (stub.inflate() == null)
        stub.setVisibility(8);
    }
    if (this.playButton == null)
      this.playButton = (ImageButton)findViewById(R.id.play);
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = (ImageButton)findViewById(R.id.pause);
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    if (this.stopButton == null)
      this.stopButton = (ImageButton)findViewById(R.id.stop);
    if (this.stopButton != null)
      this.stopButton.setOnClickListener(this);
    this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.fallbackTitleRes == -1)
      this.fallbackTitleRes = AppColors.getThemeId(this);
    boolean restoringTrackInfo;
    // restoringTrackInfo is true when the details dialog was showing or a lookup was pending. It
    // makes the playlist load pass 0 instead of 86400000 as the max age.
    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.infoDialogRequested = restoringTrackInfo;
      this.lookupErrorMessage = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingItem != null)
        restoringTrackInfo = true;
      this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.infoYear = savedInstanceState.getString("TrackInfoYear");
      this.infoComment = savedInstanceState.getString("TrackInfoShoutcast");
      this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // The auto-play extra is read only on a fresh start, so recreation after a rotation does not
      // play the track again.
      this.pendingAutoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      intent.getBooleanExtra("fromNotification", false);
    }
    this.playlistLoadPending = false;
    // If the manager is already loading or expanding, no new request is sent. The flags then come
    // from the saved state, or are recomputed on a fresh start, and the spinner is shown during an
    // expansion.
    if (!Radio77520_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio77520_track_types, R.array.Radio77520_track_files);
      if (this.playlistExpandable)
      {
        this.refreshNeeded = true;
        loadPlaylist((!this.infoDialogRequested) && (!restoringTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        // Non-expandable resources are built into a playlist right here, with repeat off and the
        // saved shuffle mode, and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio77520/radio_playlist_406724_260045_77520";
        Playlist.PlaylistExpander filledExpander = expander.withResources(this, R.array.Radio77520_track_files, R.array.Radio77520_track_titles, R.array.Radio77520_track_descriptions, R.array.Radio77520_track_types);
        filledExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        filledExpander.shuffleMode = getShuffleModeSetting();
        filledExpander.repeatMode = Playlist.RepeatMode.OFF;
        filledExpander.id = getClass().getName();
        this.playlist = filledExpander.build();
        setupPlaylistView();
      }
    }
    else
    {
      if (savedInstanceState == null)
        this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio77520_track_types, R.array.Radio77520_track_files);
      if (Radio77520_PlaylistManager.isExpanding(this))
        showRefreshing();
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume while this activity
    // is in front.
    setVolumeControlStream(3);
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null)
      this.rotation = display.getRotation();
    // -1 asks applyToolbarColor to take the colour from the toolbar theme.
    applyToolbarColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2:
      // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
      // reach its fields and scroll view. OK and cancel both clear infoDialogRequested.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          Radio77520.this.infoDialogRequested = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Radio77520.this.infoDialogRequested = false;
        }
      }).create();
    // Dialog 3 is the indeterminate progress shown during a lookup. Cancelling it cancels the
    // running task, clears the request and removes the dialog, so the next showDialog(3) builds a
    // new one.
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (Radio77520.this.currentTask != null)
          {
            Radio77520.this.currentTask.cancel(true);
            Radio77520.this.currentTask = null;
            Radio77520.this.pendingItem = null;
            Radio77520.this.removeDialog(3);
          }
        }
      });
      return progressDialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share sits on the toolbar.
    if (this.shareMenuVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when refreshNeeded is true. A spinner requested before the
    // menu existed starts now that the item is available.
    if (this.refreshNeeded)
    {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.progressPending)
        showRefreshing();
    }
    else
    {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * A running lookup is cancelled and the references dropped before the activity goes away.
   */
  @Override
  protected void onDestroy()
  {
    if (this.currentTask != null)
    {
      this.currentTask.cancel(true);
      this.currentTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Items marked handled return true without calling super. The shuffle items change the mode but
   * leave handled false, so super.onOptionsItemSelected also receives them; repeat items without a
   * playlist also go to super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      // This entry only shows the no_current_track toast.
      Toast.makeText(this, R.string.no_current_track, 1).show();
      handled = true;
      break;
    case R.id.refresh:
      // The visible row and the player state are saved before the playlist is rebuilt.
      savePlaybackState();
      expandPlaylist();
      analyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
      // Share text prefers the service's now-playing text, skipping the no_track placeholder, and
      // appends the URI of a remote item after a space. Example: now-playing "Song" with remote
      // URI U gives listening_to("Song") followed by " U". Without a current service track, the
      // playlist's current item goes through buildNowPlayingText.
      String text = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
          text = getString(R.string.listening_to, nowPlaying);
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote()))
        {
          if (text.length() > 0)
            text = text + " ";
          text = text + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppColors.getAppName(this, this.fallbackTitleRes)) : text;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    if (!handled)
    {
      if (super.onOptionsItemSelected(item))
        return true;
      return false;
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saves the list position and player state on every pause.
    savePlaybackState();
    this.configChanging = false;
  }

  /**
   * Dialog 2 is filled from the info fields, while dialog 3 starts the lookup for pendingItem each
   * time it is shown.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((this.infoDialogRequested) && (this.trackInfoView != null))
      {
        TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleView != null)
          titleView.setText((this.infoTitle != null) && (this.infoTitle.length() > 0) ? this.infoTitle : getString(R.string.track_has_no_title));
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        // Each section (artist, album, year, shoutcast, description) has a heading, a rule and a
        // text view. All three are shown (0) when the field has text and removed with GONE (8)
        // otherwise.
        if ((this.infoArtist != null) && (this.infoArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(0);
          if (artistLine != null)
            artistLine.setVisibility(0);
          if (artistText != null)
          {
            artistText.setText(this.infoArtist);
            artistText.setVisibility(0);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(8);
          if (artistLine != null)
            artistLine.setVisibility(8);
          if (artistText != null)
            artistText.setVisibility(8);
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.infoAlbum != null) && (this.infoAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(0);
          if (albumLine != null)
            albumLine.setVisibility(0);
          if (albumText != null)
          {
            albumText.setText(this.infoAlbum);
            albumText.setVisibility(0);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(8);
          if (albumLine != null)
            albumLine.setVisibility(8);
          if (albumText != null)
            albumText.setVisibility(8);
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.infoYear != null) && (this.infoYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(0);
          if (yearLine != null)
            yearLine.setVisibility(0);
          if (yearText != null)
          {
            yearText.setText(this.infoYear);
            yearText.setVisibility(0);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(8);
          if (yearLine != null)
            yearLine.setVisibility(8);
          if (yearText != null)
            yearText.setVisibility(8);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.infoComment != null) && (this.infoComment.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(0);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(0);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.infoComment);
            shoutcastText.setVisibility(0);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(8);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(8);
          if (shoutcastText != null)
            shoutcastText.setVisibility(8);
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.infoDescription != null) && (this.infoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(0);
          if (descriptionLine != null)
            descriptionLine.setVisibility(0);
          if (descriptionText != null)
          {
            descriptionText.setText(this.infoDescription);
            descriptionText.setVisibility(0);
            // The scroll back to trackInfoScrollY is posted so it runs after the current work on
            // the UI thread, and only when the description section is shown.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Radio77520.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(8);
          if (descriptionLine != null)
            descriptionLine.setVisibility(8);
          if (descriptionText != null)
            descriptionText.setVisibility(8);
        }
        return;
      }
    }
    else if (id == 3)
    {
      // A live stream whose URI equals lookupErrorMessage skips the request and shows empty info.
      // Any other live stream runs a MetadataTask with a Radio77520StreamInfoListener.
      final AudioItem item = this.pendingItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          if (hasNewHtml(item.uri))
          {
            this.pendingItem = item;
            MetadataTask.ResultListener metadataListener = new Radio77520StreamInfoListener(this, item);
            MetadataTask metadataTask = new MetadataTask(metadataListener);
            this.currentTask = metadataTask;
            metadataTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, TrackInfo2.empty());
          return;
        }
        this.pendingItem = item;
        TrackInfoCallback infoListener = new Radio77520TrackInfoCallback(this, item);
        // Assets are opened from the playlist folder: folder "f" and URI "a.mp3" give "f/a.mp3",
        // and a null or empty folder uses "a.mp3" alone. If opening fails, the request is cleared
        // and a Radio77520BlankInfoRunnable is posted.
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(infoListener);
          this.currentTask = assetTask;
          try
          {
            String url = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + url : url;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            this.currentTask = null;
            this.pendingItem = null;
            if (this.handler != null)
            {
              this.handler.post(new Radio77520BlankInfoRunnable(this, item));
            }
            return;
          }
        }
        // Items that are neither live streams nor assets go to a StreamInfoTask on the item's URI.
        StreamInfoTask streamTask = new StreamInfoTask(infoListener);
        this.currentTask = streamTask;
        streamTask.execute(new String[] { item.uri });
        return;
      }
      // Without a pending item, a Radio77520ErrorToastRunnable is posted instead.
      if (this.handler != null)
      {
        this.handler.post(new Radio77520ErrorToastRunnable(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Continues a storage permission request. An empty grantResults, as from a cancelled request,
   * counts as denied, and 0 is PERMISSION_GRANTED. Codes 1, 2, 3 map to types 1, 2, 4 as in
   * setAudioAsType, and the stored request is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setAsRingtone(this.permissionTrackIndex, 1);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setAsRingtone(this.permissionTrackIndex, 2);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setAsRingtone(this.permissionTrackIndex, 4);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.permissionRequestCode = -1;
    this.permissionTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists are refreshed on return. An EXPANDED status expands again, a SAVED
    // status reloads with the 24-hour max age, and other statuses do nothing.
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Radio77520_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // configChanging is set here during a configuration change and cleared in onPause.
    this.configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Keys match those read in onCreate. The scroll offset is read from the live dialog only while
    // it is requested; otherwise the key is absent and onCreate falls back to 0.
    if (this.pendingItem != null)
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    outState.putString("LastBad7Html", this.lookupErrorMessage);
    outState.putBoolean("ShowingTrackInfo", this.infoDialogRequested);
    if ((this.infoDialogRequested) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.infoTitle);
    outState.putString("TrackInfoAlbum", this.infoAlbum);
    outState.putString("TrackInfoArtist", this.infoArtist);
    outState.putString("TrackInfoYear", this.infoYear);
    outState.putString("TrackInfoShoutcast", this.infoComment);
    outState.putString("TrackInfoDescription", this.infoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
    outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds AudioService with the START action and player type 3, binds the cache service, registers
   * three receivers with the LocalBroadcastManager and refreshes the UI. The null checks register
   * each receiver only once per start.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceStarting))
    {
      this.serviceStarting = true;
      Intent intent = new Intent("net.mivorio.dev260045.app406724.audio.action.START", null, this, AudioService.class);
      intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
      bindService(intent, this.playbackConnection, 1);
    }
    // cacheServiceBound takes the return value of bindService, so a failed bind is tried again on
    // the next start.
    if (!this.cacheServiceBound)
      this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
    if (this.serviceReceiver == null)
    {
      // These receivers are registered with LocalBroadcastManager, so they get only broadcasts
      // sent through it within this process.
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.serviceReceiver = new AudioServiceReceiver();
      if (this.serviceReceiver != null)
        this.broadcastManager.registerReceiver(this.serviceReceiver, filter);
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.Radio77520.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev260045.app406724.Radio77520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev260045.app406724.Radio77520.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev260045.app406724.Radio77520.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev260045.app406724.Radio77520.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
    }
    refreshPlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding. It then
   * cancels the cache sync, unbinds both services, unregisters the receivers and drops cached
   * views.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Radio77520_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // unbindService is only called while a bind is held or pending, because unbinding a connection
    // that was never bound throws IllegalArgumentException.
    if ((this.serviceBound) || (this.serviceStarting))
    {
      unbindService(this.playbackConnection);
      this.serviceBound = false;
      this.serviceStarting = false;
    }
    if (this.cacheServiceBound)
    {
      unbindService(this.cacheConnection);
      this.cacheServiceBound = false;
    }
    if (this.serviceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.serviceReceiver);
      this.serviceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // trackTitleView and seekBar are found again lazily after a restart, and the null title view
    // makes refreshPlaybackUi write the title again.
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshing();
  }

  /**
   * -1 as background means no swatch colour, so the controls' background stays as it is. The
   * foreground is always passed on, and -1 there makes applyToolbarColor use the theme colour.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(this.toolbarColor);
    }
    applyToolbarColor(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(action))
        "net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(action);
    }
  }

  /**
   * Applies playlist manager broadcasts. A loaded or expanded list replaces the activity's, a
   * missing saved list triggers an expansion, and an ERROR_EXPANDING status stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "net.mivorio.dev260045.app406724.Radio77520.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean serviceFollowsPlaylist = false;
      if (loaded)
      {
        // Whether the service follows this activity is decided before the playlist is replaced, by
        // comparing against the old list; a service with no playlist also follows.
        if ((Radio77520.this.audioService != null) && ((Radio77520.this.audioService.getPlaylist() == null) || (Radio77520.this.audioService.getPlaylist().isSamePlaylist(Radio77520.this.playlist))))
          serviceFollowsPlaylist = true;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio77520.this.getShuffleModeSetting();
        Playlist loadedPlaylist = Radio77520_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          // The loaded list gets repeat off and the saved shuffle mode, then is synced to the
          // service, bound to the view and saved again.
          Radio77520.this.playlist = loadedPlaylist;
          Radio77520.this.playlist.repeatMode = repeatMode;
          Radio77520.this.playlist.shuffleMode = shuffleMode;
          Radio77520.this.syncServicePlaylist(Radio77520.this.playlist);
          Radio77520.this.setupPlaylistView();
          Radio77520.this.savePlaylist();
          if (serviceFollowsPlaylist)
          {
            Radio77520.this.audioService.setPlaylist(Radio77520.this.playlist);
            Radio77520.this.audioService.playerType = 3;
          }
          Radio77520.this.refreshPlaybackUi();
          if ((Radio77520.this.audioService != null) && (Radio77520.this.isPlaylistPlaying()) && (Radio77520.this.audioService.getState() == AudioService.PlayerState.Paused))
            Radio77520.this.startBlinking();
        }
        return;
      }
      if ("net.mivorio.dev260045.app406724.Radio77520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Radio77520.this.expandPlaylist();
        return;
      }
      // Works like loading, except that the list is not saved here, since expandPlaylist already
      // passes SAVE_AFTER_EXPANDING, and the spinner is hidden even when no playlist came back.
      if ("net.mivorio.dev260045.app406724.Radio77520.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Radio77520.this.audioService != null) && ((Radio77520.this.audioService.getPlaylist() == null) || (Radio77520.this.audioService.getPlaylist().isSamePlaylist(Radio77520.this.playlist))))
          serviceFollowsPlaylist = true;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio77520.this.getShuffleModeSetting();
        Playlist expandedPlaylist = Radio77520_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Radio77520.this.playlist = expandedPlaylist;
          Radio77520.this.playlist.repeatMode = repeatMode;
          Radio77520.this.playlist.shuffleMode = shuffleMode;
          Radio77520.this.syncServicePlaylist(Radio77520.this.playlist);
          Radio77520.this.setupPlaylistView();
          if (serviceFollowsPlaylist)
          {
            Radio77520.this.audioService.setPlaylist(Radio77520.this.playlist);
            Radio77520.this.audioService.playerType = 3;
          }
        }
        Radio77520.this.hideRefreshing();
        return;
      }
      // Only the ERROR action reads the status. ERROR_EXPANDING hides the spinner, and loading or
      // saving errors do nothing. A status name that is not a PlaylistStatus constant makes
      // valueOf throw.
      if ((!"net.mivorio.dev260045.app406724.Radio77520.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("net.mivorio.dev260045.app406724.Radio77520.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusExtra = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
        if (statusExtra != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status)
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            Radio77520.this.hideRefreshing();
            return;
          default:
            return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Mirrors service broadcasts in the controls; every broadcast is ignored unless the service
   * plays this activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Radio77520.this.isPlaylistPlaying())
        return;
      if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
        intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);
        // Preparing shows the new title, the pause button and 0:00. Stopped resets progress and
        // clears any title other than the no_track text. Playing refreshes the UI, and Paused
        // starts the blinking. The rows are redrawn after each state change.
        switch (AudioService.PlayerState.valueOf(state))
        {
        case Preparing:
          if (Radio77520.this.audioService != null)
            Radio77520.this.setTrackTitle(Radio77520.this.audioService.getNowPlayingText());
          Radio77520.this.updatePlayButtons(true);
          Radio77520.this.stopBlinking();
          if (Radio77520.this.seekBar != null)
            Radio77520.this.seekBar.setProgress(0);
          Radio77520.this.setCurrentTimeText("0:00");
          break;
        case Stopped:
          Radio77520.this.resetProgress();
          Radio77520.this.updatePlayButtons(false);
          Radio77520.this.stopBlinking();
          if ((Radio77520.this.statusText != null) && (!Radio77520.this.statusText.equals(Radio77520.this.getString(R.string.no_track))))
            Radio77520.this.setTrackTitle("");
          break;
        case Playing:
          Radio77520.this.refreshPlaybackUi();
          Radio77520.this.updatePlayButtons(true);
          Radio77520.this.stopBlinking();
          break;
        case Paused:
          Radio77520.this.updatePlayButtons(false);
          Radio77520.this.startBlinking();
          break;
        default:
          break;
        }
        RecyclerView.Adapter adapter = Radio77520.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action))
      {
        // POSITION_CHANGED moves the seek bar when one has been found and always updates the time
        // text; a missing position extra reads as 0.
        if (Radio77520.this.seekBar != null)
        {
          int position = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
          Radio77520.this.seekBar.setProgress(position);
          Radio77520.this.setCurrentTimeText(TimeFormatter.format(position));
          return;
        }
        int position = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
        Radio77520.this.setCurrentTimeText(TimeFormatter.format(position));
        return;
      }
      if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows no_track. Non-empty text is blanked while the service is
        // stopped and a title other than no_track is showing.
        if ((text != null) && (text.length() != 0))
        {
          if ((Radio77520.this.audioService != null) && (Radio77520.this.audioService.getState() == AudioService.PlayerState.Stopped) && (Radio77520.this.statusText != null) && (!Radio77520.this.statusText.equals(Radio77520.this.getString(R.string.no_track))))
            text = "";
        }
        else
        {
          text = Radio77520.this.getString(R.string.no_track);
        }
        Radio77520.this.setTrackTitle(text);
        return;
      }
      // ERROR shows its message, when present, in the title line.
      if ((!"net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action)) && ("net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          Radio77520.this.setTrackTitle(errorMessage);
      }
    }
  }

  // Brings the cache entries of the playlist in line with the files on disk and the player state
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * doInBackground dereferences radio at once, so it must be set before execute.
     */
    Radio77520 radio;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist playlist = this.radio.playlist;
      boolean changed = false;
      if ((playlist != null) && (this.radio.audioCacheService != null))
      {
        // Both passes share the pin rules. A pinned entry is unpinned when caching is disabled or
        // its file is gone. An unpinned DOWNLOADED entry is pinned if its file exists, and is
        // otherwise reset to NONE.
        boolean storageAvailable = CacheSettings.isCacheEnabled();
        boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
        if (this.radio.audioService != null)
        {
          // With the service connected, each item is also checked against the service's current
          // item. When another playlist is playing, items are compared with AudioItem.empty()
          // instead.
          boolean playingThisPlaylist = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
          AudioItem currentItem = playingThisPlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
          int size = this.radio.playlist.size();
          changed = false;
          for (int i = 0; (i < size) && (!isCancelled()); i++)
          {
            AudioItem item = this.radio.playlist.getItem(i);
            if (item != null)
            {
              String url = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (this.radio.audioCacheService.isDownloaded(url))
              {
                CacheItem cacheItem = this.radio.audioCacheService.getItem(url);
                if (cacheItem.pinned)
                {
                  if (!(storageAvailable && this.radio.isCachedFilePresent(cacheItem.path)))
                  {
                    this.radio.audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (storageAvailable && this.radio.isCachedFilePresent(cacheItem.path))
                    this.radio.audioCacheService.setItemFlag(url, true);
                  else
                    this.radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, QUEUED entries that are downloadable and not live start
                // downloading. PLAYING or STREAMING entries other than the current track of this
                // playlist become STOPPED.
                if ((downloadAllowed) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                    this.radio.audioCacheService.downloadFile(item.uri);
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!playingThisPlaylist) || (!isCurrent)))
                {
                  this.radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's entry follows the service: STREAMING or PLAYING while playing,
              // and PAUSED while paused. A stopped service leaves the entry unchanged.
              if ((playingThisPlaylist) && (isCurrent))
              {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (this.radio.audioService.isPlaying())
                {
                  if (this.radio.audioService.isStreaming())
                  {
                    service = this.radio.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    service = this.radio.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!this.radio.audioService.isPaused())
                    continue;
                  service = this.radio.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setItemStatus(url, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          int size = this.radio.playlist.size();
          changed = false;
          // isCancelled in the loop condition lets onStop end the pass early.
          for (int i = 0; (i < size) && (!isCancelled()); i++)
          {
            AudioItem item = this.radio.playlist.getItem(i);
            if (item != null)
            {
              String url = item.uri;
              if (this.radio.audioCacheService.isDownloaded(url))
              {
                CacheItem cacheItem = this.radio.audioCacheService.getItem(url);
                if (cacheItem.pinned)
                {
                  if (storageAvailable && this.radio.isCachedFilePresent(cacheItem.path))
                    continue;
                  this.radio.audioCacheService.setItemFlag(url, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if (storageAvailable && this.radio.isCachedFilePresent(cacheItem.path))
                    this.radio.audioCacheService.setItemFlag(url, true);
                  else
                    this.radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.radio.playlist != null)
      {
        AudioCacheService service = this.radio.audioCacheService;
      }
      // The Boolean reports whether any entry changed.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * onPostExecute runs on the UI thread. The rows are redrawn only when the task was not
     * cancelled and something changed.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed) && (this.radio.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
