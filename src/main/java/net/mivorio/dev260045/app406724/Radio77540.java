/*
 * Shows a radio station list in a RecyclerView and drives playback by sending play, pause, stop,
 * previous and next intents to a bound AudioService, while a bound AudioCacheService tracks
 * download and cache state for the same items. onStart binds both services and registers local
 * receivers for player, ringtone and playlist-manager broadcasts, and onStop saves the list,
 * unbinds the services and unregisters the receivers, so most service work happens between those
 * two calls. The list is either built straight from resource arrays or, when expandable, loaded or
 * expanded by Radio77540_PlaylistManager. In that case its broadcasts make PlaylistManagerReceiver
 * swap in the new Playlist and reconcile it with the service's copy. Context menu actions send
 * sound-setting requests through a settings-access and storage-permission flow, and a track info
 * action fetches metadata in the background before showing a details dialog.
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
import android.media.AudioManager;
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
 * The activity is its own click listener for the transport buttons and the PlaylistAdapter's item
 * and context-menu listener, so taps on rows arrive in onItemClick and long presses in
 * onCreateItemContextMenu, each with the row position.
 */
public class Radio77540 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * -1 marks the accent as unresolved; onCreate replaces it with AppColors.getThemeId, and the
   * share fallbacks hand it to AppColors.getAppName.
   */
  int accentColor = -1;

  /**
   * Request code of a sound-setting request waiting on a permission answer: 1 ringtone, 2
   * notification, 3 alarm, or -1 when none is waiting.
   */
  private int permissionRequestCode = -1;
  /**
   * Playlist position that the waiting sound-setting request applies to, or -1 when none;
   * onActivityResult resumes the request only when both this and permissionRequestCode are set.
   */
  private int pendingTrackIndex = -1;

  private static boolean defaultEnabled = true;
  /**
   * Static, so one checker is shared by every instance; isParentReachable asks it whether the
   * parent screen can be reached.
   */
  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

  /**
   * Refreshed from PodcastPreferences each time onStart runs.
   */
  private PlayerType streamType = PlayerType.STREAM;

  /**
   * One Toast reused by showToast, so rapid mode changes replace the text of the visible toast
   * instead of queueing several toasts.
   */
  private Toast toast = null;

  /**
   * Colour for the transport icons and the title and time texts; applyToolbarColor overwrites it
   * from the theme or from the toolbar swatch.
   */
  private int primaryColor = -536870913;
  /**
   * Tinted variant derived from primaryColor in applyToolbarColor.
   */
  private int activeColor = -536870913;

  /**
   * Background of the controls bar, set when onToolbarSwatchReady receives a colour other than -1.
   */
  private int toolbarBackgroundColor;

  /**
   * Last text given to setTrackTitle; it is kept even when the title view is missing, so
   * onSaveInstanceState can store it and onCreate can restore it.
   */
  private String statusText;

  /**
   * True from onServiceConnected until onStop or onServiceDisconnected.
   */
  private boolean serviceBound = false;
  /**
   * True from the moment bindService is called. onStop unbinds when either flag is set, so a
   * binding still in flight is released too, and onStart skips binding while either flag is set.
   */
  private boolean serviceBinding = false;

  /**
   * Non-null while registered with broadcastManager. onStart creates and registers a receiver only
   * when its field is null, and onStop unregisters and clears it, which keeps receivers from being
   * registered twice.
   */
  private AudioServiceReceiver audioReceiver;
  private AudioService audioService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Assigned in onCreate, which runs before onStart registers the receivers with it.
   */
  private LocalBroadcastManager broadcastManager = null;

  /**
   * The ringtone, notification and alarm flags gate both the context menu entries and their
   * handlers in onContextItemSelected; with these starting values the menu offers just the share
   * and track info entries.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareVisible = true;

  /**
   * Flipped on each blink tick; the time view is made visible when the flag is true before the
   * flip, so successive ticks alternate between visible and invisible.
   */
  private boolean blinkState = false;

  /**
   * Views are looked up lazily with findViewById and cached; trackTitleView and seekBar are
   * cleared in onStop, and trackTitleView also when a track starts, so the next access looks them
   * up again.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView timeCurrentView;

  /**
   * Created with the activity, so its posts run on the main thread; track info results and error
   * toasts are posted through it.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation recorded in onCreate.
   */
  private int rotation = -1;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The list shown on screen; after reconciliation it can be the same instance the AudioService
   * holds, so changes to its index or modes then reach the service too.
   */
  private Playlist playlist;

  /**
   * Track index from the launch intent's AutoPlayTrack extra, read on a fresh start; whichever of
   * onServiceConnected or refreshList plays it resets it to -1 so it is not played twice.
   */
  private int pendingAutoPlayTrack = -1;

  /**
   * Holds the return value of bindService, so it stays false when the cache service could not be
   * bound.
   */
  private boolean cacheBound;

  private AudioCacheService audioCacheService;


  /**
   * Connection to the AudioService. On connect it refreshes the controls, restarts the pause blink
   * if needed, reconciles the playlists, then starts any pending auto play.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
      {
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
          // The binder is expected to be a ServiceBinder, and the service instance is taken from
          // its serviceRef.
          audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
          serviceBound = true;

          // Runs before the playlist reconciliation below, so it reflects whatever the service
          // already holds; it does nothing unless the service's playlist matches this one.
          updatePlaybackUi();

          // Keep the time display blinking while playback is paused:

          if ((audioService != null) && isPlayingThisPlaylist())
          {
            // A paused player shows a blinking time, matching the Paused branch of
            // AudioServiceReceiver.
            if (audioService.getState() == AudioService.PlayerState.Paused)
            {
              if (progressBlinker != null)
              {
                progressBlinker.start();
              }
            }

          }

          // Hand the loaded playlist to a service that has none, or adopt the
          // service's playlist if it holds the same files:

          if (playlist != null)
          {
            if (audioService != null)
            {
              Playlist servicePlaylist = audioService.getPlaylist();

              // An idle service with no tracks takes this list, with player type 3 and auto play
              // turned off.
              if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
              {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
              }
              else
              {
                // When the service already holds a list with the same contents, this screen adopts
                // the service's instance so both share one object, and the adapter is pointed at
                // it. A different list is left alone in the service.
                if (playlist.isSamePlaylist(servicePlaylist))
                {
                  playlist = servicePlaylist;

                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);

                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null)
                  {
                    adapter.setPlaylist(servicePlaylist);
                  }
                }
              }

              // If auto play has been requested, do that now.

              if (pendingAutoPlayTrack >= 0)
              {
                // A specific pending track wins over a plain auto-play request, and both flags are
                // cleared so refreshList does not start playback a second time.
                playTrack(pendingAutoPlayTrack);
                pendingAutoPlayTrack = -1;
                autoPlayPending = false;
              }
              else if (autoPlayPending)
              {
                playTrack(0);
                autoPlayPending = false;
              }
            }
          }
        }


        public void onServiceDisconnected(ComponentName name)
        {
          // Only the bound flag is cleared; audioService keeps its reference until a new
          // connection replaces it or onDestroy clears it.
          serviceBound = false;
        }
      };

  /**
   * Builds "title (album, artist, year)" and leaves out empty parts. A remote item gets its URI
   * appended, and an item with no title falls back to the URI alone. For example, title "Song",
   * artist "Band" and year "1999" give "Song (Band, 1999)" before listening_to wraps it; an
   * empty result stays empty.
   */
  private String describeTrack(AudioItem item)
  {
    String description = "";

    if (item != null)
    {
      String title = item.title;

      if ((title != null) && (title.length() > 0))
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean haveAlbum = (album != null) && (album.length() > 0);
        boolean haveArtist = (artist != null) && (artist.length() > 0);
        boolean haveYear = (year != null) && (year.length() > 0);

        if (haveAlbum || haveArtist || haveYear)
        {
          title += " (";

          if (haveAlbum)
          {
            title += album;

            if (haveArtist)
            {
              title += ", " + artist;
            }

            if (haveYear)
            {
              title += ", " + year;
            }
          }
          else if (haveArtist)
          {
            title += artist;

            if (haveYear)
            {
              title += ", " + year;
            }
          }
          else if (haveYear)
          {
            title += year;
          }

          title += ")";
        }

        if (item.isRemote())
        {
          if (title.length() > 0)
          {
            title += " ";
          }

          title += item.uri;
        }

        description = title;
      }
      else
      {
        String url = item.uri;

        if ((url != null) && (url.length() > 0))
        {
          description = item.uri;
        }
      }
    }

    // listening_to is a format string that wraps the built text; an empty description is returned
    // unwrapped so callers can detect it and substitute the app name.
    if (description.length() > 0)
    {
      description = getString(R.string.listening_to, description);
    }

    return description;
  }

  private ServiceConnection cacheConnection = new ServiceConnection()
     {
       public void onServiceConnected(ComponentName name, IBinder binder)
       { 
         // Same binder pattern as the player connection: the service is read from the
         // ServiceBinder's serviceRef.
         audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         cacheBound = true;

         audioCacheService.selectCache("audio_cache.dat");

         final String savedListName = "Radio77540_cache.dat";

         audioCacheService.requestLoad(savedListName);
       }

       public void onServiceDisconnected(ComponentName name)
       { 
         // cacheBound stays set on disconnect, so onStop still calls unbindService for this
         // connection.
         pendingTask = null;
       }
     };

  /**
   * Background pass that reconciles AudioCacheService records for the playlist's items with the
   * files on disk and, when a player is bound, with the current playback state. doInBackground
   * returns whether any record changed, and onPostExecute then redraws the list. The activity
   * field must be set before execute, and onStop cancels the task held in metadataTask.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Radio77540 activity;

    /**
     * No cleanup is needed on cancel: the loops stop at their next isCancelled check, and
     * AsyncTask does not run onPostExecute for a cancelled task.
     */
    protected void onCancelled()
    {
    }

    protected Object doInBackground(Object[] params)
    {
      boolean changed = false;

      Playlist playlist = activity.playlist;

      if ((playlist != null) && (activity.audioCacheService != null))
      {
        // Both settings are read once at the start, so a change made during the pass takes effect
        // on the next run.
        boolean useSavedData = CacheSettings.isCacheEnabled();
        boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null)
        {
          Playlist currentPlaylist = activity.audioService.getPlaylist();
          // Whether the service holds this list decides if any item can count as current; when it
          // does not, the placeholder from AudioItem.empty() stands in for the current item.
          boolean currentPlaylistIsLoaded = activity.playlist.isSamePlaylist(currentPlaylist);
          AudioItem currentItem = (currentPlaylistIsLoaded) 
                                    ? activity.audioService.getCurrentItem()
                                    : AudioItem.empty();

          int cnt = activity.playlist.size();

          for (int i = 0; (i < cnt) && !isCancelled(); ++i)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uriString = item.uri;
              // Used only together with currentPlaylistIsLoaded below.
              boolean currentItemIsLoaded = item.isSameAs(currentItem);

              // Items for which isDownloaded is false skip the file checks, but the current-track
              // update further down still runs for them.
              if (activity.audioCacheService.isDownloaded(uriString))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(uriString);

                // If a file has been marked as cached but no longer
                // exists, reset its cached item status:

                if (cacheItem.pinned)
                {
                  // When CacheSettings.isCacheEnabled() is false this stays false, so the flag on
                  // a pinned item is cleared even if its file is present.
                  boolean fileHasData = false;

                  if (useSavedData 
                   && (activity.audioCacheService != null) 
                   && (cacheItem.path != null) 
                   && (cacheItem.path.length() > 0))
                  {
                    // getPath turns the stored cache path into a file-system path for the
                    // existence check.
                    File tmpFile = new File(activity.audioCacheService.getPath(cacheItem.path));
                    fileHasData = tmpFile.exists();
                  }

                  if (fileHasData == false)
                  {
                    activity.audioCacheService.setItemFlag(uriString, false);
                    changed = true;
                  }
                }
                else
                {
                  // If an item marked as downloaded has data, mark it as cached:

                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    boolean fileHasData = false;

                    if (useSavedData 
                     && (activity.audioCacheService != null) 
                     && (cacheItem.path != null)
                     && (cacheItem.path.length() > 0))
                    {
                      File tmpFile = new File(activity.audioCacheService.getPath(cacheItem.path));
                      fileHasData = tmpFile.exists();
                    }

                    // A downloaded record with a file is pinned, and one whose file is gone drops
                    // back to NONE; both outcomes change the record, so changed is set in either
                    // case.
                    if (fileHasData)
                    {
                      activity.audioCacheService.setItemFlag(uriString, true);
                    }
                    else
                    {
                      activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                    }

                    changed = true;
                  }
                }

                CacheItem.CacheState itemStatus = cacheItem.state;

                // Queued downloads are renewed only when auto download is enabled; live streams
                // and items that are not downloadable are skipped.
                if (downloadQueued && (itemStatus == CacheItem.CacheState.QUEUED))
                {
                  // Renew the download request for queued tracks that are not live streams:

                  if (item.isDownloadable() && !item.type.isLiveStream())
                  {
                    activity.audioCacheService.downloadFile(item.uri);
                  }
                }
                else if ((itemStatus == CacheItem.CacheState.PLAYING) || (itemStatus == CacheItem.CacheState.STREAMING))
                {
                  // Reset items marked as playing that are not the now playing item:

                  if (!currentPlaylistIsLoaded || !currentItemIsLoaded)
                  {
                    // A PLAYING or STREAMING mark left on an item the service is not playing
                    // becomes STOPPED.
                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // If this is the current track, make its cache state
              // reflect the playing, streaming or paused status:

              if (currentPlaylistIsLoaded && currentItemIsLoaded)
              {
                // The current track's record mirrors the player: STREAMING or PLAYING while
                // playing, PAUSED while paused; a stopped player leaves the record as it is.
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.STREAMING);
                  }
                  else
                  {
                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.PLAYING);
                  }

                  changed = true;
                }
                else if (activity.audioService.isPaused())
                {
                  activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.PAUSED);

                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Sync item state without an AudioService:

          int cnt = activity.playlist.size();
          // Without a bound player there is no current track to compare, so this loop repeats just
          // the file checks: unpin missing files, and pin or reset DOWNLOADED records.
          for (int i = 0; (i < cnt) && !isCancelled(); ++i)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uriString = item.uri;

              if (activity.audioCacheService.isDownloaded(uriString))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(uriString);

                if (cacheItem.pinned)
                {
                  boolean fileHasData = false;

                  if (useSavedData 
                   && (activity.audioCacheService != null) 
                   && (cacheItem.path != null) 
                   && (cacheItem.path.length() > 0))
                  {
                    File tmpFile = new File(activity.audioCacheService.getPath(cacheItem.path));
                    fileHasData = tmpFile.exists();
                  }

                  if (fileHasData == false)
                  {
                    activity.audioCacheService.setItemFlag(uriString, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean fileHasData = false;

                  if (useSavedData 
                   && (activity.audioCacheService != null) 
                   && (cacheItem.path != null)
                   && (cacheItem.path.length() > 0))
                  {
                    File tmpFile = new File(activity.audioCacheService.getPath(cacheItem.path));
                    fileHasData = tmpFile.exists();
                  }

                  if (fileHasData)
                  {
                    activity.audioCacheService.setItemFlag(uriString, true);
                  }
                  else
                  {
                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService audioCacheService = activity.audioCacheService;
      }

      // Boxed so the untyped AsyncTask can hand it to onPostExecute.
      return new Boolean(changed);
    }

    protected void onPostExecute(Object result)
    {
      boolean changed = ((Boolean)result).booleanValue();

      // notifyDataSetChanged redraws the rows so the new cache states appear.
      if (!isCancelled() && changed)
      {
        if (activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Cancelled and cleared in onStop.
   */
  private CacheSyncTask metadataTask;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheListener pendingTask;

  /**
   * Content view of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its child
   * views.
   */
  private View trackInfoView;

  /**
   * Vertical scroll offset of the track info text, saved in onSaveInstanceState and reapplied in
   * onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Texts shown in dialog 2. showTrackInfo fills them, instance state carries them across
   * recreation, and a null or empty value hides its section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Item whose details are being fetched, read by onPrepareDialog for dialog 3 to start the fetch.
   * If it is present in saved state, onCreate loads the playlist with an age limit of 0.
   */
  AudioItem pendingItem;

  /**
   * Background fetch in progress, cancelled when the progress dialog is cancelled or the activity
   * is destroyed.
   */
  TrackInfoTask currentTask;
  /**
   * Address whose metadata fetch failed last, compared by isNewHtml; volatile makes writes from
   * other threads visible to the main thread.
   */
  volatile String lastBadHtml;

  /**
   * True when the resource arrays say the list must be expanded by Radio77540_PlaylistManager; the
   * list is then loaded and saved through that service and reloaded in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Request to start track 0 once both a playlist and the service are available.
   */
  private boolean autoPlayPending;

  /**
   * Set when state is retained across a configuration change and cleared again in onPause.
   */
  private boolean retaining;

  /**
   * The refresh item while the options menu contains it, else null; starting and stopping the
   * refresh animation act on it.
   */
  private MenuItem refreshMenuItem;

  /**
   * Set when the refresh animation is wanted before the menu exists; onCreateOptionsMenu then
   * starts the animation, which clears it.
   */
  private boolean progressActive;
  /**
   * Keeps the refresh item in the options menu; it is set for expandable lists.
   */
  private boolean refreshNeeded;

  /**
   * True while dialog 2 is meant to be visible; it is saved in instance state, and onPrepareDialog
   * fills the dialog only when it is set.
   */
  boolean showingTrackInfo;

  /**
   * Each run flips the time view between visible and invisible. AudioServiceReceiver starts the
   * blinker on pause and stops it on play, stop or prepare, making the view visible again.
   */
  private Blinker progressBlinker = new Blinker(new Runnable() 
                                                {
                                                  public void run() 
                                                  {
                                                    if (timeCurrentView != null) 
                                                    {
                                                      timeCurrentView.setVisibility( (blinkState) 
                                                                                       ? View.VISIBLE
                                                                                       : View.INVISIBLE);

                                                      // Toggle the boolean flag we use to track animation state:

                                                      blinkState = !blinkState;
                                                    }
                                                  }
                                                });
  /**
   * Reads the player position once and reposts itself 1000 ms later while the player is playing,
   * so the time advances once a second, and the chain ends on the first run after playback stops.
   */
  private Runnable progressUpdater = 
    new Runnable() 
    {
      public void run()
      {
        if (audioService != null)
        {
          if (seekBar == null)
          {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
          }

          if (seekBar != null)
          {
            // getPosition returns -1 when no position is known; the time then reads 0:00, and
            // ProgressBar clamps the -1 progress to its minimum.
            int offset = audioService.getPosition();       // Milliseconds

            if(offset != -1)
            {
              seekBar.setProgress(offset);
              setTimeText(TimeFormatter.format(offset));
            }
            else
            {
              seekBar.setProgress(offset);
              setTimeText("0:00");
            }

            if(audioService.isPlaying())
            {
              // Re-run after 1000ms:

              seekBar.postDelayed(progressUpdater, 1000);
            }
          }
          else
          {
            int offset = audioService.getPosition();       // Milliseconds

            if(offset != -1)
            {
              setTimeText(TimeFormatter.format(offset));
            }
            else
            {
              setTimeText("0:00");
            }

            if(audioService.isPlaying())
            {
              // Re-run after 1000ms:

              timeCurrentView.postDelayed(progressUpdater, 1000);
            }
          }
        }
      }
    };

  /**
   * True for a non-null address that differs from the last failed one; while lastBadHtml is null,
   * any non-null address counts as new because equals(null) is false.
   */
  private boolean isNewHtml(String html)
  {
    return ((html != null) && !html.equals(lastBadHtml));
  }

  /**
   * Both buttons share one listener that switches on the button constant, and the cancel listener
   * covers dismissal by the back key or an outside touch.
   */
  private void showPermissionDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
  {
    AlertDialog.Builder builder
     = new AlertDialog.Builder(this)
                     .setMessage(message);

    builder.setPositiveButton(android.R.string.ok, listener)
           .setNegativeButton(android.R.string.cancel, listener)
           .setOnCancelListener(cancelListener)
           .create()
           .show();
  }

  // OnClickListener methods:

  @Override
  public void onClick(View view)
  {
    // Clicks with a null view are ignored. Each branch returns after acting, and branches whose
    // service is missing fall through without doing anything.
    if (view != null)
    {
      int id = view.getId();

      if (id == R.id.play)
      {
        if (audioService != null)
        {
          // The service is handed this list before playing, replacing any other list it held; then
          // the play action is sent with the playlist's current index, or 0 without a playlist.
          audioService.setPlaylist(playlist);

          audioService.playerType = 3;
  
          // The intent names the service class and the service's own play action, so startService
          // delivers it to the running instance.
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

          intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
  
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();

          return;
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
  
          startService(intent);

          return;
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
  
          startService(intent);

          return;
        }
      }
      else if (id == R.id.prev)
      {
        // When the service holds this list, the service moves to the previous track; otherwise
        // just the highlighted row moves and nothing starts playing.
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

          startService(intent);

          return;
        }
        else
        {
          if (playlist != null)
          {
            playlist.previous();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }

            return;
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
          }
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

          startService(intent);

          return;
        }
        else
        {
          if (playlist != null)
          {
            // Passes MANUAL as the reason for the step; as with previous, nothing starts playing
            // here.
            playlist.advance(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }

            return;
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
          }
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Toggles between sequential and shuffle; any mode other than SEQUENTIAL switches back to
        // sequential.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }

        return;
      }
      else if (id == R.id.indicator_repeat)
      {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or unset mode
        // counts as OFF, so the first tap selects ONE_TRACK.
        Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null))
                                     ? playlist.repeatMode
                                     : Playlist.RepeatMode.OFF;

        switch (mode)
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

  /**
   * The playlist object does not travel in the intent: it is handed over through the static
   * setLoadedPlaylist before the SAVE action is started, and the target file name is the single
   * extra.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77540.PlaylistManager.action.SAVE", null, this, Radio77540_PlaylistManager.class);

    intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77540_playlist.json");

    Radio77540_PlaylistManager.setLoadedPlaylist(playlist);

    startService(intent);
  }

  /**
   * The text is stored in statusText before any view lookup, so it is kept even when the title
   * view does not exist yet.
   */
  private void setTrackTitle(String value)
  {
    statusText = value;

    if (trackTitleView == null)
    {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    if (trackTitleView != null)
    {
      trackTitleView.setText(value);
    }
  }

  /**
   * Moves the playlist's current index first, so the service sees it after setPlaylist, then plays
   * the row's track. The row is read through the adapter, so recyclerView needs one, and if it
   * returns no item the index has moved but nothing plays. Clearing trackTitleView makes the next
   * updatePlaybackUi refresh the title, because that method writes the title only while the cached
   * view is null.
   */
  private void playTrack(int trackIndex)
  {
    // Let the playlist set its current index
    if (playlist != null)
    {
      playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? ((AudioItem)adapter.getItem(trackIndex)) : null;

    if (item != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);

        audioService.playerType = 3;
        audioService.setAutoPlay(false);
  
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", trackIndex);

        startService(intent);

        // Reset tracked view in case it changed:

        trackTitleView = null;

        // When not yet bound, the same play intent is used to bind, and the connection callback
        // refreshes the screen once the service is up; when already bound, the screen is refreshed
        // directly.
        if (serviceBound == false)
        {
          serviceBinding = true;
  
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          updatePlaybackUi();
        }
      }
    }
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the position is valid,
   * the item is not a live stream and, for ringtone type 1, that the device has telephony. Types
   * are 1 ringtone, 2 notification and 4 alarm, matching getRingtoneTypeName. On success
   * SetRingtoneService receives the item, the playlist folder and the type, and it answers with a
   * RINGTONE_SET or ERROR broadcast.
   */
  private void requestSetRingtone(int position, int ringtoneType)
  {
    String state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state))
    {
      if (playlist != null)
      {
        AudioItem item = (playlist.isValidIndex(position)) 
                           ? playlist.getItem(position)
                           : null;

        if (item != null)
        {
          if (!item.type.isLiveStream())
          {
            // The sound is not a live stream - we can set it to be a ringtone:

            if (hasTelephony() || (ringtoneType != 1))
            {
              Intent setRingIntent = new Intent(this, SetRingtoneService.class);

              setRingIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", item);
              setRingIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              setRingIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

              startService(setRingIntent);
            }
            else
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            // We have a live stream - we can't set it as a ringtone:

            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * When the menu item does not exist yet, the request is remembered in progressActive, and
   * onCreateOptionsMenu calls this again after it finds the item.
   */
  private void startRefreshAnimation()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);

      progressActive = false;
    }
    else
    {
      // Start it once the menu item exists:

      progressActive = true;
    }
  }

  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    progressActive = false;
  }

  /**
   * Prefers the local playlist's mode, then the service's, and falls back to SEQUENTIAL when
   * neither exists.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = null;

    if (mode == null)
    {
      if (playlist != null)
      {
        return playlist.shuffleMode;
      }

      if (audioService != null)
      {
        return audioService.getShuffleMode();
      }

      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return mode;
  }

  /**
   * Sets the mode on the local playlist and on the service's playlist, which may be the same
   * object. It then stores the mode's name under PLAYLIST_MODE in the shared preferences file with
   * a blocking commit and shows the message when it is non-empty; the menu calls pass null to stay
   * silent.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
    }

    Playlist servicePlaylist = null;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }

    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
    }

    // Save the preference so that it can be retrieved next time the app is used:

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
    {
      showToast(message);
    }
  }

  /**
   * Mirrors setShuffleMode, except that the service receives the mode through setRepeatMode and
   * the preference key is REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }

    // Save the preference so that it can be retrieved next time the app is used:

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
    {
      showToast(message);
    }
  }

  /**
   * Maps the URI to its cache path and reports whether that file exists; the result is false
   * without a cache service or for a null or empty URI.
   */
  private boolean isCachedFile(String uriString)
  {
    boolean isCached = false;

    if (audioCacheService != null)
    {
      if ((uriString != null) && (uriString.length() > 0))
      {
        String myFilePath = audioCacheService.getPath(uriString);

        File myFile = new File(myFilePath);
        if (myFile != null)
        {
          isCached = myFile.exists();
        }
      }
    }

    return isCached;
  }

  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null)
      {
        toast.setText(message);

        toast.show();
      }
    }
  }

  /**
   * Looks the view up on first use and drops the text silently if the layout has no time view.
   */
  private void setTimeText(String text)
  {
    if (timeCurrentView == null)
    {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }

    if (timeCurrentView != null)
    {
      timeCurrentView.setText(text);
    }
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, as with an empty list,
   * together with the playlist's player state and current track, in this activity's own
   * preferences; refreshList scrolls back to listIndex.
   */
  private void savePosition()
  {
    if (layoutManager != null)
    {
      int current = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (current == -1)
      {
        current = 0;
      }

      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", current);

          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * A named preferences file separate from getPreferences(0); shuffle and repeat modes are stored
   * here.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * -1 means derive the foreground from the toolbar theme's text colour, and if that theme
   * attribute resolves to 0 the previous primaryColor stays. The transport icons get an SRC_IN
   * filter, which recolours their opaque pixels, and the title and time texts get the same colour.
   */
  private void applyToolbarColor(int toolbarForeground)
  {
    if (toolbarForeground == -1)
    {
      int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
      }
    }
    else
    {
      primaryColor = toolbarForeground;
    }

    activeColor = primaryColor;

    int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (themeId != 0)
    {
      activeColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
    }

    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null)
    {
      playButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      pauseButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null)
    {
      trackTitle.setTextColor(primaryColor);
    }

    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null)
    {
      timeCurrent.setTextColor(primaryColor);
    }

    ImageView stopButton = (ImageView)findViewById(R.id.stop);
    if (stopButton != null)
    {
      stopButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Asks the playlist manager to load the saved JSON list with freshTime as its maximum age in
   * milliseconds: 86400000 ms is 24 hours, and 0 is what onCreate passes while track info is
   * pending. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long freshTime)
  {
    Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77540.PlaylistManager.action.LOAD", null, this, Radio77540_PlaylistManager.class);

    final String filename = "Radio77540_playlist.json";

    intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", freshTime);

    startService(intent);
  }

  /**
   * Creates the adapter on the first call and later just swaps its playlist, restores the saved
   * scroll position, then handles pending auto play. It is called from onCreate and from the
   * playlist-manager receiver once a list arrives.
   */
  private void refreshList()
  {
    if (recyclerView == null)
    {
      // No view yet - wait till onCreate() calls this again.

      return;
    }
    else if (recyclerView.getAdapter() == null)
    {
      // The activity is passed as context, click listener and context-menu listener.
      recyclerView.setAdapter(new PlaylistAdapter(this, 
                                                  this,
                                                  this, 
                                                  playlist, 
                                                  R.layout.audio_list_row_radio77540));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

      if (adapter != null)
      {
        // Update the adapter's playlist reference:

        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(0);

    // Restore the saved list position:

    if (prefs != null)
    {
      int visibleIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(visibleIndex);
      }
    }

    if ((playlist != null) && (audioService != null))
    {
      if (pendingAutoPlayTrack >= 0)
      {
        boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
        // Auto play starts only when the player is stopped, or paused on a different list, so a
        // track already playing is not interrupted; the pending request is cleared either way.
        if (audioService.isStopped() || (audioService.isPaused() && !playlistIsLoaded))
        {
          playTrack(pendingAutoPlayTrack);
        }

        pendingAutoPlayTrack = -1;
        autoPlayPending = false;
      } 
      else if (autoPlayPending)
      {
        boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playlistIsLoaded))
        {
          playTrack(0);
        }

        autoPlayPending = false;
      }
    }
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected  boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE, as on devices without
   * a cellular radio, gives false, which hides the ringtone entry and blocks ringtone requests.
   */
  private boolean hasTelephony()
  {
    boolean result = true;

    TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

    if (tm == null)
    {
      result = true;
    }
    else
    {
      result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    return result;
  }

  /**
   * Maps 1 to ringtone, 2 to notification sound and 4 to alarm sound; any other value throws
   * IllegalArgumentException, so request code 3 must become type 4 before it gets here, as
   * requestSoundSetting does.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int resourceId = 0;

    switch (ringtoneType)
    {
      case 1:
        resourceId = R.string.ringtone;
        break;

      case 2:
        resourceId = R.string.notification_sound;
        break;

      case 4:
        resourceId = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(resourceId);
  }

  /**
   * Settings.System.canWrite exists from API 23; on older releases settings write access is
   * granted at install, so true is returned there.
   */
  private boolean canWriteSettings()
  {
    boolean canWrite = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      // Check to see if we'll be able to write the settings:

      canWrite = Settings.System.canWrite(this);
    }

    return canWrite;
  }

  /**
   * Stores the pending request, then asks the user to open the system screen that grants settings
   * write access to this package. The screen is started with request code 50, which
   * onActivityResult matches, and the negative button, any other button and cancel clear the
   * pending request.
   */
  private void requestWriteSettings(final int requestCode, final int index)
  {
    // Save the relevant parameters so that if the permission is
    // granted, then we can perform the action using the permission:

    permissionRequestCode = requestCode;
    pendingTrackIndex = index;

    String message = getString(R.string.write_settings_permission_request);

    showPermissionDialog(message,
                         new DialogInterface.OnClickListener() 
                         {
                           public void onClick(DialogInterface dialog, int which)
                           {
                             switch (which)
                             {
                               case DialogInterface.BUTTON_NEGATIVE:
                               {
                                 permissionRequestCode = -1;
                                 pendingTrackIndex = -1;
                                 return;
                               }

                               case DialogInterface.BUTTON_POSITIVE:
                               {
                                 Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                 // The package: URI opens the grant screen for this app directly
                                 // rather than the full app list.
                                 permissionIntent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));

                                 startActivityForResult(permissionIntent, 50);
                                 return;
                               }

                               default:
                               {
                                 permissionRequestCode = -1;
                                 pendingTrackIndex = -1;
                                 return;
                               }
                             }
                           }
                         },
                         new DialogInterface.OnCancelListener() 
                         {
                           public void onCancel(DialogInterface dialog)
                           {
                             permissionRequestCode = -1;
                             pendingTrackIndex = -1;
                           }
                         });
  }

  /**
   * Request codes 1, 2 and 3 become sound types 1, 2 and 4. When storage write permission is
   * missing, either a rationale dialog precedes the system request or the request is made at once,
   * and onRequestPermissionsResult finishes the job using pendingTrackIndex. When the permission
   * is already held, the sound is set now and the pending fields are cleared.
   */
  private void requestSoundSetting(final int requestCode, final int index)
  {
    // Save the relevant parameters so that if the permission is
    // granted, then we can perform the action using the permission:

    permissionRequestCode = requestCode;
    pendingTrackIndex = index;

    final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    // Request the permission as necessary:

    if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, permission))
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
      {
        // Display an explanation:

        String message = getString(R.string.file_save_permission_request);

        showPermissionDialog(message,
                             new DialogInterface.OnClickListener() 
                             {
                               public void onClick(DialogInterface dialog, int which)
                               {
                                 switch (which)
                                 {
                                   case DialogInterface.BUTTON_NEGATIVE:
                                   {
                                     permissionRequestCode = -1;
                                     pendingTrackIndex = -1;
                                     return;
                                   }

                                   case DialogInterface.BUTTON_POSITIVE:
                                   {
                                     // Reads the field at the time the button is pressed, which
                                     // still holds the code stored when the dialog was shown.
                                     ActivityCompat.requestPermissions(Radio77540.this, new String[] { permission }, permissionRequestCode);
                                     return;
                                   }

                                   default:
                                   {
                                     permissionRequestCode = -1;
                                     pendingTrackIndex = -1;
                                     return;
                                   }
                                 }
                               }
                             },
                             new DialogInterface.OnCancelListener() 
                             {
                               public void onCancel(DialogInterface dialog)
                               {
                                 permissionRequestCode = -1;
                                 pendingTrackIndex = -1;
                               }
                             });
      }
      else
      {
        // We can request permission and receive a callback directly:

        ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
      }
    }
    else
    {
      // If the required permission is available, request to set the sound:

      switch (requestCode)
      {
        case 1:
          requestSetRingtone(index, 1);
          break;

        case 2:
          requestSetRingtone(index, 2);
          break;

        case 3:
          requestSetRingtone(index, 4);
          break;
      }

      permissionRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * The playing flag is combined with isPlayingThisPlaylist, so a service busy with another list
   * leaves this screen showing the play button. Play and pause swap places by toggling GONE and
   * VISIBLE.
   */
  private void updatePlayControls(boolean playing)
  {
    boolean isPlaying = playing && isPlayingThisPlaylist();

    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null)
    {
      // Show play button only when we're not playing:

      playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null)
    {
      pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Compares the service's playlist with this one through isSamePlaylist without consulting the
   * player state, so a stopped or paused service holding this list also gives true.
   */
  private boolean isPlayingThisPlaylist()
  {
    return ((audioService != null)
             && (playlist != null)
             && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Refreshes the title, time and buttons when the service holds this list. The title is written
   * only when the cached title view is null, which playTrack and onStop arrange.
   */
  private void updatePlaybackUi()
  {
    if ((audioService != null) && isPlayingThisPlaylist())
    {
      if (audioService.hasTrack())
      {
        if (trackTitleView == null)
        {
          setTrackTitle(audioService.getNowPlayingText());
        }
      
        // Display playing time for current track:

        int offset = audioService.getPosition();       // Milliseconds
  
        setTimeText((offset != -1)
                     ? TimeFormatter.format(offset)
                     : "0:00");

        // If player is playing, set up running progress for playing time:

        if (audioService.isPlaying())
        {
          // Starts the once-a-second progressUpdater chain while playing; the chain ends by itself
          // when playback stops.
          if (timeCurrentView != null)
          {
            // Re-run after 1000ms:
    
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      }
      else
      {
        setTimeText("0:00");
      }

      updatePlayControls(audioService.isPlaying());
    }
  }

  // PlaylistAdapter callback methods:

  // ItemClickListener methods:

  @Override
  public void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
    if (position < 0)
    {
      return;
    }
    else
    {
      playTrack(position);

      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  // ContextMenuListener methods:

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    // Menu items carry the row position as item id and the action as group id: 6 track info, 1
    // ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected reads both back.
    if ((playlist != null) && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);

      if (item != null)
      {
        menu.setHeaderTitle(item.title);

        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Add items as appropriate:

      if (ringtoneAllowed && hasTelephony())
      {
        // The ringtone entry also needs telephony, matching the check in requestSetRingtone.
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationAllowed)
      {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmAllowed)
      {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareAllowed)
      {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Handled items set result to true. Unhandled ones, including the shuffle items, which leave
   * result false after changing the mode, are passed on to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = false;

    switch (item.getItemId())
    {
      case R.id.refresh:
      {
        // Save the current position:

        savePosition();

        // The scroll position is saved before re-expanding, so refreshList can restore it when
        // PLAYLIST_EXPANDED arrives.
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        result = true;
        break;
      }

      case R.id.repeat_mode_off:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }

        break;
      }

      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }

        break;
      }

      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }

        break;
      }

      case R.id.shuffle_mode_off:
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }

      case R.id.shuffle_mode_on:
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }

      // Reports that there is no current track without checking the playlist or the service.
      case R.id.goto_current_track:
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
      }

      // result is true even without a service, so the superclass does not also handle stop.
      case R.id.stop:
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
  
          startService(intent);
        }

        // Don't have super act:

        result = true;
        break;
      }

      // The shared text prefers the service's now-playing text, skipping the no_track placeholder,
      // followed by the URI of a remote current item. Without a service track it describes the
      // playlist's highlighted item, and when both give nothing it names the app.
      case R.id.share:
      {
        String description = "";

        if ((audioService != null) && audioService.hasTrack())
        {
          // Get name of current audio track:

          String title = audioService.getNowPlayingText();

          if (title != null)
          {
            if ((title.length() > 0) && !title.equals(getString(R.string.no_track)))
            {
              description =  getString(R.string.listening_to, title);
            }
          }

          AudioItem currentItem = audioService.getCurrentItem();

          if ((currentItem != null) && currentItem.isRemote())
          {
            if (description.length() > 0)
            {
              description += " ";
            }

            description += currentItem.uri;
          }
        }
        else if (playlist != null)
        {
          if (playlist.getCurrentIndex() != -1)
          {
            // Share description of highlighted item:

            description = describeTrack(playlist.getCurrentItem());
          }
        }

        if (description.length() == 0)
        {
          description = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, description);
        startActivity(intent);

        result = true;
        break;
      }
    }

    // If we didn't act on the menu item, try the super class method:

    if (result == false)
    {
      result = super.onOptionsItemSelected(item);

      return result;
    }
    else
    {
      result = true;
      return result;
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The id is the row position set in onCreateItemContextMenu; -1 marks an item that did not
    // come from the list menu.
    int id = item.getItemId();
    if (id == -1)
    {
      return super.onContextItemSelected(item);
    }

    // Groups 1, 2 and 3 need settings write access and then storage permission; 4 shares; 11, 12,
    // 13 and 19 download, cancel or delete through the cache service; 14 and 15 play; 16, 17 and
    // 18 pause, stop or reset the row when it is the service's current track; 6 opens track info.
    switch (item.getGroupId())
    {
      case 1:
        if (ringtoneAllowed)        
        {
          if (canWriteSettings())
          {
            // We can write the ringtone - request to do so:

            requestSoundSetting(1, id);
          }
          else
          {
            // We need to request that 'Allow Settings' be set to yes:

            requestWriteSettings(1, id);
          }
        }

        break;

      case 2:
        if (notificationAllowed)        
        {
          if (canWriteSettings())
          {
            requestSoundSetting(2, id);
          }
          else
          {
            requestWriteSettings(2, id);
          }
        }

        break;

      case 3:
        if (alarmAllowed)        
        {
          if (canWriteSettings())
          {
            requestSoundSetting(3, id);
          }
          else
          {
            requestWriteSettings(3, id);
          }
        }

        break;

      case 4:
        if (shareAllowed)
        {
          AudioItem item1 = null;
          if (playlist != null)
          {
            item1 = playlist.getItem(id);

            if (item1 != null)
            {
              String description = describeTrack(item1);

              if (description.length() == 0)
              {
                description = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
              }

              Intent intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, description);
              startActivity(intent);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }

        break;

      case 11:
        if (playlist != null)
        {
          AudioItem item11 = playlist.getItem(id);
          if (item11 != null)
          {
            // Live streams and items that are not downloadable are skipped.
            if (item11.isDownloadable() && !item11.type.isLiveStream())
            {
              // The system treats PendingIntents with equal intents and the same request code as
              // one, ignoring extras; with flags of 0 a reused code would hand back the earlier
              // PendingIntent with its earlier extras, so a fresh code is taken for each request.
              int requestCode = RequestCodes.next();

              // The intent asks the AudioService to play the track once it is cached:

              Intent playPendingIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY",
                                                    null, // Data URI
                                                    this, // Context
                                                    AudioService.class);

              // The play intent carries the track index, player type 3, the playlist id, the
              // manager's action prefix and the title, so the service can find and play the track
              // once the download completes.
              String title = item11.title;
              Playlist listForResult = playlist;

              playPendingIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", id);
              playPendingIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);

              if (listForResult != null)
              {
                playPendingIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", listForResult.id);
              }

              playPendingIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX", Radio77540_PlaylistManager.getActionPrefix());

              if ((title != null) && !title.isEmpty())
              {
                playPendingIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", title);
              }

              // Set an intent the audio service can use to load the playlist:

              String filename = "Radio77540_playlist.json";
              // A second PendingIntent lets the AudioService reload the saved list through the
              // playlist manager; it takes its own fresh request code for the same reason.
              Intent loadIntent = Radio77540_PlaylistManager.createLoadIntent(this, filename);
              int requestCode2 = RequestCodes.next();
              int flags = 0;
              PendingIntent playlistIntent = PendingIntent.getService(this, requestCode2, loadIntent, flags);

              playPendingIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT", playlistIntent);

              // Convert it to a PendingIntent:

              int flags2 = 0;
              PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playPendingIntent, flags2);

              if (pendingIntent != null)
              {
                // A bound cache service takes the request directly; otherwise the DOWNLOAD action
                // is sent to AudioCacheService with the play request attached as AUTOPLAY_INTENT.
                if (audioCacheService != null)
                {
                  // Start the download, passing the PendingIntent to run when it completes:

                  String uriString = item11.uri;
                  boolean removeFile = false;
                  boolean replace = true;

                  audioCacheService.download(uriString, removeFile, replace, pendingIntent);
                }
                else
                {
                  // Make the request by sending the service a download request:

                  Intent intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                                             null, // Data URI
                                             getApplicationContext(),
                                             AudioCacheService.class);

                  intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", item11.uri);
                  intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
                  intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", pendingIntent);

                  startService(intent);
                }

                getEventName();
                getActivityTitleForAnalytics();
              }
              else
              {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
        }

        break;

      case 12:
        if (playlist != null)
        {
          AudioItem item11 = playlist.getItem(id);
          if (item11 != null)
          {
            if (item11.isDownloadable() && !item11.type.isLiveStream())
            {
              if (audioCacheService != null)
              {
                // Download without playing: the fallback intent sets AUTOPLAY to false and
                // attaches no play request.
                audioCacheService.downloadFile(item11.uri);
              }
              else
              {
                // Make the request by sending the service a download request:

                Intent intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                                           null, // Data URI
                                           getApplicationContext(),
                                           AudioCacheService.class);

                intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", item11.uri);
                intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);

                startService(intent);
              }
            }
          }
        }

        break;

      case 13:
        // Cancelling needs the bound cache service; there is no intent fallback here.
        if ((playlist != null) && (audioCacheService != null))
        {
          AudioItem item15 = playlist.getItem(id);
          if (item15 != null)
          {
            audioCacheService.cancelDownload(item15.uri);
          }
        }

        break;

      case 19:
        if (playlist != null)
        {
          AudioItem item16 = playlist.getItem(id);
          if (item16 != null)
          {              
            if (audioCacheService != null)
            {
              audioCacheService.deleteFile(item16.uri);
            }
            else
            {
              // Make the request by sending the service a delete request:

              Intent intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE",
                                         null, // Data URI
                                         getApplicationContext(),
                                         AudioCacheService.class);

              intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", item16.uri);

              startService(intent);
            }
          }
        }

        break;

      case 14:
      case 15:
        playTrack(id);

        getEventName();
        getActivityTitleForAnalytics();
        break;

      case 16:
        // Pause and stop act only when the row is the current track of the list the service holds;
        // other rows are ignored.
        if (audioService != null && playlist != null)
        {
          boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean trackIsLoaded = playlistIsLoaded && playlist.isCurrentIndex(id);

          if (trackIsLoaded)
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

            startService(intent);
          }
        }

        break;

      case 17:
        if (audioService != null && playlist != null)
        {
          boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean trackIsLoaded = playlistIsLoaded && playlist.isCurrentIndex(id);

          if (trackIsLoaded)
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

            startService(intent);
          }
        }

        break;

      case 18:
        // Resetting the current track also resets playback in the service; for other rows, or
        // without a matching player, just the cached progress goes back to 0. The list is redrawn
        // when something changed.
        if ((audioService != null) && (playlist != null))
        {
          boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean trackIsLoaded = playlistIsLoaded && playlist.isCurrentIndex(id);
          boolean changed = false;

          if (trackIsLoaded)
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Reset the current track:

            audioService.resetPlayback();
  
            // Reset cache state:

            if (audioCacheService != null)
            {
              audioCacheService.setItemProgress(playlist.getUri(id), 0);
            }

            changed = true;
          }
          else if (audioCacheService != null)
          {
            // Reset cache state when AudioService inactive:

            audioCacheService.setItemProgress(playlist.getUri(id), 0);

            changed = true;
          }

          if (changed)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }

        break;

      case 6:
        if (playlist != null)
        {
          AudioItem item6 = playlist.getItem(id);
          if (item6 != null)
          {
            item6.type.isLiveStream();

            // The item is kept in pendingItem and dialog 3 is shown; its onPrepareDialog starts
            // the metadata fetch.
            pendingItem = item6;

            showDialog(3);
          }
        }

        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Request code 50 is the return from the settings write screen. If access was granted, the
   * stored request continues through requestSoundSetting, which may still ask for storage
   * permission. The superclass sees every result.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      case 50:
        // If permission was granted, then set the ringtone as requested:

        if (canWriteSettings())
        {
          if ((permissionRequestCode != -1) && (pendingTrackIndex != -1))
          {
            requestSoundSetting(permissionRequestCode, pendingTrackIndex);
          }
        }
        else
        {
          // Clear pending request info:

          permissionRequestCode = -1;
          pendingTrackIndex = -1;
        }

        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Codes 1, 2 and 3 map to sound types 1, 2 and 4. An empty grantResults array, which Android
   * delivers when the request is interrupted, counts as denied. The pending fields are cleared
   * after any code, including codes passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          requestSetRingtone(pendingTrackIndex, 1);
        }
        break;

      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          requestSetRingtone(pendingTrackIndex, 2);
        }
        break;

      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          requestSetRingtone(pendingTrackIndex, 4);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  private static String getEventName()
  {
    // Evaluates to "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio77540_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  /**
   * Inflates the controls, wires the buttons, builds the RecyclerView and restores dialog and
   * title state, then builds the list from resources, starts a load, or waits for a load already
   * running. Service binding and receiver registration come later, in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Set up local broadcast manager:

    broadcastManager = LocalBroadcastManager.getInstance(this);

    // Set toolbar text:

    setToolbarTitle(R.string.Radio77540_activity_title);

    // Inflate the play controls:

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    // The stub is replaced by the radio_controls layout, and if inflation yields no view the stub
    // is hidden.
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.radio_controls);
  
      // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
      stub.setInflatedId(-1);
  
      View stubView = stub.inflate();
      if (stubView == null)
      {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null)
    {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }

    if (stopButton != null)
    {
      stopButton.setOnClickListener(this);
    }

    // Used without a null check, so the audio_main layout must contain the recycler view.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);

    // The RecyclerView size is constant:

    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1)
    {
       accentColor = AppColors.getThemeId(this);
    }

    boolean needHelperDialog = false;

    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

      // A pending item means a track info fetch was under way; needHelperDialog then makes the
      // list load below use an age limit of 0.
      if (pendingItem != null)
      {
        needHelperDialog = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }

      progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Get the index of the track to play:

    Intent intent = getIntent();
    if (intent != null)
    {
      // The auto-play extra is honoured on a fresh start alone, so recreation after rotation does
      // not restart the track.
      pendingAutoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // While the manager is still loading from an earlier start, no second load is started; its
    // result reaches the receiver registered in onStart.
    boolean playlistLoading = Radio77540_PlaylistManager.isLoading(this);

    if (!playlistLoading)
    {
      // Load the list of available files:

      playlistExpandable = Playlist.isExpandable(this, R.array.Radio77540_track_types, R.array.Radio77540_track_files);

      if (playlistExpandable)
      {
        refreshNeeded = true;

        // 86400000 ms is 24 hours, the age limit passed to loadPlaylist; it drops to 0 when track
        // info was being shown or fetched.
        long freshTime = 86400000;

        if (showingTrackInfo || needHelperDialog)
        {
          freshTime = 0;
        }

        loadPlaylist(freshTime);
      }
      else
      {
        // Non-expandable lists are built directly from the four resource arrays and shown at once,
        // with repeat off and the current shuffle mode.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio77540/radio_playlist_406724_260045_77540";

        Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                                                                            R.array.Radio77540_track_files,
                                                                            R.array.Radio77540_track_titles,
                                                                            R.array.Radio77540_track_descriptions,
                                                                            R.array.Radio77540_track_types);
        resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name becomes the playlist id, which the download play request sends as
        // PLAYLIST_ID.
        resourceExpander.id = getClass().getName();

        playlist = resourceExpander.build();

        refreshList();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio77540_track_types, R.array.Radio77540_track_files);

        refreshNeeded = playlistExpandable;
      }

      // Reattaches to an expansion already running by showing the refresh animation;
      // PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
      if (Radio77540_PlaylistManager.isExpanding(this))
      {
        startRefreshAnimation();
      }
    }

    // Allow volume adjustment to control the STREAM_MUSIC volume level:

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Display an ad in this activity:

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      rotation = display.getRotation();
    }

    // Theme-based colours apply until onToolbarSwatchReady supplies swatch colours.
    applyToolbarColor(-1);
  }

  /**
   * Managed dialogs: 2 is the track info display and 3 the progress dialog shown while fetching.
   * Content is filled in onPrepareDialog, because Android calls onCreateDialog once per id until
   * removeDialog discards it.
   */
  @Override
  protected Dialog onCreateDialog(final int id)
  {
    Dialog dialog = null;

    switch (id)
    {
      case 2:
      {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        // Build a custom dialog for track information:

        dialog = new AlertDialog.Builder(this)
                       .setTitle(R.string.track_info_dialog_title)
                       .setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                          {
                            public void onClick(DialogInterface dialog, int which)
                            {
                              showingTrackInfo = false;
                            }
                          })
                       .setOnCancelListener(new DialogInterface.OnCancelListener()
                          {
                            public void onCancel(DialogInterface dialog)
                            {
                              showingTrackInfo = false;
                            }
                          })
                       .create();

        break;
      }

      case 3:
      {
        // Progress dialog shown while getting track information:

        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // Cancelling aborts the fetch, clears the pending item and removes the dialog, so the next
        // showDialog(3) builds a new dialog and starts a new fetch.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                                                 {
                                                   public void onCancel(DialogInterface dialog)
                                                   {
                                                     if (currentTask != null)
                                                     {
                                                       // Abort the current task then hide the dialog:

                                                       currentTask.cancel(true);
                                                       currentTask = null;
                                                       pendingItem = null;
                                                       removeDialog(3);
                                                     }
                                                   }
                                                 });

        dialog = pd;

        break;
      }
    }

    return (dialog != null)
            ? dialog
            : super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      case 2:
      {
        // Each section is shown with its heading and divider when its text is non-empty, and the
        // three views are hidden together otherwise.
        if (showingTrackInfo && (trackInfoView != null))
        {
          // Update the info display with the track's current data:

          TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleText != null)
          {
            String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                             ? trackInfoTitle
                             : getString(R.string.track_has_no_title);

            titleText.setText(title);
          }

          View artistHeading = (View)trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = (View)trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
          {
            if (artistHeading != null)
            {
              artistHeading.setVisibility(View.VISIBLE);
            }

            if (artistLine != null)
            {
              artistLine.setVisibility(View.VISIBLE);
            }

            if (artistText != null)
            {
              artistText.setText(trackInfoArtist);

              artistText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistHeading != null)
            {
              artistHeading.setVisibility(View.GONE);
            }

            if (artistLine != null)
            {
              artistLine.setVisibility(View.GONE);
            }

            if (artistText != null)
            {
              artistText.setVisibility(View.GONE);
            }
          }

          View albumHeading = (View)trackInfoView.findViewById(R.id.album_heading);
          View albumLine = (View)trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
          {
            if (albumHeading != null)
            {
              albumHeading.setVisibility(View.VISIBLE);
            }

            if (albumLine != null)
            {
              albumLine.setVisibility(View.VISIBLE);
            }

            if (albumText != null)
            {
              albumText.setText(trackInfoAlbum);
        
              albumText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumHeading != null)
            {
              albumHeading.setVisibility(View.GONE);
            }

            if (albumLine != null)
            {
              albumLine.setVisibility(View.GONE);
            }

            if (albumText != null)
            {
              albumText.setVisibility(View.GONE);
            }
          }

          View yearHeading = (View)trackInfoView.findViewById(R.id.year_heading);
          View yearLine = (View)trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

          if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
          {
            if (yearHeading != null)
            {
              yearHeading.setVisibility(View.VISIBLE);
            }

            if (yearLine != null)
            {
              yearLine.setVisibility(View.VISIBLE);
            }

            if (yearText != null)
            {
              yearText.setText(trackInfoYear);
        
              yearText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearHeading != null)
            {
              yearHeading.setVisibility(View.GONE);
            }

            if (yearLine != null)
            {
              yearLine.setVisibility(View.GONE);
            }

            if (yearText != null)
            {
              yearText.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = (View)trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
          {
            if (shoutcastHeading != null)
            {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }

            if (shoutcastLine != null)
            {
              shoutcastLine.setVisibility(View.VISIBLE);
            }

            if (shoutcastText != null)
            {
              shoutcastText.setText(trackInfoShoutcast);
        
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (shoutcastHeading != null)
            {
              shoutcastHeading.setVisibility(View.GONE);
            }

            if (shoutcastLine != null)
            {
              shoutcastLine.setVisibility(View.GONE);
            }

            if (shoutcastText != null)
            {
              shoutcastText.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = (View)trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = (View)trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
          {
            if (descriptionHeading != null)
            {
              descriptionHeading.setVisibility(View.VISIBLE);
            }

            if (descriptionLine != null)
            {
              descriptionLine.setVisibility(View.VISIBLE);
            }

            if (descriptionText != null)
            {
              descriptionText.setText(trackInfoDescription);
        
              descriptionText.setVisibility(View.VISIBLE);

              // Scroll the scrollview to where it was before:

              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // Posted so the scroll is applied after the new text has been laid out.
                scrollView.post(new Runnable()
                {
                  public void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (descriptionHeading != null)
            {
              descriptionHeading.setVisibility(View.GONE);
            }

            if (descriptionLine != null)
            {
              descriptionLine.setVisibility(View.GONE);
            }

            if (descriptionText != null)
            {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }

        break;
      }

      case 3:
      {
        // Runs on each showDialog(3), so each display starts a new fetch for pendingItem; a null
        // item posts an error toast instead.
        final AudioItem item = pendingItem;

        if (item != null)
        {
          // Live streams query stream metadata unless their address matches the last failure, in
          // which case empty info is shown at once.
          if (item.type.isLiveStream())
          {
            // Live streams get their metadata unless the address failed before:

            if (isNewHtml(item.uri))
            {
              this.pendingItem = item;

              MetadataTask metadataInfoTask = new MetadataTask(new Radio77540StreamInfoListener(this, item));

              this.currentTask = metadataInfoTask;

              metadataInfoTask.execute(new String[] { item.uri });
            }
            else
            {
              showTrackInfo(item, TrackInfo2.empty());
            }
          }
          else
          {
            this.pendingItem = item;

            TrackInfoCallback listener = new Radio77540TrackInfoCallback(this, item);

            // Assets are opened under the playlist folder: folder "radio" and URI "a.mp3" give
            // "radio/a.mp3", while a null or empty folder leaves the URI unchanged. An IOException
            // clears the pending state and posts a runnable that shows blank info.
            if (item.isAsset())
            {
              AssetInfoTask assetTask = new AssetInfoTask(listener);

              this.currentTask = assetTask;

              try
              {
                String assetPath = item.uri;

                String folderFilename = (playlist != null) ? playlist.folder : null;
                if ((folderFilename != null) && !"".equals(folderFilename))
                {
                  assetPath = folderFilename + "/" + assetPath;
                }

                AssetFileDescriptor afd = getAssets().openFd(assetPath);

                assetTask.execute(new AssetFileDescriptor[] { afd });
              }
              catch (IOException eio)
              {
                eio.printStackTrace();

                currentTask = null;
                pendingItem = null;

                if (handler != null)
                {
                  handler.post(new Radio77540BlankInfoRunnable(this, item));
                }
              }
            }
            else
            {
              // Other items are read by StreamInfoTask from their URI.
              StreamInfoTask streamTask = new StreamInfoTask(listener);

              this.currentTask = streamTask;

              streamTask.execute(new String[] { item.uri });
            }
          }
        }
        else
        {
          if (handler != null)
          {
            handler.post(new Radio77540ErrorToastRunnable(this));
          }
        }

        break;
      }
    }
  }

  /**
   * Clears the fetch state at once, then on the main thread removes the progress dialog, fills the
   * track info fields and shows dialog 2. showingTrackInfo is set before showDialog(2) because
   * onPrepareDialog fills the dialog only when it is true.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
  {
    currentTask = null;

    pendingItem = null;

    if (handler != null)
    {
      handler.post(new Runnable()
              {
                public void run()
                {
                  // Remove the progress dialog:

                  removeDialog(3);

                  // TrackInfo2.empty() is compared by reference, so only that exact object counts
                  // as no info.
                  String title = (info != null) && (info != TrackInfo2.empty())
                                   ? info.getSongTitle()
                                   : "";
  
                  if ((info != null) && (info != TrackInfo2.empty()))
                  {
                    String separator = System.getProperty("line.separator");

                    // With a song title the heading becomes the item title, a blank line and the
                    // song title; otherwise it is just the item title.
                    trackInfoTitle = (title.length() > 0)
                                       ? item.title + separator + separator + info.getSongTitle()
                                       : item.title;
  
                    // Five lines: online or offline status, current and unique listeners, peak
                    // listeners, maximum listeners and bitrate, separated by the platform line
                    // separator.
                    trackInfoShoutcast = getString((info.online != 0)
                                                     ? R.string.metadata_status_online
                                                     : R.string.metadata_status_offline) + separator +
                                           getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                           getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                           getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                           getString(R.string.metadata_bitrate, info.bitrate);
                  }
                  else
                  {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                  }

                  // Artist, album and year are cleared, so their sections are hidden in dialog 2;
                  // the description comes from the playlist item and the scroll starts at the top.
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;

                  // Show the track information dialog:

                  showingTrackInfo = true;

                  showDialog(2);

                  isNewHtml(item.uri);
                }
              });
    }
  }

  // Called by the track-info helpers Radio77540StreamInfoListener, Radio77540TrackInfoCallback and Radio77540BlankInfoRunnable
  static void onTrackInfoReady(Radio77540 r, AudioItem item, TrackInfo2 info)
  {
    r.showTrackInfo(item, info);
  }

  /**
   * Resets the fetch state without showing any dialog.
   */
  static void clearPendingTrack(Radio77540 r)
  {
    r.currentTask = null;
    r.pendingItem = null;
  }

  static void resetTrackInfoScroll(Radio77540 r)
  {
    r.trackInfoScrollY = 0;
  }

  /**
   * supportInvalidateOptionsMenu makes onCreateOptionsMenu run again, so the share and refresh
   * items are rebuilt from the current flags.
   */
  static void refreshOptionsMenu(Radio77540 r)
  {
    r.supportInvalidateOptionsMenu();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The share item moves to the action bar when shareVisible is set and is removed otherwise. The
   * refresh item stays while refreshNeeded is set, and a deferred refresh animation is started
   * once the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // If the 'share' item is being shown, display it as an action bar item:

    if (shareVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (refreshNeeded)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (progressActive)
      {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshMenuItem = null;

      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Saving the scroll position here lets refreshList restore it after a restart or recreation.
   */
  @Override
  protected void onPause()
  {
    super.onPause();

    // Save the current position:

    savePosition();

    retaining = false;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Saves an expandable list unless a save is already running, cancels the cache sync, unbinds
   * both services, unregisters the receivers and forgets cached views; onStart reverses these
   * steps.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    // Save the current playlist:

    if (playlistExpandable)
    {
      if (!Radio77540_PlaylistManager.isSaving(this))
      {
        savePlaylist();
      }
    }

    if (metadataTask != null)
    {
      metadataTask.cancel(true);
      metadataTask = null;
    }

    // A binding still in progress is released as well, since a connection passed to bindService
    // stays registered until unbindService is called.
    if (serviceBound || serviceBinding)
    {
      unbindService(playerConnection);

      serviceBound = false;
      serviceBinding = false;
    }

    if (cacheBound)
    {
      unbindService(cacheConnection);

      cacheBound = false;
    }

    if (audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioReceiver);

      audioReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);

      ringtoneReceiver = null;
    }

    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);

      playlistReceiver = null;
    }

    // Cleared so they are looked up again on next use.
    trackTitleView = null;

    seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * Binds the player with a START action and player type 3, binds the cache service, registers the
   * three receivers and refreshes the controls. audioService is cleared in onDestroy alone, so
   * after a restart updatePlaybackUi can use the previous reference until the new connection
   * arrives.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    streamType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
    
      Intent intent = new Intent("net.mivorio.dev260045.app406724.audio.action.START",
                                 null,
                                 this,
                                 AudioService.class);

      intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);

      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound)
    {
      // bindService returns false when the service cannot be bound, leaving cacheBound false so
      // the next onStart tries again.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Receive playback changes:

    if (audioReceiver == null)
    {
      // Receives player state, now-playing text, position, track and error broadcasts through the
      // local broadcast manager.
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");

      intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
      intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
      intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();

      if (audioReceiver != null)
      {
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }

    // Receive ringtone-setting changes:

    if (ringtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null)
      {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    // Receive playlist management actions:

    if (playlistReceiver == null)
    {
      // Receives load, not-loaded, saved, expanded and error results from the playlist manager.
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406724.Radio77540.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("net.mivorio.dev260045.app406724.Radio77540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("net.mivorio.dev260045.app406724.Radio77540.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("net.mivorio.dev260045.app406724.Radio77540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("net.mivorio.dev260045.app406724.Radio77540.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null)
      {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    updatePlaybackUi();
  }

  /**
   * For expandable lists the manager's stored status decides: EXPANDED expands again, SAVED
   * reloads with the 24-hour age limit, and other statuses do nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdManager.refresh();

      PlaylistStatus status = Radio77540_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        long freshTime = 86400000;

        loadPlaylist(freshTime);
      }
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
    retaining = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Stores dialog state and texts so onCreate can rebuild them; the track info scroll offset is
   * read from the live view while the dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (pendingItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && (trackInfoView != null))
    {
      // Remember how far the track info was scrolled:

      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressActive);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * -1 means no background colour and leaves the controls bar unchanged; the foreground is passed
   * on, where -1 again means take it from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1)
    {
      toolbarBackgroundColor = backgroundColor;

      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null)
      {
        controls.setBackgroundColor(toolbarBackgroundColor);
      }
    }

    applyToolbarColor(foregroundColor);
  }

  /**
   * Cancels a running track info fetch and drops the player reference before the superclass
   * destroys the activity.
   */
  @Override
  protected void onDestroy()
  {
    if (currentTask != null)
    {
      currentTask.cancel(true);
      currentTask = null;
    }

    pendingItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * Builds a playlist from the expander settings alone, hands it over through setLoadedPlaylist,
   * and asks the manager to fill it from the four resource arrays and save the result to the JSON
   * file. PLAYLIST_EXPANDED or an ERROR_EXPANDING status ends the refresh animation started here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77540.PlaylistManager.action.EXPAND",
                               null, // Data URI
                               getApplicationContext(),
                               Radio77540_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio77540/radio_playlist_406724_260045_77540";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();

    Radio77540_PlaylistManager.setLoadedPlaylist(expander.build());

    intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77540_track_files);
    intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77540_track_titles);
    intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77540_track_descriptions);
    intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77540_track_types);
    intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77540_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefreshAnimation();
  }

  /**
   * Acts on player broadcasts while the service holds this screen's list, so events from another
   * list do not touch these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isPlayingThisPlaylist())
      {
        // Don't handle actions for playlists that are not currently playing:

        return;
      }

      if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action))
      {
        // Handle changes in state:

        String extraString = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
        intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);
        // valueOf throws when the STATE extra is missing, with a NullPointerException, or names no
        // PlayerState.
        AudioService.PlayerState extra = AudioService.PlayerState.valueOf(extraString);

        switch (extra)
        {
          // Stopped resets the bar and time, shows the play button, stops blinking and clears the
          // title unless it already shows the no-track text.
          case Stopped:
          {
            if (seekBar == null)
            {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }

            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }

            setTimeText("0:00");

            updatePlayControls(false);

            if (progressBlinker != null)
            {
              if (timeCurrentView != null)
              {
                // Stop blinking and show the time field:

                progressBlinker.stop();
    
                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }

            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }

            break;
          }

          case Playing:
          {
            updatePlaybackUi();

            updatePlayControls(true);

            if (progressBlinker != null)
            {
              if (timeCurrentView != null)
              {
                // Stop blinking and show the time field:

                progressBlinker.stop();
    
                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }

            break;
          }

          // Paused shows the play button and starts the time blinking.
          case Paused:
          {
            updatePlayControls(false);

            if (progressBlinker != null)
            {
              progressBlinker.start();
            }

            break;
          }

          // Preparing shows the new title and the pause button and resets progress to 0:00 before
          // playback begins.
          case Preparing:
          {
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayControls(true);

            if (progressBlinker != null)
            {
              if (timeCurrentView != null)
              {
                // Stop blinking and show the time field:

                progressBlinker.stop();

                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }

            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }

            setTimeText("0:00");

            break;
          }

          default:
            break;
        }

        // Refresh the list to show the current state:

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Redrawn on each state change so the rows show the new state.
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action))
      {
        // Update seek bar in real time:

        if (seekBar != null)
        {
          // SEEK_POSITION defaults to 0 when the extra is absent.
          int duration = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);

          seekBar.setProgress(duration);

          setTimeText(TimeFormatter.format(duration));
        }
        else
        {
          // No seekBar:

          int duration = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(duration));
        }
      }
      else if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // An empty text becomes the no-track string. A non-empty text arriving while the player is
        // stopped blanks the title, unless it already shows the no-track string; for example, with
        // the title "Song A" and a stopped player, a new text "Song B" leaves an empty title.
        String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
        {
          nowPlayingText = getString(R.string.no_track);
        }
        else if (audioService != null)
        {
          if (audioService.getState() == AudioService.PlayerState.Stopped)
          {
            if (statusText != null)
            {
              if (!statusText.equals(getString(R.string.no_track)))
              {
                nowPlayingText = "";
              }
            }
          }
        }

        setTrackTitle(nowPlayingText);
      }
      else if ("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action))
      {
        // Display error:

        String message = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
        // Error messages are shown in the title line.
        if (message != null)
        {
          setTrackTitle(message);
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

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Applies playlist manager results. For a loaded or expanded list it first decides whether the
   * service should follow, by checking that the service has no list or the same list as the old
   * local one. It then swaps in the manager's playlist, keeps the shuffle mode, resets repeat,
   * reconciles with the service and refreshes the screen.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("net.mivorio.dev260045.app406724.Radio77540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean syncService = false;

        // Decided before playlist is replaced, because the comparison is against the list this
        // screen showed until now.
        if (audioService != null)
        {
          Playlist servicePlaylist = audioService.getPlaylist();

          if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist))
          {
            syncService = true;
          }
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // Read before the swap, so the new list inherits the shuffle mode of the previous one.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio77540_PlaylistManager.getLoadedPlaylist();

        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          setPlaylistFromService();

          refreshList();

          // The loaded list is written back to the JSON file after the swap.
          savePlaylist();

          if (syncService)
          {
            audioService.setPlaylist(playlist);
          
            audioService.playerType = 3;
          }

          updatePlaybackUi();

          // Restores the blinking time when the player is paused on this list.
          if ((audioService != null) && isPlayingThisPlaylist())
          {
            if (audioService.getState() == AudioService.PlayerState.Paused)
            {
              if (progressBlinker != null)
              {
                progressBlinker.start();
              }
            }

          }
        }
      }
      else if ("net.mivorio.dev260045.app406724.Radio77540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Fall back to expanding the list:

        expandPlaylist();
      }
      else if ("net.mivorio.dev260045.app406724.Radio77540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // Nothing to do.
      }
      else if ("net.mivorio.dev260045.app406724.Radio77540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean syncService = false;

        if (audioService != null)
        {
          Playlist servicePlaylist = audioService.getPlaylist();

          if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist))
          {
            syncService = true;
          }
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // Same steps as PLAYLIST_LOADED, except that the list is not saved here, since the expand
        // request set SAVE_AFTER_EXPANDING, and the refresh animation is stopped afterwards.
        Playlist loadedPlaylist = Radio77540_PlaylistManager.getLoadedPlaylist();

        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          setPlaylistFromService();

          refreshList();

          if (syncService)
          {
            audioService.setPlaylist(playlist);
          
            audioService.playerType = 3;
          }
        }

        stopRefreshAnimation();
      }
      else if ("net.mivorio.dev260045.app406724.Radio77540.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String errorStatus = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
        if (errorStatus != null)
        {
          // valueOf throws on a status string that names no PlaylistStatus.
          PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);

          switch (status)
          {
            case ERROR_EXPANDING:
            {
              stopRefreshAnimation();

              break;
            }

            case ERROR_LOADING:
            {
              // Already handled by falling back to expanding.

              break;
            }

            case ERROR_SAVING:
            {
              // Nothing to do.

              break;
            }

            default:
              break;
          }
        }
      }
    }

    /**
     * Reconciles the service's list with the local one. If the service's list does not match
     * exactly but isSamePlaylist holds, the service's current item is carried into the local list;
     * if isSamePlaylist fails, the method returns without changing the service. Otherwise the
     * player state is copied and the local instance is given to the service.
     */
    private void setPlaylistFromService()
    {
      if ((audioService != null) && (playlist != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
          Playlist.prepare();

          if (!servicePlaylist.matches((Object)playlist))
          {
            if (!servicePlaylist.isSamePlaylist(playlist))
            {
              return;
            }

            // The service playlist holds the same files, so keep its
            // selected item in the local playlist:

            int activeIndex = servicePlaylist.getCurrentIndex();

            // The service's index is used only if it points at the service's current item;
            // otherwise that item is searched in the local list, first as an item, then by URI.
            // Example: service index 3 holding the current item sets local index 3; index -1 with
            // the current URI at local row 5 sets 5.
            if ((activeIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(activeIndex), audioService.getCurrentItem()))
            {
              // No match, so look up the service's current item:

              AudioItem testItem = audioService.getCurrentItem();
              if (testItem != null)
              {
                activeIndex = playlist.indexOf(testItem);
                if (activeIndex == -1)
                {
                  activeIndex = playlist.indexOf(testItem.uri);
                }
              }
              else
              {
                activeIndex = -1;
              }
            }

            // An index of -1 or out of range leaves the local current index unchanged.
            if (playlist.isValidIndex(activeIndex))
            {
              playlist.setCurrentIndex(activeIndex);
            }
          }

          // Take over the player state from the service:

          playlist.playerState = audioService.getState();
        }

        // After this line the service and the screen share one Playlist instance, so the next
        // matches test succeeds straight away.
        audioService.setPlaylist(playlist);

        audioService.playerType = 3;
      }
    }
  }
}
