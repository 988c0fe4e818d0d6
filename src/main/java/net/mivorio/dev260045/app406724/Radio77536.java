/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. The playlist is
 * either built directly from resource arrays or obtained from Radio77536_PlaylistManager, which
 * loads, expands and saves it; the result comes back as a local broadcast and is read from the
 * manager's static current-playlist slot. Player broadcasts update the title, elapsed time, seek
 * bar and play/pause buttons, but only while the service plays this screen's playlist. Context
 * menu groups lead to setting sounds (through write-settings and storage permission steps),
 * sharing, a track-info dialog and cache actions. Services and receivers set up in onStart are
 * released in onStop, and the list position is stored on every pause.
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener. Row taps end in onItemClick, and long-press menus are built by
 * onCreateItemContextMenu and handled by group id in onContextItemSelected.
 */
public class Radio77536 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Registered with the LocalBroadcastManager in onStart and removed in onStop, so it only sees
     * broadcasts while the activity is started. Every broadcast is dropped unless
     * isPlayingThisPlaylist is true, so playback of another playlist never moves this screen's
     * title, time, seek bar or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if (ACTION_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state extra must hold the exact name of a PlayerState constant; Enum.valueOf
                // throws on a null or unknown name, so sender and enum have to stay in step.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // seekBar is looked up again here because onStop sets it to null; if the
                        // layout has no seek bar it stays null and only the time text is reset.
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinkHelper != null) {
                            if (timeView != null) {
                                blinkHelper.start();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked only when it shows real track text; a null title or
                        // the no_track message is left as it is.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button early and resets the position display to
                    // 0:00 while the new track buffers, taking the title from the service's
                    // now-playing text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkHelper != null) {
                            if (timeView != null) {
                                blinkHelper.start();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // refreshPlaybackUi writes the current position and, while the service reports
                    // playing, posts progressUpdater so the time keeps advancing once a second.
                    case Playing:
                        refreshPlaybackUi();
                        updateControls(true);
                        if (blinkHelper != null) {
                            if (timeView != null) {
                                blinkHelper.start();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused stops the blinker but sets no visibility, so the time label stays in
                    // whichever phase the last toggle left it.
                    case Paused:
                        updateControls(false);
                        if (blinkHelper != null) {
                            blinkHelper.stop();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, whichever case ran, so per-row play
                // state in the adapter follows the service; recyclerView is set in onCreate before
                // any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(newPosition);
                    String text = TimeFormatter.format(newPosition);
                    setTimeText(text);
                } else {
                    int newPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    String text = TimeFormatter.format(newPosition);
                    setTimeText(text);
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Worked cases: a null or empty text becomes the no_track string; a non-empty text
                // arriving while the service is Stopped and the title holds something other than
                // no_track becomes "", so a stopped player does not put a track title back; any
                // other text is shown as sent.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if (!ACTION_TRACK_CHANGED.equals(action) && ACTION_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!ACTION_RINGTONE_SET.equals(action)) {
                ACTION_RINGTONE_ERROR.equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the outcome of the load, expand and save requests sent to
     * Radio77536_PlaylistManager. The resulting playlist is not carried in the broadcast; it is
     * read from the manager's static getCurrentPlaylist slot, which savePlaylist and
     * expandPlaylist fill before starting the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the one this screen showed until now; it is also true when the service
                // holds no playlist at all, so a first load is handed straight to the player.
                boolean playerMatchesLoadedList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF on every load, while shuffle is read through
                // getPlaybackMode from the outgoing playlist (or the service), so a shuffle choice
                // survives a reload and a repeat choice does not.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist temp = Radio77536_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlayerPlaylist runs before setupAdapter so the index taken from the
                    // player is in place when the rows bind; savePlaylist then writes the merged
                    // list back through the manager.
                    syncPlayerPlaylist(playlist);
                    setupAdapter();
                    savePlaylist();
                    // When the player was on this screen's list, or on none, it is handed the new
                    // object directly whatever syncPlayerPlaylist decided; player type 3 is the
                    // value every hand-off in this class sets.
                    if (playerMatchesLoadedList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // After the refresh, a paused player of this list keeps the blinker stopped,
                    // as the Paused broadcast case does.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.stop();
                            }
                        }
                    }
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved playlist came back, so the list is rebuilt from the resource
                // arrays; the answer arrives as PLAYLIST_EXPANDED or a playlist error.
                expandPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // Same hand-over as the loaded case but without savePlaylist, since the expand
                // request already sets EXTRA_SAVE_AFTER_EXPANDING.
                boolean playerMatchesLoadedList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist temp = Radio77536_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerPlaylist(playlist);
                    setupAdapter();
                    if (playerMatchesLoadedList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager had no playlist, so the refresh action view is
                // collapsed once expansion ends either way.
                startRefreshSpinner();
            } else if (ACTION_PLAYLIST_SAVED.equals(action)) {
            } else if (ACTION_PLAYLIST_ERROR.equals(action)) {
                // Only ERROR_EXPANDING has an effect, collapsing the refresh view as a finished
                // expand would; load and save errors leave the screen as it is. A missing status
                // extra is ignored, while an unknown name makes valueOf throw.
                String stateName = intent.getStringExtra(EXTRA_STATUS);
                if (stateName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            startRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * -1 means not resolved yet; onCreate fills it from AppColors once, and the share text later
     * uses it to look up the app name.
     */
    int themeId = -1;
    /**
     * Contents of the track-info dialog: showTrackInfo fills them, onPrepareDialog renders them,
     * and onSaveInstanceState and onCreate carry them across recreation. A null or empty value
     * hides that section's heading, line and text.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with a live stream's uri by isNewHtml; when equal, the loading dialog skips the
     * metadata fetch and shows empty info at once. It is saved and restored with the instance
     * state.
     */
    volatile String lastBadHtml;
    /**
     * Item whose track info is being fetched; set from the context menu, read by onPrepareDialog
     * to start the fetch, and parcelled into the saved state so a recreated activity treats the
     * fetch as pending.
     */
    AudioItem pendingItem;
    /**
     * Task currently fetching track info; cancelled when the loading dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask fetchTask;
    /**
     * Whether the track resource arrays need expansion by the playlist manager, as judged by
     * Playlist.isExpandable; it picks the load path in onCreate, makes onStop save the list and
     * makes onRestart reload it.
     */
    private boolean playlistExpandable;
    /**
     * Hold a ringtone request (a REQUEST_ code and a row index) across the rationale dialog, the
     * system permission prompt and the write-settings screen; -1 means nothing is pending, and the
     * two are set and reset together.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; values are read back under the same
     * constants, so renaming a key on one side alone loses that piece of state.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Path given to every playlist expander built here; PLAYLIST_FILENAME is the file name sent
     * with each load, save and expand request.
     */
    private static final String PLAYLIST_KEY = "Radio77536/radio_playlist_406724_260045_77536";
    private static final String PLAYLIST_FILENAME = "Radio77536_playlist.json";
    /**
     * cacheConnection selects the shared cache file first and then asks for this screen's own
     * cache file to be loaded, in that order.
     */
    private static final String SHARED_AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String AUDIO_CACHE_FILENAME = "Radio77536_cache.dat";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Actions and extras for the playlist manager service; intents are matched on these exact
     * strings, so they must equal the ones the manager reads.
     */
    private static final String ACTION_PLAYLIST_LOAD = "net.mivorio.dev260045.app406724.Radio77536.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_SAVE = "net.mivorio.dev260045.app406724.Radio77536.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_EXPAND = "net.mivorio.dev260045.app406724.Radio77536.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS";

    /**
     * Actions and extras exchanged with the audio and ringtone services, plus the broadcast
     * actions that onStart registers filters for.
     */
    private static final String ACTION_AUDIO_START = "net.mivorio.dev260045.app406724.audio.action.START";
    private static final String ACTION_AUDIO_PLAY = "net.mivorio.dev260045.app406724.audio.action.PLAY";
    private static final String ACTION_ERROR = "net.mivorio.dev260045.app406724.broadcast.ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE";
    private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev260045.app406724.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "net.mivorio.dev260045.app406724.extra.SEEK_POSITION";
    private static final String EXTRA_STATE = "net.mivorio.dev260045.app406724.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev260045.app406724.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406724.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "net.mivorio.dev260045.app406724.extra.TITLE";
    private static final String ACTION_STATE_CHANGED = "net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED";
    private static final String ACTION_RINGTONE_SET = "net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "net.mivorio.dev260045.app406724.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Broadcasts from the playlist manager, all routed to PlaylistManagerReceiver.
     */
    private static final String ACTION_PLAYLIST_ERROR = "net.mivorio.dev260045.app406724.Radio77536.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev260045.app406724.Radio77536.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app406724.Radio77536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev260045.app406724.Radio77536.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app406724.Radio77536.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Keys in the getPrefs file under which setPlaybackMode and setRepeatMode store the enum
     * names.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms; the cache age passed on a normal start and
     * on restart.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;

    /**
     * Each request code equals the matching permission request code (1, 2, 3) because
     * setRingtoneWithPermission passes its code straight to requestPermissions;
     * onRequestPermissionsResult maps it back, so a notification request (2) returns as 2 and sets
     * TYPE_NOTIFICATION.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;

    /**
     * Result code for the write-settings screen, distinct from 1 to 3 so onActivityResult can tell
     * it apart.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Gate both which context-menu entries are added and whether their group is acted on; with
     * these starting values only share (besides track info) appears.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Alpha 0xDF is 223 of 255, about 87%; applyThemeColors replaces the value when a theme color
     * is found.
     */
    private int textColor = 0xDFFFFFFF; // 87% white
    private int tintColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists; compared with the
     * no_track string and restored after recreation.
     */
    private String statusText;

    private boolean retainingInstance;
    /**
     * One Toast is reused so a new message replaces the visible one instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Null until the options menu is built with a refresh entry, or when needRefresh removed it;
     * the spinner methods then record the request in refreshSpinning instead.
     */
    private MenuItem refreshItem;
    /**
     * Inflated track-info layout, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll position.
     */
    private View view;

    /**
     * bindRequested is set as soon as bindService is called, before onServiceConnected sets
     * serviceBound, so onStart and playTrack do not bind twice; onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * autoPlayTrack comes from the launch intent's "AutoPlayTrack" extra, -1 for none, and is
     * consumed by whichever of setupAdapter or onServiceConnected first has both a playlist and
     * the service; autoPlayPending asks for track 0 the same way.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    private Playlist playlist;
    /**
     * needRefresh keeps the refresh entry in the options menu; refreshSpinning records a request
     * to expand its action view that came before the item existed.
     */
    private boolean needRefresh;
    private boolean refreshSpinning;
    /**
     * Taken from the service binder on connection; onStop leaves it set and onDestroy clears it.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheListener loader;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there, where
     * dialogs are shown.
     */
    private final Handler handler = new Handler();
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistCacheTask playlistTask;

    /**
     * Views are looked up lazily and cached; onStop drops titleView and seekBar so they are found
     * again after a restart, and playTrack drops titleView so the next refreshPlaybackUi writes
     * the new track's title.
     */
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Phase of the blinking time label: each Blinker run shows the label when this is true, hides
     * it when false, then flips it, so runs alternate.
     */
    private boolean titleVisible = false;

    // Toggles the elapsed time label on each tick
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Position poller: reads the service's position (-1 meaning none), updates seek bar and time
     * text, and posts itself again after 1000 ms only while the service reports playing, so
     * polling ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    seekBar = ((SeekBar) findViewById(R.id.seekbar));
                }
                if (seekBar != null) {
                    int newPosition = audioService.getPosition();
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        String text = TimeFormatter.format(newPosition);
                        setTimeText(text);
                    } else {
                        // A -1 position still goes to setProgress, which ProgressBar clamps to its
                        // minimum, while the text shows 0:00.
                        seekBar.setProgress(newPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar the same poll runs on the time label alone and
                    // reschedules through that view.
                    int newPosition = audioService.getPosition();
                    if (newPosition != -1) {
                        String text = TimeFormatter.format(newPosition);
                        setTimeText(text);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private int rotation = -1;

    /**
     * Lower-cases "Radio" and appends the suffix, giving "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True only for a non-null string different from lastBadHtml; null input gives false.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }
    /**
     * Before Android 6.0 there is no runtime write-settings check, so it reports true; from 6.0 on
     * it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canSet = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSet = Settings.System.canWrite(this);
        }
        return canSet;
    }
    /**
     * Reports telephony unless the phone type is NONE; a missing TelephonyManager also counts as
     * having telephony. Used to refuse a ringtone and to omit the ringtone menu entry on
     * phone-less devices.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyService != null) {
            if (telephonyService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Syncs the controls with the service only while it plays this screen's playlist. The title is
     * written only when titleView is null, after onStop or playTrack cleared it; otherwise titles
     * arrive by broadcast. A -1 position shows 0:00, and the poller is posted only while playing
     * and the time view exists.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int newPosition = audioService.getPosition();
                if (newPosition != -1) {
                    String text = TimeFormatter.format(newPosition);
                    setTimeText(text);
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && (timeView != null)) {
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * The manager receives only the file name; the list itself travels through the static
     * setCurrentPlaylist, which must be filled before the service starts, since the manager reads
     * that slot.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Radio77536_PlaylistManager.class);
        saveIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Radio77536_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager with an empty-shell playlist carrying the path, load mode, current shuffle
     * mode, repeat OFF and the class name as id, and sends the four resource array ids as extras;
     * unlike onCreate, the expander gets no resources itself. The save-after-expanding flag asks
     * for a save when done.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Radio77536_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_KEY;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio77536_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra(EXTRA_FILES_RES_ID, R.array.Radio77536_track_files);
        expandIntent.putExtra(EXTRA_TITLES_RES_ID, R.array.Radio77536_track_titles);
        expandIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio77536_track_descriptions);
        expandIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Radio77536_track_types);
        expandIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        expandIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expandIntent);
        // Expands the refresh action view while expansion runs; PlaylistManagerReceiver collapses
        // it again when the answer comes.
        stopRefreshSpinner();
    }

    /**
     * With the menu item present it expands the item's action view and clears the pending flag;
     * without it, refreshSpinning is set so onCreateOptionsMenu can apply the request once the
     * item exists.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the refresh action view if present and drops any pending request, so a menu built
     * later starts collapsed.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    // Carries the player's current track and state over to a freshly loaded playlist
    private void syncPlayerPlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new list; a service with no playlist simply
        // receives the new one below.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.prepare();
                // When the player's list matches the playlist field, the index search is skipped;
                // otherwise the player must hold the same playlist as the new one, or the method
                // returns and the player keeps its own list.
                if (!playerPlaylist.matches((Object) playlist)) {
                    if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The player's index is kept if that slot still holds the service's current
                    // item; otherwise the item is searched in the new list, first as an item, then
                    // by uri. Example: player at 4, but the playing track now sits at 2 in the
                    // reloaded list, so indexOf gives 2; no current item gives -1.
                    int trackIndex = playerPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(playerPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            trackIndex = newPlaylist.indexOf(current);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index not valid in the new list, such as -1, is not applied, so the new
                    // list keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's state so a later savePlaylistState stores what the player
                // is actually doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Maps a RingtoneManager type to its user-facing name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Storage-permission step of setting a sound. The request is stored first because the dialog
     * buttons and onRequestPermissionsResult read it from the fields. When a rationale is due, a
     * confirm dialog comes first and OK requests the permission with pendingRequestCode; otherwise
     * the system prompt is shown directly. Both paths return and finish in
     * onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int requestId, int index) {
        pendingRequestCode = requestId;
        pendingRequestIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio77536.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
            return;
        }
        // Permission already held: the REQUEST_ code picks the ringtone type, then the pending
        // request is cleared; an unknown code sets nothing but is cleared as well.
        switch (requestId) {
            case REQUEST_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Takes the shuffle mode from the first available source: this screen's playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * Applies the repeat mode to the service and this screen's playlist, then stores its name
     * under PREF_REPEAT_MODE with commit, which writes synchronously. A null or empty message
     * shows no toast, which is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        AudioService player = audioService;
        if (player != null) {
            player.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    /**
     * Sets shuffle on this screen's playlist and directly on the player's playlist object, without
     * a service setter as repeat uses, then stores the name under PREF_PLAYLIST_MODE.
     */
    private void setPlaybackMode(Playlist.ShuffleMode shuffleMode, String message) {
        AudioService player = audioService;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (player != null) {
            Playlist playerPlaylist = player.getPlaylist();
            if (playerPlaylist != null) {
                playerPlaylist.shuffleMode = shuffleMode;
            }
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Stores the first completely visible row in the activity's own preferences under "listIndex"
     * (0 when none is fully visible, which returns -1), plus the playlist's player state name and
     * current index; setupAdapter scrolls back to listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A color of -1 means derive the text color from the toolbar theme attribute; if that
     * attribute is missing, textColor keeps its earlier value, initially the 87% white. tintColor
     * is derived from textColor, but only textColor is applied to the play, pause and stop icons
     * and the two text views.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        tintColor = textColor;
        int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeAttr), textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Last step of setting a sound; checks in order that external storage is mounted, a playlist
     * exists, the index is valid, the item is not a live stream and, for TYPE_RINGTONE only, that
     * the device has telephony. Each failure shows a long toast; otherwise SetRingtoneService is
     * started with the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        String sdcardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(EXTRA_AUDIO_ITEM, item);
                            intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                            intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
                            startService(intent);

                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the index on the playlist first, so the list handed to the service already points at
     * the chosen row. Playback starts only when the adapter has an item at that index and the
     * service is connected; otherwise only the index moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            String targetAction = audioService.getPlayAction();
            Intent intent = new Intent(targetAction, null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Dropping titleView makes the following refreshPlaybackUi, now or after the bind,
            // find the view again and write the new now-playing title.
            titleView = null;
            // Not yet bound: binds with the same play intent, and onServiceConnected refreshes the
            // controls once the service arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * A fixed named preferences file for shuffle and repeat modes, separate from the
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        String prefsName = "net.mivorio.dev260045.app406724.AudioActivity";
        return getSharedPreferences(prefsName, MODE_PRIVATE);
    }

    /**
     * Builds share text from item fields. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; with only album "B" it gives "Song (B)"; a remote item then gets a
     * space and its uri. Without a title the uri alone is used, and with neither the text is
     * empty.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                text = title;
            } else {
                String filename = audioItem.uri;
                if ((filename != null) && (filename.length() > 0)) {
                    text = audioItem.uri;
                }
            }
        }
        // The result is wrapped in the listening_to format string; an empty text stays empty.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Finds the time label on first use; without one the text is dropped.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = ((TextView) findViewById(R.id.time_current));
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the no_track
     * comparisons follow the last requested title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = ((TextView) findViewById(R.id.track_title));
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The flag is forced false unless the service plays this screen's list, so another list's
     * playback shows the play button here. Play and pause are set to opposite visibilities, so
     * exactly one shows when both views exist.
     */
    private void updateControls(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME with the given maximum age; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxCacheAgeMillisecs) {
        Intent loadIntent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Radio77536_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxCacheAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * False whenever the service or playlist is missing; otherwise identity is decided by
     * Playlist.isSamePlaylist against the service's list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * First step when the app may not change system settings; callers pass a REQUEST_ code, stored
     * as pendingRequestCode. OK opens the system write-settings screen for this package, whose
     * return arrives in onActivityResult under REQUEST_WRITE_SETTINGS and resumes with the storage
     * step. Cancel, back or dismissal clear the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingRequestCode = ringtoneType;
        pendingRequestIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers dismissal by back press or outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Clears the fetch state, then posts the dialog work to the main-thread handler whichever
     * thread delivered the result. Info that is not the TrackInfo2.empty() instance yields a title
     * with the song title two line breaks below the item title, and a stream status block:
     * on/offline, current and unique listeners, peak, max and bitrate. Artist, album and year are
     * blanked, so those sections hide.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo2) {
        fetchTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    if ((trackInfo2 != null) && (trackInfo2 != TrackInfo2.empty())) {
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = trackInfo2.getSongTitle().length() > 0 ? item.title + eol + eol + trackInfo2.getSongTitle()
                                : item.title;
                        trackInfoShoutcast = getString(trackInfo2.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + eol + getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo2.currentListeners), Integer.valueOf(trackInfo2.uniqueListeners))
                                + eol + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo2.peakListeners))
                                + eol + getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo2.maxListeners))
                                + eol + getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo2.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Called by the track-info helpers MetadataResultListener2, TrackInfoLoadedCallback5 and
    // EmptyTrackInfoRunnable
    static void onTrackInfoReady(Radio77536 r, AudioItem item, TrackInfo2 info) {
        r.showTrackInfo(item, info);
    }

    /**
     * Drops the pending fetch without showing any dialog.
     */
    static void clearPendingTrack(Radio77536 r) {
        r.fetchTask = null;
        r.pendingItem = null;
    }

    static void resetTrackInfoScroll(Radio77536 r) {
        r.trackInfoScrollY = 0;
    }

    static void refreshOptionsMenu(Radio77536 r) {
        r.supportInvalidateOptionsMenu();
    }

    /**
     * Binds the playlist: creates the adapter on the first call and later only swaps its playlist,
     * then scrolls to the saved "listIndex". Auto-play waits until both playlist and service
     * exist; an explicit track beats the first-track request, and playback starts only when the
     * service is stopped or paused on another playlist, so ongoing playback of this list is not
     * restarted.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77536));
        } else {
            PlaylistAdapter customAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (customAdapter != null) {
                customAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track is consumed even when nothing was started.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // No auto-play was requested; returning here skips the reset of autoPlayPending,
                // which is already false.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * On connect, keeps the service, refreshes the controls and stops the blinker if this list is
     * paused. A service with no or an empty playlist receives this one; a service already on the
     * same playlist lends its own object, which replaces this screen's so index and state are
     * shared. A requested auto-play then runs without the player-state check that setupAdapter
     * applies.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (blinkHelper != null) {
                    blinkHelper.stop();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist playerPlaylist = audioService.getPlaylist();
                if ((playerPlaylist == null) || (playerPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(playerPlaylist)) {
                    playlist = playerPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter customAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (customAdapter != null) {
                        customAdapter.setPlaylist(playerPlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * On connect, keeps the cache service so context-menu downloads, cancels and deletes go
     * through it directly instead of start intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectCache(SHARED_AUDIO_CACHE_FILENAME);
            cacheService.requestLoad(AUDIO_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            loader = null;
        }

    };

    /**
     * Sets up the controls and list, restores track-info and toolbar state, reads auto-play from
     * the launch intent, then obtains a playlist: from the manager when the arrays are expandable,
     * built directly otherwise, or by waiting for the manager's broadcast when it is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77536_activity_title);

        // The stub is replaced by radio_controls; NO_ID leaves the inflated view's own id in place
        // rather than giving it the stub's.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each control button reports clicks to this activity's onClick.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppColors.getThemeId(this);
        }

        // True when a track-info dialog was showing or a fetch was pending at save time; it makes
        // the playlist load below accept no cache age.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // Track info dialog
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            // A restored title is written at once so the bar shows it before any broadcast
            // arrives.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Toolbar status
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play is taken only from a fresh launch; after recreation it is -1, so a
            // rotation does not start a track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable list is requested from it and shows the refresh
        // entry, while a plain list is built here from the four arrays and bound immediately.
        if (!Radio77536_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77536_track_types, R.array.Radio77536_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: a normal start passes ONE_DAY_MILLISECS (86,400,000); restoring an open
                // or pending track-info dialog passes 0.
                long maxCacheAgeMillisecs = (!showingTrackInfo && !trackInfoPending) ? ONE_DAY_MILLISECS : 0L;
                loadPlaylist(maxCacheAgeMillisecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_KEY;
                expander = expander.withResources(this, R.array.Radio77536_track_files, R.array.Radio77536_track_titles, R.array.Radio77536_track_descriptions, R.array.Radio77536_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        } else {
            // Playlist is being loaded or expanded
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio77536_track_types, R.array.Radio77536_track_files);
            }
            if (Radio77536_PlaylistManager.isExpanding(this)) {
                stopRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            rotation = disp.getRotation();
        }
        // -1 derives the control colors from the toolbar theme; onToolbarSwatchReady may apply
        // another color later.
        applyThemeColors(-1);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands this list to the service and asks it to play the playlist's current
                // index (0 without a playlist), so playback resumes at the highlighted row.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    String targetAction = audioService.getPlayAction();
                    Intent intent = new Intent(targetAction, null, this, audioService.getClass());
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra(EXTRA_TRACK_INDEX, currentIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    String targetAction = audioService.getPauseAction();
                    Intent intent = new Intent(targetAction, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    String targetAction = audioService.getStopAction();
                    Intent intent = new Intent(targetAction, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // With the player on this list the service steps back; otherwise only the local
                // index moves and rows redraw, with no playback. Next works the same way below.
                if (isPlayingThisPlaylist()) {
                    String targetAction = audioService.getPrevAction();
                    Intent intent = new Intent(targetAction, null, this, audioService.getClass());
                    startService(intent);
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
                    String targetAction = audioService.getNextAction();
                    Intent intent = new Intent(targetAction, null, this, audioService.getClass());
                    startService(intent);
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
                // SEQUENTIAL switches to SHUFFLE; any other mode switches to SEQUENTIAL, each with
                // a toast.
                Playlist.ShuffleMode playbackMode = getPlaybackMode();
                if (playbackMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; a missing playlist or mode counts
                // as OFF.
                Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        Playlist.RepeatMode nextMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(nextMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id selects the action, as set up in
     * onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        // An id of -1 carries no row and goes to the superclass.
        if (index != -1) {
            int group = menuItem.getGroupId();
            switch (group) {
                // Groups 1 to 3 set a sound: without write-settings access the settings screen
                // comes first, otherwise the storage permission step; with the flag off the item
                // does nothing but still counts as handled.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM, index);
                        }
                    }
                    break;
                // Share uses describeTrack, or the app name in the listening_to text when the item
                // yields nothing; on errors a toast is shown and no intent starts.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppColors.getAppName(this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            break;
                        }
                    }
                    break;
                // The item becomes pendingItem and the loading dialog opens; the fetch itself
                // starts in onPrepareDialog.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                    break;
                // Download-then-play for downloadable, non-live items: a PendingIntent wraps a
                // PLAY intent with track index, playlist id, manager prefix, title and a nested
                // PendingIntent that reloads the playlist, so playback can start after the
                // download. Each PendingIntent gets its own RequestCodes.next() code, since
                // intents differing only in extras would otherwise resolve to the same
                // PendingIntent.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    int requestId = RequestCodes.next();
                                    Playlist targetPlaylist = playlist;
                                    String targetTitle = audioItem.title;
                                    Intent intent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
                                    intent.putExtra(EXTRA_TRACK_INDEX, index);
                                    intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                                    if (targetPlaylist != null) {
                                        intent.putExtra(EXTRA_PLAYLIST_ID, targetPlaylist.id);
                                    }
                                    intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio77536_PlaylistManager.getPackagePrefix());
                                    if ((targetTitle != null) && !targetTitle.isEmpty()) {
                                        intent.putExtra(EXTRA_TITLE, targetTitle);
                                    }
                                    Intent loadIntent = Radio77536_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                    intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
                                    if (pendingIntent != null) {
                                        // With the cache service bound it downloads directly;
                                        // otherwise a DOWNLOAD start intent carries the uri, the
                                        // autoplay flag and the play PendingIntent.
                                        if (cacheService != null) {
                                            cacheService.download(audioItem.uri, false, true, pendingIntent);
                                        } else {
                                            String DOWNLOAD_CLASS = "net.mivorio.dev260045.app406724.AudioCache";
                                            Intent downloadIntent = new Intent(DOWNLOAD_CLASS + ".action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(downloadIntent);
                                        }
                                        eventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Download only, choosing the same two routes, with autoplay false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.downloadFile(audioItem.uri);
                                    } else {
                                        String DOWNLOAD_CLASS = "net.mivorio.dev260045.app406724.AudioCache";
                                        Intent downloadIntent = new Intent(DOWNLOAD_CLASS + ".action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both groups play the row like a tap.
                case 14:
                case 15:
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the row that is the current track of the list the
                // service plays; other rows do nothing.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            String targetAction = audioService.getPauseAction();
                            Intent intent = new Intent(targetAction, null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            String targetAction = audioService.getStopAction();
                            Intent intent = new Intent(targetAction, null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Reset progress: on the player's current row the service also resets playback;
                // the cached progress is zeroed whenever the cache service is bound, and rows
                // redraw only when something changed.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isSelectable = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        boolean listChanged = false;
                        if (isSelectable) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                String filename = playlist.getUri(index);
                                cacheService.setItemProgress(filename, 0);
                            }
                            listChanged = true;
                        } else {
                            if (cacheService != null) {
                                String filename = playlist.getUri(index);
                                cacheService.setItemProgress(filename, 0);
                                listChanged = true;
                            }
                        }
                        if (listChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, directly or through a DELETE start intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                String DELETE_CLASS = "net.mivorio.dev260045.app406724.AudioCache";
                                Intent deleteIntent = new Intent(DELETE_CLASS + ".action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the superclass; every group above returns true.
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Each managed dialog is built once per id; onPrepareDialog fills it on every showing.
        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated layout is kept in view; OK and cancel both clear showingTrackInfo so
            // the dialog is not reopened after recreation.
            view = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title)
                   .setView(view)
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
            });
            dialog = builder.create();
            break;
        case DIALOG_LOADING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the fetch and discards the dialog with removeDialog; with no task
            // yet, the dialog simply closes.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (fetchTask != null) {
                        fetchTask.cancel(true);
                        fetchTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_LOADING_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each of the five sections (artist, album, year, stream status, description) follows
            // one rule: heading, line and text are shown with the value when it is non-empty,
            // otherwise set to GONE. The title falls back to track_has_no_title.
            if (showingTrackInfo && (view != null)) {
                TextView titleText = (TextView) view.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = view.findViewById(R.id.artist_heading);
                View artistLine = view.findViewById(R.id.artist_line);
                TextView artistText = (TextView) view.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                View albumHeading = view.findViewById(R.id.album_heading);
                View albumLine = view.findViewById(R.id.album_line);
                TextView albumText = (TextView) view.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                View yearHeading = view.findViewById(R.id.year_heading);
                View yearLine = view.findViewById(R.id.year_line);
                TextView yearText = (TextView) view.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                View shoutcastHeading = view.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = view.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) view.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                View descriptionHeading = view.findViewById(R.id.description_heading);
                View descriptionLine = view.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) view.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out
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
        } else if (id == DIALOG_LOADING_TRACK_INFO) {
            // Runs on every showing of the loading dialog and starts the fetch for pendingItem.
            // Live streams use MetadataTask unless the uri equals lastBadHtml, which shows empty
            // info at once; other items use AssetInfoTask for assets or StreamInfoTask otherwise.
            // Results return through the callback objects to showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTask.ResultListener streamCallback = new MetadataResultListener2(this, item);
                        MetadataTask streamTask = new MetadataTask(streamCallback);
                        fetchTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback fileCallback = new TrackInfoLoadedCallback5(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
                    fetchTask = assetTask;
                    try {
                        String file = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + file : file;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened clears the fetch state and posts the
                        // empty-info runnable, so the loading dialog is replaced.
                        e.printStackTrace();
                        fetchTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new EmptyTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask fileTask = new StreamInfoTask(fileCallback);
                fetchTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item was found, so the error runnable is posted instead.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable2(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        int optionsMenu = R.menu.radio_list_options_menu;
        inflater.inflate(optionsMenu, menu);
        // Share is pinned to the action bar with its icon when enabled, removed otherwise.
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
        // The refresh entry is kept only when needRefresh; a spinner request that came before the
        // menu existed is applied now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                stopRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running fetch and drops the service reference; unbinding has already
        // happened in onStop.
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 3; bindRequested prevents a second bind
        // before the connection arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is tried again on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null and onStop nulls it, so each is
        // registered once per start/stop cycle.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_STATE_CHANGED);
            intentFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(ACTION_POSITION_CHANGED);
            intentFilter.addAction(ACTION_TRACK_CHANGED);
            intentFilter.addAction(ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_RINGTONE_SET);
            intentFilter.addAction(ACTION_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_SAVED);
            intentFilter.addAction(ACTION_PLAYLIST_EXPANDED);
            intentFilter.addAction(ACTION_PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // onStop does not clear audioService, so after a restart this refresh can run with the
        // earlier binding's service before onServiceConnected.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio77536_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (playlistTask != null) {
            playlistTask.cancel(true);
            playlistTask = null;
        }
        // Unbinds and resets both flags even when the bind was only requested.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are found again after a restart, and the refresh view
        // is collapsed.
        titleView = null;
        seekBar = null;
        startRefreshSpinner();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Row position and player state are stored on every pause.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean enabled = true;
        return enabled;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int detailColor) {
        // -1 means no swatch color, so the control bar background is set only when a color
        // arrives; applyThemeColors treats a -1 detailColor the same way.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(detailColor);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentNames;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the REQUEST_PERMISSION_ values passed by setRingtoneWithPermission; a
        // grant sets the sound for pendingRequestIndex, while a denial or an empty result does
        // nothing.
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, handled or not.
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // The result code is ignored and the permission checked again; with access and a pending
        // request the storage step resumes, without access the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestIndex != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only when present, so its absence restores as null.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows; otherwise onCreate
        // restores the default 0.
        if (showingTrackInfo) {
            if (view != null) {
                View scrollView = view.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            // Shuffle entries leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleModeOn = Playlist.ShuffleMode.SHUFFLE;
                setPlaybackMode(shuffleModeOn, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleModeOff = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaybackMode(shuffleModeOff, null);
                break;
            }
            // Repeat entries need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatModeOff = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatModeOff, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatModeSingle = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatModeSingle, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatModeAll = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatModeAll, null);
                    handled = true;
                }
                break;
            // Share text in order of preference: the service's now-playing text (unless empty or
            // no_track) plus a remote item's uri; else describeTrack of the playlist's current
            // item; else the app name.
            case R.id.share: {
                String text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppColors.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first so setupAdapter can scroll back once the
                // expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    String targetAction = audioService.getStopAction();
                    Intent intent = new Intent(targetAction, null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries use the row position as item id and a group id that onContextItemSelected
        // switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Invalid rows get no
        // menu, and the ringtone entry also needs telephony.
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77536_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists the manager's last recorded status decides: EXPANDED runs expansion
        // again, SAVED reloads with a one-day age, any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77536_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist and the player in the background and returns
     * whether anything changed. The activity field must be set before execute, and doInBackground
     * reads the activity's fields from the worker thread.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio77536 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean onlyIfIdle = CacheSettings.isAutoDownloadEnabled();
                // With the service: pinned downloads whose file is gone or whose caching is off
                // are unpinned; unpinned DOWNLOADED items are pinned if the file exists with
                // caching on, else reset to NONE; QUEUED items download when auto-download is on;
                // PLAYING or STREAMING marks on items not playing become STOPPED; the player's
                // current item then gets STREAMING, PLAYING or PAUSED.
                if (activity.audioService != null) {
                    boolean playerMatchesList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the player is on another list a placeholder item is compared, and the
                    // player-match checks below are false anyway.
                    AudioItem playerItem = playerMatchesList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        // Cancellation is checked per item, so a cancel from onStop ends the loop
                        // early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isPlayerItem = item.isSameAs(playerItem);
                            if (activity.cacheService.isDownloaded(filename)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filename);
                                if (cacheItem.pinned) {
                                    // True only with caching on, a non-empty path and
                                    // getPath(path) naming an existing file; any one failing gives
                                    // false.
                                    boolean isPinned = autoCache && (activity.cacheService != null) && (cacheItem.path != null) && (cacheItem.path.length() > 0) && (new File(activity.cacheService.getPath(cacheItem.path)).exists());
                                    if (!isPinned) {
                                        activity.cacheService.setItemFlag(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isPinned = autoCache && (activity.cacheService != null) && (cacheItem.path != null) && (cacheItem.path.length() > 0) && (new File(activity.cacheService.getPath(cacheItem.path)).exists());
                                    if (isPinned) {
                                        activity.cacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (onlyIfIdle && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    boolean isPlaying = playerMatchesList && isPlayerItem;
                                    if (!isPlaying) {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            boolean isCurrentItem = playerMatchesList && isPlayerItem;
                            if (isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the pin checks run; no play-state marks are set.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.cacheService.isDownloaded(filename)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filename);
                                if (cacheItem.pinned) {
                                    boolean isPinned = autoCache && (activity.cacheService != null) && (cacheItem.path != null) && (cacheItem.path.length() > 0) && (new File(activity.cacheService.getPath(cacheItem.path)).exists());
                                    if (!isPinned) {
                                        activity.cacheService.setItemFlag(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isPinned = autoCache && (activity.cacheService != null) && (cacheItem.path != null) && (cacheItem.path.length() > 0) && (new File(activity.cacheService.getPath(cacheItem.path)).exists());
                                    if (isPinned) {
                                        activity.cacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return new Boolean(changed);
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object object) {
            Boolean changed = (Boolean) object;
            // Rows are redrawn only when the task was not cancelled and some entry changed.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
