/*
 * Shows a radio track list in a RecyclerView above play, pause and stop controls, and drives a
 * bound AudioService by sending it start intents while following its state through local
 * broadcasts. onStart binds the audio and cache services and registers three local receivers, and
 * onStop unbinds and unregisters them, so the service and receiver fields hold live objects only
 * between those two calls. The playlist is either built directly from resource arrays or, when it
 * is expandable, loaded or expanded by Radio77541_PlaylistManager and picked up from its static
 * current playlist once a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives. Context menu
 * actions share tracks, manage cached downloads, set sounds after a write-settings step and a
 * storage permission step, and open a track info dialog that background tasks fill through
 * showTrackInfo. Title, refresh and track info state go into the instance bundle, while list
 * position and shuffle and repeat modes go into shared preferences.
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

public class Radio77541 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one helper serves every instance of the activity; isParentReachable is its only
     * use in this class and passes it the key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * -1 marks a theme id not yet resolved; onCreate fills it from AppColors.getThemeId, and both
     * share paths pass it to AppColors.getAppName when they fall back to the app name.
     */
    int themeId = -1;
    /**
     * Written only by onToolbarSwatchReady when its background color is not -1, and then painted
     * onto the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Starting color of the control icons and texts; applyToolbarColors overwrites it from the
     * toolbar theme or from the swatch foreground color, and otherwise this initial value stays in
     * use.
     */
    private int controlColor = -536870913;
    /**
     * Recomputed on each applyToolbarColors call: it starts as controlColor and is replaced by the
     * toolbar theme's tint when that theme attribute resolves.
     */
    private int tintColor = -536870913;
    /**
     * Last text passed to setTrackTitle; it goes into the bundle as "StatusText", and the receiver
     * compares it with the no_track string to decide whether a stopped player should blank the
     * title.
     */
    private String statusText;

    // Audio player
    private AudioService audioService;
    /**
     * True only once onServiceConnected has run; onServiceDisconnected clears it, but it keeps
     * audioService pointing at the last service object.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call and cleared only in onStop, so the guard in onStart
     * stops a second bind while the first connection is still pending; onStop unbinds when either
     * flag is set.
     */
    private boolean serviceBinding = false;
    /**
     * Created and registered in onStart and set back to null after it is unregistered in onStop,
     * so the null check in onStart also guards against registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Obtained in onCreate, before onStart uses it to register the receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts; it shares the onStart
     * and onStop lifecycle of the other receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    // Audio cache
    private AudioCacheService audioCacheService;
    /**
     * Holds the value bindService returned, so a failed bind leaves it false and the next onStart
     * tries again; onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    /**
     * Receives the playlist manager's load, expand, save and error broadcasts that finish the
     * asynchronous playlist work started from onCreate, onRestart, expandPlaylist and
     * savePlaylist.
     */
    private PlaylistManagerReceiver playlistReceiver;
    // Task to sync cache manager with items in a playlist
    private CacheSyncTask cacheTask;
    // UI
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the list position in refreshAdapter and to read the first fully visible
     * row in savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The three control buttons are looked up lazily in several places and cached;
     * updatePlayButtons toggles play and pause so that only one of them is visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set to null in onStop and after each playTrack call; refreshPlaybackUi writes the service's
     * now-playing text only while this is null, so clearing it forces the title to be refreshed.
     */
    private TextView titleView;
    /**
     * Looked up once and never reset here; the blinker, the progress updater and setTimeText all
     * write to this cached view.
     */
    private TextView timeView;
    /**
     * Reset in onStop and looked up again on demand; the layout may not contain a seek bar, so the
     * progress code also has a path that only updates the time text.
     */
    private SeekBar seekBar;
    // Blinking time display
    private boolean titleBlinkOn = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread; showTrackInfo
     * and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    // Request code and track index kept while a permission request is pending
    private int pendingRequestCode = -1;
    /**
     * Playlist row for the pending sound request; it is set and cleared together with
     * pendingRequestCode.
     */
    private int pendingTrackIndex = -1;
    private int lastRotation = -1;
    // Refresh action state
    private MenuItem refreshItem;
    /**
     * True when showRefreshProgress ran before the refresh menu item existed; onCreateOptionsMenu
     * then expands the item. It is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists and survives recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Chooses between the playlist manager flow and building the playlist in place, and also
     * controls the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Private and never reassigned in this class, so onCreateOptionsMenu keeps the share item and
     * pins it to the toolbar.
     */
    private boolean showShareAction = true;
    /**
     * Can be replaced by the service's own instance in onServiceConnected or by the manager's
     * instance in PlaylistManagerReceiver, so code must not keep an earlier reference to it.
     */
    private Playlist playlist;
    private CacheListener monitorTask;
    // Auto play track after service connects
    private int autoPlayTrack = -1;
    /**
     * When no explicit track is pending, this asks for row 0 to be played; onCreate resets it to
     * false.
     */
    private boolean autoPlayPending;
    /**
     * True while the track info dialog is up; the dialog's OK and cancel handlers clear it, and it
     * is saved so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are package-private so the track info helper classes can reach them;
     * showTrackInfo fills them, onPrepareDialog shows them, and they round-trip through the
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description area; onSaveInstanceState reads it from the live view
     * only while the dialog is showing, and showTrackInfo resets it to 0 for a new result.
     */
    int trackInfoScrollY;
    /**
     * Compared by isNewBadHtml with a live stream URI to decide whether to fetch metadata; it is
     * saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    // Dialog status variables
    private View trackInfoView;
    /**
     * The running track info fetch; it is cancelled in onDestroy and by the progress dialog's
     * cancel handler, and cleared by showTrackInfo and dismissTrackInfoDialogIfStale4.
     */
    TrackInfoTask currentTask;
    /**
     * Non-null while a track info request is outstanding; onPrepareDialog(3) reads it to choose
     * the fetch, and onCreate treats a restored value as a request to reload.
     */
    AudioItem trackInfoItem;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the toast already shown
     * instead of creating another.
     */
    private Toast toast = null;
    /**
     * These four flags gate the sound and share entries in onCreateItemContextMenu and the
     * matching actions in onContextItemSelected; with these initial values only share is enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    // Service connection object
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Reconciles the activity with the newly connected service: refreshes the controls,
        // resumes blinking when paused, then either hands an empty service this playlist or adopts
        // the service's instance when both hold the same playlist, so that one object carries the
        // shared state. A playlist the service holds that is not this one is left alone.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service object comes through the custom binder's serviceRef; the null checks
            // below cover the case where that reference yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A paused player starts no other timer, so blinking has to be started again after
            // reconnecting to show the paused state.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts the same as none, so this playlist is handed
                // over with autoplay turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopt the playlist the service already holds
                    Radio77541.this.playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter is pointed at the adopted service playlist so the rows reflect
                    // the same object the service advances.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An explicit track wins over the pending flag, and both are cleared so a later
                // reconnect does not restart playback; for example AutoPlayTrack=2 plays row 2
                // once and resets the field to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value, so the null
            // checks elsewhere do not detect a disconnect.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The cache file is selected before the load request, and the two calls name different
        // files.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio77541_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            monitorTask = null;
        }
    };

    // Periodically posted callback to blink the time display while paused
    private Blinker blinkController = new Blinker(new Runnable() {
        // Each run flips the time text between VISIBLE and INVISIBLE, using titleBlinkOn as the
        // next state; stopBlinking ends on VISIBLE so the time is never left hidden.
        @Override
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Updates the progress display once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms only while the service reports it is playing, so pausing or
        // stopping ends the loop without an explicit removal. It posts through the seek bar when
        // one exists and through the time view otherwise.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar == null)
                    seekBar = (SeekBar) findViewById(R.id.seekbar);

                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means there is none to show; the bar still receives -1 and
                    // the text falls back to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }

                // Layouts without a seek bar take this branch and update only the time text.
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");

                if (audioService.isPlaying())
                    timeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    // Broadcast receiver that is called when the service sends us status updates
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless this activity's playlist is the one the service holds, so
         * events for another playlist leave this screen untouched; it then dispatches on the
         * action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive())
                return;

            // Update state
            if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);

                // The state extra must be the name of a PlayerState constant; valueOf throws on
                // a missing or unknown name.
                switch (AudioService.PlayerState.valueOf(stateExtra)) {
                    // Preparing shows the pause button, stops blinking and zeroes the progress
                    // before any position has arrived.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;
                    // Stopped keeps a "no track" message but blanks any other title, so a finished
                    // track's name does not linger.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(Radio77541.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing goes through refreshPlaybackUi, which also restarts the
                    // once-a-second progress updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state broadcast so they can show the new player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is absent, so the time shows
                    // "0:00".
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or null text becomes the no_track string; while the player is stopped,
                // real text is replaced by "" unless the title already shows no_track. For
                // example, "Song" arriving while stopped with title "Old" gives "".
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() ==
                        AudioService.PlayerState.Stopped) && statusText != null &&
                        !statusText.equals(Radio77541.this.getString(R.string.no_track))) {
                    // Clear current song if playback is stopped
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action)) {
                // Not currently in use
            } else if ("net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action)) {
                // Update status text
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
                // Error text replaces the title only when it is present; a null message leaves the
                // title unchanged.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Sets the color of the control buttons and texts; -1 takes the color from the toolbar theme
    private void applyToolbarColors(int theme_attr) {
        // -1 takes the text color of the toolbar_theme attribute's themed context; if that
        // attribute resolves to 0, controlColor keeps its previous value. onCreate passes -1 and
        // onToolbarSwatchReady passes its foreground color.
        if (theme_attr == -1) {
            int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                theme_attr = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                controlColor = theme_attr;
            }
        } else {
            controlColor = theme_attr;
        }

        tintColor = controlColor;
        int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeRes), controlColor);
        }

        // SRC_IN keeps each icon's shape and replaces its pixels with controlColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(controlColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(controlColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getBroadcastPrefix() {
        String name = "Radio";
        return name.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77541_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Inflates the radio controls into the stub, wires the buttons and list, restores saved state,
     * reads the autoplay extra, then either asks the playlist manager for the playlist or builds
     * it in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        // Becomes true when the dialog was showing or an info request was pending, and then only
        // makes the playlist load use a maximum age of 0.
        boolean startInfoTaskWhenReady = false;

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77541_activity_title);

        // Inflate the music panel
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id set in its own layout instead of
            // taking a new one.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Set up music panel listeners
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

        // Set up recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear Layout Manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = AppColors.getThemeId(this);

        Bundle bundle = savedInstanceState;
        // Restores what onSaveInstanceState wrote; a saved trackInfoItem means an info fetch was
        // interrupted by the recreation.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            startInfoTaskWhenReady = showingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                startInfoTaskWhenReady = true;

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The restored status text is put back into the title view right away.
            if (statusText != null)
                setTrackTitle(statusText);

            // The refresh progress state is restored here and applied once onCreateOptionsMenu
            // creates the menu item.
            refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // See if we get a track to start playing via an intent
        intent = getIntent();
        if (intent != null) {
            // Read only on a fresh start, so a recreation does not replay the track; for example
            // after a rotation savedInstanceState is non-null and the field stays -1.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded asynchronously and anything
        // else is built here. When the manager is busy, only the flags are recomputed on a fresh
        // start and the progress is shown if an expansion is running.
        if (!Radio77541_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77541_track_types,
                    R.array.Radio77541_track_files);

            if (playlistExpandable) {
                // Show the refresh item
                needRefreshAction = true;

                // Load the playlist asynchronously; reload it when track info is pending
                long maxAge = 86400000L;
                // 86400000 ms is one day; 0 is passed instead when track info is pending.
                if (startInfoTaskWhenReady)
                    maxAge = 0;

                requestPlaylistLoad(maxAge);
            } else {
                // Builds the playlist from the track file, title, description and type arrays
                // under the same path and id that expandPlaylist uses, with shuffle taken from the
                // saved preference and repeat off.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio77541/radio_playlist_406724_260045_77541";
                Playlist.PlaylistExpander tracks = builder.withResources(this, R.array.Radio77541_track_files,
                        R.array.Radio77541_track_titles,
                        R.array.Radio77541_track_descriptions,
                        R.array.Radio77541_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = resolveShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                this.playlist = tracks.build();

                // No manager broadcast follows this path, so the adapter is created here.
                refreshAdapter();
            }
        } else {
            if (bundle == null) {
                // Only on a fresh start; after recreation the bundle already restored these flags.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio77541_track_types,
                    R.array.Radio77541_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion started before this instance existed still shows its progress.
            if (Radio77541_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Let the hardware volume buttons control media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Init the advert
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Initialize the control colors
        applyToolbarColors(-1);
    }

    /**
     * Starts the manager with the LOAD action, the playlist file name and the maximum age; its
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast reaches playlistReceiver, and the latter
     * leads to expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("net.mivorio.dev260045.app406724.Radio77541.PlaylistManager.action.LOAD", null, this,
                Radio77541_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77541_playlist.json");
        loadIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo so the dialog is not
                            // rebuilt after a recreation.
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: {
                // Progress dialog shown while track info is being fetched
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and forgets the item; removeDialog drops the
                // managed dialog so it is not restored after a recreation.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any running fetch with interruption and drops the item and service references
        // before the activity goes away.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved only while a request is pending; its presence in the bundle is what makes onCreate
        // treat the info as still wanted.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live view only while the dialog is up, so a hidden dialog
        // saves no scroll and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // The key names differ from the fields: "StartProgressWhenActionReady" holds
        // refreshInProgress.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flag that the activity is being recreated for a configuration change
        configChanging = true;

        final Object instance = super.onRetainCustomNonConfigurationInstance();
        return instance;
    }

    @Override
    protected void onUserLeaveHint() {
        // Nothing to do
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Prepare menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // Create main menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Pins the share item to the toolbar, keeps the refresh item only when needRefreshAction
        // is set, and stores it in refreshItem for showRefreshProgress and hideRefreshProgress.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A progress request made before the menu existed is applied now; showRefreshProgress then
        // leaves refreshInProgress false because refreshItem is set.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // The refresh progress was requested before the menu existed
            if (refreshInProgress)
                showRefreshProgress();
        } else {
            // With refreshItem null, showRefreshProgress and hideRefreshProgress only update the
            // flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    // Handle interactions with the main menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that leave handled false, such as the shuffle items, fall through to the
        // superclass after their own work.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Radio77541.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items are handled here only when a playlist exists; otherwise the
            // superclass gets them.
            case R.id.repeat_mode_off:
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

            case R.id.share:
                // First see if we have been playing something and
                // use the NowPlaying text if yes

                String trackTitle = "";
                // Prefers the service's now-playing text unless it is the no_track string, adding
                // the URI for a remote item; otherwise it describes the playlist's current item,
                // and as a last resort the app name. For example, now playing "News" on remote
                // item U gives listening_to("News") + " " + U.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackTitle.length() > 0)
                            trackTitle = trackTitle + " ";

                        trackTitle = trackTitle + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Share the track the user last selected
                    trackTitle = describeTrack(playlist.getCurrentItem());
                }

                // Send a string rather than broadcasting an intent URI
                if (trackTitle.length() == 0)
                    trackTitle = getString(R.string.listening_to,
                            AppColors.getAppName(this, themeId));

                // The text goes out as plain text through ACTION_SEND.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(sendIntent);

                handled = true;
                break;

            case R.id.refresh:
                // Save state in case we restart
                savePlaybackState();
                // The list position is saved first, then expandPlaylist starts the manager and
                // shows the refresh progress.
                expandPlaylist();
                getBroadcastPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop is requested by starting the service with its own stop action.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            // Let base class handle app-specific menu trapping & handling
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent;

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Start and bind to the service
            serviceBinding = true;
            intent = new Intent("net.mivorio.dev260045.app406724.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // A false return leaves cacheBound false, and onStop then skips the unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register audio service broadcast receiver
        if (audioServiceReceiver == null) {
            // The filter lists the same five actions that AudioServiceReceiver branches on.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Set up ringtone listener (even if not needed right now)
        if (ringtoneReceiver == null) {
            // Registered even though no ringtone request may be made this session.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");

            filter.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Set up playlist receiver (even if not needed right now)
        if (playlistReceiver == null) {
            // Covers every result the playlist manager reports for this activity's playlist.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.Radio77541.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77541.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77541.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Send status update for all UI elements
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // An expandable playlist is refreshed from the manager's stored status: EXPANDED expands
        // again and SAVED reloads with a one-day maximum age, while any other status changes
        // nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio77541_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position, player state and current track before the activity may be
        // stopped.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onStop() {
        // Saves the playlist unless the manager is already saving or expanding, then cancels the
        // cache task, unbinds both services, unregisters the receivers and clears the cached
        // views.
        super.onStop();

        if (playlistExpandable && !Radio77541_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService throws for a connection that was never bound, so both flags are checked; a
        // bind that is still pending counts as bound for this purpose.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Reset title view and seek bar so they are looked up again
        titleView = null;
        // The seek bar is looked up again on demand; timeView is kept.
        seekBar = null;

        // Collapses the refresh action and clears the pending-progress flag.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // A bgColor of -1 keeps the current background color of the controls
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(fgColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent is
     * started, so it is in place when the intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77541.PlaylistManager.action.SAVE", null, this,
                Radio77541_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77541_playlist.json");
        Radio77541_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Syncs the cache states of the playlist items with the cached files and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground dereferences it on the background
         * thread.
         */
        Radio77541 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            int maxItems;
            int i;
            String cachePath;
            boolean saveCache = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean resetQueuedItems = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The service's current item is compared only when both hold the same
                    // playlist; otherwise AudioItem.empty() serves as the item to compare against.
                    boolean playerPlaylistActive = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem selectedItem = playerPlaylistActive ? activity
                            .audioService.getCurrentItem() : AudioItem.empty();

                    maxItems = activity.playlist.size();
                    for (i = 0; i < maxItems; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean selectedAudioItem = item.isSameAs(selectedItem);
                            // Only items the cache reports as downloaded go through the file
                            // checks below.
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getItem(uri);
                                // A pinned item stays pinned only when caching is enabled, its
                                // path is non-empty and the file exists; in any other case its
                                // flag is cleared. For example, with caching disabled the flag is
                                // cleared and saveCache becomes true.
                                if (cacheItem.pinned) {
                                    boolean itemActive = false;

                                    if (cachingEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.path != null
                                            && cacheItem.path.length() > 0) {
                                        cachePath = activity.audioCacheService
                                                .getPath(cacheItem.path);

                                        // Make sure the file actually exists
                                        File testFile = new File(cachePath);
                                        if (testFile.exists())
                                            itemActive = true;
                                    }

                                    if (!itemActive) {
                                        activity.audioCacheService.setItemFlag(
                                                uri, false);

                                        saveCache = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned downloaded item gets its flag set when its file
                                    // exists, and otherwise its status drops to NONE; either way
                                    // the cache is marked changed.
                                    boolean itemAvailable = false;

                                    if (cachingEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.path != null
                                            && cacheItem.path.length() > 0) {
                                        cachePath = activity.audioCacheService
                                                .getPath(cacheItem.path);

                                        // Make sure the file actually exists
                                        File testFile = new File(cachePath);
                                        if (testFile.exists())
                                            itemAvailable = true;
                                    }

                                    if (itemAvailable) {
                                        activity.audioCacheService.setItemFlag(
                                                uri, true);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(uri,
                                                        CacheItem.CacheState.NONE);
                                    }

                                    saveCache = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;

                                // With auto-download enabled, queued items are downloaded again,
                                // except those not downloadable and live streams.
                                if (resetQueuedItems
                                        && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream())
                                            activity.audioCacheService
                                                    .downloadFile(item.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING
                                        || itemState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry that is no longer the service's
                                    // current item is reset to STOPPED.
                                    if (!playerPlaylistActive
                                            || !selectedAudioItem) {
                                        // The item is no longer being played
                                        activity.audioCacheService
                                                .setItemStatus(uri,
                                                        CacheItem.CacheState.STOPPED);

                                        saveCache = true;
                                    }
                                }
                            }

                            // The selected item mirrors the player: playing gives STREAMING or
                            // PLAYING, paused gives PAUSED, and any other state skips the item
                            // through continue without marking a change. This runs for the
                            // selected item whether or not it was downloaded.
                            if (playerPlaylistActive && selectedAudioItem) {
                                // Mirror the player state on the selected item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService
                                                .setItemStatus(uri,
                                                        CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(uri,
                                                        CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                saveCache = true;
                            }
                        }
                    }
                } else {
                    // No audio service, just check the downloaded items
                    maxItems = activity.playlist.size();
                    // Without a service there is no player state to mirror, so only the downloaded
                    // items' files are checked.
                    for (i = 0; i < maxItems; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (activity.audioCacheService.isDownloaded(uri)) {

                            boolean keepDownloaded = false;

                            CacheItem cacheItem = activity.audioCacheService
                                    .getItem(uri);
                            // A pinned item whose file exists is skipped without marking a change;
                            // otherwise its flag is cleared.
                            if (cacheItem.pinned) {
                                if (cachingEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.path != null
                                        && cacheItem.path.length() > 0) {
                                    cachePath = activity.audioCacheService
                                            .getPath(cacheItem.path);

                                    // Make sure the file actually exists
                                    File testFile = new File(cachePath);
                                    if (testFile.exists())
                                        keepDownloaded = true;
                                }

                                if (keepDownloaded)
                                    continue;

                                activity.audioCacheService.setItemFlag(uri,
                                        false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.path != null
                                        && cacheItem.path.length() > 0) {
                                    cachePath = activity.audioCacheService
                                            .getPath(cacheItem.path);

                                    // Make sure the file actually exists
                                    File testFile = new File(cachePath);
                                    if (testFile.exists())
                                        keepDownloaded = true;
                                }

                                if (keepDownloaded) {
                                    activity.audioCacheService.setItemFlag(uri,
                                            true);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                // Downloaded items in any other state are left as they are.
                                continue;
                            }

                            saveCache = true;
                        }
                    }
                }
            }

            return new Boolean(saveCache);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean saveCache = (Boolean) result;
            if (!isCancelled() && saveCache && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
        getBroadcastPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        if (playlist == null)
            return;

        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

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

    /*
     Check the item clicked and perform the desired action. The menu item ID
     is the row index clicked (i.e. position). The group ID passed
     to menu.add is the action to perform.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 marks an entry this menu did not create, so the superclass handles it.
        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        int action = item.getGroupId();

        switch (action) {
            // trackInfoItem has to be set before showDialog(3), because onPrepareDialog reads it
            // to start the fetch.
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            // On API 23 and later, permission to write system settings is obtained first, then
            // storage permission in setSoundAfterPermission. For example, without write access:
            // confirm dialog, settings screen, onActivityResult(50), recheck, then continue.
            case 1:
                // Set as ringtone; on API 23+ the system settings permission is needed first
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                // Set as notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                // Set as alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            // Shares one row's description, falling back to the app name when the row yields no
            // text.
            case 4: {
                // Share track
                if (shareAllowed) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String trackTitle = describeTrack(audioItem);
                            if (trackTitle.length() == 0)
                                trackTitle = getString(R.string.listening_to,
                                        AppColors.getAppName(this, themeId));

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                return true;
            }
            // Builds a play intent for this row with the playlist id, manager prefix, title and a
            // PendingIntent that reloads the playlist file, wraps it in a PendingIntent and hands
            // it to the cache service's download, directly or through a DOWNLOAD intent.
            case 11: {
                // Download to the cache and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next().
                        int requestId = RequestCodes.next();
                        Playlist listToPlay = playlist;
                        String title = audioItem.title;

                        Intent playTrackIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY",
                                null, this, AudioService.class);
                        playTrackIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", position);
                        playTrackIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);

                        if (listToPlay != null)
                            playTrackIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID",
                                    listToPlay.id);

                        playTrackIntent.putExtra(
                                "net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77541_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            playTrackIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", title);

                        // Add the pending intent to restore the playlist
                        Intent restoreIntent = Radio77541_PlaylistManager.createLoadIntent(
                                this, "Radio77541_playlist.json");
                        playTrackIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), restoreIntent, 0));

                        PendingIntent requestIntent = PendingIntent
                                .getService(this, requestId,
                                        playTrackIntent, 0);

                        // Without a PendingIntent there is nothing to hand to the download, so the
                        // action stops with a toast.
                        if (requestIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // When bound the cache service is called directly; otherwise a DOWNLOAD
                        // intent carries the same request as extras.
                        if (audioCacheService != null) {
                            // Download item and start playing it as soon as possible
                            audioCacheService.download(audioItem.uri,
                                    false, true, requestIntent);
                        } else {
                            // Let the cache service start and handle the download
                            Intent intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
                            intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", requestIntent);
                            startService(intent);
                        }

                        getBroadcastPrefix();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case 12: {
                // Download to the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A download without autoplay; when not bound, the intent sets AUTOPLAY
                        // false and carries no play intent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            case 13: {
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15:
                playTrack(position);
                getBroadcastPrefix();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                // Stop
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            case 18: {
                // Clear the saved position
                if (audioService != null && playlist != null) {
                    boolean handled = false;

                    // For the current track the service's playback is reset as well as the cached
                    // progress; for any other row only the cached progress is zeroed. The list is
                    // redrawn only if one of these ran.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();

                        // Wipe position from the cache item
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(
                                    playlist.getUri(position), 0);

                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position),
                                0);

                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            case 19: {
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes through the bound service, or with a DELETE intent when not
                        // bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    // Handles the playback control buttons
    @Override
    public void onClick(View view) {
        // Play hands this playlist to the service and starts at its current index, or at 0 without
        // a playlist; for example a current index of 3 sends TRACK_INDEX 3.
        if (view == null)
            return;

        Intent intent;
        int viewId = view.getId();

        if ( viewId == R.id.play ) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", index);
                intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                startService(intent);
                getBroadcastPrefix();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if ( viewId == R.id.prev) {
            // Previous and next go to the service when it holds this playlist; otherwise they only
            // move the selection and redraw the rows without playing.
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(Radio77541.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Manually advance, no message
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(Radio77541.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            Playlist.ShuffleMode mode = resolveShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or mode counts
            // as OFF.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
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
     * True only when a service exists and holds the same playlist as this activity; the receivers
     * and the control code use it to ignore other playlists.
     */
    private boolean isPlaylistActive() {
        return ((audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Applies the mode to the service and the local playlist, then stores its name as
     * "REPEAT_MODE" with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null )
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null) {
                spEditor.putString("REPEAT_MODE", mode.name());
                spEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object, then stores it as "PLAYLIST_MODE", which resolveShuffleMode reads back.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist sp = audioService != null ? audioService.getPlaylist() : null;
        if (sp != null)
            sp.shuffleMode = mode;

        SharedPreferences sp2 = getAudioPreferences();
        if (sp2 != null) {
            SharedPreferences.Editor spEditor = sp2.edit();
            if (spEditor != null) {
                spEditor.putString("PLAYLIST_MODE", mode.name());
                spEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Uses the stored preference first, then the playlist's mode, then the service's, then
     * SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        SharedPreferences sp = getAudioPreferences();
        String stored = sp != null ? sp.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        return mode != null ? mode : (playlist != null ? playlist.shuffleMode :
                (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL));
    }

    private boolean isNewBadHtml(String html) {
        // Null input gives false, and so does input equal to lastBadHtml; this method does not
        // update lastBadHtml.
        if (html != null && !html.equals(lastBadHtml))
            return true;

        return false;
    }

    /**
     * For example, title "Title" with album "Album" and year "2001" but no artist gives "Title
     * (Album, 2001)". A remote item adds a space and its URI. Without a title, the URI alone is
     * used. A non-empty result is wrapped in the listening_to text.
     */
    private String describeTrack(AudioItem audioItem) {
        boolean hasYear = false;
        boolean hasAlbum = false;
        boolean hasArtist = false;
        String shareText = "";

        if (audioItem != null) {
            String audiosText = audioItem.title;
            if (audiosText != null && audiosText.length() > 0) {
                String album = audioItem.album;
                if (album != null && album.length() > 0)
                    hasAlbum = true;

                String artist = audioItem.artist;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;

                String year = audioItem.year;
                if (year != null && year.length() > 0)
                    hasYear = true;

                // With artist and year but no album, for example, "T" becomes "T (A, Y)"; album,
                // artist and year always appear in that order, separated by ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    audiosText = audiosText + " (";

                    if (hasAlbum) {
                        audiosText = audiosText + album;

                        if (hasArtist)
                            audiosText = audiosText + ", " + artist;

                        if (hasYear)
                            audiosText = audiosText + ", " + year;
                    } else if (hasArtist) {
                        audiosText = audiosText + artist;

                        if (hasYear)
                            audiosText = audiosText + ", " + year;
                    } else if (hasYear) {
                        audiosText = audiosText + year;
                    }

                    audiosText = audiosText + ")";
                }

                if (audioItem.isRemote())
                    audiosText = (audiosText.length() > 0) ?
                        audiosText + " " + audioItem.uri : audiosText + audioItem.uri;
                shareText = audiosText;
            } else {
                // With no title, a non-empty URI becomes the text; otherwise it stays empty.
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0)
                    shareText = audioItem.uri;
            }
        }

        // An empty result is returned unwrapped so callers can fall back to the app name.
        if (shareText.length() > 0)
            shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    // Makes sure the storage permission is granted before setting a sound
    private void setSoundAfterPermission(int requestCode, int position) {
        // The pending values are recorded first so the rationale dialog and
        // onRequestPermissionsResult can resume the request. Without storage permission, a
        // rationale dialog or the system request follows; with it, the code is mapped to a
        // RingtoneManager type at once and the pending values are cleared.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation, then request the permission if the user agrees
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode when the button is pressed, so
                                        // the permission result comes back with the same 1, 2 or 3
                                        // code.
                                        ActivityCompat.requestPermissions(Radio77541.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        // User cancelled the dialog
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // User cancelled the dialog
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Request the permission. This will bring up a system dialog.
                ActivityCompat.requestPermissions(Radio77541.this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Sends an intent to the ringtone service to set the track as a sound.
    // The WRITE_EXTERNAL_STORAGE permission must be granted before calling this.
    private void setAsSound(int position, int type) {
        // Each check runs only while message is still 0, so the first failure decides the toast;
        // missing storage and live streams show formatted toasts and return directly.
        AudioItem audio = null;
        int message = 0;

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String prompt = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            message = R.string.error_no_playlist;
        }

        if (message == 0) {
            if (playlist.isValidIndex(position)) {
                audio = playlist.getItem(position);
            } else {
                audio = null;
            }

            if (audio == null) {
                message = R.string.error_could_not_get_selected_item;
            }
        }

        // Reaching this with message 0 means audio was found, so the dereference is covered.
        if (message == 0 && audio.type.isLiveStream()) {
            String prompt = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
            return;
        }

        if (message == 0 && type == RingtoneManager.TYPE_RINGTONE && !hasTelephony()) {
            message = R.string.unable_to_set_ringtone_on_wifi;
        }

        if (message == 0) {
            // The ringtone service receives the item, the playlist folder and the sound type; its
            // result broadcasts go to SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);

            // Pass information needed to set the sound to the service and start it
            intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", audio);
            intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            // One listener serves both buttons and tells them apart by the which argument.
            alert.setMessage(prompt).setPositiveButton(android.R.string.ok, buttonListener)
                    .setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener);
            alert.create().show();
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 dialogResult) {
        // The pending task and item are cleared at once; the UI work is posted to the handler, so
        // it runs on the handler's thread whichever thread calls this.
        currentTask = null;
        trackInfoItem = null;

        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismiss the progress dialog
                    removeDialog(3);

                    // Set the title to the track title, and the shoutcast text to the server status,
                    // current listeners, peak listeners, max listeners and bitrate.
                    if (dialogResult != null && dialogResult != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");
                        // A non-empty song title is placed under the item title after two line
                        // separators, for example "Station", blank line, "Song".
                        String description = dialogResult.getSongTitle();
                        if (description.length() > 0)
                            trackInfoTitle = item.title + nl + nl + description;
                        else
                            trackInfoTitle = item.title;

                        // Builds one line each for online or offline status (any non-zero online
                        // counts as online), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast =
                                getString(dialogResult.online != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners,
                                    dialogResult.currentListeners, dialogResult.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners,
                                    dialogResult.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners,
                                    dialogResult.maxListeners) + nl +
                                getString(R.string.metadata_bitrate,
                                    dialogResult.bitrate);

                    } else {
                        // An empty or missing result shows only the item title, with the shoutcast
                        // section hidden.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // These are blanked so onPrepareDialog hides the artist, album and year
                    // sections for every result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result opens at the top of the description.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
    }

    /**
     * Maps only the three RingtoneManager types and throws IllegalArgumentException for any other
     * value.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private void playTrack(int position) {
        // The current index is set even if the method returns early because the adapter item or
        // the service is missing.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        AudioItem audioItem = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            audioItem = (AudioItem) adapter.getItem(position);

        if (audioItem == null) {
            return;
        }

        if (audioService == null)
            return;

        // The service receives this playlist and the index, with autoplay turned off, before the
        // play intent starts.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", position);
        startService(playIntent);

        // Clearing the cached view makes refreshPlaybackUi rewrite the title from the service.
        titleView = null;

        // If the service is not yet bound, the play intent is also used to bind, and
        // onServiceConnected later refreshes the UI.
        if (!serviceBound) {
            // Start and bind to the service
            serviceBinding = true;
            bindService(playIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    private void setTrackTitle(String statusText) {
        // The text is stored before the view lookup, so it is kept and saved even when the layout
        // has no title view.
        this.statusText = statusText;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(statusText);
    }

    private void setTimeText(String timeText) {
        if (timeView == null)
            timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null)
            timeView.setText(timeText);
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkController != null)
            blinkController.start();
    }

    private void stopBlinking() {
        // Stops only when the time view exists, and then leaves it visible in case it was hidden
        // mid-blink.
        if (blinkController != null && timeView != null) {
            blinkController.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void showRefreshProgress() {
        // With no menu item yet, refreshInProgress stays true and onCreateOptionsMenu applies it;
        // once the item exists the flag ends up false.
        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);

        // Remember to show the progress once the menu item exists
        refreshInProgress = (refreshItem == null);
    }

    private void hideRefreshProgress() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        refreshInProgress = false;
    }

    // Called by the track-info helpers TrackInfoLoadCallback and TrackInfoDialogRunnable
    void dismissTrackInfoDialogIfStale4() {
        // Forgets the running task and the pending item without touching any dialog.
        currentTask = null;
        trackInfoItem = null;
    }

    void enableTrackInfoOptionsMenuItem() {
        // Only resets the saved scroll position of the description.
        trackInfoScrollY = 0;
    }

    void nowPlayingTrackInfoHashIsDownloaded() {
        // Asks for the options menu to be rebuilt, so onCreateOptionsMenu runs again.
        supportInvalidateOptionsMenu();
    }

    private void refreshPlaybackUi() {
        // Does nothing unless the service holds this playlist; with a track it sets the title
        // (only when titleView is null), the time and the progress updater, and it always updates
        // the buttons.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                // Only set the track title if the title is not shown
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");

                // Starts the once-a-second updater only while playing; the updater stops reposting
                // on its own afterwards.
                if (audioService.isPlaying())
                    if (timeView != null)
                        timeView.postDelayed(progressUpdater, 1000);
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    // Start the playlist manager to expand the track list, on first start
    // or when the user presses the refresh menu item.
    private void expandPlaylist() {
        // Stores a freshly built playlist with the same path and id as the one in onCreate as the
        // manager's current playlist, then starts EXPAND with the resource array ids and asks it
        // to save afterwards; the result returns as PLAYLIST_EXPANDED.
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77541.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio77541_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio77541/radio_playlist_406724_260045_77541";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio77541_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77541_track_files);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77541_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77541_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77541_track_types);

        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77541_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The progress is shown when the request is sent and hidden by the EXPANDED or
        // ERROR_EXPANDING broadcast, or in onStop.
        showRefreshProgress();
    }

    // Creates or updates the RecyclerView adapter for the current track list
    private void refreshAdapter() {
        // Creates the adapter on first use and otherwise rebinds it, restores the list position
        // that savePlaybackState wrote under "listIndex", then handles a pending autoplay.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            int layoutId = R.layout.audio_list_row_radio77541;

            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, layoutId);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the list position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int topIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(topIndex);
        }

        // Check to see if a track needs to be played automatically
        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrack >= 0) {
            boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            // Plays only if the service is stopped, or paused on another playlist, so it never
            // interrupts this playlist's playback.
            if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist))
                playTrack(autoPlayTrack);

            // The requested track is forgotten even when the condition above skipped it.
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist))
                playTrack(0);
        } else {
            // Don't change the autoplay pending flag
            return;
        }

        autoPlayPending = false;
    }

    // Set button states
    private void updatePlayButtons(boolean isPlaying) {
        // The buttons show the playing state only when the service holds this playlist; for
        // example playing another playlist still shows play and hides pause.
        if (!isPlaying || !isPlaylistActive())
            isPlaying = false;

        // Set play button
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Set pause button
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void showToast(String msg) {
        // Create the toast object if necessary
        if (msg != null && msg.length() > 0) {
            // Empty or null messages are dropped without creating a toast.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Mode 0 is Context.MODE_PRIVATE; the shuffle and repeat settings share this file.
        return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", 0);
    }

    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        // The ringtone service needs permission to change the system settings
        pendingRequestCode = requestCode;
        // Records the pending request, then asks for confirmation; OK opens the system
        // write-settings screen for this package with request code 50, and any other choice clears
        // the pending values.
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                // User cancelled the dialog
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User cancelled the dialog
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Only checked on API 23 and later, earlier returns true
    private boolean canWriteSettings() {
        boolean retVal = true;
        // Settings.System.canWrite exists from API 23; earlier versions report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen; access is checked again instead of trusting
        // resultCode, and the storage step continues only when both pending values are still set.
        if (requestCode == 50) {

            // Recheck
            if (canWriteSettings()) {

                // Continue with the pending request
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setSoundAfterPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // If we get here we are done with this request
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app406724.Radio77541.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because the comparison has to use the old
                // playlist; a service without a playlist counts as active.
                boolean isActivePlaylist = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist loadedPlaylist = Radio77541_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Repeat is reset to OFF on each load while shuffle comes from
                    // resolveShuffleMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (isActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refresh play buttons, text, and progress
                    refreshPlaybackUi();

                    // Blinking is restarted for a paused player, as in onServiceConnected.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev260045.app406724.Radio77541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist into the playlist manager
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406724.Radio77541.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isActivePlaylist = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist loadedPlaylist = Radio77541_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshAdapter();

                    if (isActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            } else if ("net.mivorio.dev260045.app406724.Radio77541.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev260045.app406724.Radio77541.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus saveStatus = PlaylistStatus.valueOf(status);

                    switch (saveStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Track info dialog
                if (showingTrackInfo && trackInfoView != null) {
                    // Set the track title
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty title falls back to the track_has_no_title string.
                    if (title != null)
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));

                    // Set the artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View underline = trackInfoView.findViewById(R.id.artist_line);
                    TextView field = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // The same show-or-hide pattern repeats below for album, year, shoutcast and
                    // description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (underline != null)
                            underline.setVisibility(View.VISIBLE);

                        if (field != null) {
                            field.setText(trackInfoArtist);
                            field.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (underline != null)
                            underline.setVisibility(View.GONE);

                        if (field != null)
                            field.setVisibility(View.GONE);
                    }

                    // Set the album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    underline = trackInfoView.findViewById(R.id.album_line);
                    field = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (underline != null)
                            underline.setVisibility(View.VISIBLE);

                        if (field != null) {
                            field.setText(trackInfoAlbum);
                            field.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (underline != null)
                            underline.setVisibility(View.GONE);

                        if (field != null)
                            field.setVisibility(View.GONE);
                    }

                    // Set the year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    underline = trackInfoView.findViewById(R.id.year_line);
                    field = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (underline != null)
                            underline.setVisibility(View.VISIBLE);

                        if (field != null) {
                            field.setText(trackInfoYear);
                            field.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (underline != null)
                            underline.setVisibility(View.GONE);

                        if (field != null)
                            field.setVisibility(View.GONE);
                    }

                    // Set the shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    underline = trackInfoView.findViewById(R.id.shoutcast_line);
                    field = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (underline != null)
                            underline.setVisibility(View.VISIBLE);

                        if (field != null) {
                            field.setText(trackInfoShoutcast);
                            field.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (underline != null)
                            underline.setVisibility(View.GONE);

                        if (field != null)
                            field.setVisibility(View.GONE);
                    }

                    // Set the description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    underline = trackInfoView.findViewById(R.id.description_line);
                    field = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (underline != null)
                            underline.setVisibility(View.VISIBLE);

                        if (field != null) {
                            field.setText(trackInfoDescription);
                            field.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position once the layout is done
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            // The scroll is posted so it runs after the layout has measured the
                            // new text.
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (underline != null)
                            underline.setVisibility(View.GONE);

                        if (field != null)
                            field.setVisibility(View.GONE);
                    }
                }

                break;
            case 3:
                // Getting track info
                final AudioItem item = trackInfoItem;
                if (item != null) {

                    // For a live stream whose URI equals lastBadHtml no fetch starts, and the
                    // empty result shows only the title; any other URI starts a MetadataTask.
                    boolean liveStream = item.type.isLiveStream();
                    if (liveStream) {
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            MetadataTask fetchTask = new MetadataTask(new MetadataResultHandler(this, item));
                            currentTask = fetchTask;
                            fetchTask.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // Get info from the file
                        trackInfoItem = item;
                        TrackInfoCallback listener = new TrackInfoLoadCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask adapter = new AssetInfoTask(listener);
                            currentTask = adapter;
                            try {
                                String filename = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // A non-empty folder prefixes the asset path, so folder "f" and
                                // URI "a.mp3" open "f/a.mp3".
                                if (folder != null && !"".equals(folder))
                                    filename = folder + "/" + filename;

                                adapter.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                            } catch (IOException ex) {
                                ex.printStackTrace();

                                currentTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                    handler.post(new TrackInfoDialogRunnable(this, item));
                            }
                        } else {
                            // Get the metadata from the stream
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            // Non-asset files are read as a stream from their URI.
                            currentTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch, so the progress dialog is
                    // dismissed and a failure toast shown.
                    if (handler != null)
                        handler.post(new TrackInfoErrorRunnable3(this));
                }
                break;
            default:
                break;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither ringtone result changes the screen.
            if ("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action
            } else if ("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    // Hands the playlist to the audio service, keeping the current track of the service if it
    // is still part of the playlist
    private void syncPlaylistWithService(Playlist playlist) {
        // Callers pass the playlist field itself, so this.playlist and the argument are the same
        // object here. If the service holds a different playlist with another identity, it keeps
        // it and nothing is handed over. Otherwise the service's current track is carried over,
        // its state copied, and the playlist given to the service.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index is -1 or no longer points at its current item, that
                    // item is looked up in the new playlist, first as an item and then by URI; -1
                    // results if neither is found.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                                index = playlist.indexOf(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the playlist's current index
                    // unchanged.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }

                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    // Saves the list position, player state and current track
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0; the list index, the player
            // state name and the current track are written to this activity's private preferences
            // with a synchronous commit.
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1)
                topIndex = 0;
            SharedPreferences sp = getPreferences(0);
            if (sp != null) {
                SharedPreferences.Editor spEditor = sp.edit();
                if (spEditor != null) {
                    spEditor.putInt("listIndex", topIndex);
                    if (playlist != null) {
                        spEditor.putString("playerState",
                                playlist.playerState.name());
                        spEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    spEditor.commit();
                }
            }
        }
    }
}
