/*
 * Shows radio stations and plays them through a bound AudioService, with AudioCacheService
 * tracking cached copies and local broadcasts reporting playback, playlist and ringtone events.
 * onCreate asks Radio77544_PlaylistManager to load a saved playlist or builds one from resource
 * arrays; manager results arrive in PlaylistManagerReceiver and reach the list through
 * setupRecyclerView. onStart binds both services and registers the receivers; onStop may save,
 * then unbinds and unregisters. On connect, the activity and service settle which Playlist
 * instance they share and start any pending auto-play. Context menu items lead to track info,
 * sound setting, sharing and downloads.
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

import net.mivorio.dev260045.app406724.AudioService.PlayerState;
import net.mivorio.dev260045.app406724.Playlist.AdvanceReason;
import net.mivorio.dev260045.app406724.Playlist.LoadMode;
import net.mivorio.dev260045.app406724.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app406724.Playlist.RepeatMode;
import net.mivorio.dev260045.app406724.Playlist.ShuffleMode;

//------------------------------------------------------------------------------
// Media player for radio stations.
//------------------------------------------------------------------------------

public class Radio77544 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Cache file selected on the Audio Cache Service each time cacheConnection connects, alongside
     * the second cache name passed to requestLoad there.
     */
    private static final String AUDIO_CACHE_FILENAME    = "audio_cache.dat";
    /**
     * Action of the intent that onStart binds AudioService with; playback commands instead use the
     * actions the service reports through getPlayAction and its siblings.
     */
    private static final String AUDIO_SERVICE_ACTION    = "net.mivorio.dev260045.app406724.audio.action.START";
    /**
     * File name shared by loadPlaylist, savePlaylist, expandPlaylist and the reload intent packed
     * into the download-and-play PendingIntent, so all of them read and write the same saved
     * playlist.
     */
    private static final String PLAYLIST_FILENAME       = "Radio77544_playlist.json";

    /**
     * Managed dialog ids: showDialog creates them through onCreateDialog and fills them through
     * onPrepareDialog; removeDialog discards the progress dialog so the next showDialog builds a
     * fresh one.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write settings screen; onActivityResult matches it to resume a
     * pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Player type written into audioService.playerType and into PLAYER_TYPE extras each time this
     * activity hands its playlist to the service or sends it a play command.
     */
    private static final int PLAYER_TYPE_STREAM = 3;

    /**
     * Context menu actions for a track. The three sound values also serve as the runtime
     * permission request code in applySoundWithPermission, which is why onRequestPermissionsResult
     * switches on these same values.
     */
    private static final int CONTEXTITEM_RINGTONE = 1;
    private static final int CONTEXTITEM_NOTIFY = 2;
    private static final int CONTEXTITEM_ALARM = 3;
    private static final int CONTEXTITEM_SHARE = 4;
    private static final int CONTEXTITEM_HAS_TRACK_INFO = 6;
    /**
     * Each group id equals its action constant, and onCreateItemContextMenu uses the track
     * position as the item id, so onContextItemSelected reads the action from the group and the
     * track from the item id.
     */
    private static final int GROUPID_RINGTONE = CONTEXTITEM_RINGTONE;
    private static final int GROUPID_NOTIFICATION = CONTEXTITEM_NOTIFY;
    private static final int GROUPID_ALARM = CONTEXTITEM_ALARM;
    private static final int GROUPID_SHARE = CONTEXTITEM_SHARE;
    private static final int GROUPID_TRACK_INFO = CONTEXTITEM_HAS_TRACK_INFO;
    /**
     * Download groups handled by onContextItemSelected; that method also handles groups 13 to 19,
     * written there as literals.
     */
    private static final int GROUPID_DOWNLOAD_WITH_NOTIFY = 11;
    private static final int GROUPID_DOWNLOAD_WITHOUT_NOTIFY = 12;

    private static boolean enabled = true;

    // Shared ActivityHelper for this Activity.
    private static ActivityHelper helper = new ActivityHelper();

    // Accent value used when sharing text without a track.
    int accentColor = -1;

    /**
     * Sound request kept while a permission dialog, the system settings screen or a permission
     * result is pending: the type is one of the CONTEXTITEM_ sound constants and the track is a
     * playlist position. Both are -1 when nothing is pending, and the paths that finish or abandon
     * a request put them back to -1.
     */
    private int permissionRequestType = -1;
    private int permissionRequestTrack = -1;

    // Playlist (list of tracks) for this activity.
    private Playlist playlist;

    // Interface to Audio Service. Set when service is connected
    // and cleared when service is disconnected.
    private AudioService audioService;

    // Current type of stream for playback
    private PlayerType streamType = PlayerType.STREAM;

    // Interface to Audio Cache Service. Set when service is connected
    // and cleared when service is disconnected.
    private AudioCacheService audioCacheService;

    // Client of the Audio Cache Service, cleared when that service disconnects.
    private CacheListener cacheClient;

    // Broadcast receiver for Audio Service intents.
    private AudioServiceReceiver audioServiceReceiver;

    // Broadcast manager for managing Audio Service intents.
    private LocalBroadcastManager localBroadcastManager;

    // Broadcast receiver for Playlist Manager intents.
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Broadcast receiver for Set Ringtone Service intents.
    private SetRingtoneReceiver setRingtoneReceiver;

    // Status message to display.
    private String statusText;

    // Task for updating local download status from downloaded files.
    private Radio77544.CacheSyncTask cacheTask;

    // Handler for posting UI updates.
    private final Handler uiHandler = new Handler();

    // Starting track for Audio Service to load and play
    // when it connects.
    private int autoPlayTrack = -1;

    // Last-used color for play, pause, stop and other control icons.
    private int lastColor = 0xDFFFFFFF;

    /**
     * Swatch color from onToolbarSwatchReady, painted behind the playback controls; the text color
     * beside it is rebuilt by applyColorTheme as a tint of lastColor.
     */
    private int toolbarColor;
    private int toolbarTextColor = 0xDFFFFFFF;

    // Flag indicating whether Audio Cache Service is bound to this activity.
    private boolean cacheBound;

    // Flag indicating whether Audio Service is bound to this activity.
    private boolean serviceBound = false;

    // Flag indicating whether binding to Audio Service has been requested.
    private boolean serviceBinding = false;

    // View to hold the track title. This needs to be retrieved on demand
    // because it is inside the playback control area that is inflated
    // as a ViewStub.
    private TextView trackTitleView;

    // True if ringtones can be set from Audio activities.
    private boolean ringtoneAllowed = false;

    // True if notification sounds can be set from Audio activities.
    private boolean notificationAllowed = false;

    // True if alarm sounds can be set from Audio activities.
    private boolean alarmAllowed = false;

    // True if sharing tracks can be allowed from Audio activities.
    private boolean shareAllowed = true;

    // True if share item should be displayed in Toolbar.
    private boolean shareVisible = true;

    // View to hold the SeekBar that shows track position. This needs to be retrieved on demand
    // because it is inside the playback control area that is inflated
    // as a ViewStub.
    private SeekBar seekBar;

    // Toggled by the blink timer to show or hide the time text.
    private boolean timeBlinkVisible = false;

    // View to hold the text box for the current time. This needs to be retrieved on demand
    // because it is inside the playback control area.
    private TextView currentTimeView;

    // Toast reused for short messages.
    private Toast toast = null;

    // True if the Play action should occur when the Audio Service connection
    // is completed.
    private boolean pendingPlay;

    // Button to play. Retrieved on demand from the playback control area.
    private ImageButton playButton;

    // Button to pause the player. Retrieved on demand from the playback control area.
    private ImageButton pauseButton;

    // Button to stop the player. Retrieved on demand from the playback control area.
    private ImageButton stopButton;

    // True if the activity is only being destroyed because of a
    // configuration change.
    private boolean retainingConfig;

    // Display rotation when the activity was created.
    private int lastRotation = -1;

    // Recycler view to display the list of tracks from the playlist.
    protected RecyclerView recyclerView;

    // Layout manager to use for the list of tracks.
    protected LinearLayoutManager layoutManager;

    // Refresh item in the ActionBar.
    private MenuItem refreshMenuItem;

    // True if the Playlist data can be expanded, so it needs refreshing.
    private boolean playlistExpandable;

    // True if the refresh animation should start once the menu item exists.
    private boolean refreshSpinning;

    // True if the refresh action is shown in the ActionBar.
    private boolean needRefreshAction;

    // True if showing the Track Info dialog.
    boolean showingTrackInfo;

    // View object containing the Track Info dialog.
    View trackInfoView;

    // Scroll position for the description text.
    int trackInfoScrollY;

    // Track for which information is being retrieved.
    AudioItem gettingTrackItem;

    // Title shown in the Track Info dialog.
    String infoTitle;

    // Album containing the track.
    String infoAlbum;

    // Artist name for a track.
    String infoArtist;

    // Release year for a track.
    String infoYear;

    // Description of a track.
    String infoDescription;

    // SHOUTcast information for the stream.
    String infoShoutcast;

    // Task for retrieving track info.
    TrackInfoTask trackInfoTask;

    // Address of the last page found to have no usable track info.
    volatile String lastBadHtml;

    // Connection to the Audio Service.
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Runs after onStart or playTrack calls bindService. After storing the service it settles
        // whose Playlist instance is used, then starts playback that was waiting for the
        // connection: autoPlayTrack from the launching intent takes precedence over pendingPlay,
        // and each is cleared once used.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The checks below allow for serviceRef.get() returning null, in which case everything
            // after the bound flag does nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // Mirrors the Paused case in AudioServiceReceiver, so a screen opened while the
            // service is paused on this playlist shows the same timer state as one that received
            // the pause broadcast.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlayerState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.stop();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Same playlist already in the service: the activity adopts the service's
                    // instance and gives it to the adapter, so index and state changes made by the
                    // service show in the list without copying. A different non-empty playlist in
                    // the service is left as it is.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service has no playlist or an empty one, so it takes the activity's.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);
                }
                // The return skips the pendingPlay check below, and pendingPlay is cleared here
                // too so setupRecyclerView does not start a second play.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlay = false;
                    return;
                }
                if (pendingPlay)
                {
                    playTrack(0);
                    pendingPlay = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy, and
        // serviceBinding is reset in onStop.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    // Connection to the Audio Cache Service.
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder or the cast throws. Both cache file names are set
            // again on every connect.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache(AUDIO_CACHE_FILENAME);
            audioCacheService.requestLoad("Radio77544_cache.dat");
        }

        // Drops the cache client with the connection; the audioCacheService reference itself stays
        // set.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheClient = null;
        }
    };

    // Timer for blinking the time while playback is paused.
    private Blinker blinkTimer = new Blinker(new Runnable()
    {
        // Each tick flips the time text between visible and invisible. Ticks do nothing until
        // setTimeText or the progress loop has found currentTimeView.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // Runnable object to update the time display.
    private Runnable progressRunnable = new Runnable()
    {
        // Refreshes the seek bar and time once, then posts itself again after 1000 ms while the
        // service reports playing, so the loop ends by itself on pause or stop. refreshPlaybackUi
        // starts it. With a seek bar in the layout the repost goes through the seek bar, otherwise
        // through the time view.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar == null)
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none to report; the text then reads
                    // "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        // ProgressBar clamps the -1 to its minimum, so the bar shows empty.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Radio77544.this.progressRunnable, 1000L);
                    return;
                }
                // Reached when the layout has no seek bar: only the time text changes, and the
                // loop is reposted on the time view that setTimeText looked up.
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying())
                    currentTimeView.postDelayed(Radio77544.this.progressRunnable, 1000L);
            }
        }
    };


    //---------------------------------------------------------
    // Handlers

    /**
     * Plays a track.
     *
     * @param position Position of the selected track.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Positions below zero, such as RecyclerView.NO_POSITION, are ignored before any playlist
        // change.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }


    /**
     * Method to create the context menu.
     *
     * @param position Position in dataset of the item for which the context menu is being shown.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each added item carries the track position as its id and its action as its group, which
        // onContextItemSelected reads back. The info item needs a non-null track; the ringtone
        // item also needs telephony, because setSoundFromTrack refuses ringtones on devices
        // without a phone.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem audio = playlist.getItem(position);
        if (audio != null)
        {
            menu.setHeaderTitle(audio.title);
            menu.add(GROUPID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneAllowed && hasTelephony())
            menu.add(GROUPID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(GROUPID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(GROUPID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareAllowed)
            menu.add(GROUPID_SHARE, position, 0, R.string.audio_context_menu_share);
    }


    // Receiver for Playlist Manager service.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406724.Radio77544.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before playlist is replaced below, so it tests whether the service
                // held the old playlist or none; the explicit hand-over further down happens only
                // in that case.
                boolean updateAudioServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat mode is reset to OFF for each loaded playlist, while shuffle comes from
                // getShuffleMode; because that call comes before the assignment below, its
                // fallback still reads the old playlist's mode.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio77544_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track and player state into the new instance
                    // before the list is rebuilt, so the list starts from what the service is
                    // doing.
                    syncWithServicePlaylist(playlist);

                    setupRecyclerView();

                    // Saves right after loading; the expanded branch below skips this because
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();

                    if (updateAudioServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }

                    // Same paused-timer handling as onServiceConnected.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == PlayerState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.stop();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app406724.Radio77544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Without a usable saved playlist, one is built from the resource arrays instead;
                // its outcome is handled by the PLAYLIST_EXPANDED and ERROR branches below.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app406724.Radio77544.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same order as the loaded branch: the service test uses the old playlist, then
                // the new one replaces it. No save follows here, and the refresh animation stops
                // even when no playlist was delivered.
                boolean updateAudioServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio77544_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    setupRecyclerView();

                    if (updateAudioServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev260045.app406724.Radio77544.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app406724.Radio77544.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must be an exact PlaylistStatus name, since valueOf throws
                // IllegalArgumentException for anything else. Only an expanding error changes the
                // screen, by stopping the refresh animation.
                String statusText = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    // Receiver for Audio Cache service.
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    // Receiver for Audio Service.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are dropped unless the service is connected and holds a playlist that
            // isSamePlaylist to this one, so playback started from another screen does not touch
            // these controls.
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action))
            {
                String info = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);
                // The state extra must be an exact PlayerState name; valueOf throws for any other
                // value and throws NullPointerException when the extra is missing.
                PlayerState playerState = PlayerState.valueOf(info);
                switch (playerState)
                {
                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, starts the blinker and resets the position to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Stopped resets position and buttons and starts the blinker. The title is
                    // blanked unless it currently holds the no_track text, so that message stays
                    // visible.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Playing goes through refreshPlaybackUi, which also restarts the one-second
                    // progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.stop();
                        break;

                    default:
                        break;
                }
                // Each state change redraws all rows so the per-track state in the list follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 when absent; without a seek bar only the time
                // text changes.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing text becomes no_track. While the service is stopped, new text
                // is blanked unless the title shows no_track: a stopped service sending a station
                // name while the title is empty leaves it empty.
                String text = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            }
            else if ("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action))
            {
                // Errors are shown in the title line; a missing message leaves the title as it
                // was.
                String message = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }


    // Receiver for Set Ringtone service.
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both actions are received while the activity is started but lead to no change on
            // screen.
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    //---------------------------------------------------------
    // Task classes

    /**
     * AsyncTask to sync the cache status of the playlist's tracks with
     * the locally-cached files and the Audio Service's playback state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        // The activity whose playlist is synced.
        Radio77544 radio;

        /**
         * Runs in the background and syncs the local cache items
         * with the actual locally-cached files.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Compares each track's cache record with the files on disk and, when the audio
            // service is connected, with what it is playing. Returns a Boolean that is true when
            // any record changed, which onPostExecute uses to redraw the list. Loops stop early
            // once the task is cancelled, and nothing is checked without a playlist and a cache
            // service.
            Playlist radioPlaylist = radio.playlist;
            boolean updateList = false;
            if (radioPlaylist != null && radio.audioCacheService != null)
            {
                // With caching disabled no file is checked, so every pinned downloaded record
                // loses its pin and every unpinned downloaded record is reset to NONE. The second
                // setting gates starting downloads of queued tracks below.
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean autoRemove = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null)
                {
                    // When the service plays another playlist, curItem is the empty item, so no
                    // track here counts as current.
                    boolean audioPlaylistMatches = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem curItem = (audioPlaylistMatches ? radio.audioService.getCurrentItem()
                            : AudioItem.empty());
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String uri = audioItem.uri;
                        boolean currItemMatches = audioItem.isSameAs(curItem);
                        if (radio.audioCacheService.isDownloaded(uri))
                        {
                            CacheItem item = radio.audioCacheService.getItem(uri);
                            // A pinned record keeps its pin only while its file exists.
                            if (item.pinned)
                            {
                                // Remove the pin if the file doesn't exist.
                                boolean fileExists = autoCache && isCachedFile(radio, item.path);
                                if (!fileExists)
                                {
                                    radio.audioCacheService.setItemFlag(uri, false);
                                    updateList = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = autoCache && isCachedFile(radio, item.path);
                                if (fileExists)
                                    radio.audioCacheService.setItemFlag(uri, true);
                                else
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                updateList = true;
                            }

                            CacheItem.CacheState cacheState = item.state;
                            // A queued record starts downloading when that setting is on, but only
                            // for downloadable tracks that are not live streams.
                            if (autoRemove && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    radio.audioCacheService.downloadFile(audioItem.uri);
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!audioPlaylistMatches || !currItemMatches))
                            {
                                radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                updateList = true;
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; any other service state leaves its record
                        // unchanged.
                        if (audioPlaylistMatches && currItemMatches)
                        {
                            CacheItem.CacheState newState;
                            if (radio.audioService.isPlaying())
                                newState = (radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING);
                            else if (radio.audioService.isPaused())
                                newState = CacheItem.CacheState.PAUSED;
                            else
                                continue;
                            radio.audioCacheService.setItemStatus(uri, newState);
                            updateList = true;
                        }
                    }
                }
                else
                {
                    // Sync the playlist with the items known by the
                    // AudioCacheService.
                    int count = radio.playlist.size();
                    // Same pin and download checks without playback state; continue skips tracks
                    // whose record needs no change, so only real changes set updateList.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String uri = audioItem.uri;
                        if (radio.audioCacheService.isDownloaded(uri))
                        {
                            CacheItem item = radio.audioCacheService.getItem(uri);
                            if (item.pinned)
                            {
                                // Remove the pin if the file doesn't exist.
                                if (autoCache && isCachedFile(radio, item.path))
                                    continue;
                                radio.audioCacheService.setItemFlag(uri, false);
                            }
                            else
                            {
                                if (item.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (autoCache && isCachedFile(radio, item.path))
                                    radio.audioCacheService.setItemFlag(uri, true);
                                else
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            updateList = true;
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService service = radio.audioCacheService;
            }
            return (new Boolean(updateList));
        }


        @Override
        protected final void onCancelled()
        {
        }


        /**
         * Refreshes the list if any cache status changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            // Redraws only when the task was not cancelled, something changed and the list still
            // exists.
            Boolean updateList = (Boolean) result;
            if (!isCancelled() && updateList && radio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    //---------------------------------------------------------
    // Private methods

    /**
     * Returns a formatted version of an audio track's title and data.
     *
     * @param audioItem Audio item to format.
     *
     * @return String with the formatted track text.
     */
    private String formatTrackText(AudioItem audioItem)
    {
        // Example: title "Song", artist "Ann", year "1999" gives "Song (Ann, 1999)". Title only
        // gives "Song". With no title the URI is used, or "" if it has none. If isRemote()
        // is true, a space and the URI are appended to a titled track. A non-empty result is
        // wrapped in listening_to; an empty one is returned as "".
        String trackText = "";
        if (audioItem == null)
            trackText = "";
        else
        {
            String title = audioItem.title;
            if (title == null || title.length() <= 0)
            {
                String location = audioItem.uri;
                if (location != null && location.length() > 0)
                    trackText = audioItem.uri;
                else
                    trackText = "";
            }
            else
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                String dataText = "";
                if (hasArtist || hasAlbum || hasYear)
                {
                    dataText = title + " (";
                    if (hasArtist)
                    {
                        dataText += artist;
                        if (hasAlbum)
                        {
                            dataText += ", " + album;
                            if (hasYear)
                                dataText += ", " + year;
                        }
                        else if (hasYear)
                            dataText += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        dataText += album;
                        if (hasYear)
                            dataText += ", " + year;
                    }
                    else if (hasYear)
                        dataText += year;
                    title = dataText + ")";
                }
                if (audioItem.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }

                trackText = title;
            }
        }
        if (trackText.length() == 0)
            return "";
        String formattedText = getString(R.string.listening_to, trackText);
        return (formattedText);
    }


    /**
     * Last step before setting a sound: stores the request, then either asks for storage write
     * permission or, if already granted, calls setSoundFromTrack with the RingtoneManager type
     * matching the context item. The type doubles as the permission request code, so
     * onRequestPermissionsResult can finish the request from the stored track.
     */
    private void applySoundWithPermission(int type, int trackIndex)
    {
        permissionRequestType = type;
        permissionRequestTrack = trackIndex;
        // Make sure we have permission to write the file system first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Explain why the permission is needed if the user denied it before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The result will be received in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio77544.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType);
                                        break;

                                    // Declining in the explanation dialog drops the pending
                                    // request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestType = -1;
                                        permissionRequestTrack = -1;
                                        break;

                                    default:
                                        permissionRequestType = -1;
                                        permissionRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                            }
                        });
            }
            else
            {
                // The result will be received in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Permission granted. Set the track as the desired sound type.
            switch (type)
            {
                // Maps the menu action to the system sound type; any other value sets nothing but
                // still clears the request below.
                case CONTEXTITEM_RINGTONE:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXTITEM_NOTIFY:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXTITEM_ALARM:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestType = -1;
            permissionRequestTrack = -1;
        }
    }


    /**
     * Requests loading of the playlist from a file, passing the maximum
     * age of the saved playlist.
     *
     * @param millis Maximum number of milliseconds since last saving of playlist.
     */
    private void loadPlaylist(long millis)
    {
        // Starts the playlist manager with a LOAD action, the shared file name and the age limit;
        // the outcome comes back as a broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77544.PlaylistManager.action.LOAD", null, this,
                Radio77544_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", millis);
        startService(intent);
    }


    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
     * with back or by touching outside goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener)
    {
        String text = message;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.ok, positiveListener);
        builder.setNegativeButton(android.R.string.cancel, positiveListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Called when a track's metadata is retrieved. Uses the specified values
     * to populate a dialog and display it.
     *
     * @param item the track information was retrieved for
     * @param trk the retrieved track information
     */
    void showTrackInfo(AudioItem item, TrackInfo2 trk)
    {
        // Called from onPrepareDialog and the track-info helpers, so it clears the task fields at
        // once and posts the dialog work to uiHandler, which was created with the activity and
        // runs on its thread. The posted code hides the progress dialog, fills the info fields and
        // shows the track info dialog, whose views onPrepareDialog fills from those fields.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (uiHandler != null)
        {
            final TrackInfo2 trackInfo = trk;
            final AudioItem audioItem = item;
            uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Hide the "busy" dialog.
                        removeDialog(DIALOG_PROGRESS);

                        // No data, or the object TrackInfo2.empty() returns (compared by
                        // reference), leaves only the station title and clears the stream section
                        // so onPrepareDialog hides it.
                        if (trackInfo == null || trackInfo == TrackInfo2.empty())
                        {
                            infoTitle = audioItem.title;
                            infoShoutcast = "";
                        }
                        else
                        {
                            // Title and song title are separated by a blank line: station "Alpha"
                            // playing "Beta" gives "Alpha", two line separators, then "Beta". The
                            // stream section stacks status, current and unique listeners, peak,
                            // maximum and bitrate on five lines.
                            String crlf = System.getProperty("line.separator");
                            infoTitle = audioItem.title;
                            if (trackInfo.getSongTitle().length() > 0)
                                infoTitle += crlf + crlf + trackInfo.getSongTitle();

                            String formatString
                                    = getString(trackInfo.online != 0 ? R.string.metadata_status_online
                                                                    : R.string.metadata_status_offline)
                                            + crlf
                                            + getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                            trackInfo.uniqueListeners)
                                            + crlf
                                            + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                            + crlf
                                            + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                            + crlf
                                            + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                            infoShoutcast = formatString;
                        }
                        // These three are blanked for every result shown, so onPrepareDialog hides
                        // the artist, album and year sections; only title, stream data and
                        // description can appear.
                        infoArtist = "";
                        infoAlbum = "";
                        infoYear = "";
                        infoDescription = audioItem.description;
                        // The dialog opens at the top of the description.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);

                        isNewHtml(audioItem.uri);
                    }
                });
        }
    }


    /**
     * Sets visibility of play and pause buttons.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Show the pause button only if this playlist is playing.
        boolean radioPlaying = isPlaying;
        // The pause button shows only when the caller says playing and the service holds this
        // playlist; otherwise the play button shows. Example: another playlist playing passes true
        // but still gets the play button here.
        if (radioPlaying)
            radioPlaying = isPlayingThisPlaylist();
        // The buttons live in the inflated controls, so they are looked up lazily and skipped when
        // absent.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(radioPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(radioPlaying ? View.VISIBLE : View.GONE);
    }


    /**
     * Returns true if the specified address is not the last one known
     * to have no track info.
     *
     * @param html URL of the page to check
     *
     * @return True if the page is not known to be bad, false if it is
     */
    private boolean isNewHtml(String html)
    {
        // A null address counts as known-bad and returns false, as does the exact address stored
        // in lastBadHtml.
        return (html != null && !html.equals(lastBadHtml));
    }


    /**
     * Returns true if the cached file for the specified URI exists.
     *
     * @param activity the Radio77544 activity
     * @param uri      URI of the item
     *
     * @return True if the cached file exists, false if not
     */
    static boolean isCachedFile(Radio77544 activity, String uri)
    {
        // Only check it if the audio cache service is valid.
        boolean fileExists = (activity.audioCacheService != null && uri != null && uri.length() > 0);
        // False without a cache service reference or with an empty argument; the argument goes
        // through getPath before the File existence check. CacheSyncTask passes a record's path
        // here.
        if (fileExists)
        {
            String filePath = activity.audioCacheService.getPath(uri);
            fileExists = new File(filePath).exists();
        }
        return fileExists;
    }


    /**
     * Shows a Toast message.
     *
     * @param message Message to display.
     */
    private void showToast(String message)
    {
        // One Toast is created and then reused, with each message replacing its text before it is
        // shown. Null or empty messages are ignored.
        if (message != null && message.length() > 0)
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
     * First step on devices that need write-settings access: stores the request and explains it.
     * OK opens the system write settings screen; on return onActivityResult checks access again
     * and, if granted, moves on to applySoundWithPermission for the storage permission.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        permissionRequestType = type;
        permissionRequestTrack = trackIndex;
        String text = getString(R.string.write_settings_permission_request);
        showPermissionDialog(text, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The result will be received in onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // URI naming this app's package, which makes the settings screen
                                // open this app's entry.
                                Uri uri = Uri.parse("package:net.mivorio.dev260045.app406724");
                                intent.setData(uri);
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                break;

                            default:
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                    }
                });
    }


    /**
     * Displays the current track time in the playback pane.
     *
     * @param time String to display as the current track time.
     */
    private void setTimeText(String time)
    {
        // The time view sits in the inflated controls, so it is found on first use; without it
        // nothing is shown.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Applies theme colors to the playback controls.
     *
     * @param toolbarTextColor Color of text in the toolbar, or -1 to take it from the theme.
     */
    private void applyColorTheme(int toolbarTextColor)
    {
        // -1 asks for the text color of the toolbar theme; if that theme attribute is absent,
        // lastColor keeps its previous value, starting from the field's default. The assignment
        // below changes the parameter, not the field; the field is set afterwards to a tint of
        // lastColor.
        if (toolbarTextColor == -1)
        {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                lastColor = toolbarTextColor;
            }
        }
        else
            lastColor = toolbarTextColor;

        this.toolbarTextColor = lastColor;
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0)
            this.toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), lastColor);

        // SRC_IN paints lastColor over the icon's opaque pixels, so the drawable keeps its shape
        // and only its color changes. The stop icon, title and time text get the same color.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(lastColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(lastColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(lastColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(lastColor);
        view = (ImageView) findViewById(R.id.stop);
        if (view != null)
            view.setColorFilter(lastColor, PorterDuff.Mode.SRC_IN);
    }


    /**
     * Sets the specified track as a ringtone, notification or alarm sound
     * using the Set Ringtone Service.
     *
     * @param trackIndex Position of the track to set.
     * @param type       The type of sound to change:
     *                   <ul>
     *                   <li>RingtoneManager.TYPE_RINGTONE</li>
     *                   <li>RingtoneManager.TYPE_NOTIFICATION</li>
     *                   <li>RingtoneManager.TYPE_ALARM</li>
     *                   </ul>
     */
    private void setSoundFromTrack(final int trackIndex, int type)
    {
        // Needs mounted external storage, a playlist and a valid track that is not a live stream;
        // a ringtone also needs telephony. Each failed check shows a toast instead. On success
        // SetRingtoneService gets the item, the playlist folder and the type, and its reply goes
        // to SetRingtoneReceiver.
        final String mountStatus = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(mountStatus))
        {
            final int trackType = type;
            String typeName;
            AudioItem audioItem = null;
            if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else
            {
                if (playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // The type must be one of the three RingtoneManager types here, since
                        // getSoundTypeName throws for any other.
                        typeName = getSoundTypeName(trackType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && trackType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        // Start the Set Ringtone Service to set the sound.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", trackType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
        }
        else
        {
            // Report that the device needs external storage.
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Sets the displayed text in the control pane to the specified string.
     *
     * @param title Track title text.
     */
    private void setTrackTitle(String title)
    {
        // statusText is kept even before the view exists, so the title survives
        // onSaveInstanceState and can be compared with no_track by the stop handling.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }


    /**
     * Plays a track.
     *
     * @param position Track to play.
     */
    private void playTrack(int position)
    {
        // Sets the current index first, then reads the track through the adapter, so the list
        // needs an adapter. Nothing is sent without a track or a service, though the index has
        // already moved. The play command carries the position as TRACK_INDEX.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_STREAM;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", position);
            startService(intent);

            // Clear the track title view so that it will be retrieved again.
            trackTitleView = null;

            // If the service is not bound, request binding
            // using the same intent.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                // The return skips refreshPlaybackUi; onServiceConnected refreshes once the
                // binding completes.
                return;
            }
            // With trackTitleView cleared above, this refresh loads the new now-playing text from
            // the service.
            refreshPlaybackUi();
        }
    }


    /**
     * Returns the name of the specified sound type.
     *
     * @param type Sound type for which to get the name
     *
     * @return String containing the name of the sound.
     */
    private String getSoundTypeName(int type)
    {
        String name;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (type)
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }


    /**
     * Returns the name of the analytics event for this activity type.
     */
    private static String getAnalyticsEvent()
    {
        // Yields "radio_event": "Radio" lowercased to "radio" with "_event" appended.
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * Asks the Playlist Manager to expand the playlist from the track
     * resources and save it, and starts the refresh animation.
     */
    private void expandPlaylist()
    {
        // Rebuilds the playlist from the track resource arrays through the manager instead of the
        // saved file. The new playlist shell, with path, modes and id, is handed over through the
        // manager's static current playlist; the intent carries the four resource array ids and
        // asks for a save afterwards. The outcome arrives as PLAYLIST_EXPANDED or an ERROR with
        // ERROR_EXPANDING, and both stop the refresh animation started here.
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77544.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio77544_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Radio77544/radio_playlist_406724_260045_77544";
        expander.loadMode = LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        // Repeat starts OFF here as in onCreate; only shuffle is taken from preferences.
        expander.repeatMode = RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio77544_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77544_track_files);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77544_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77544_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77544_track_types);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }


    /**
     * Sets the adapter for the list view and synchronizes with the current
     * playlist and audio service settings. This also starts any pending
     * automatic playback.
     */
    private void setupRecyclerView()
    {
        // Creates the adapter on first use and afterwards only swaps its playlist, keeping one
        // adapter. It scrolls to the position savePlaylistState stored, then starts playback that
        // was waiting.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77544));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }
        // Activity-private preferences, the same store savePlaylistState writes listIndex to.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Without both a playlist and a service, autoPlayTrack and pendingPlay stay set and
        // onServiceConnected acts on them later.
        if (playlist != null && audioService != null)
        {
            // Auto-play starts only if the service is stopped, or paused on another playlist.
            // Example: the service is playing this playlist and autoPlayTrack is 5, so nothing
            // starts but autoPlayTrack is still cleared.
            if (autoPlayTrack >= 0)
            {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (pendingPlay)
            {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                    playTrack(0);
            }
            else
                return;

            // The pending play has been completed. Reset the flag.
            pendingPlay = false;
        }
    }


    /**
     * Carries the Audio Service's current track and state over to the
     * specified playlist and hands it to the service.
     *
     * @param newPlaylist Playlist to hand to the Audio Service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // If the service holds a playlist that does not match the activity's field but
        // isSamePlaylist to the new one, the service's current track is located in the new
        // playlist and made current there; a service playlist that is neither ends the method
        // before the hand-over. The service's state is then copied over and the new playlist
        // handed to the service.
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                Playlist.prepare();
                if (!audioServicePlaylist.matches((Object) playlist))
                {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service playlist's index is reused as-is while it still points at the
                    // service's current item; otherwise the item is searched in the new playlist,
                    // first as an item, then by URI. Example: the index points at station A but
                    // the service is on B, which sits at 2 in the new playlist, so 2 becomes
                    // current.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioServiceCurItem = audioService.getCurrentItem();
                        if (audioServiceCurItem != null)
                        {
                            index = newPlaylist.indexOf(audioServiceCurItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(audioServiceCurItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_STREAM;
        }
    }


    /**
     * Returns the audio activity preferences.
     */
    private SharedPreferences getPrefs()
    {
        // Named preferences for audio screens, separate from the activity-private store used for
        // list position.
        return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * @return the current shuffle mode.
     */
    private ShuffleMode getShuffleMode()
    {
        // A saved PLAYLIST_MODE name wins; without one the mode falls back to the activity's
        // playlist, then the service, then SEQUENTIAL. The saved name must be an exact ShuffleMode
        // name, since valueOf throws otherwise.
        SharedPreferences prefs = getPrefs();
        String modeName = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);
        ShuffleMode mode = (modeName != null ? ShuffleMode.valueOf(modeName) : null);

        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }


    /**
     * Sets the shuffle mode and saves it in the preferences.
     *
     * @param mode    New shuffle mode.
     * @param message Message to show, or null.
     */
    private void setShuffleMode(ShuffleMode mode, String message)
    {
        // Sets the mode on both the activity's and the service's playlist, which may be one
        // instance, then stores its name so getShuffleMode returns it from then on. commit writes
        // the preferences synchronously.
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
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
        if (message != null && message.length() > 0)
            showToast(message);
    }


    /**
     * Sets the repeat mode and saves it in the preferences.
     *
     * @param mode    New repeat mode.
     * @param message Message to show, or null.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        // Goes through the service's setter rather than its playlist, updates the activity's
        // playlist and stores the mode name under REPEAT_MODE.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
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
        if (message != null && message.length() > 0)
            showToast(message);
    }


    /**
     * Saves the list position, player state and current track to the preferences.
     */
    private void savePlaylistState()
    {
        // Does nothing without a layout manager. A list with no fully visible row stores 0. The
        // player state name and current index are stored with the list position, so
        // playlist.playerState must be set whenever a playlist exists.
        if (layoutManager != null)
        {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION)
                firstVisibleIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleIndex);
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
     * @return True if the current playlist is being played by the Audio Service.
     */
    private boolean isPlayingThisPlaylist()
    {
        // Compares with isSamePlaylist(), not identity. The service may hold its own instance of
        // the same playlist.
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }


    /**
     * @return true if system settings may be written.
     */
    private boolean canWriteSettings()
    {
        // Before Android M, writing system settings needs no runtime grant, so the result stays
        // true.
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            ok = Settings.System.canWrite(this);
        return ok;
    }


    /**
     * @return True unless the device reports that it has no phone.
     */
    private boolean hasTelephony()
    {
        // Assumes a phone when the telephony service is unavailable; only PHONE_TYPE_NONE makes it
        // false.
        boolean phone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            int type = tm.getPhoneType();
            phone = (type != TelephonyManager.PHONE_TYPE_NONE);
        }
        return phone;
    }


    /**
     * Before the menu exists, refreshSpinning records the request; onCreateOptionsMenu calls this
     * again once refreshMenuItem is found, and onSaveInstanceState keeps the flag across
     * recreation.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }


    /**
     * Clears the deferred request as well, so a later menu creation does not start the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }


    /**
     * Updates the track title, time and play/pause buttons from the
     * Audio Service if it is playing this playlist.
     */
    private void refreshPlaybackUi()
    {
        // Does nothing unless the service holds this playlist. The title is fetched from the
        // service only while no title view has been found, which is why playTrack and onStop clear
        // trackTitleView. The one-second progress loop starts while the service plays and the time
        // view exists.
        if (audioService == null || !isPlayingThisPlaylist())
            return;
        if (audioService.hasTrack())
        {
            // If we don't have a title view yet, load the title from
            // the Audio Service.
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            int position = audioService.getPosition();
            String curTimeText;
            if (position != -1)
                curTimeText = TimeFormatter.format(position);
            else
                curTimeText = "0:00";
            setTimeText(curTimeText);
            if (audioService.isPlaying() && currentTimeView != null)
                currentTimeView.postDelayed(progressRunnable, 1000L);
        }
        else
            setTimeText("0:00");

        updatePlayPauseButtons(audioService.isPlaying());
    }


    /**
     * Asks the Playlist Manager to save the current playlist to its file.
     */
    private void savePlaylist()
    {
        // Hands the current playlist over through the manager's static current playlist and starts
        // a SAVE for the shared file; the receiver takes no action on PLAYLIST_SAVED or on a
        // saving error.
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77544.PlaylistManager.action.SAVE", null, this,
                Radio77544_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio77544_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //---------------------------------------------------------
    // Overriding methods defined in the base class

    /**
     * @return the title of this activity for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio77544_activity_title);
    }


    /**
     * @return String containing the name of the type of activity
     * for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ("Radio");
    }


    /**
     * @return Always returns false.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    /**
     * @return The class names of the parent activities.
     */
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
        return helper.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    /**
     * Handles the return from the system's write settings screen.
     *
     * @param requestCode Code passed into the startActivityForResult() call.
     * @param resultCode  Result returned by the launched activity.
     * @param data        Intent returned by the called activity (or null).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // For the settings screen the result code is not consulted; access is checked afresh with
        // canWriteSettings. Granted with a pending request continues to the storage permission
        // step; otherwise the request is dropped.
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                boolean permissionGranted = canWriteSettings();
                if (permissionGranted)
                {
                    if (permissionRequestType != -1 && permissionRequestTrack != -1)
                        applySoundWithPermission(permissionRequestType, permissionRequestTrack);
                }
                else
                {
                    permissionRequestType = -1;
                    permissionRequestTrack = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    /**
     * Called when a playback control or mode indicator is clicked.
     *
     * @param view View that was clicked.
     */
    @Override
    public void onClick(View view)
    {
        // Play, pause and stop send the service's own actions and do nothing before it connects.
        // Previous and next drive the service when it plays this playlist; otherwise they only
        // move the playlist's current index and redraw the list. The indicators toggle shuffle and
        // cycle repeat through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this playlist to the service first so the track index refers to
                    // it; with no playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (!isPlayingThisPlaylist())
                {
                    if (playlist != null)
                    {
                        // Tell the list that the track position has changed.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // audioService is non-null here because isPlayingThisPlaylist returned true.
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
            }
            else if (viewId == R.id.next)
            {
                if (!isPlayingThisPlaylist())
                {
                    if (playlist != null)
                    {
                        // Tell the list that the track position has changed.
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // A missing playlist or repeat mode counts as OFF, so the first tap selects
                // ONE_TRACK.
                RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF);
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }


    /**
     * Handles the user's selection of a context menu item.
     *
     * @param menuItem MenuItem object that was selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the track position from onCreateItemContextMenu and the group is the
        // action. Handled groups return true whether or not anything could be done; an id of -1 or
        // an unknown group goes to the base class.
        int itemId = menuItem.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();
        switch (groupId)
        {
            // Records the track and shows the progress dialog; onPrepareDialog then starts
            // retrieval for gettingTrackItem.
            case GROUPID_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        item.type.isLiveStream();
                        gettingTrackItem = item;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            }

            // Setting a sound takes up to three steps: write-settings access on Android M and
            // later, then storage permission, then SetRingtoneService. Example: without settings
            // access the dialog opens the settings screen, onActivityResult resumes with
            // applySoundWithPermission, and a missing storage grant resumes in
            // onRequestPermissionsResult.
            case GROUPID_RINGTONE:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        applySoundWithPermission(CONTEXTITEM_RINGTONE, itemId);
                    else
                        requestWriteSettingsPermission(CONTEXTITEM_RINGTONE, itemId);
                }
                return true;

            case GROUPID_NOTIFICATION:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        applySoundWithPermission(CONTEXTITEM_NOTIFY, itemId);
                    else
                        requestWriteSettingsPermission(CONTEXTITEM_NOTIFY, itemId);
                }
                return true;

            case GROUPID_ALARM:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        applySoundWithPermission(CONTEXTITEM_ALARM, itemId);
                    else
                        requestWriteSettingsPermission(CONTEXTITEM_ALARM, itemId);
                }
                return true;

            // Shares formatTrackText for the chosen track; an empty result, from a track with
            // neither title nor URI, falls back to listening_to with the app name.
            case GROUPID_SHARE:
            {
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String trackText = formatTrackText(audioItem);
                            if (trackText.length() == 0)
                                trackText = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                return true;
            }

            // Builds a play command for the chosen track and wraps it in a PendingIntent for the
            // cache service to fire after the download. It carries the track index, player type,
            // playlist id, manager prefix, the title when present, and a second PendingIntent that
            // loads the saved playlist file.
            case GROUPID_DOWNLOAD_WITH_NOTIFY:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.
                        // Two PendingIntents for the same service and intent but different codes
                        // stay separate rather than one replacing the other's extras.
                        int actionRequestCode = RequestCodes.next();
                        Playlist itemPlaylist = playlist;
                        String itemTitle = item.title;
                        Intent playActionIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY", null,
                                this, AudioService.class);
                        playActionIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", itemId);
                        playActionIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                        if (itemPlaylist != null)
                            playActionIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", itemPlaylist.id);
                        playActionIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77544_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                            playActionIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", itemTitle);
                        Intent playlistIntent = Radio77544_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playActionIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                        PendingIntent playPendingIntent
                                = PendingIntent.getService(this, actionRequestCode, playActionIntent, 0);
                        // A null PendingIntent ends in an error toast instead of a download.
                        if (playPendingIntent != null)
                        {
                            // A bound cache service takes the request directly; otherwise the same
                            // request goes by intent with AUTOPLAY set.
                            if (audioCacheService != null)
                                audioCacheService.download(item.uri, false, true, playPendingIntent);
                            else
                            {
                                // Request download of the file; when it finishes, the track is played.
                                Intent cacheIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                        return true;
                    }
                }
                return true;
            }

            // The same download without a play command: direct when the cache service is bound,
            // otherwise by intent with AUTOPLAY false.
            case GROUPID_DOWNLOAD_WITHOUT_NOTIFY:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }

            // Cancelling needs a cache service reference; unlike downloads, there is no intent
            // fallback.
            case 13:
            {
                // Cancel the download of the track.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            }

            // Both groups play the chosen track.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the chosen track is the service's current one in this
            // playlist; otherwise the item is consumed without effect.
            case 16:
            {
                // Pause the track if it is the current one.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            }

            case 17:
            {
                // Stop the track if it is the current one.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            }

            // Resets stored progress to 0. If the track is current in the service, playback is
            // reset too and the stored progress is reset when a cache service exists; other tracks
            // need the cache service. Any change redraws the list.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }

            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent.
            case 19:
            {
                // Delete the cached file of the track.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFile(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }
    }


    /**
     * Sets up the playback controls and the track list, restores the saved
     * state and loads or builds the playlist.
     *
     * @param savedInstanceState Contains the most recent data from the onSaveInstanceState() method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up controls and list, restores dialog and refresh state, then obtains a playlist
        // either asynchronously from the manager or directly from resources. Ends by recording the
        // display rotation and applying theme colors.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77544_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The controls are inflated before any button lookup, since play, pause and stop live
            // in that layout. NO_ID lets the inflated root keep its own id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View radioControls = stub.inflate();
            if (radioControls == null)
                stub.setVisibility(View.GONE);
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

        // The RecyclerView is not going to change its size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Passed to AppColors.getAppName when a share has no track text.
        if (accentColor == -1)
            accentColor = AppColors.getThemeId(this);

        boolean showingInfo = false;
        // A non-null gettingTrackItem means retrieval was still running, which counts as showing
        // info when choosing the playlist age below.
        if (savedInstanceState != null)
        {
            // Restore the track info dialog state.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            // Keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null)
                showingInfo = true;

            // Track info.
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Other UI elements.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null)
        {
            // Read only on a fresh start, so recreation does not replay it; the track starts in
            // setupRecyclerView or onServiceConnected, whichever first has both a playlist and a
            // service.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlay = false;

        // While the manager is still loading or expanding, no new request is made and its
        // broadcast delivers the playlist. On recreation the refresh flags come from the bundle,
        // so they are recomputed only on a fresh start.
        if (!Radio77544_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable playlist is loaded from the saved file and reaches the list on
            // PLAYLIST_LOADED; otherwise it is built synchronously from the resource arrays and
            // shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77544_track_types, R.array.Radio77544_track_files);
            if (playlistExpandable)
            {
                // We always have a refresh action if the playlist can be expanded.
                needRefreshAction = true;

                // Load the saved playlist if it is less than a day old, or
                // any saved playlist while track info is being shown.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || showingInfo)
                    maxAgeMillis = 0L;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Create the playlist from the resources.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = "Radio77544/radio_playlist_406724_260045_77544";
                PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio77544_track_files,
                        R.array.Radio77544_track_titles, R.array.Radio77544_track_descriptions,
                        R.array.Radio77544_track_types);
                resourceExpander.loadMode = LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();
                setupRecyclerView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio77544_track_types, R.array.Radio77544_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio77544_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Force the volume controls to bind to the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Colors are applied after the controls exist; onToolbarSwatchReady applies them again
        // once the swatch is known.
        applyColorTheme(-1);
    }


    /**
     * Creates the track info dialog and the "busy" progress dialog.
     *
     * @param dialogId Identifier of the dialog to be displayed.
     *
     * @return Dialog object for the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        // The track info view is stored so onPrepareDialog and onSaveInstanceState can reach its
        // text and scroll views. OK and cancel clear showingTrackInfo. Cancelling the progress
        // dialog cancels a running retrieval and discards the dialog.
        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            }

            case DIALOG_PROGRESS:
            {
                ProgressDialog prog = new ProgressDialog(this);
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener()
                                         {
                                             @Override
                                             public void onCancel(DialogInterface cancelDialog)
                                             {
                                                 // Cancel the track info task and hide the dialog.
                                                 if (trackInfoTask != null)
                                                 {
                                                     trackInfoTask.cancel(true);
                                                     trackInfoTask = null;
                                                     gettingTrackItem = null;
                                                     removeDialog(DIALOG_PROGRESS);
                                                 }
                                             }
                                         }
                );
                return prog;
            }

            default:
                return super.onCreateDialog(dialogId);
        }
    }


    /**
     * Creates the options menu.
     *
     * @param menu Object for containing the menu items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Keeps the refresh item only when needRefreshAction is set, and starts a deferred
        // animation now that the item exists. The share item is pinned to the toolbar with its
        // icon, or removed when sharing is hidden.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Starts the refresh animation if a refresh started before the menu existed.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshAnimation();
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

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Cancels any running track info task and drops the Audio Service reference.
     */
    @Override
    protected void onDestroy()
    {
        // Cancels a running retrieval and drops the service reference that onServiceDisconnected
        // leaves in place.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }


    /**
     * Called when the user selects an option from the menu.
     *
     * @param item The menu option selected
     * @return Boolean indicating whether the input has been handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled items return true except where requestSuperHandling is set: the shuffle items
        // set it after changing the mode, the repeat items set it when there is no playlist, and
        // unknown items pass to the base class.
        RepeatMode repeatMode;
        ShuffleMode shuffleMode;
        boolean requestSuperHandling;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                requestSuperHandling = false;
                break;
            }

            case R.id.refresh:
            {
                // Save the list position, then expand the playlist again.
                savePlaylistState();
                // The stored listIndex is applied by setupRecyclerView when the expanded playlist
                // arrives.
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                requestSuperHandling = false;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    requestSuperHandling = false;
                }
                else
                    requestSuperHandling = true;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    requestSuperHandling = false;
                }
                else
                    requestSuperHandling = true;
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    requestSuperHandling = false;
                }
                else
                    requestSuperHandling = true;
                break;
            }

            // Text comes from the service when it has a track: its now-playing text in
            // listening_to unless that is the no_track text, then a space and the URI for a remote
            // item. Otherwise the playlist's current track goes through formatTrackText. Empty
            // text falls back to the app name.
            case R.id.share:
            {
                String trackText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0)
                    {
                        String noTrack = getString(R.string.no_track);
                        if (!audioTitle.equals(noTrack))
                            trackText = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (trackText.length() > 0)
                            trackText += " ";
                        trackText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackText = formatTrackText(audioItem);
                }

                if (trackText.length() == 0)
                    trackText = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));

                Intent textIntent = new Intent(Intent.ACTION_SEND);
                textIntent.setType("text/plain");
                textIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(textIntent);
                requestSuperHandling = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                requestSuperHandling = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                requestSuperHandling = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                requestSuperHandling = false;
                break;
            }

            default:
                // Let the base class handle standard actions (Home, Up, etc.).
                requestSuperHandling = true;
                break;
        }
        if (requestSuperHandling)
            return super.onOptionsItemSelected(item);
        return true;
    }


    /**
     * Saves the list state when the activity is paused.
     */
    @Override
    protected void onPause()
    {
        // The list position is saved here so setupRecyclerView can scroll back later;
        // retainingConfig is reset and set again in onRetainCustomNonConfigurationInstance.
        super.onPause();

        savePlaylistState();

        retainingConfig = false;
    }


    /**
     * Fills in the track info dialog, or starts retrieving track info for
     * the progress dialog.
     *
     * @param dialogId Identifier of the dialog to be shown.
     * @param dialog   Object containing the dialog fields.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId)
        {
            // Fills views only while showingTrackInfo is set. Each section (artist, album, year,
            // stream data, description) shows its heading, rule and text when its value is
            // non-empty and hides all three otherwise; an empty title shows track_has_no_title.
            case DIALOG_TRACK_INFO:
            {
                // Show data in text boxes and set their visibility.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String text = infoTitle;
                        if (text == null || text.length() <= 0)
                            text = getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }
                    View view1 = trackInfoView.findViewById(R.id.artist_heading);
                    View view2 = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0)
                    {
                        if (view1 != null)
                            view1.setVisibility(View.VISIBLE);
                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);
                        if (textView2 != null)
                        {
                            textView2.setText(infoArtist);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view1 != null)
                            view1.setVisibility(View.GONE);
                        if (view2 != null)
                            view2.setVisibility(View.GONE);
                        if (textView2 != null)
                            textView2.setVisibility(View.GONE);
                    }
                    view1 = trackInfoView.findViewById(R.id.album_heading);
                    view2 = trackInfoView.findViewById(R.id.album_line);
                    textView2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0)
                    {
                        if (view1 != null)
                            view1.setVisibility(View.VISIBLE);
                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);
                        if (textView2 != null)
                        {
                            textView2.setText(infoAlbum);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view1 != null)
                            view1.setVisibility(View.GONE);
                        if (view2 != null)
                            view2.setVisibility(View.GONE);
                        if (textView2 != null)
                            textView2.setVisibility(View.GONE);
                    }
                    view1 = trackInfoView.findViewById(R.id.year_heading);
                    view2 = trackInfoView.findViewById(R.id.year_line);
                    textView2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0)
                    {
                        if (view1 != null)
                            view1.setVisibility(View.VISIBLE);
                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);
                        if (textView2 != null)
                        {
                            textView2.setText(infoYear);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view1 != null)
                            view1.setVisibility(View.GONE);
                        if (view2 != null)
                            view2.setVisibility(View.GONE);
                        if (textView2 != null)
                            textView2.setVisibility(View.GONE);
                    }
                    view1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0)
                    {
                        if (view1 != null)
                            view1.setVisibility(View.VISIBLE);
                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);
                        if (textView2 != null)
                        {
                            textView2.setText(infoShoutcast);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view1 != null)
                            view1.setVisibility(View.GONE);
                        if (view2 != null)
                            view2.setVisibility(View.GONE);
                        if (textView2 != null)
                            textView2.setVisibility(View.GONE);
                    }
                    view1 = trackInfoView.findViewById(R.id.description_heading);
                    view2 = trackInfoView.findViewById(R.id.description_line);
                    textView2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0)
                    {
                        if (view1 != null)
                            view1.setVisibility(View.VISIBLE);
                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);
                        if (textView2 != null)
                        {
                            textView2.setText(infoDescription);
                            textView2.setVisibility(View.VISIBLE);
                            // Posted so the scroll runs after the dialog has been laid out and the
                            // scroll view has content to scroll into.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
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
                        if (view1 != null)
                            view1.setVisibility(View.GONE);
                        if (view2 != null)
                            view2.setVisibility(View.GONE);
                        if (textView2 != null)
                            textView2.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case DIALOG_PROGRESS:
            {
                // Picks the retrieval task by track type. Live streams get SHOUTcast data unless
                // their address is the last one known to have none. Assets are read from the APK's
                // assets. Everything else is read as a stream. Every path ends in showTrackInfo
                // or the Radio77544TrackInfoCallback or Radio77544BlankInfoRunnable helper, which removes this progress dialog.
                final AudioItem item = gettingTrackItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Retrieve the stream's SHOUTcast data unless its page is known to be bad.
                        if (isNewHtml(item.uri))
                        {
                            gettingTrackItem = item;
                            MetadataTask shoutcastTask = new MetadataTask(new Radio77544StreamInfoListener(this, item));
                            trackInfoTask = shoutcastTask;
                            // The retrieval runs on the task's background thread with the station
                            // address.
                            shoutcastTask.execute(new String[]{item.uri});
                            return;
                        }
                        // A known-bad address skips the retrieval and shows the dialog with only
                        // the title and description.
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }
                    gettingTrackItem = item;
                    TrackInfoCallback callback = new Radio77544TrackInfoCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "stations" and file "a.mp3" give "stations/a.mp3"; a
                            // null or empty folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e)
                        {
                            // An openFd failure, such as a missing asset, clears the task fields
                            // and shows the blank result through the helper.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Radio77544BlankInfoRunnable(this, item));
                            }
                            return;
                        }
                    }
                    // Anything neither live nor an asset is read as a stream from its URI.
                    StreamInfoTask streamTask = new StreamInfoTask(callback);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                    return;
                }
                // No track was assigned; hide the "busy" dialog and say so.
                if (uiHandler != null)
                {
                    uiHandler.post(new Radio77544ErrorToastRunnable(this));
                }
                break;
            }

            default:
                break;
        }
    }


    // Called by the track-info helpers Radio77544TrackInfoCallback and Radio77544BlankInfoRunnable
    void resetTrackInfoState()
    {
        trackInfoTask = null;
        gettingTrackItem = null;
    }


    void updateTrackInfoViews()
    {
        // Resets the description scroll for the next dialog.
        trackInfoScrollY = 0;
    }


    void prepareTrackInfoDialog()
    {
        // Makes the options menu rebuild through onCreateOptionsMenu.
        supportInvalidateOptionsMenu();
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Receiver for permission request results.
     *
     * @param requestCode  Request code that was passed into
     *                     ActivityCompat.requestPermissions().
     * @param permissions  Array of the requested permissions.
     * @param grantResults Array of the results of granting the requested permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // Request codes are the CONTEXTITEM_ sound values set by applySoundWithPermission; a grant
        // sets the stored track as that sound. An empty result array, as from an interrupted
        // request, counts as denied. The pending request is cleared afterwards on every path,
        // including codes passed to the base class.
        int soundType;
        switch (requestCode)
        {
            case CONTEXTITEM_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    setSoundFromTrack(permissionRequestTrack, soundType);
                }
                break;

            case CONTEXTITEM_NOTIFY:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setSoundFromTrack(permissionRequestTrack, soundType);
                }
                break;

            case CONTEXTITEM_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    soundType = RingtoneManager.TYPE_ALARM;
                    setSoundFromTrack(permissionRequestTrack, soundType);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }


    /**
     * Reloads or expands the playlist, depending on the Playlist Manager's
     * status, when the activity is restarted.
     */
    @Override
    protected void onRestart()
    {
        // Acts only for expandable playlists: EXPANDED status expands again and SAVED reloads the
        // file with a one-day limit; other statuses leave the current list.
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio77544_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the configuration-change case; onPause clears the flag.
        retainingConfig = true;
        Object obj = super.onRetainCustomNonConfigurationInstance();
        return obj;
    }


    /**
     * Saves the track info dialog, refresh and status state.
     *
     * @param saveInstanceState Bundle object to save the state into.
     */
    @Override
    public void onSaveInstanceState(Bundle saveInstanceState)
    {
        // Writes the keys onCreate reads back. The scroll position is read from the live dialog
        // only while it is shown; otherwise no value is written and onCreate restores 0.
        super.onSaveInstanceState(saveInstanceState);

        // Save the track whose info is being retrieved.
        if (gettingTrackItem != null)
            saveInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);

        saveInstanceState.putString("LastBad7Html", lastBadHtml);

        saveInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scrolling position for the description text.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                saveInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveInstanceState.putString("TrackInfoTitle", infoTitle);
        saveInstanceState.putString("TrackInfoAlbum", infoAlbum);
        saveInstanceState.putString("TrackInfoArtist", infoArtist);
        saveInstanceState.putString("TrackInfoYear", infoYear);
        saveInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        saveInstanceState.putString("TrackInfoDescription", infoDescription);

        saveInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        saveInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveInstanceState.putString("StatusText", statusText);
    }


    @Override
    protected void onStart()
    {
        // Binds the Audio Service unless bound or a bind is under way, and the cache service when
        // not bound; cacheBound takes bindService's result, so a failed bind is tried again on the
        // next start. Receivers are registered with the local broadcast manager and removed in
        // onStop. The closing refreshPlaybackUi shows state at once when a service reference
        // survived a stop.
        super.onStart();

        // Bind to the Audio Service to be ready for playback control.
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            // Set before binding so playTrack does not bind a second time while this request is
            // pending.
            serviceBinding = true;
            Intent serviceIntent = new Intent(AUDIO_SERVICE_ACTION, null, this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Create the receiver for Audio Service broadcasts.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Create the receiver for Set Ringtone Service broadcasts.
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Create the receiver for the Playlist Manager events.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.Radio77544.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77544.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77544.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlaybackUi();
    }


    /**
     * Saves the playlist, cancels the cache task, unbinds from the Audio
     * Service and unregisters the receivers.
     */
    @Override
    protected void onStop()
    {
        // Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
        // cache task, unbinds, unregisters receivers and drops seekBar and trackTitleView so they
        // are looked up again after the next start.
        super.onStop();

        // Save the playlist unless the Playlist Manager is already saving or expanding it.
        if (playlistExpandable && !Radio77544_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // If we're bound to the service, unbind.
        if (serviceBound || serviceBinding)
        {
            // A bind that was requested but has not connected yet is released here too.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }


    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch, leaving the controls' background as it is. The text color goes to
        // applyColorTheme, where -1 again means take it from the toolbar theme.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyColorTheme(textColor);
    }


    @Override
    protected void onUserLeaveHint()
    {
    }


    /**
     * Sets the content view for this activity.
     */
    @Override
    protected void setContentView()
    {
        // audio_main must supply the views onCreate looks up: the controls stub, the recycler view
        // and the ad layout.
        setContentView(R.layout.audio_main);
    }


}
