/*
 * Shows a radio station list in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService while a bound AudioCacheService tracks downloads. The
 * playlist is either built straight from resource arrays or loaded, expanded and saved by
 * Radio77543_PlaylistManager, whose results come back as local broadcasts to the inner receivers.
 * onStart binds both services and registers the receivers, and onStop undoes all of it, so the
 * playlist, the service references and the bound flags are the state each handler checks. Track
 * info is fetched behind progress dialog 3 and then shown in dialog 2, and ringtone actions first
 * pass write-settings and storage permission checks.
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
 * Activity for one radio playlist. It handles clicks on its own control buttons and the row click
 * and row context-menu callbacks raised by PlaylistAdapter, and it sends play, pause, stop,
 * previous and next requests to AudioService as intents through startService.
 */
public class Radio77543 extends MivorioActivity

   implements View.OnClickListener, PlaylistAdapter.ItemClickListener
            , PlaylistAdapter.ContextMenuListener
{
   private static boolean enabled = true;

   /**
    * Static, so every instance of this activity shares it; in the shown code it is read only by
    * isParentReachable.
    */
   private static MivorioActivity.ActivityHelper sharedHelper = new MivorioActivity.ActivityHelper();

   /**
    * Background colour taken from the toolbar swatch and applied to the music_controls section in
    * onToolbarSwatchReady.
    */
   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle. It is kept even when no title view exists, saved under
    * "StatusText" and compared with the no_track string before the title is cleared.
    */
   private String statusText;
   /**
    * Set when the audio service connects and cleared only in onDestroy, so it can outlive an
    * unbind in onStop. Nearly every use checks it for null first.
    */
   private AudioService audioService;
   /**
    * Registered in onStart and unregistered and nulled in onStop; the null check in onStart stops
    * it from being registered twice.
    */
   private AudioServiceReceiver audioReceiver;
   /**
    * In onStart this holds the return value of bindService, so it is true once the bind is
    * accepted, before the connection arrives. onServiceDisconnected sets it back to false.
    */
   private boolean cacheBound;
   /**
    * Set from the cache connection. Download, cancel, delete, progress reset and cachedFileExists
    * all go through it, and each has a fallback or a skip when it is null.
    */
   private AudioCacheService audioCache;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager localBroadcast;
   /**
    * If set, it is cancelled and cleared in onStop, so a background pass over the cache never runs
    * past the visible period.
    */
   private PlaylistCacheTask cacheTask;
   /**
    * Root view of the track info dialog, inflated in onCreateDialog(2). onPrepareDialog fills its
    * rows, and onSaveInstanceState reads its scroll offset.
    */
   private View trackInfoView;

   /**
    * Vertical scroll offset of the info dialog's ScrollView. It is reset to 0 for each new item
    * and restored after a recreation through the "TrackInfoScrollY" key.
    */
   int trackInfoScrollY;
   /**
    * These six strings are the contents of the info dialog. setTrackInfoFields writes them,
    * onPrepareDialog(2) shows them, and they are saved and restored one key each.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * Item whose info is being fetched. It is non-null from the context menu choice until a result
    * or a cancel arrives, and it is saved as a parcelable so the fetch is started again after
    * recreation.
    */
   AudioItem pendingTrack;
   /**
    * The running info fetch. Cancelling the progress dialog and onDestroy both cancel it and set
    * it to null.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Volatile, so a write from another thread is seen by the main thread. Streams whose uri equals
    * this value skip the metadata fetch in onPrepareDialog.
    */
   volatile String lastBadHtml;

   /**
    * True when the resource arrays describe a playlist that must be expanded. Only then does the
    * activity load, save and refresh the list through the playlist manager service.
    */
   private boolean playlistExpandable;
   /**
    * When true, track 0 is played once both the playlist and the service are present. It is
    * cleared after any attempt so that it fires at most once.
    */
   private boolean playFirstPending;
   /**
    * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
    */
   private boolean retainingInstance;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Refresh menu item. It is null before the menu is built and whenever refreshNeeded removed the
    * item.
    */
   private MenuItem refreshItem;
   /**
    * Records a refresh animation that was asked for while refreshItem was null, so
    * onCreateOptionsMenu can start it once the item exists. It is saved across recreation.
    */
   private boolean startProgressPending;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item. It is set from playlistExpandable
    * and saved across recreation.
    */
   private boolean refreshNeeded;
   /**
    * True while dialog 2 is showing. The dialog's OK and cancel listeners clear it, and
    * onPrepareDialog(2) does nothing while it is false.
    */
   boolean showingTrackInfo;

   /**
    * The list this screen shows. It may be replaced by the service's own instance when
    * isSamePlaylist says both are the same list, so edits to either then reach both.
    */
   private Playlist playlist;
   /**
    * Only cleared when the cache service disconnects.
    */
   private CacheListener boundPlaylistHolder;

   /**
    * These views are looked up lazily on first use. onStop nulls seekBar and trackTitleView so
    * they are looked up again in the next visible period.
    */
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   /**
    * -1 means not yet set; onCreate fills it from AppColors.getThemeId, and the share fallback
    * text uses it to get the app name.
    */
   int appTitleId = -1;

   /**
    * Ringtone request held across permission dialogs: the code is 1 for ringtone, 2 for
    * notification or 3 for alarm, and the type field holds the row position. -1 means nothing is
    * pending, and every path out of the flow resets both fields.
    */
   private int pendingRequestCode = -1;
   private int pendingRingtoneType = -1;
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * One Toast reused by showToast, so a quick second message replaces the first instead of
    * queueing behind it.
    */
   private Toast toast = null;
   /**
    * Both colours start at a fixed value and are replaced by applyToolbarTheme; the icons and text
    * are tinted with toolbarThemeColor.
    */
   private int toolbarThemeColor = -536870913;
   private int toolbarTextColor = -536870913;
   /**
    * serviceBound is set on connect, and serviceBinding is set when bindService is called. onStart
    * binds only when both are false, and onStop unbinds when either is true, because a bind call
    * must be undone even before it connects.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * These flags gate the matching context-menu entries and are checked again when an entry is
    * selected. The ringtone entry also needs hasTelephony.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   private boolean shareMenuShown = true;
   /**
    * Visibility the next blink tick gives the time view; it flips on each tick.
    */
   private boolean blinkOn = false;

   /**
    * Created on the thread that builds the activity, so posted runnables run on that thread's
    * looper.
    */
   private final Handler mainHandler = new Handler();

   /**
    * Display rotation read once in onCreate.
    */
   private int displayRotation = -1;
   /**
    * Row to start automatically, taken from the "AutoPlayTrack" extra on a fresh start only. -1
    * means none. It is consumed by whichever of onServiceConnected or refreshPlaylistAdapter first
    * has both a playlist and the service.
    */
   private int autoPlayTrack = -1;

   /**
    * Connection to AudioService. On connect it reconciles this screen's playlist with the
    * service's playlist, then runs any pending automatic start.
    */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder)
      {
         // The service is reached through the binder's serviceRef, and get() may give null, which
         // is why the steps below check audioService again.
         audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         serviceBound = true;
         // Updates the title, time and buttons at once instead of waiting for the next state
         // broadcast.
         syncPlaybackUi();

         // Blink the time while paused
         if (audioService != null &&
             isPlayingThisPlaylist() &&
             audioService.getState() == AudioService.PlayerState.Paused)
         {
            startBlinking();
         }

         // Without a playlist there is nothing to reconcile, and any pending automatic start waits
         // for refreshPlaylistAdapter.
         if (playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A service holding a different, non-empty list is left alone. Only a matching list is
            // adopted, and only an empty or missing one is replaced with ours.
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
               // Adopt the service's playlist if it matches ours.
               boolean same = playlist.isSamePlaylist(servicePlaylist);
               if (same)
               {
                  // From here on, the activity and the service share one Playlist object, so index
                  // and mode changes made on either side are visible to both.
                  playlist = servicePlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(servicePlaylist);
               }
            }
            else
            {
               // Set audio service playlist if regular audio service is idle
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }

            // An explicit start row wins over playFirstPending. Both are cleared so that a later
            // reconnect does not start playback again.
            if (autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               playFirstPending = false;
               return;
            }

            if (playFirstPending)
            {
               playTrack(0);
               playFirstPending = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         // Only the flag changes; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * Connection to AudioCacheService. On connect it selects the cache data file and asks for this
    * screen's cache file to be loaded.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder)
      {
         audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         cacheBound = true;
         // The cache file is selected before the per-screen load is requested.
         audioCache.selectCache("audio_cache.dat");
         audioCache.requestLoad("Radio77543_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         // audioCache is not cleared here, so code that checks only audioCache for null can still
         // reach the old instance.
         cacheBound = false;
         boundPlaylistHolder = null;
      }
   };

   // Use a blink timer to update playing/paused status
   private Blinker blinkTimer = new Blinker(new Runnable()
   {
      @Override
      public void run()
      {
         // Each tick flips the time view between visible and invisible. stopBlinking makes it
         // visible again so a pause that ends mid-blink does not leave the time hidden.
         if (timeCurrentView != null)
         {
            // The first tick runs with blinkOn false, so the view turns INVISIBLE and blinkOn
            // becomes true; the next tick shows it again.
            timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
         }
      }
   });

   /**
    * Updates the seek bar and the time label from the service position, then posts itself again
    * after 1000 ms while the service is playing. The loop ends on the first tick where isPlaying
    * is false.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            // After onStop nulls seekBar, the first tick looks it up again.
            if (seekBar == null)
               seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null)
            {
               int position = audioService.getPosition();
               // -1 means the service has no position, so the label shows "0:00" instead of a
               // formatted value.
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setTimeText(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setTimeText("0:00");
               }

               // Rescheduling is tied to isPlaying, so a pause or stop ends the one-second loop
               // without an explicit cancel.
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
               // If we have no seek bar, still try to update time
               int position = audioService.getPosition();
               // This branch runs when the layout has no seek bar. The same -1 rule applies, and
               // the loop is rescheduled on the time view.
               if (position != -1)
                  setTimeText(TimeFormatter.format(position));
               else
                  setTimeText("0:00");

               if (audioService.isPlaying())
                  timeCurrentView.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   /**
    * Builds the share text. For example title "Song", album "A" and year "1999" give "Song (A,
    * 1999)". With no title only the URL is used. A non-empty result is wrapped in listening_to;
    * an empty one is returned as "".
    */
   private String buildTrackLabel(AudioItem item)
   {
      // Starts empty, so an item with neither title nor uri ends as "" and the caller falls back
      // to its own text.
      String text = "";

      if (item != null && item.title != null && item.title.length() > 0)
      {
         String album = item.album;
         String artist = item.artist;
         String year = item.year;
         boolean hasAlbum = album != null && album.length() > 0;
         boolean hasArtist = artist != null && artist.length() > 0;
         boolean hasYear = year != null && year.length() > 0;
         text = item.title;

         // The parenthesised part is added only when at least one of album, artist or year is
         // non-empty. For example title "Song", artist "B" and year "2001" give "Song (B, 2001)",
         // and a title with only a year gives "Song (2001)".
         if (hasAlbum || hasArtist || hasYear)
         {
            text = text + " (";
            if (hasAlbum)
            {
               text = text + album;
               if (hasArtist)
               {
                  text = text + ", " + artist;
               }
               if (hasYear)
               {
                  text = text + ", " + year;
               }
            }
            else if (hasArtist)
            {
               text = text + artist;
               if (hasYear)
               {
                  text = text + ", " + year;
               }
            }
            else if (hasYear)
            {
               text = text + year;
            }
            text = text + ")";
         }

         // Remote items also get a space and their uri after the title part; for an item with no
         // album, artist or year this gives "Song" followed by a space and the uri.
         if (item.isRemote())
         {
            if (text.length() > 0)
               text += " ";
            text += item.uri;
         }
      }
      else if (item != null && item.uri != null && item.uri.length() > 0) {
         text = item.uri;
      }

      // The text goes into the listening_to format string as its argument.
      return text.length() == 0 ? "" : getString(R.string.listening_to, text);
   }

   /**
    * Applies a row as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is held.
    * The request is stored first so that the permission callback, which gets no position of its
    * own, can finish it. Without the permission it either shows a rationale dialog or requests the
    * permission directly, and returns with the request still pending.
    */
   private void setTrackAsSound(int requestCode, int position)
   {
      pendingRequestCode = requestCode;
      pendingRingtoneType = position;

      boolean writeStorageGranted =
         ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
         == PackageManager.PERMISSION_GRANTED;

      if (!writeStorageGranted)
      {
         // True when the permission was denied before, so the user is told why it is needed before
         // the system prompt appears again.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            String message = getString(R.string.file_save_permission_request);
            showConfirmDialog(message,
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                           // The stored code is reused as the permission request code, so
                           // onRequestPermissionsResult maps 1, 2 or 3 back to the sound type.
                           ActivityCompat.requestPermissions(Radio77543.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRequestCode);
                           break;
                        // Negative button: showConfirmDialog passes both buttons to this one
                        // listener, so any answer other than OK drops the pending request.
                        default:
                           pendingRequestCode = -1;
                           pendingRingtoneType = -1;
                     }
                  }

               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     pendingRequestCode = -1;
                     pendingRingtoneType = -1;
                  }

               });
            // The pending fields stay set here, because the permission result still needs the
            // position.
            return;
         }

         // No rationale needed: request the permission directly with requestCode, which also
         // routes the answer through onRequestPermissionsResult.
         ActivityCompat.requestPermissions(this, new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
         return;
      }

      // Only codes 1 to 3 do anything; any other value falls through and is simply cleared below.
      switch (requestCode)
      {
         case 1:
            setAsRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            setAsRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            setAsRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
            break;
      }

      // The request is finished, so both pending fields return to -1.
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist, giving it the maximum age
    * in milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
    * PlaylistManagerReceiver. Callers pass 86400000 (one day) or, in onCreate while info is being
    * shown or fetched, 0.
    */
   private void loadPlaylistFromService(long maxAge)
   {
      Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77543.PlaylistManager.action.LOAD", null,
         this, Radio77543_PlaylistManager.class);
      intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77543_playlist.json");
      intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   /**
    * Positive and negative buttons share one listener, which tells them apart by the which
    * argument. Dismissing the dialog with back reaches only cancelListener.
    */
   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this).setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * Called when an info fetch has finished. It clears the fetch state at once, then posts the
    * dialog swap to the handler: the progress dialog 3 is removed and the info dialog 2 is filled
    * and shown.
    */
   private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
   {
      trackInfoTask = null;
      pendingTrack = null;

      if (mainHandler != null)
      {
         mainHandler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // removeDialog also discards the cached ProgressDialog, so the next showDialog(3)
               // goes through onCreateDialog again with fresh listeners.
               removeDialog(3);
               setTrackInfoFields(item, info);
               // A new item always opens at the top; only a recreation restores a saved offset.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               differsFromLastBad(item.uri);
            }
         });
      }
   }

   // Called by the track-info helpers Radio77543StreamInfoListener, Radio77543TrackInfoCallback and Radio77543BlankInfoRunnable
   static void showTrackInfo(Radio77543 r, AudioItem item, TrackInfo2 info)
   {
      // Passes through to the private instance method so the helper classes in this package can
      // reach it.
      r.showTrackInfo(item, info);
   }

   static void stopLoadingAnimation(Radio77543 r)
   {
      // Despite the name, this only clears the fetch task and the pending track; no dialog or view
      // is touched.
      r.trackInfoTask = null;
      r.pendingTrack = null;
   }

   static void updateTrackInfoFields(Radio77543 r)
   {
      // Only resets the dialog scroll offset.
      r.trackInfoScrollY = 0;
   }

   static void stopRefreshAnimation(Radio77543 r)
   {
      // Invalidating the options menu makes onCreateOptionsMenu run again, which decides once more
      // whether the refresh item shows and whether its animation starts.
      r.supportInvalidateOptionsMenu();
   }

   /**
    * Applies the shuffle mode to this screen's list and to the service's list, then saves the enum
    * name under PLAYLIST_MODE, which getPlaylistMode reads back with valueOf. The toast appears
    * only for a non-empty message; the options-menu callers pass null and stay silent.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
      }
      Playlist servicePlaylist;
      if (audioService != null)
      {
         servicePlaylist = audioService.getPlaylist();
      }
      else
      {
         servicePlaylist = null;
      }
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = shuffleMode;
      }
      SharedPreferences preferences = getPlayerPreferences();
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit writes synchronously, so the saved mode is on disk before the method returns.
            editor.commit();
         }
      }

      if (msg != null && msg.length() > 0)
         showToast(msg);
   }

   /**
    * Pushes the repeat mode through the service setter and onto this screen's list, then saves its
    * name under REPEAT_MODE. Like setShuffleMode, it shows a toast only for a non-empty message.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
   {
      if (audioService != null)
         audioService.setRepeatMode(repeatMode);

      if (playlist != null)
         playlist.repeatMode = repeatMode;

      SharedPreferences preferences = getPlayerPreferences();
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (msg != null && msg.length() > 0)
         showToast(msg);
   }

   /**
    * Fills the dialog 2 fields from the item and any fetched info. Artist, album and year are
    * always set to "", so onPrepareDialog hides those rows for every item shown through here.
    */
   private void setTrackInfoFields(AudioItem item, TrackInfo2 info)
   {
      String shoutcast;

      // TrackInfo2.empty() is compared by reference, so only that exact instance counts as having
      // no info.
      if (info != null && info != TrackInfo2.empty())
      {
         String separator = System.getProperty("line.separator");
         // With a song title, the item title and song title are joined by two line separators, so
         // "Station" and "Tune" give "Station", a blank line, then "Tune". An empty song title
         // leaves just the item title.
         trackInfoTitle = info.getSongTitle().length() > 0
            ? item.title + separator + separator + info.getSongTitle()
            : item.title;
         // Builds five lines separated by the platform line separator: online or offline status,
         // current and unique listeners, peak listeners, maximum listeners and bitrate.
         shoutcast = new StringBuilder()
            .append(getString(info.online != 0
               ? R.string.metadata_status_online
               : R.string.metadata_status_offline)).append(separator)
            .append(getString(R.string.metadata_current_listeners,
               Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
            .append(getString(R.string.metadata_peak_listeners,
               Integer.valueOf(info.peakListeners))).append(separator)
            .append(getString(R.string.metadata_max_listeners,
               Integer.valueOf(info.maxListeners))).append(separator)
            .append(getString(R.string.metadata_bitrate,
               Integer.valueOf(info.bitrate))).toString();
      }
      else
      {
         trackInfoTitle = item.title;
         shoutcast = "";
      }

      trackInfoShoutcast = shoutcast;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      // The description comes from the item in both branches, so it shows even when no info was
      // fetched.
      trackInfoDescription = item.description;
   }

   /**
    * Shows exactly one of play and pause. A true argument counts only when the service is playing
    * this screen's list, so playback of another list leaves the play button visible.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      boolean isPlaying = playing && isPlayingThisPlaylist();

      if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
      {
         playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
      }
      if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
      {
         pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * False for a null html; otherwise true unless it equals lastBadHtml. onPrepareDialog uses it
    * to choose between fetching stream metadata and showing empty info.
    */
   private boolean differsFromLastBad(String html)
   {
      return html != null && !html.equals(lastBadHtml);
   }

   /**
    * False when the cache service is not bound or the path is null or empty; otherwise the cache
    * resolves the stored path and the file system is asked whether that file exists.
    */
   private boolean cachedFileExists(String path)
   {
      return audioCache != null && path != null && path.length() > 0
         && new File(audioCache.getPath(path)).exists();
   }

   /**
    * Stores the ringtone request, then asks the user to allow system settings changes. OK opens
    * the system write-settings screen for this package with request code 50, and onActivityResult
    * retries setTrackAsSound when the user returns with the right.
    */
   private void requestWriteSettingsPermission(int requestCode, int position)
   {
      pendingRequestCode = requestCode;
      pendingRingtoneType = position;

      String message = getString(R.string.write_settings_permission_request);
      showConfirmDialog(message,
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               Intent intent;

               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                     intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
                     // Request code 50 is the value onActivityResult checks to recognise the
                     // return from this screen.
                     startActivityForResult(intent, 50);
                     break;
                  default:
                     pendingRequestCode = -1;
                     pendingRingtoneType = -1;
               }
            }

         },
         new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               pendingRequestCode = -1;
               pendingRingtoneType = -1;
            }

         });
   }

   /**
    * Ignores null or empty messages. The Toast is created once with empty text, and later calls
    * only change the text and show it again.
    */
   private void showToast(String msg)
   {
      if (msg != null && msg.length() > 0)
      {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null)
         {
            toast.setText(msg);
            toast.show();
         }
      }
   }

   // Brings the given playlist in line with the one the audio service is playing.
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Does nothing without both a service and a new list. When the service holds no list, the
      // new list is handed over without any index work.
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.prepare();
            // If the service's list already matches the old list, the index search is skipped and
            // the new list keeps its own current index.
            if (!servicePlaylist.matches(playlist))
            {
               // A service that is playing some other list keeps it untouched.
               if (!servicePlaylist.isSamePlaylist(newPlaylist))
                  return;

               // If the service's own index is unset or no longer points at its current item, the
               // position is found again in the new list. The item is searched for first, then its
               // URL. An index isValidIndex rejects, such as -1, leaves the new list's current track
               // unchanged.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 ||
                  !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem current = audioService.getCurrentItem();
                  if (current != null)
                  {
                     index = newPlaylist.indexOf(current);
                     if (index == -1)
                        index = newPlaylist.indexOf(current.uri);
                  }
                  else
                  {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index))
                  newPlaylist.setCurrentIndex(index);
            }
            // The new list takes the service's player state so its rows show whether the track is
            // playing, paused or stopped.
            newPlaylist.playerState = audioService.getState();
         }
         // The service is always given the new list at the end, so both sides refer to the same
         // object.
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * Tints the play, pause and stop icons and the title and time text. -1 means the colour is read
    * from the toolbar_theme attribute; any other value is used as it is. SRC_IN replaces each icon
    * pixel's colour and keeps its alpha.
    */
   private void applyToolbarTheme(int currentThemeColor)
   {
      if (currentThemeColor == -1)
      {
         int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
         // A theme id of 0 means the attribute did not resolve, and toolbarThemeColor then keeps
         // its previous value.
         if (themeId != 0)
         {
            currentThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            toolbarThemeColor = currentThemeColor;
         }
      }
      else
      {
         toolbarThemeColor = currentThemeColor;
      }

      toolbarTextColor = toolbarThemeColor;
      // A tint colour is derived from the toolbar theme and the chosen colour and stored in
      // toolbarTextColor; the views below are tinted with toolbarThemeColor.
      int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
         toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), toolbarThemeColor);
      }

      ImageView imageView;

      imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null)
         imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null)
         imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null)
         textView.setTextColor(toolbarThemeColor);

      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null)
         textView.setTextColor(toolbarThemeColor);

      imageView = (ImageView) findViewById(R.id.stop);
      if (imageView != null)
         imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
   }

   /**
    * Checks, in order, mounted external storage, a playlist, a valid row, a non-live item and, for
    * ringtones, telephony, and shows a long toast for each failure. Only when every check passes
    * does it start SetRingtoneService with the item, the playlist folder and the type.
    */
   private void setAsRingtoneOfType(int position, int ringtoneType)
   {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         AudioItem audioItem;

         if (playlist != null)
         {
            if (playlist.isValidIndex(position))
            {
               audioItem = playlist.getItem(position);
            }
            else
            {
               audioItem = null;
            }

            if (audioItem != null)
            {
               // Live streams cannot be saved as a sound, so the toast names the requested sound
               // type instead.
               if (audioItem.type.isLiveStream()) {
                  Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                     getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
                  toast.show();
               }
               else
               {
                  // Ringtone not available without telephony.
                  if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                  {
                     Toast toast = Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                     toast.show();
                  }
                  else
                  {
                     // The result comes back as a RINGTONE_SET or ERROR local broadcast to
                     // SetRingtoneReceiver.
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", audioItem);
                     intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(intent);
                  }
               }
            }
            else
            {
               Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG);
               toast.show();
            }
         }
         else
         {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
         }
      }
      else
      {
         // getRingtoneTypeName throws for an unknown type, but every caller passes one of the
         // three RingtoneManager constants.
         String str = getString(R.string.unable_to_set_no_external_storage,
            getRingtoneTypeName(ringtoneType));

         Toast toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
         toast.show();
      }
   }

   /**
    * Looks the time view up on first use and ignores the call if the layout has none.
    */
   private void setTimeText(String timeText)
   {
      if (timeCurrentView == null) {
         timeCurrentView = (TextView) findViewById(R.id.time_current);
      }
      if (timeCurrentView != null) {
         timeCurrentView.setText(timeText);
      }
   }

   /**
    * Starts a row: sets the list index, reads the item through the adapter, hands the list to the
    * service and sends the play action with TRACK_INDEX. Nothing is sent when the adapter or the
    * service is missing. recyclerView must already exist.
    */
   private void playTrack(int position)
   {
      if (playlist != null)
         playlist.setCurrentIndex(position);

      // The item comes from the adapter, so the position must be an adapter row and not an index
      // into some other list.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

      AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(position);
      if (item != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
         intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", position);
         // Sent through startService, so the play request reaches the service even when no binding
         // exists yet.
         startService(intent);

         // syncPlaybackUi sets the title only while trackTitleView is null, so clearing it here
         // makes the new track's now-playing text appear.
         trackTitleView = null;

         // Not bound yet: bind with the same intent and return; onServiceConnected then calls
         // syncPlaybackUi.
         if (!serviceBound)
         {
            serviceBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            return;
         }

         syncPlaybackUi();
      }
   }

   /**
    * statusText is stored before the view lookup so it is saved for recreation even when the title
    * view is missing.
    */
   private void setTrackTitle(String trackTitle)
   {
      statusText = trackTitle;

      if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
      if (trackTitleView != null)
      {
         trackTitleView.setText(trackTitle);
      }
   }

   /**
    * Maps the three RingtoneManager types to display names and throws IllegalArgumentException for
    * any other value.
    */
   private String getRingtoneTypeName(int ringtoneType)
   {
      String name = null;

      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return name;
   }

   /**
    * Every loaded or expanded list has its repeat mode reset to this value in
    * PlaylistManagerReceiver.
    */
   private static Playlist.RepeatMode getDefaultRepeatMode()
   {
      return Playlist.RepeatMode.OFF;
   }

   private static String getEventKey()
   {
      // Gives "radio_event".
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Rebuilds the list through the playlist manager service. A base playlist with the resource
    * path, automatic load mode, current shuffle mode, repeat OFF and the class name as id is
    * placed in the manager's static slot before the EXPAND intent is sent. The intent names the
    * four resource arrays and asks for a save after expanding. The refresh animation runs until
    * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77543.PlaylistManager.action.EXPAND", null,
         getApplicationContext(), Radio77543_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Radio77543/radio_playlist_406724_260045_77543";
      expander.loadMode = Playlist.LoadMode.AUTOMATIC;
      expander.shuffleMode = getPlaylistMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.id = getClass().getName();
      Radio77543_PlaylistManager.setLoadedPlaylist(expander.build());

      intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID",
         R.array.Radio77543_track_files);
      intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Radio77543_track_titles);
      intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Radio77543_track_descriptions);
      intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Radio77543_track_types);
      intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77543_playlist.json");
      intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      startRefreshAnimation();
   }

   /**
    * Installs or updates the adapter, scrolls to the saved row, then may start playback. A start
    * happens only when a playlist and the service both exist and either autoPlayTrack is set or
    * playFirstPending is true.
    */
   private void refreshPlaylistAdapter()
   {
      if (recyclerView == null) return;

      if (recyclerView.getAdapter() == null)
      {
         // The first call creates the adapter with this activity as row-click, context-menu and
         // other listener; later calls only swap the list.
         recyclerView.setAdapter(new PlaylistAdapter(this,
            this, this, playlist, R.layout.audio_list_row_radio77543));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
         // "listIndex" is the first fully visible row stored by savePlaybackState; 0 when nothing
         // was stored.
         int index = preferences.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(index);
      }

      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean same = playlist.isSamePlaylist(servicePlaylist);
            // An automatic start happens only when the service is stopped, or paused on a different
            // playlist. A paused matching playlist is left paused.
            if (audioService.isStopped() || (audioService.isPaused() && !same))
               playTrack(autoPlayTrack);

            // The start row is used once even when no start happened, so a paused matching list
            // will not be started by a later refresh.
            autoPlayTrack = -1;
         }
         else
         {
            // Nothing to start; playFirstPending is already false here.
            if (!playFirstPending)
               return;

            // Same rule as the autoPlayTrack branch, but for the first row. For example, with the
            // service stopped, row 0 starts; with it paused on this same list, nothing happens.
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean same = playlist.isSamePlaylist(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !same))
               playTrack(0);
         }
         playFirstPending = false;
      }
   }

   /**
    * Named preferences file that holds the shuffle and repeat modes. The list position goes to the
    * activity's own getPreferences file instead.
    */
   private SharedPreferences getPlayerPreferences()
   {
      return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity",
         Context.MODE_PRIVATE);
   }

   /**
    * Order of precedence: this screen's list, then the service's shuffle mode, then the saved
    * PLAYLIST_MODE name, then SEQUENTIAL. valueOf throws IllegalArgumentException if the saved
    * text names no constant.
    */
   private Playlist.ShuffleMode getPlaylistMode()
   {
      Playlist.ShuffleMode shuffleMode = null;
      if (shuffleMode == null)
      {
         if (playlist != null)
         {
            return playlist.shuffleMode;
         }
         if (audioService != null)
         {
            return audioService.getShuffleMode();
         }
         SharedPreferences preferences = getPlayerPreferences();
         String saved = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
         shuffleMode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
      }
      return shuffleMode;
   }

   /**
    * Saves the first fully visible row, the player state name and the current track index to the
    * activity's preferences. Nothing is written when the layout manager does not exist yet.
    */
   private void savePlaybackState()
   {
      if (layoutManager != null)
      {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         // -1 means no row is fully visible, for example when one tall row fills the screen, so
         // the list restores to the top.
         if (index == -1)
            index = 0;

         SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

         if (preferences != null)
         {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", index);
               if (playlist != null)
               {
                  // Only written with a playlist, so the stored state and track may be left from
                  // an earlier run.
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Lists are compared with isSamePlaylist(), not by identity, so an equal list loaded separately still
    * counts.
    */
   private boolean isPlayingThisPlaylist()
   {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Needs the time view; without it the timer is left running.
    */
   private void stopBlinking()
   {
      if (blinkTimer != null && timeCurrentView != null)
      {
         blinkTimer.stop();
         timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Below API 23 (M) no special permission is needed and the result is always true; from M on the
    * system's canWrite decides.
    */
   private boolean canWriteSettings()
   {
      boolean canWriteSettings = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWriteSettings = Settings.System.canWrite(this);
      }
      return canWriteSettings;
   }

   /**
    * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE counts
    * as none, which hides and blocks the ringtone action.
    */
   private boolean hasTelephony()
   {
      TelephonyManager telephonyManager;
      boolean hasTelephony;

      telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

      hasTelephony = telephonyManager == null ||
               telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

      return hasTelephony;
   }

   /**
    * Shows the refresh item's action view if the menu exists. Otherwise it records the request in
    * startProgressPending so that onCreateOptionsMenu starts the animation later.
    */
   private void startRefreshAnimation()
   {
      if (refreshItem != null)
         MenuItemCompat.expandActionView(refreshItem);
      startProgressPending = refreshItem == null;
   }

   /**
    * Puts the seek bar at 0 and the label at "0:00" after a stop.
    */
   private void resetProgress()
   {
      if (seekBar == null)
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
         seekBar.setProgress(0);
      setTimeText("0:00");
   }

   /**
    * Also clears the pending flag, so a rebuilt menu does not restart an animation for work that
    * has already finished.
    */
   private void stopRefreshAnimation()
   {
      if (refreshItem != null)
         MenuItemCompat.collapseActionView(refreshItem);
      startProgressPending = false;
   }

   /**
    * Brings the controls in line with the service, but only when it is playing this screen's list;
    * otherwise the current display stays. With a track loaded it sets the title once, shows the
    * position and starts the one-second progress loop while playing.
    */
   private void syncPlaybackUi()
   {
      if (audioService != null && isPlayingThisPlaylist())
      {
         if (audioService.hasTrack())
         {
            if (trackTitleView == null)
            {
               setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            // A position of -1 shows "0:00", the same rule progressUpdater uses.
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

            if (audioService.isPlaying() && timeCurrentView != null)
            {
               // Each call posts another progressUpdater.
               timeCurrentView.postDelayed(progressUpdater, 1000);
            }
         }
         else
         {
            setTimeText("0:00");
         }

         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * Parks the current list in the manager's static slot, then sends SAVE for the JSON file; the
    * result is announced as PLAYLIST_SAVED.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77543.PlaylistManager.action.SAVE", null,
         this, Radio77543_PlaylistManager.class);
      intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77543_playlist.json");
      Radio77543_PlaylistManager.setLoadedPlaylist(playlist);
      startService(intent);
   }

   private void startBlinking()
   {
      if (blinkTimer != null)
         blinkTimer.start();
   }

   // -------------------------- overrides  ------------------------------

   @Override
   public void onItemClick(int position)
   {
      // Negative positions, such as the -1 an adapter gives for a row no longer bound, are
      // ignored.
      if (position < 0) return;

      playTrack(position);

      getEventKey();
      getActivityTitleForAnalytics();
   }

   /**
    * Adds the entries allowed for this row. The entry group id encodes the action and the item id
    * carries the row position, and onContextItemSelected reads both back. Invalid rows get no menu
    * entries at all.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem item = playlist.getItem(position);

         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            // The track info entry (group 6) is offered only when the row has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // Ringtone needs the allowed flag and telephony; the other sounds and share need only
         // their flags.
         if (ringtoneAllowed && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

         if (notificationAllowed)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

         if (alarmAllowed)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

         if (shareAllowed)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      // The activity title from resources is returned as the title for analytics.
      return getString(R.string.Radio77543_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      // Parent class names come from the activity_000_classes string array.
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
      // Reachability is decided by the shared static helper with the "material" key.
      return sharedHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Handles the return from the write-settings screen (code 50). If the right is now granted and
    * a request is pending, the ringtone flow is tried again; otherwise the request is dropped.
    * Every result is still passed to the superclass.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            if (pendingRequestCode != -1 && pendingRingtoneType != -1)
            {
               // Retry setting as ringtone, notification, or alarm
               setTrackAsSound(pendingRequestCode, pendingRingtoneType);
            }
         }
         else
         {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      // Only the superclass behaviour runs.
      super.onBackPressed();
   }

   /**
    * Dispatches the control buttons. Play, pause and stop always go to the service as intents.
    * Previous and next go to the service only while it plays this list; otherwise they move the
    * local index and redraw the rows. The shuffle and repeat indicators step through their modes.
    */
   @Override
   public void onClick(View v)
   {
      if (v == null) return;
      final int id = v.getId();

      if (id == R.id.play)
      {
         if (audioService != null)
         {
            // The service is given this screen's list before the play request, so play always
            // starts this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
               audioService.getClass());
            // Without a list the request names track 0.
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
            startService(intent);
            getEventKey();
            getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.stop)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.prev)
      {
         // While the service plays another list, previous and next only move this screen's
         // selection and start nothing.
         if (isPlayingThisPlaylist())
         {
            Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else
         {
            if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
               toast.show();
            }
         }
      }
      else if (id == R.id.next)
      {
         if (isPlayingThisPlaylist())
         {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else {
            if (playlist != null)
            {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
               toast.show();
            }
         }
      }
      else if (id == R.id.indicator_shuffle)
      {
         // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state in a toast.
         String msg = null;
         Playlist.ShuffleMode shuffleMode = getPlaylistMode();
         if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
         {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            msg = getString(R.string.audio_shuffle_is_on);
         }
         else
         {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            msg = getString(R.string.audio_shuffle_is_off);
         }
         setShuffleMode(shuffleMode, msg);
      }
      else if (id == R.id.indicator_repeat)
      {
         // A null repeat mode is treated as OFF, so the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF
         // always has a starting point.
         Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
         switch (repeatMode)
         {
            case OFF:
               repeatMode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode,
                  getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(repeatMode,
                  getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               repeatMode = Playlist.RepeatMode.OFF;
               setRepeatMode(repeatMode,
                  getString(R.string.repeat_is_off));
               break;
         }
      }
   }

   /**
    * The item id is the row position set in onCreateItemContextMenu, and the group id selects the
    * action. Every handled group returns true even when its checks stop it; unknown groups and id
    * -1 go to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      final int position = item.getItemId();
      if (position == -1)
         return super.onContextItemSelected(item);

      AudioItem audioItem;
      Intent intent = null;

      int groupId = item.getGroupId();
      switch (groupId) {
         case 6:
            if (playlist != null) {
               audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  audioItem.type.isLiveStream();
                  // The pending track is stored before showDialog(3), because onPrepareDialog(3)
                  // reads it to choose and start the fetch.
                  pendingTrack = audioItem;
                  showDialog(3);
               }
            }
            return true;
         case 1:
            // Each sound action first checks the system write-settings right, then setTrackAsSound
            // checks storage permission, so up to two prompts can come before the sound is set.
            if (ringtoneAllowed) {
               if (canWriteSettings())
                  setTrackAsSound(1, position);
               else
                  requestWriteSettingsPermission(1, position);
            }
            return true;
         case 2:
            if (notificationAllowed) {
               if (canWriteSettings())
                  setTrackAsSound(2, position);
               else
                  requestWriteSettingsPermission(2, position);
            }
            return true;
         case 3:
            if (alarmAllowed) {
               if (canWriteSettings())
                  setTrackAsSound(3, position);
               else
                  requestWriteSettingsPermission(3, position);
            }
            return true;
         case 4:
            if (shareAllowed) {
               if (playlist != null) {
                  audioItem = playlist.getItem(position);
                  if (audioItem != null) {
                     // An empty label, which happens for an item with neither title nor uri, falls
                     // back to the app name in the listening_to text.
                     String track = buildTrackLabel(audioItem);
                     String trackLabel = track.length() == 0
                        ? getString(R.string.listening_to, AppColors.getAppName(this, appTitleId))
                        : track;
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                  } else {
                     Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG);
                     toast.show();
                  }
               } else {
                  Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                  toast.show();
               }

               if (intent != null) {
                  startActivity(intent);
               }
            }
            return true;
         case 11:
            if (playlist != null)
            {
               audioItem = playlist.getItem(position);
               // Download-and-play (group 11) needs a downloadable item that is not a live stream;
               // otherwise nothing happens and true is returned.
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
               {
                  // A separate RequestCodes.next() value is used for each PendingIntent, so the
                  // play and load PendingIntents are not matched to the same system record.
                  int requestCode = RequestCodes.next();
                  Playlist playlist = this.playlist;
                  String title = audioItem.title;

                  // Play request handed to the cache for later delivery: it names AudioService
                  // directly and carries the row, the player type, the playlist id, the manager
                  // prefix, the title when non-empty, and a PendingIntent for the manager's load
                  // intent.
                  Intent playIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY",
                     null, this, AudioService.class);
                  playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", position);
                  playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                  if (playlist != null)
                  {
                     playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID",
                        playlist.id);
                  }
                  playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX",
                     Radio77543_PlaylistManager.getPrefix());
                  if (title != null && !title.isEmpty())
                  {
                     playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", title);
                  }

                  Intent loadIntent =
                     Radio77543_PlaylistManager.createLoadIntent(this, "Radio77543_playlist.json");
                  playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                  PendingIntent playPendingIntent =
                     PendingIntent.getService(this, requestCode, playIntent, 0);
                  // Without a PendingIntent the download is not started and an error toast is
                  // shown.
                  if (playPendingIntent == null)
                  {
                     Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG);
                     toast.show();
                     return true;
                  }

                  // With a bound cache the download is requested directly; otherwise the cache
                  // service is started with the same uri and play intent in a DOWNLOAD intent.
                  if (audioCache != null)
                  {
                     audioCache.download(audioItem.uri, false, true, playPendingIntent);
                  }
                  else
                  {
                     Intent downloadIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                     downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
                     downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT",
                        playPendingIntent);
                     startService(downloadIntent);
                  }

                  getEventKey();
                  getActivityTitleForAnalytics();
                  return true;
               }
            }
            return true;
         case 12:
            if (playlist != null)
            {
               audioItem = playlist.getItem(position);
               // Plain download (group 12) has the same item checks as group 11 but sends AUTOPLAY
               // false and no play intent.
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
               {
                  if (audioCache != null)
                  {
                     audioCache.downloadFile(audioItem.uri);
                     return true;
                  }
                  Intent downloadIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                     null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                  return true;
               }
            }
            return true;
         case 13:
            // Cancel (group 13) needs a bound cache; there is no intent fallback.
            if (playlist != null && audioCache != null)
            {
               audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  audioCache.cancelDownload(audioItem.uri);
                  return true;
               }
            }
            return true;
         case 14:
         // Both groups simply play the row.
         case 15:
            playTrack(position);

            getEventKey();
            getActivityTitleForAnalytics();
            return true;
         case 16:
            // Pause (group 16) acts only when the row is the current item of the list the service
            // is playing.
            if (audioService != null && playlist != null
               && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);

               intent = new Intent(audioService.getPauseAction(), null, this,
                  audioService.getClass());
               startService(intent);
               return true;
            }
            return true;
         case 17:
            if (audioService != null && playlist != null
               && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);

               intent = new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass());
               startService(intent);
               return true;
            }
            return true;
         // Reset progress (group 18): on the current playing row the service resets playback and
         // the cache progress goes to 0; on any other row only the cache progress is reset, which
         // needs a bound cache. Rows are redrawn only when something was reset.
         case 18:
            if (audioService != null && playlist != null)
            {
               boolean flag = false;
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
               {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  audioService.resetPlayback();
                  if (audioCache != null)
                  {
                     audioCache.setItemProgress(playlist.getUri(position), 0);
                  }
                  flag = true;
               }
               else if (audioCache != null)
               {
                  audioCache.setItemProgress(playlist.getUri(position), 0);
                  flag = true;
               }
               if (flag)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                     return true;
                  }
               }
            }
            return true;
         case 19:
            // Delete (group 19) goes to the bound cache if present, otherwise to the cache service
            // as a DELETE intent.
            if (playlist != null)
            {
               audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  if (audioCache != null)
                  {
                     audioCache.deleteFile(audioItem.uri);
                     return true;
                  }
                  Intent deleteIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE",
                     null, getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                  startService(deleteIntent);
                  return true;
               }
            }
            return true;
         default:
            return super.onContextItemSelected(item);
      }
   }

   // ---------------------------- lifecycle overrides  ----------------------------------

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // Sets up the controls and the list, restores saved dialog and refresh state, reads the
      // autoplay row, then gets the playlist. If the manager is busy, only the flags are
      // recomputed; if the list is expandable, a load is requested; otherwise it is built
      // synchronously from resource arrays.
      super.onCreate(savedInstanceState);

      localBroadcast = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Radio77543_activity_title);

      // Inflate the music controls
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.radio_controls);
         // With NO_ID the inflated view keeps the id from its own layout instead of taking a new
         // one from the stub.
         stub.setInflatedId(View.NO_ID);

         // If inflation gives no view, the stub is hidden so no empty space is left.
         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      if (stopButton == null)
         stopButton = (ImageButton) findViewById(R.id.stop);
      if (stopButton != null)
         stopButton.setOnClickListener(this);

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // The layout must contain R.id.recycler; it is used without a null check here and in later
      // methods.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (appTitleId == -1)
      {
         appTitleId = AppColors.getThemeId(this);
      }

      boolean trackInfoPending;
      Bundle bundle = savedInstanceState;
      if (bundle != null)
      {
         // trackInfoPending becomes true when the info dialog was showing or a fetch was in
         // progress, and it later picks the load age.
         trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoPending;
         lastBadHtml = bundle.getString("LastBad7Html");

         pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
         if (pendingTrack != null)
            trackInfoPending = true;

         trackInfoTitle = bundle.getString("TrackInfoTitle");
         trackInfoAlbum = bundle.getString("TrackInfoAlbum");
         trackInfoArtist = bundle.getString("TrackInfoArtist");
         trackInfoYear = bundle.getString("TrackInfoYear");
         trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
         trackInfoDescription = bundle.getString("TrackInfoDescription");
         trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

         statusText = bundle.getString("StatusText");
         // The saved title is shown again at once, before any service connects.
         if (statusText != null)
            setTrackTitle(statusText);

         startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = bundle.getBoolean("NeedRefreshAction");
         playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         trackInfoPending = false;
      }

      Intent intent = getIntent();
      if (intent != null)
      {
         // Only a fresh start reads the autoplay row, so recreating the activity, for example
         // after rotation, does not start the track again.
         autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
         intent.getBooleanExtra("fromNotification", false);
      }

      playFirstPending = false;

      // While the manager is loading or expanding, no second request is sent; its broadcast will
      // deliver the list.
      if (!Radio77543_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio77543_track_types, R.array.Radio77543_track_files);

         if (playlistExpandable)
         {
            refreshNeeded = true;
            // Passes one day as the maximum age, or 0 while the track info dialog is being shown
            // or fetched.
            loadPlaylistFromService(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
         }
         else
         {
            // A list that needs no expanding is built at once from the four resource arrays and
            // shown without any service round trip.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Radio77543/radio_playlist_406724_260045_77543";
            Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
               R.array.Radio77543_track_files,
               R.array.Radio77543_track_titles,
               R.array.Radio77543_track_descriptions,
               R.array.Radio77543_track_types);
            resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
            resourceExpander.shuffleMode = getPlaylistMode();
            resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
            resourceExpander.id = getClass().getName();

            playlist = resourceExpander.build();
            refreshPlaylistAdapter();
         }
      }
      else
      {
         if (savedInstanceState == null)
         {
            // On a fresh start the flags are recomputed; after recreation the restored values are
            // kept.
            refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
               R.array.Radio77543_track_types, R.array.Radio77543_track_files);
         }

         // The refresh animation is shown while the manager is still expanding, so the user sees
         // the work in progress.
         if (Radio77543_PlaylistManager.isExpanding(this))
         {
            startRefreshAnimation();
         }
      }

      // Volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         displayRotation = display.getRotation();

      // -1 makes applyToolbarTheme read the colour from the toolbar theme.
      applyToolbarTheme(-1);
   }

   /**
    * Dialog 2 shows the fetched track info and clears showingTrackInfo when closed either way.
    * Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch (id)
      {
         case 2:
            // The view is kept in a field because onPrepareDialog fills it each time the dialog is
            // shown.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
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
            ProgressDialog pDialog = new ProgressDialog(this);
            pDialog.setMessage(getString(R.string.getting_track_info));
            pDialog.setIndeterminate(true);
            pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Cancelling ends the fetch, clears the pending state and removes the dialog so
                  // the next fetch builds a new one. With no task running, the cancel leaves the
                  // state untouched.
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrack = null;
                     removeDialog(3);
                  }
               }
            });
            return pDialog;
         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * Inflates the menu, pins share as a toolbar action with its icon or removes it, and keeps the
    * refresh item only when refreshNeeded. A refresh animation requested before the menu existed
    * is started here.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      if (shareMenuShown)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      if (refreshNeeded)
      {
         // refreshItem is captured before startRefreshAnimation is called, so the pending request
         // can now expand it.
         refreshItem = menu.findItem(R.id.refresh);
         if (startProgressPending)
         {
            startRefreshAnimation();
         }
      }
      else
      {
         // Nulling refreshItem keeps later animation calls from touching a removed item.
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // The content ad is loaded into contentAdLayout again after the superclass handles the
      // delayed load.
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels any info fetch and drops the service and pending track references; unbinding and
    * unregistering already happen in onStop.
    */
   @Override
   protected void onDestroy() {
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      pendingTrack = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * Handles the toolbar menu. Items marked handled return true at once; the rest go to the
    * superclass, including the shuffle items, which have already been applied here.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = true;

      switch (item.getItemId())
      {
         case R.id.goto_current_track:
            Toast currentToast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
            currentToast.show();
            break;
         case R.id.refresh:
            // The list position is saved before expanding, so refreshPlaylistAdapter can scroll
            // back to it when the new list arrives.
            savePlaybackState();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            break;
         case R.id.repeat_mode_all:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
               handled = false;
            break;
         case R.id.repeat_mode_off:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
               handled = false;
            break;
         case R.id.repeat_mode_single:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
               handled = false;
            break;
         case R.id.share:
            String trackLabel = "";
            // Share prefers the service's now-playing text, unless it equals the no_track string,
            // plus the uri for a remote item. Without a track it uses the current row of this
            // list; with neither, the app name.
            if (audioService != null && audioService.hasTrack()) {
               String title = audioService.getNowPlayingText();
               // The no_track placeholder is not shared as a title.
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  trackLabel = getString(R.string.listening_to, title);
               }

               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote()) {
                  if (trackLabel.length() > 0)
                     trackLabel += " ";
                  trackLabel += currentItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               trackLabel = buildTrackLabel(playlist.getCurrentItem());
            }

            String shareText = trackLabel.length() == 0
               ? getString(R.string.listening_to, AppColors.getAppName(this, appTitleId))
               : trackLabel;

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // Still passed on to the superclass
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            // Still passed on to the superclass
            handled = false;
            break;
         case R.id.stop:
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null,
                  this, audioService.getClass());
               startService(intent);
            }
            break;
         default:
            handled = false;
            break;
      }

      if (handled)
         return true;

      return super.onOptionsItemSelected(item) ? true : false;
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      // The list position and player state are saved each time the activity leaves the foreground.
      savePlaybackState();

      retainingInstance = false;
   }

   /**
    * Dialog 2: fills the info rows, hiding the heading, line and text of each empty section.
    * Dialog 3: picks the fetch for the pending track, a metadata task for live streams, an asset
    * task for packaged files or a stream task for the rest, and stores it in trackInfoTask.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      TextView textView;
      super.onPrepareDialog(id, dialog);

      if (id == 2) {
         // Nothing is filled while the dialog is not meant to be showing or its view does not
         // exist.
         if (!showingTrackInfo || trackInfoView == null) {
            return;
         }

         textView = (TextView) trackInfoView.findViewById(R.id.title_text);
         if (textView != null) {
            String title = trackInfoTitle;
            // An empty or null title shows the track_has_no_title text instead.
            if (title == null || title.length() == 0) {
               title = getString(R.string.track_has_no_title);
            }
            textView.setText(title);
         }

         View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
         View artistLine = trackInfoView.findViewById(R.id.artist_line);
         TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

         if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
               artistText.setText(trackInfoArtist);
               artistText.setVisibility(View.VISIBLE);
            }
         } else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
         }

         View albumHeading = trackInfoView.findViewById(R.id.album_heading);
         View albumLine = trackInfoView.findViewById(R.id.album_line);
         TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

         if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
            if (albumText != null) {
               albumText.setText(trackInfoAlbum);
               albumText.setVisibility(View.VISIBLE);
            }
         } else {
            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumLine != null) albumLine.setVisibility(View.GONE);
            if (albumText != null) albumText.setVisibility(View.GONE);
         }

         View yearHeading = trackInfoView.findViewById(R.id.year_heading);
         View yearLine = trackInfoView.findViewById(R.id.year_line);
         TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

         if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
            if (yearText != null) {
               yearText.setText(trackInfoYear);
               yearText.setVisibility(View.VISIBLE);
            }
         } else {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearLine != null) yearLine.setVisibility(View.GONE);
            if (yearText != null) yearText.setVisibility(View.GONE);
         }

         // SHOUTcast stats.
         View shoutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
         View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
         textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

         // The station statistics block built by setTrackInfoFields; it is empty when no info was
         // fetched, so the whole section is hidden.
         if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutHeading != null) shoutHeading.setVisibility(View.VISIBLE);
            if (shoutLine != null) shoutLine.setVisibility(View.VISIBLE);
            if (textView != null) {
               textView.setText(trackInfoShoutcast);
               textView.setVisibility(View.VISIBLE);
            }
         } else {
            if (shoutHeading != null) shoutHeading.setVisibility(View.GONE);
            if (shoutLine != null) shoutLine.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
         }

         // Description
         View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
         View descriptionLine = trackInfoView.findViewById(R.id.description_line);
         textView = (TextView) trackInfoView.findViewById(R.id.description_text);

         if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null)
               descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
            if (textView != null) {
               textView.setText(trackInfoDescription);
               textView.setVisibility(View.VISIBLE);

               // Restore the saved scroll position of the dialog
               final ScrollView scrollView =
                  (ScrollView) trackInfoView.findViewById(R.id.scrollview);
               if (scrollView != null) {
                  // The scroll is posted so it runs after the text has been laid out; before that
                  // the view has no content height to scroll into.
                  scrollView.post(new Runnable() {
                     @Override
                     public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                     }
                  });
               }
            }
         } else {
            if (descriptionHeading != null)
               descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
         }
      }
      else if (id == 3) {
         final AudioItem track = pendingTrack;

         if (track != null) {
            // Live streams are fetched with MetadataTask unless their uri equals lastBadHtml, in
            // which case empty info is shown at once without a request.
            if (track.type.isLiveStream()) {
               if (differsFromLastBad(track.uri)) {
                  pendingTrack = track;
                  MetadataTask shoutcastTask = new MetadataTask(new Radio77543StreamInfoListener(this, track));
                  trackInfoTask = shoutcastTask;
                  shoutcastTask.execute(new String[]{track.uri});
               } else {
                  showTrackInfo(track, TrackInfo2.empty());
               }
               return;
            }

            // Stored again so the fetch below and a later save-and-restore both see the track.
            pendingTrack = track;

            TrackInfoCallback fileInfoListener = new Radio77543TrackInfoCallback(this, track);

            if (track.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(fileInfoListener);
               trackInfoTask = assetTask;
               try {
                  String fileName = track.uri;
                  String playlistFolder = playlist != null ? playlist.folder : null;
                  // Asset paths are prefixed with the playlist folder when it is set, so folder
                  // "radio" and uri "a.mp3" open "radio/a.mp3".
                  String fileToOpen = playlistFolder != null && !"".equals(playlistFolder)
                     ? playlistFolder + "/" + fileName
                     : fileName;
                  assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileToOpen)});
               } catch (IOException e) {
                  e.printStackTrace();
                  trackInfoTask = null;
                  pendingTrack = null;

                  if (mainHandler != null) {
                     mainHandler.post(new Radio77543BlankInfoRunnable(this, track));
                  }
               }
               return;
            }

            StreamInfoTask streamTask = new StreamInfoTask(fileInfoListener);
            trackInfoTask = streamTask;
            streamTask.execute(new String[]{track.uri});
         } else {
            // Dialog 3 shown with no pending track: an error toast is posted instead.
            if (mainHandler != null) {
               mainHandler.post(new Radio77543ErrorToastRunnable(this));
            }
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Only the superclass behaviour runs.
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Completes a storage permission request started by setTrackAsSound, whose request code 1, 2 or
    * 3 selects the sound type and whose row comes from pendingRingtoneType. The pending fields are
    * cleared for every request code, including ones passed to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                          int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
            // If request is canceled, the result arrays are empty.
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsRingtoneOfType(pendingRingtoneType,
                  RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsRingtoneOfType(pendingRingtoneType,
                  RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsRingtoneOfType(pendingRingtoneType,
                  RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode,
               permissions, grantResults);
            break;
      }

      pendingRequestCode = -1;
      pendingRingtoneType = -1;
   }

   /**
    * For an expandable list, returning to the screen refreshes the ad and checks the manager's
    * status. EXPANDED starts a new expansion, SAVED reloads the file with a one-day age, and any
    * other status does nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdManager.refresh();

         PlaylistStatus status = Radio77543_PlaylistManager.getStatus(this);

         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED)
         {
            loadPlaylistFromService(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      // Only the superclass behaviour runs; restoring is done in onCreate.
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume()
   {
      // Only the superclass behaviour runs.
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks that the activity is being kept for a configuration change; onPause resets the flag.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Writes the dialog, title, refresh and expandable state under the keys onCreate reads back, so
    * each key must stay identical on both sides.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if (pendingTrack != null)
      {
         // Only a fetch in progress is saved; onCreate treats a restored pending track as info
         // still to be fetched.
         outState.putParcelable("GettingTrackInfo", pendingTrack);
      }

      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is saved only while the dialog is open; otherwise the key is missing and
      // onCreate reads 0.
      if (showingTrackInfo && trackInfoView != null)
      {
         // If showing the dialog, save the scroll position of the dialog.
         View sv = trackInfoView.findViewById(R.id.scrollview);
         if (sv != null)
         {
            trackInfoScrollY = sv.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Binds AudioService and AudioCacheService and registers three local receivers: service state,
    * ringtone results and playlist manager results. The null and flag checks keep a repeated
    * onStart from binding or registering twice. It ends by updating the controls from whatever
    * service reference is held.
    */
   @Override
   protected void onStart() {
      super.onStart();

      IntentFilter filter;

      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !serviceBinding)
      {
         // Set before bindService, so onStop unbinds even if the connection has not arrived yet.
         serviceBinding = true;

         Intent audioIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.START", null, this,
            AudioService.class);
         audioIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
         bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
      }

      if (!cacheBound)
      {
         // Stores whether the bind was accepted, not whether the cache is connected yet.
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
      }

      if (audioReceiver == null) {
         // Service broadcasts for state, now-playing text, position, track change and error all go
         // to AudioServiceReceiver.
         filter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
         filter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
         filter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
         filter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            localBroadcast.registerReceiver(audioReceiver, filter);
         }
      }

      if (ringtoneReceiver == null)
      {
         filter = new IntentFilter("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");
         filter.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            localBroadcast.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null)
      {
         filter = new IntentFilter("net.mivorio.dev260045.app406724.Radio77543.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("net.mivorio.dev260045.app406724.Radio77543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("net.mivorio.dev260045.app406724.Radio77543.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("net.mivorio.dev260045.app406724.Radio77543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("net.mivorio.dev260045.app406724.Radio77543.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            localBroadcast.registerReceiver(playlistReceiver, filter);
         }
      }

      syncPlaybackUi();
   }

   /**
    * Mirrors onStart. It saves an expandable list when the manager is not already saving or
    * expanding, cancels the cache task, unbinds both services, unregisters the three receivers and
    * drops cached views so they are looked up again next time.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      if (playlistExpandable && !Radio77543_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }

      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // serviceBinding counts as bound here because bindService was already called and must be
      // matched by unbindService.
      if (serviceBound || serviceBinding)
      {
         unbindService(audioConnection);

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
         localBroadcast.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
         localBroadcast.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null)
      {
         localBroadcast.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // syncPlaybackUi sets the title only when this view is null, so the next visible period
      // shows the current now-playing text again.
      trackTitleView = null;
      seekBar = null;
      stopRefreshAnimation();
   }

   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int backgroundTextColor)
   {
      // A background colour of -1 is ignored; the text colour is still applied, and there -1 means
      // the colour is read from the theme.
      if (backgroundColor != -1)
      {
         toolbarColor = backgroundColor;

         LinearLayout section = (LinearLayout) findViewById(R.id.music_controls);
         if (section != null)
            section.setBackgroundColor(toolbarColor);
      }

      applyToolbarTheme(backgroundTextColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView() {
      // Layout used for this screen.
      setContentView(R.layout.audio_main);
   }

   // --------------------------------- inner classes  ---------------------------------

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      /**
       * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!"net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            "net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the delivered list,
    * keep shuffle, reset repeat and reconcile it with the service. NOT_LOADED starts an expansion
    * from resources. An ERROR with an ERROR_EXPANDING status stops the refresh animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         boolean adoptPlaylist = false;

         if ("net.mivorio.dev260045.app406724.Radio77543.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Adoption is decided against the old list, before it is replaced: the service gets
            // the new list when it has none or is holding the list being replaced.
            if (audioService != null
               && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
            {
               adoptPlaylist = true;
            }
            Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
            // Read before playlist is replaced, so the shuffle mode of the outgoing list carries
            // over to the loaded one.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist loadedPlaylist = Radio77543_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistAdapter();
               // The loaded list is saved again through the manager right after it is installed.
               savePlaylist();
               if (adoptPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               syncPlaybackUi();
               // A paused service on this list makes the time blink, as it does on connect.
               if (audioService != null && isPlayingThisPlaylist()
                  && audioService.getState() == AudioService.PlayerState.Paused)
               {
                  startBlinking();
               }
            }
            return;
         }

         if ("net.mivorio.dev260045.app406724.Radio77543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No saved list could be loaded, so it is built again from the resource arrays.
            expandPlaylist();
            return;
         }

         if ("net.mivorio.dev260045.app406724.Radio77543.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            if (audioService != null
               && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
            {
               adoptPlaylist = true;
            }
            Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist loadedPlaylist = Radio77543_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // Same steps as LOADED but without saving, since the expand request asked for a
               // save after expanding, and the refresh animation is stopped even when no list was
               // delivered.
               syncServicePlaylist(playlist);
               refreshPlaylistAdapter();
               if (adoptPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            stopRefreshAnimation();
            return;
         }

         if (!"net.mivorio.dev260045.app406724.Radio77543.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "net.mivorio.dev260045.app406724.Radio77543.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // The STATUS extra must be a PlaylistStatus name, because valueOf throws
            // IllegalArgumentException otherwise; a missing extra skips the switch.
            String status = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
            if (status != null)
            {
               switch (PlaylistStatus.valueOf(status))
               {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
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
    * Ignores every service broadcast unless the service is playing this screen's list. It turns
    * state changes into button, blink, progress and title updates, and shows position, now-playing
    * text and error messages.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!isPlayingThisPlaylist())
            return;

         if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
            intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);

            // The STATE extra must name a PlayerState constant; valueOf throws on any other text.
            switch (AudioService.PlayerState.valueOf(state)) {
               // Preparing already shows the pause button and resets the time, so the controls
               // react before playback begins.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  break;
               case Stopped:
                  resetProgress();
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  // After a stop the title is cleared, unless it is the no_track text, which
                  // stays.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               case Playing:
                  syncPlaybackUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;
               default:
                  break;
            }

            // Rows are redrawn after every state change so each row's playing or paused look
            // follows the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
            return;
         }

         if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // Without a SEEK_POSITION extra the position reads as 0 and the label shows the
               // formatted value of 0.
               int pos = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
               seekBar.setProgress(pos);
               setTimeText(TimeFormatter.format(pos));
               return;
            }
            int pos = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
            setTimeText(TimeFormatter.format(pos));
            return;
         }

         if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String text = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
            // An empty text becomes the no_track string; a non-empty text is blanked while the
            // service is stopped and the title is not already no_track.
            if (text == null || text.length() == 0)
            {
               text = getString(R.string.no_track);
            }
            else if (audioService != null
               && audioService.getState() == AudioService.PlayerState.Stopped
               && statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
               text = "";
            }
            setTrackTitle(text);
            return;
         }

         if (!"net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action)
            && "net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action))
         {
            // An ERROR message, when present, replaces the title.
            String text = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
            if (text != null)
            {
               setTrackTitle(text);
            }
         }
      }
   }

   /**
    * Reconciles the cache entries of every row with the files on disk and with the service's
    * current track, then redraws the rows if anything changed. It reads the owner activity's
    * fields from the background thread, so owner must be set before execute.
    */
   final class PlaylistCacheTask extends AsyncTask
   {
      Radio77543 owner;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = owner.playlist;
         boolean updated = false;

         if (playlist != null && owner.audioCache != null)
         {
            // Both settings are read once per pass, so a change during the pass takes effect on
            // the next run.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (owner.audioService != null)
            {
               boolean same = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
               AudioItem current =
                  same ? owner.audioService.getCurrentItem() : AudioItem.empty();
               int count = owner.playlist.size();
               // Cancellation is checked before each row, so cancel(true) in onStop ends the loop
               // within one item.
               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem item = owner.playlist.getItem(i);
                  if (item != null)
                  {
                     String url = item.uri;
                     boolean sameItem = item.isSameAs(current);
                     if (owner.audioCache.isDownloaded(url))
                     {
                        CacheItem cacheItem = owner.audioCache.getItem(url);
                        // A pinned entry is unpinned when caching is off or its file is gone. An
                        // unpinned DOWNLOADED entry is pinned when its file exists, and otherwise
                        // reset to NONE.
                        if (cacheItem.pinned)
                        {
                           if (!(cacheEnabled && owner.cachedFileExists(cacheItem.path)))
                           {
                              owner.audioCache.setItemFlag(url, false);
                              updated = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (cacheEnabled && owner.cachedFileExists(cacheItem.path))
                           {
                              owner.audioCache.setItemFlag(url, true);
                           }
                           else
                           {
                              owner.audioCache.setItemStatus(url, CacheItem.CacheState.NONE);
                           }
                           updated = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued entries are downloaded only with auto-download on and only for
                        // downloadable non-stream items.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isDownloadable() && !item.type.isLiveStream())
                           {
                              owner.audioCache.downloadFile(item.uri);
                           }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                           (!same || !sameItem))
                        {
                           owner.audioCache.setItemStatus(url, CacheItem.CacheState.STOPPED);
                           updated = true;
                        }
                     }
                     // The current row gets STREAMING, PLAYING or PAUSED from the service. Rows
                     // that are neither playing nor paused are skipped with no status written.
                     if (same && sameItem)
                     {
                        CacheItem.CacheState playState;
                        if (owner.audioService.isPlaying())
                        {
                           if (owner.audioService.isStreaming())
                           {
                              playState = CacheItem.CacheState.STREAMING;
                           }
                           else
                           {
                              playState = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else
                        {
                           if (!owner.audioService.isPaused())
                              continue;
                           playState = CacheItem.CacheState.PAUSED;
                        }
                        owner.audioCache.setItemStatus(url, playState);
                        updated = true;
                     }
                  }
               }
            }
            else
            {
               // Without a service only the pin and file checks run; no play status is written or
               // cleared.
               int count = owner.playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem item = owner.playlist.getItem(i);
                  if (item != null)
                  {
                     String url = item.uri;
                     if (owner.audioCache.isDownloaded(url))
                     {
                        CacheItem cacheItem = owner.audioCache.getItem(url);
                        if (cacheItem.pinned)
                        {
                           // A pinned entry whose file still exists with caching on is left alone;
                           // otherwise it is unpinned.
                           if (cacheEnabled && owner.cachedFileExists(cacheItem.path))
                              continue;
                           owner.audioCache.setItemFlag(url, false);
                        }
                        else
                        {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                              continue;
                           if (cacheEnabled && owner.cachedFileExists(cacheItem.path))
                           {
                              owner.audioCache.setItemFlag(url, true);
                           }
                           else
                           {
                              owner.audioCache.setItemStatus(url, CacheItem.CacheState.NONE);
                           }
                        }
                        updated = true;
                     }
                  }
               }
            }
         }

         // The result records whether any entry was changed, which onPostExecute uses to decide on
         // a redraw.
         return new Boolean(updated);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         // The redraw happens only when the task was not cancelled, something changed and the
         // owner still has its list view.
         Boolean booleanResult = (Boolean) result;
         if (!isCancelled() && booleanResult.booleanValue() && owner.recyclerView != null) {
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
