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
 * Playlist screen for one radio station list; it receives clicks for its own play, pause and stop
 * buttons as well as row clicks and row context-menu requests from PlaylistAdapter, and turns them
 * into AudioService intents or AudioCacheService calls.
 */
public class Radio77511 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Context menu groups
    private final static int MENU_GROUP_RINGTONE = 1;
    private final static int MENU_GROUP_NOTIFICATION = 2;
    private final static int MENU_GROUP_ALARM = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Each context menu item carries the row position as its item id, and its group id picks the
     * action in onContextItemSelected; the group values only need to differ from one another, not
     * follow any order.
     */
    private final static int MENU_GROUP_START_DOWNLOAD = 11;
    private final static int MENU_GROUP_SAVE_DOWNLOADED_FILE = 12;
    private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private final static int MENU_GROUP_PLAY = 14;
    private final static int MENU_GROUP_SELECT = 15;
    private final static int MENU_GROUP_PAUSE = 16;
    private final static int MENU_GROUP_STOP = 17;
    private final static int MENU_GROUP_RESTART_TRACK = 18;
    private final static int MENU_GROUP_DELETE_DOWNLOADED_FILE = 19;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it, and it stays clear of the codes 1 to 3 used for the storage
     * permission request.
     */
    final static int REQUEST_SETTINGS = 50;

    /**
     * PREF_INDEX, PREF_PLAYER_STATE and PREF_CURRENT_TRACK_INDEX go into the activity's own
     * getPreferences file through savePlaybackState, while the two mode keys go into the named
     * file from getAudioPreferences, written by setPlaylistMode and setRepeatMode.
     */
    private final static String PREF_INDEX = "listIndex";
    private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
    private final static String PREF_PLAYER_STATE = "playerState";
    private final static String PREF_CURRENT_TRACK_INDEX = "currentTrack";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; together they let the
     * track-info dialog, a running info lookup, the refresh animation and the status line survive
     * an activity restart.
     */
    final static String LAST_BAD7_HTML = "LastBad7Html";
    final static String GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATUS_TEXT = "StatusText";

    /**
     * Ids for the managed dialogs; showDialog with either id runs onCreateDialog once and
     * onPrepareDialog on every show, and the lookup for the progress dialog is started from
     * onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_TRACK_INFO_PROGRESS = 3;

    private static boolean firstLaunch = true;
    /**
     * Static, so one ActivityHelper serves every instance of this activity; only isParentReachable
     * uses it here.
     */
    private static ActivityHelper helper = new ActivityHelper();

    private int swatchColor;
    /**
     * Last text passed to setTrackTitle, even when the title view is not found; it is saved in the
     * bundle and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;

    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only between registration in onStart and unregistration in
     * onStop, and onStart's null checks keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set from the binder in playerConnection and cleared in onDestroy; it stays set after
     * onServiceDisconnected, so code checks serviceBound where the binding itself matters and
     * checks null before each use.
     */
    private AudioService audioService;

    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart, before the connection arrives, so onStop
     * unbinds a pending binding too; onServiceDisconnected clears it.
     */
    private boolean cacheBound;
    private CacheListener serviceTask;

    /**
     * infoTask is the running track-info lookup and pendingItem the row it is for; both are
     * cleared together whenever the lookup finishes, fails or is cancelled, and pendingItem is
     * saved in the bundle so a restarted activity repeats the lookup.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile because it is read through isNewHtml and written from other code that may run on a
     * background thread; a stream whose uri equals this value is not queried again and gets empty
     * info at once.
     */
    volatile String lastBadHtml;
    AudioItem pendingItem;

    private CacheSyncTask cacheTask;

    /**
     * playlistExpandable is true when the resource arrays describe a list the manager service must
     * expand; it decides whether onStop saves and onRestart reloads the list.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the playlist and the service exist;
     * onServiceConnected and updateList clear it after acting.
     */
    private boolean startFromBeginning;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * True only while a refresh animation is waiting for the menu item to exist; once
     * startRefreshAnimation can expand the item it clears the flag, so a saved true means "start
     * the animation when the menu is built".
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable and
     * restored from the bundle.
     */
    private boolean needRefreshAction;

    private Playlist playlist;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so quick taps on the mode indicators replace the text
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * ARGB colors that applyThemeColor overwrites; themeColor tints the play, pause and stop icons
     * and the title and time text.
     */
    private int themeColor = 0xDFFFFFFF;
    private int toolbarColor = 0xDFFFFFFF;

    private boolean serviceBound = false;
    /**
     * serviceBinding marks a bindService call already issued, so onStart does not bind twice
     * before the connection arrives; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBinding = false;

    /**
     * Feature switches for the row context menu; onCreateItemContextMenu adds an entry only when
     * its flag is true, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    // True only if share feature is set for "main menu"
    private boolean shareMenuVisible = true;

    /**
     * Next visibility the blinker applies to the time view; it flips on every blinker run.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    /**
     * Filled from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra on a fresh start, -1 for none;
     * whichever of onServiceConnected and updateList first sees both the playlist and the service
     * plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Ringtone request that is waiting on a permission dialog, the settings screen or the
     * permission result: type 1, 2 or 3 and the row position, with -1 in both meaning nothing is
     * pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemId = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Inflated once in onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Text shown in the info dialog, set by setTrackInfo or restored from the bundle; empty or
     * null sections are hidden by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, saved on rotation and reset to 0 for each new lookup
     * result.
     */
    int trackInfoScrollY;

    boolean showingTrackInfo;

    /**
     * Theme id from AppColors.getThemeId, passed to AppColors.getAppName when share text falls
     * back to the app name.
     */
    int fallbackIcon = -1;

    /**
     * Binding to AudioService: on connect it takes the service from the binder, refreshes the
     * controls and reconciles the activity playlist with the service playlist before handling a
     * pending auto-play.
     */
    private ServiceConnection playerConnection = new
            ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service)
                {
                    // The later null checks on audioService cover a binder whose reference yields
                    // no service.
                    audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                    serviceBound = true;
                    hasTimeDisplay();
                    updatePlaybackUi();

                    // Players are already paused if not playing this list
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        // A paused player on this list makes the time blink, the same signal the
                        // Paused broadcast gives.
                        if (progressBlinker != null)
                        {
                            // Start blinking
                            progressBlinker.start();
                        }
                    }

                    // Nothing is reconciled until onCreate or the playlist receiver has produced a
                    // playlist; in that case the playlist receiver does the hand-over later.
                    if (playlist != null && audioService != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // A service with a non-empty list that isSamePlaylist matches is adopted
                        // so both sides share one object with its current index and state; a
                        // service with no list or an empty list is given the activity's list; a
                        // service on a different non-empty list keeps it.
                        if (servicePlaylist != null && servicePlaylist.size() != 0)
                        {
                            if (playlist.isSamePlaylist(servicePlaylist))
                            {
                                // The service is still playing an equivalent playlist; adopt it
                                playlist = servicePlaylist;
                                // Every hand-over to the service in this class sets playerType to
                                // 3 and turns auto-play off, matching the PLAYER_TYPE extra 3 sent
                                // in play intents.
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                isCacheSyncEnabled();

                                // The adapter is a PlaylistAdapter created by updateList, so it is
                                // repointed to the adopted object and rows reflect the service's
                                // current track.
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        }
                        else
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                        }
                        isCacheSyncEnabled();

                        // A requested track wins over startFromBeginning; both are cleared so
                        // updateList does not start playback a second time.
                        if (autoPlayTrack >= 0)
                        {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            startFromBeginning = false;
                            return;
                        }
                        if (startFromBeginning)
                        {
                            playTrack(0);
                            startFromBeginning = false;
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                    serviceBound = false;
                }
            };

    /**
     * Binding to AudioCacheService: on connect it selects the cache file and asks the service to
     * load this screen's cache data file.
     */
    private ServiceConnection cacheConnection = new
            ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service)
                {
                    audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheBound = true;

                    audioCacheService.selectCache("audio_cache.dat");
                    audioCacheService.requestLoad("Radio77511_cache.dat");
                    isCacheSyncEnabled();
                }

                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                    // Dropping serviceTask here leaves no listener pointing at the lost cache
                    // service.
                    cacheBound = false;
                    serviceTask = null;
                    isCacheSyncEnabled();
                }
            };

    // Blink current time to show still loading
    private Blinker progressBlinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Each run swaps the time view between VISIBLE and INVISIBLE; every place that stops
            // the blinker sets VISIBLE right after, so the time is never left hidden.
            if (currentTimeView != null)
            {
                int visibility;
                if (blinkVisible)
                {
                    visibility = View.VISIBLE;
                }
                else
                {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: it shows the position in the seek bar if one
     * exists and in the time text, and it reposts itself only while isPlaying is true, so pausing
     * or stopping ends the loop until updatePlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }
            // Looked up lazily because onStop clears the field, so it is found again after a
            // restart.
            if (seekBar == null)
            {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 means the player has none; the seek bar is then given -1, which
                // a SeekBar clamps to 0, and the time shows 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // Without a seek bar only the time text is updated, and the next poll is posted on
                // the time view instead.
                hasTimeDisplay();
                int position = audioService.getPosition();
                if (position != -1)
                {
                    String timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                }
                else
                {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu: the header is the track title, or a generic title when the row has no
     * item, and each entry's item id is the row position, which onContextItemSelected reads back
     * with getItemId; out-of-range positions or a missing playlist give an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // hasTelephony is false only on devices reporting no phone type, so the ringtone entry
            // is left off those devices.
            if (ringtoneAllowed && hasTelephony())  // Don't set ringtone on tablets
            {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Stores the request first, so that the permission dialog, the system prompt and
     * onRequestPermissionsResult can resume it; without WRITE_EXTERNAL_STORAGE it asks for the
     * permission, using the ringtone type as request code so that onRequestPermissionsResult can
     * map codes 1, 2 and 3 back to the sound type, and returns with the request still pending;
     * with the permission granted it starts the service at once and clears the request.
     */
    private void setAudioAsRingtone(int ringtoneType, int position)
    {
        pendingRingtoneType = ringtoneType;
        pendingItemId = position;

        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED)
        {
            // A rationale dialog comes first when Android says the user declined before; its OK
            // button issues the same system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio77511.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    // Any button other than OK, including the negative one, drops
                                    // the pending request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingRingtoneType = -1;
                                pendingItemId = -1;
                            }
                        });
                return;
            }
            else
            {
                // Show the system permission dialog.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
                return;
            }
        }

        // Request codes 1, 2 and 3 stand for ringtone, notification and alarm
        switch (ringtoneType)
        {
            case 1:
                startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Reached only once the permission is granted; a type outside 1 to 3 starts nothing but
        // still clears the request.
        pendingRingtoneType = -1;
        pendingItemId = -1;
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds, for example 24 * 60 * 60 * 1000 = 86,400,000 for one day; the outcome arrives
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77511.PlaylistManager.action.LOAD", null, this,
                Radio77511_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77511_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share okListener, which tells them apart by the which argument; cancelListener
     * covers dismissal by back or outside touch.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Ends a lookup: it clears the task and pending item at once, then posts the dialog work to
     * the handler so callers on other threads still touch dialogs on the main thread; the progress
     * dialog is removed, the dialog fields filled, the scroll reset to the top and the info dialog
     * shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Called by the track-info helpers Radio77511StreamInfoListener, Radio77511TrackInfoCallback and Radio77511BlankInfoRunnable
    static void onTrackInfoReady(Radio77511 r, AudioItem item, TrackInfo2 info)
    {
        r.showTrackInfo(item, info);
    }

    /**
     * Lets the helpers drop the lookup state without showing a dialog.
     */
    static void clearPendingTrack(Radio77511 r)
    {
        r.infoTask = null;
        r.pendingItem = null;
    }

    static void resetTrackInfoScroll(Radio77511 r)
    {
        r.trackInfoScrollY = 0;
    }

    /**
     * Lets the helpers rebuild the options menu.
     */
    static void refreshOptionsMenu(Radio77511 r)
    {
        r.supportInvalidateOptionsMenu();
    }

    /**
     * The identity check against TrackInfo2.empty() treats the empty result like null. A non-empty
     * description is appended to the title after a blank line, giving "Title", empty line,
     * "Description". Artist, album and year are always cleared, so those sections stay hidden in
     * the dialog.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info)
    {
        String shoutcast;
        if (info != null && info != TrackInfo2.empty())
        {
            String systemLineSeparator = System.getProperty("line.separator");
            // The part after the blank line is the stream's current song title: item "Jazz" with
            // song "Blue" gives "Jazz", empty line, "Blue"; an empty song title leaves the item
            // title alone.
            if (info.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + systemLineSeparator
                        + systemLineSeparator
                        + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // Five lines joined with the system line separator: online or offline, depending on
            // whether online is non-zero, then current and unique listeners, peak listeners,
            // maximum listeners and bitrate.
            shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + systemLineSeparator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + systemLineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + systemLineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + systemLineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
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
        // The description always comes from the playlist item, whatever the lookup returned.
        trackInfoDescription = item.description;
    }

    /**
     * Builds the share text. For example, title "Song", artist "A" and year "2001" give "Song (A,
     * 2001)". Remote items get their URL appended after a space, and an empty title falls back to
     * the URL alone. A non-empty result is wrapped in the listening_to string; an empty one stays
     * empty.
     */
    private String buildNowPlayingString(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Only the present fields are joined with ", ": artist "A" alone gives "Song
                    // (A)", and album "B" with year "2001" but no artist gives "Song (B, 2001)".
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Title is non-empty here, so a remote item always gives the title, a space and
                // the uri, for example "Song (A) " followed by the address.
                if (item.isRemote())
                {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                // With no title the uri alone is used, remote or not; with neither, the result
                // stays empty and the caller substitutes the app name.
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private boolean canWriteSettings()
    {
        // Android 6.0 (API 23) and later need the user to allow writing system settings; earlier
        // versions grant it with the install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Keeps the request pending while the user visits the system write-settings page for this
     * package; onActivityResult checks again and, if allowed, resumes through setAudioAsRingtone,
     * which still performs the storage permission check.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position)
    {
        pendingRingtoneType = ringtoneType;
        pendingItemId = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
                                startActivityForResult(intent, REQUEST_SETTINGS);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRingtoneType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Updates the activity list, then the service list (often the same object, after adoption),
     * and stores the mode's enum name so getPlaylistModeOrDefault can restore it with valueOf;
     * commit writes synchronously, and a null or empty toast text, as the options menu passes,
     * shows nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null)
        {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Sends the mode through the service's own setter, sets it on the activity list, and stores
     * its enum name in the audio preferences; a toast is shown only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Creates the Toast on first use and then only swaps its text, so a new message replaces the
     * one on screen.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The pause button shows only when the caller reports playing and the service is on this
     * playlist; otherwise the play button shows, so when both views exist exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlayingCurrentPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlayingCurrentPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the time view up lazily because the controls come from a ViewStub and the field is
     * empty until first use.
     */
    private void setCurrentTimeText(String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so the saved state and the stop
     * handling still see the latest text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid row item, and not a live
     * stream; a ringtone additionally needs telephony, while notification and alarm sounds do not;
     * the item, the playlist folder and the RingtoneManager type go to SetRingtoneService, and
     * every refusal becomes a long toast.
     */
    private void startSetRingtoneService(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    // Returns correct type description properly localized
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException, and every caller here passes one of the three.
        switch (ringtoneType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private boolean isNewHtml(String contentString)
    {
        // With lastBadHtml still null, any non-null uri counts as new; a null uri never does.
        return contentString != null && !contentString.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String path)
    {
        // False while the cache service is unbound or the path is empty; otherwise the cache
        // service maps the stored path to a file, which must exist on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Fixed feature answers for this screen: no seek bar, a time display, a now-playing text, no
     * cache sync.
     */
    private static boolean hasSeekBar()
    {
        return false;
    }

    private static boolean hasTimeDisplay()
    {
        return true;
    }

    private static boolean hasNowPlayingText()
    {
        return true;
    }

    private static boolean isCacheSyncEnabled()
    {
        return false;
    }

    /**
     * Always OFF, so lists delivered by the playlist manager start without repeat, and the repeat
     * indicator starts its cycle from OFF when the playlist holds no mode.
     */
    private static Playlist.RepeatMode getRepeatModeOrDefault()
    {
        return Playlist.RepeatMode.OFF;
    }

    private static String getEventName()
    {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; neither
     * branch changes the screen.
     */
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
     * Handles the manager's broadcasts: a loaded or expanded list replaces the activity playlist
     * and is handed to the service, a missing saved list triggers expansion, and an expansion
     * error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406724.Radio77511.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares against the old
                // list: true when the service has no list or was playing this one, which means the
                // new object must be handed to it.
                boolean recreateServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistModeOrDefault();
                // The list travels through the manager's static slot, not through the intent; a
                // null slot leaves the screen unchanged.
                Playlist loadedPlaylist = Radio77511_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The loaded list gets repeat OFF and the stored or current shuffle mode, so a
                    // reload keeps the user's shuffle setting.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateList();

                    // Writes the freshly loaded list back through the manager's SAVE action.
                    savePlaylist();

                    if (recreateServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    hasSeekBar();
                    hasTimeDisplay();
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (progressBlinker != null)
                        {
                            // Start blinking
                            progressBlinker.start();
                        }
                    }
                    isCacheSyncEnabled();
                }
            }
            else if ("net.mivorio.dev260045.app406724.Radio77511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list, or one too old, so the list is expanded from the resource arrays;
                // the manager answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app406724.Radio77511.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as for a loaded list; no save is started here because
                // expandPlaylist asked the manager to save after expanding, and the refresh
                // animation ends even when the slot is empty.
                boolean recreateServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistModeOrDefault();

                Playlist loadedPlaylist = Radio77511_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateList();
                    if (recreateServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheSyncEnabled();
                }

                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev260045.app406724.Radio77511.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app406724.Radio77511.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds a PlaylistStatus enum name, and valueOf throws on any
                // other text; only ERROR_EXPANDING has visible handling.
                String statusText = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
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
            isCacheSyncEnabled();
        }
    }

    /**
     * Applies the player's broadcasts to the controls; the early return keeps a service that plays
     * another list from changing this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts for service currently managing a different playlist
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra is an AudioService.PlayerState name; valueOf throws on null or
                // on an unknown name.
                String stateString = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateString))
                {
                    case Preparing:
                        // Preparing already counts as playing for the buttons, so pause appears
                        // while the stream buffers; blinking stops and the progress starts again
                        // at zero.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null)
                        {
                            // Stop blinking
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && currentTimeView != null)
                        {
                            // Stop blinking
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A null title or the no_track text is left as it is; any other title is
                        // blanked when playback stops.
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                        {
                        }
                        else
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        hasSeekBar();
                        hasTimeDisplay();
                        // updatePlaybackUi also posts progressUpdater, which restarts the
                        // once-a-second time updates stopped by an earlier pause or stop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null)
                        {
                            // Stop blinking
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                        {
                            // Paused leaves the time blinking until the next Preparing, Playing or
                            // Stopped broadcast stops it.
                            progressBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so per-row play indicators follow the
                // player; recyclerView is assumed set by onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position defaults to 0 when the extra is missing, which shows 0:00.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                }
                else
                {
                    hasTimeDisplay();
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    String timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                }
            }
            else if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                hasNowPlayingText();
                String text = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; a real text that arrives while the
                // service is stopped is blanked unless the title is null or already no_track,
                // matching the Stopped handling.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped)
                {
                    if (statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                    }
                    else
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action))
            {
                // Error messages replace the track title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, so the
     * service saves this exact object.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77511.PlaylistManager.action.SAVE", null, this,
                Radio77511_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77511_playlist.json");
        Radio77511_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // When this runs from the playlist receiver, playlist already refers to
                // loadedPlaylist, so the matches test compares the service list with the loaded
                // one.
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist))
                {
                    // A service list that is not the same list keeps playing untouched and is not
                    // replaced.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }
                    // The current track is carried over: the service list's own index is trusted
                    // only if its item equals the service's current item; otherwise the service
                    // item is searched in the loaded list, first as an item and then by uri, so a
                    // service at index 4 whose item now sits at 6 leaves the loaded list at index
                    // 6.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            currentTrackIndex = loadedPlaylist.indexOf(serviceItem);
                            if (currentTrackIndex == -1)
                            {
                                currentTrackIndex = loadedPlaylist.indexOf(serviceItem.uri);
                            }
                        }
                        else
                        {
                            currentTrackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentTrackIndex))
                    {
                        loadedPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The loaded list copies the service's player state, so the row indicators match
                // the player.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service has no list, which then receives the loaded one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Uses the first source that has a value: the stored preference, the activity playlist, the
     * service, then SEQUENTIAL; a stored name that is not a ShuffleMode makes valueOf throw, and
     * the playlist or service values are returned even if null.
     */
    private Playlist.ShuffleMode getPlaylistModeOrDefault()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        String storedMode = preferences != null ? preferences.getString(PREF_PLAYLIST_MODE, null) : null;
        if (storedMode != null)
        {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }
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
     * Creates the adapter on the first call and only swaps its list afterwards, scrolls back to
     * the row saved by savePlaybackState, and then starts any auto-play that still waits for both
     * the playlist and the service.
     */
    private void updateList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77511));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            final int index = preferences.getInt(PREF_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null)
        {
            // If playlist was just reloaded, we may need to start the current song
            if (autoPlayTrack >= 0)
            {
                boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||. This reads as isStopped() || (isPaused() &&
                // !alreadyPlaying): a paused service already on this list is left alone, but a
                // stopped one is always told to play.
                if (audioService.isStopped() || audioService.isPaused() && !alreadyPlaying)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending track or startFromBeginning there is nothing to start.
                if (!startFromBeginning)
                {
                    return;
                }
                boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !alreadyPlaying)
                {
                    playTrack(0);
                }
            }

            // Cleared once both the playlist and the service exist, whether or not a track was
            // started, so a later list update never replays track 0.
            startFromBeginning = false;
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // Mode preferences live in this named file and not in the activity's getPreferences file,
        // which holds scroll and playback state.
        return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state name and current index; nothing is saved before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_INDEX, index);

                    if (playlist != null)
                    {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // The guard most UI updates use: true only when both the service and the playlist exist
        // and isSamePlaylist says the service is on this list.
        return audioService != null
                && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Background pass over the playlist that brings each cache entry's pinned flag and state in
     * line with the files on disk and with the player, and returns a Boolean telling onPostExecute
     * whether rows need redrawing; owner must be set before execute, and its fields are read from
     * the worker thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio77511 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist ownerPlaylist = owner.playlist;
            boolean itemChanged = false;
            if (ownerPlaylist != null && owner.audioCacheService != null)
            {
                // Cache settings are read once per run, so a change during the pass takes effect
                // on the next run.
                boolean isCacheConnected = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null)
                {
                    boolean isPlayingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service is on another list, the empty item stands in for the
                    // current track, so isSameAs is false for every row.
                    AudioItem playItem = isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = owner.playlist.size();
                    itemChanged = false;
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isPlayingTrack = item.isSameAs(playItem);

                            if (owner.audioCacheService.isDownloaded(url))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                // A pinned entry is unpinned when caching is off or its file is
                                // gone; an unpinned DOWNLOADED entry is pinned when the file is
                                // there and caching is on, and otherwise reset to NONE; both cases
                                // count as a change.
                                if (cacheItem.pinned)
                                {
                                    if (!(isCacheConnected && owner.isCachedFileAvailable(cacheItem.path)))
                                    {
                                        owner.audioCacheService.setItemFlag(url, false);
                                        itemChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (isCacheConnected && owner.isCachedFileAvailable(cacheItem.path))
                                    {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only with auto-download on and
                                // only for downloadable items that are not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isPlayingTrack))
                                {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }

                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the row is
                            // left alone and no change is counted.
                            if (isPlayingThisPlaylist && isPlayingTrack)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                else
                                {
                                    // Not playing
                                    continue;
                                }
                                itemChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the pinned and downloaded reconciliation runs;
                    // entries in other states are skipped.
                    int size = owner.playlist.size();
                    itemChanged = false;
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (owner.audioCacheService.isDownloaded(url))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.pinned)
                                {
                                    if (isCacheConnected && owner.isCachedFileAvailable(cacheItem.path))
                                    {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (isCacheConnected && owner.isCachedFileAvailable(cacheItem.path))
                                    {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                itemChanged = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService service = owner.audioCacheService;
            }

            return new Boolean(itemChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Object object)
        {
            Boolean itemChanged = (Boolean) object;
            // A task cancelled in onStop, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && itemChanged && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, as on a Wi-Fi-only
        // tablet, counts as none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it leaves
     * refreshInProgress true so onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation()
    {
        boolean startRefresh;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startRefresh = false;
        }
        else
        {
            // Remember we need to refresh when the menu item is ready
            startRefresh = true;
        }
        refreshInProgress = startRefresh;
    }

    /**
     * Clears the pending flag even when there is no menu item, so a later menu build does not
     * start an animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    /**
     * Refreshes the controls only when the service plays this list: the title is taken from the
     * service only if the title view is not cached yet, which playTrack forces by clearing it,
     * then the time is set, the once-a-second updater is posted while playing, and the play and
     * pause buttons are switched.
     */
    private void updatePlaybackUi()
    {
        if (audioService == null || !isPlayingCurrentPlaylist())
        {
            return;
        }
        if (audioService.hasTrack())
        {
            if (trackTitleView == null)
            {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            String positionString;
            if (position != -1)
            {
                positionString = TimeFormatter.format(position);
            }
            else
            {
                positionString = "0:00";
            }
            setCurrentTimeText(positionString);

            if (audioService.isPlaying() && currentTimeView != null)
            {
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Puts an empty playlist shell, with path, shuffle mode, repeat OFF and the class name as id,
     * into the manager's static slot and sends the resource array ids so the manager fills and
     * saves it; the result comes back as PLAYLIST_EXPANDED and the refresh animation runs until
     * then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77511.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio77511_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio77511/radio_playlist_406724_260045_77511";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistModeOrDefault();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio77511_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77511_track_files);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77511_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77511_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77511_track_types);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77511_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Marks the row current, and when the adapter has an item there and the service exists, hands
     * the list to the service and sends a play intent with the index; recyclerView must be set,
     * and an index with no adapter item does nothing beyond the index change.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi read the new track's text.
            trackTitleView = null;      // Track is changing
            // When not bound yet, the play intent also serves as the bind intent and the UI is
            // refreshed from onServiceConnected instead.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in onCreateItemContextMenu; -1 marks an item that
        // did not come from a row menu.
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId)
        {
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem selectionItem = playlist.getItem(position);
                    if (selectionItem != null)
                    {
                        // Storing pendingItem before showDialog matters because onPrepareDialog of
                        // the progress dialog reads it to choose and start the lookup.
                        selectionItem.type.isLiveStream();
                        this.pendingItem = selectionItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            case MENU_GROUP_RINGTONE:
                if (ringtoneAllowed)
                {
                    // Types 1, 2 and 3 stand for ringtone, notification and alarm; without
                    // write-settings access the request waits for the settings screen and resumes
                    // from onActivityResult.
                    if (canWriteSettings())
                    {
                        setAudioAsRingtone(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setAudioAsRingtone(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setAudioAsRingtone(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem selectionItem = playlist.getItem(position);
                        if (selectionItem != null)
                        {
                            String message = buildNowPlayingString(selectionItem);
                            // An item with neither title nor uri still shares "listening to" with
                            // the app name.
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to, AppColors.getAppName(this, fallbackIcon));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case MENU_GROUP_START_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem selectionItem = playlist.getItem(position);

                    if (selectionItem != null && selectionItem.isDownloadable() && !selectionItem.type.isLiveStream())
                    {
                        // The play and load PendingIntents get distinct request codes from
                        // RequestCodes.next(), because PendingIntents that differ only in extras
                        // would otherwise be treated as one.
                        int requestCode = RequestCodes.next();

                        Playlist selectionPlaylist = playlist;
                        String title = selectionItem.title;

                        // Intent the cache service fires after the download: it plays this row
                        // with player type 3 and carries the playlist id, the manager's action
                        // prefix, the title if any, and a pending LOAD intent so the player can
                        // rebuild the list.
                        Intent playIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                        if (selectionPlaylist != null)
                        {
                            playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", selectionPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77511_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio77511_PlaylistManager.createLoadIntent(this, "Radio77511_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent resultIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (resultIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                // A bound cache service takes the request directly; otherwise the
                                // DOWNLOAD action carries the uri, auto-play and the play intent.
                                audioCacheService.download(selectionItem.uri, false, true, resultIntent);
                            }
                            else
                            {
                                // Auto-play will notify success or failure
                                Intent intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", selectionItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", resultIntent);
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
                break;

            case MENU_GROUP_SAVE_DOWNLOADED_FILE:
                if (playlist != null)
                {
                    AudioItem selectionItem = playlist.getItem(position);
                    if (selectionItem != null && selectionItem.isDownloadable() && !selectionItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(selectionItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", selectionItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling works only through a bound cache service; with no binding nothing is
                // sent.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selectionItem = playlist.getItem(position);
                    if (selectionItem != null)
                    {
                        audioCacheService.cancelDownload(selectionItem.uri);
                    }
                }
                break;

            case MENU_GROUP_PLAY:
            case MENU_GROUP_SELECT:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the row is the current track of the list the
                // service plays; any other row is ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case MENU_GROUP_RESTART_TRACK:
            {
                boolean restart = false;
                if (audioService != null && playlist != null)
                {
                    // The current track on the service's list is reset in the player and its
                    // cached progress zeroed; any other row only has its cached progress zeroed,
                    // which needs the cache binding; rows are redrawn only when something was
                    // reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        restart = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        restart = true;
                    }
                    if (restart)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_DELETE_DOWNLOADED_FILE:
                if (playlist != null)
                {
                    AudioItem selectionItem = playlist.getItem(position);
                    if (selectionItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFile(selectionItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", selectionItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every recognised group reports the item as handled, even when its checks skipped the
        // action.
        return true;
    }

    /**
     * Binds the player with a START action unless a binding exists or is under way, binds the
     * cache service, registers the three local receivers and refreshes the controls;
     * broadcastManager must already be set by onCreate.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app406724.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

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

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406724.Radio77511.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.Radio77511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.Radio77511.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.Radio77511.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.Radio77511.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // A list the manager is already saving or expanding is left to the manager.
        if (playlistExpandable && !Radio77511_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            // Cancelling here keeps onPostExecute from touching the list after the activity stops.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a binding that has not connected yet; both flags are cleared so
        // onStart binds afresh.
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

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Runs on every pause, so the scroll row is stored before the activity may be stopped or
        // destroyed.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On return to an expandable list the saved state decides the action: an EXPANDED status
        // is expanded again, and a SAVED list is reloaded with a one-day maximum age.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio77511_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the info lookup keeps its callback from showing a dialog on a destroyed
        // activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A running lookup is saved so onCreate marks track info as being restored and the
        // progress dialog's prepare step starts the lookup again.
        if (pendingItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int actionColor)
    {
        // -1 means no swatch colour, which keeps the current background of the controls.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColor(actionColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen is handled here; the request resumes only when both
        // pending values were kept, and lack of access drops it.
        if (requestCode == REQUEST_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingItemId != -1)
                {
                    setAudioAsRingtone(pendingRingtoneType, pendingItemId);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1, 2 and 3 come from setAudioAsRingtone; a grant starts the matching sound type
        // for the stored row, a denial does nothing.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, including codes passed on to the
        // superclass.
        pendingRingtoneType = -1;
        pendingItemId = -1;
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
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio77511_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: onCreateDialog runs once per id until removeDialog, while
        // onPrepareDialog runs on every showDialog.
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState need it after the dialog is built.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton)
                            {
                                // OK and cancel both clear showingTrackInfo, so a later rotation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog so the next showDialog builds
                // a fresh one; with no task running, the cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Prepare a Track Info dialog.
     *
     * @param id     The id passed to onCreateDialog()
     * @param dialog The dialog, as created by onCreateDialog()
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is true; each section shows its heading,
                // divider and text when it has text and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;
                    View view;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                        else
                        {
                            textView.setText(trackInfoTitle);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout; it uses the value
                            // restored from the bundle, or 0 after a new lookup.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                final Runnable scroller = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                                scrollView.post(scroller);
                            }
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // A stream is queried only if its URL differs from lastBadHtml. Otherwise empty info
            // is shown at once with TrackInfo2.empty().
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                // Runs on every show, including the one the framework replays after a rotation, so
                // the lookup for pendingItem starts again there.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;
                            MetadataTask.ResultListener listener = new Radio77511StreamInfoListener(this, item);
                            MetadataTask task = new MetadataTask(listener);
                            infoTask = task;
                            task.execute(new String[] { item.uri });
                            return;
                        }
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }

                    pendingItem = item;
                    TrackInfoCallback listener = new Radio77511TrackInfoCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try
                        {
                            // Asset paths are the playlist folder, a slash and the item uri, for
                            // example folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or
                            // empty folder leaves the uri alone.
                            String metadataUrl = item.uri;
                            String path = playlist != null ? playlist.folder : null;
                            String assetPath = path != null && !"".equals(path) ? path + "/" + metadataUrl : metadataUrl;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            return;
                        }
                        catch (IOException ex)
                        {
                            // An asset that cannot be opened still closes the progress dialog with
                            // blank info, posted through the handler.
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Radio77511BlankInfoRunnable(this, item));
                            }
                            return;
                        }
                    }
                    // Non-asset files that are not live streams are read by StreamInfoTask from
                    // their uri.
                    StreamInfoTask task = new StreamInfoTask(listener);
                    infoTask = task;
                    task.execute(new String[] { item.uri });
                    return;
                }
                // Reached only when no pendingItem exists; the error toast is posted through the
                // handler.
                if (handler != null)
                {
                    handler.post(new Radio77511ErrorToastRunnable(this));
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            // Sharing prefers the service's now-playing text, ignoring the no_track placeholder,
            // and adds a remote item's uri after a space; with no service track it falls back to
            // the playlist's current item, and when all are empty it shares the app name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingString(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppColors.getAppName(this, fallbackIcon));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // The shuffle items set the mode but report unhandled, so the superclass also sees the
            // selection and its answer is returned.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat items need a playlist; without one the selection goes to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The scroll row is saved before the list is rebuilt, so updateList can restore it
            // after the expansion.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
                break;
        }
        // Anything not handled here goes to the superclass, and its true result is passed on.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
        }
        return handled;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced onto the toolbar when the share menu is visible and is removed
        // otherwise.
        if (shareMenuVisible)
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

        // The refresh item is kept only while needRefreshAction is set; a start that was waiting
        // for this item runs now, which also clears refreshInProgress.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass gets the inflater and menu with false as its third argument, and its
        // result is returned.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // The play button resumes the playlist's current index, or index 0 without
                        // a playlist, and names player type 3 in the intent as well.
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // On the service's list, skip commands go to the service; otherwise only the
                    // playlist's current index moves and rows are redrawn, without starting
                    // playback.
                    if (isPlayingCurrentPlaylist())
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
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as on, so the tap switches it to
                    // SEQUENTIAL.
                    Playlist.ShuffleMode mode = getPlaylistModeOrDefault();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                    // toasting each new mode; with no mode on the playlist the cycle starts from
                    // OFF.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatModeOrDefault();
                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;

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
     * -1 means no action colour was supplied, so the toolbar theme's text colour is used; if the
     * theme attribute is missing, themeColor keeps its previous value.
     */
    private void applyThemeColor(int actionColor)
    {
        if (actionColor == -1)
        {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                actionColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                themeColor = actionColor;
            }
        }
        else
        {
            themeColor = actionColor;
        }
        toolbarColor = themeColor;
        // toolbarColor is the theme's tint of themeColor, or themeColor itself without a toolbar
        // theme.
        int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            toolbarColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), themeColor);
        }

        // Icons are tinted with SRC_IN so only their shapes take themeColor; the title and time
        // text get it as text colour.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
        {
            playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null)
        {
            trackTitleTextView.setTextColor(themeColor);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null)
        {
            timeTextView.setTextColor(themeColor);
        }

        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null)
        {
            stopImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // Must come before onStart, which registers the receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77511_activity_title);

        // The controls are inflated from radio_controls into the music_controls stub; NO_ID lets
        // the inflated view keep the id from its own layout, and a failed inflation hides the
        // stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View mainView = stub.inflate();
            if (mainView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop get this activity as click listener here.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Many methods use recyclerView without a null check, so the layout must provide this
        // view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackIcon == -1)
        {
            fallbackIcon = AppColors.getThemeId(this);
        }

        boolean restoringTrackInfo;
        if (bundle != null)
        {
            restoringTrackInfo = bundle.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString(LAST_BAD7_HTML);
            pendingItem = (AudioItem) bundle.getParcelable(GETTING_TRACK_INFO);
            // A lookup still in progress counts as restoring track info, so the cached playlist is
            // loaded with a zero maximum age below.
            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshInProgress = bundle.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = bundle.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // Auto-play is taken only on a fresh start, so rotation does not restart a track.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        startFromBeginning = false;

        // When the manager is idle, an expandable list is loaded through it, and any other list is
        // built at once from the resource arrays and shown; when it is already busy, the activity
        // waits for its broadcast, recomputes the flags on a fresh start and shows the refresh
        // animation if it is expanding.
        if (!Radio77511_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio77511_track_types,
                    R.array.Radio77511_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Load the cached playlist unless it is older than a day
                long expiryMillis = (!showingTrackInfo && !restoringTrackInfo) ? 24 * 60 * 60 * 1000L : 0L; // 24 hr
                // expiryMillis is zero while the track-info dialog is shown or being restored.
                startPlaylistLoad(expiryMillis);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio77511/radio_playlist_406724_260045_77511";
                builder = builder.withResources(this,
                        R.array.Radio77511_track_files,
                        R.array.Radio77511_track_titles,
                        R.array.Radio77511_track_descriptions,
                        R.array.Radio77511_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistModeOrDefault();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                updateList();
            }
        }
        else
        {
            if (bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio77511_track_types,
                        R.array.Radio77511_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio77511_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // The rotation is stored in displayRotation once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Applies the theme colours right away, before any toolbar swatch arrives.
        applyThemeColor(-1);
    }
}
