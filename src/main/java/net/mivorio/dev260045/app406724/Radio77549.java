/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a bound AudioCacheService handling downloads. The playlist is either built at once from resource
 * arrays or requested from the playlist manager service. The manager's replies arrive as local
 * broadcasts, and PlaylistManagerReceiver installs them, hands them to the audio service and
 * refreshes the list. Player state, position and now-playing text come back through
 * AudioServiceReceiver and update the controls only while the service plays this playlist. Track
 * info is fetched while progress dialog 3 is shown and displayed in dialog 2. Ringtone-style
 * requests from the context menu pass through write-settings and storage permission steps, with
 * the request carried in pendingRequestCode and pendingRequestType.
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

public class Radio77549 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * The value -1 means not yet resolved; onCreate replaces it with AppColors.getThemeId, and the
     * result picks the app name used as the fallback share text.
     */
    int themeColorId = -1;
    /**
     * Set from the binder in playerConnection and cleared only in onDestroy, so after onStop it
     * still holds the last connected service.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Holds the result of bindService in onStart, so true means a bind was accepted; it is cleared
     * after unbinding in onStop or when the service disconnects.
     */
    private boolean cacheServiceBound;
    private CacheListener cacheListener;

    /**
     * Last text given to setTrackTitle, saved across recreation; the Stopped and now-playing
     * handlers compare it with the no_track string to decide whether the title stays cleared.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * May be null until it is built in onCreate or installed from a manager broadcast, so nearly
     * every user checks it first; after the service connects it can become the service's own
     * instance.
     */
    private Playlist playlist;

    /**
     * True when the resource arrays say the playlist must be expanded by the manager service; this
     * drives the refresh action, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Both are created in onCreate; layoutManager is also used to save and restore the first
     * visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView, trackTitleView;
    /**
     * Set only while the options menu keeps the refresh item; when it is null, showRefreshProgress
     * records the request in progressPending instead.
     */
    private MenuItem refreshMenuItem;

    boolean showingTrackInfo;		// currently showing (or expected to be showing)
    int trackInfoScrollY;			// scroll position when screen changes, then restored
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;		// not null while track info is being loaded
    /**
     * The running track-info task, kept so the progress dialog's cancel and onDestroy can cancel
     * it; null when no load is in flight.
     */
    TrackInfoTask metadataLoader;
    /**
     * Stream URL compared by isNewBadHtml; when a live stream's URL equals it, no metadata fetch
     * starts and empty info is shown. It is saved across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The pending sound request (1 ringtone, 2 notification, 3 alarm, matching the switch in
     * requestSoundSetting) and the list position it targets. While a permission step is
     * outstanding they carry the request, and every grant, refusal or cancel path sets both back
     * to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * When true, refreshList or the service connection starts track 0 once and then clears it;
     * onCreate starts it at false.
     */
    private boolean playFirstTrack;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Background task that reconciles cache entries with files on disk; onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    private int toolbarColor;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default colors until applyToolbarColor replaces them from the theme or a toolbar accent
     * color.
     */
    private int textColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * serviceBinding is set when a bind is requested and serviceBound once it connects. Together
     * they stop onStart from binding twice and let onStop unbind either a finished or a
     * still-pending bind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context-menu entries; each is checked when the menu is built and again when
     * an entry is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is restored from saved state
     * or set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Records that refresh progress was asked for before the refresh item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressPending;
    private boolean shareMenuVisible = true;
    /**
     * Toggled on each blink so the time text alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Used to post track-info UI work, such as closing the progress dialog and opening the info
     * dialog, from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * The runnable given to Blinker flips the current-time view on each run. Paused states call
     * start, while Preparing, Playing and Stopped call stop and then force the view visible so it
     * is never left hidden.
     */
    private Blinker blinkRunnable = new Blinker(new Runnable()
    {
        public final void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Display rotation captured in onCreate; -1 until then or when no display is available.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, honoured only on a fresh start;
     * -1 means none. refreshList or onServiceConnected uses it once and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the controls and list, restores the track-info and refresh state, then chooses how
     * the playlist is obtained. The audio service is bound later, in onStart, so no playback is
     * started here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77549_activity_title);
        // Replaces the stub with the radio_controls layout; with NO_ID the inflated root keeps the
        // id from its own layout, and the stub is hidden if inflation yields nothing.
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.radio_controls);
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View musicControlsInflatedView = musicControlsViewStub.inflate();
            if (musicControlsInflatedView == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not yet cached, and all three route clicks to onClick.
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

        // Resolved only once, so a value already set is kept.
        if (themeColorId == -1) {
            themeColorId = AppColors.getThemeId(this);
        }

        // Records whether a track-info load was in flight when state was saved; together with
        // showingTrackInfo it forces a max age of 0 on the playlist load below.
        boolean restoredGettingTrackInfo = false;
        // These keys must match the ones written in onSaveInstanceState exactly, including the
        // spelling "LastBad7Html"; a missing key gives null, false or the stated default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoredGettingTrackInfo = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Only a saved non-null title is written back to the title view, which is looked up
            // here for the first time.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The extra is ignored after recreation, so rotating the screen does not start the
            // track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        // When the manager is neither loading nor expanding, the choice is made here; otherwise a
        // broadcast from the running job will deliver the playlist later.
        playFirstTrack = false;
        if (!Radio77549_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77549_track_types, R.array.Radio77549_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms is sent as the manager's MAX_AGE extra, and
                // 0 is sent instead when track info was showing or loading.
                long maxAge = 24 * 60 * 60 * 1000L;     // 24 hours in milliseconds
                if (showingTrackInfo || restoredGettingTrackInfo) {
                    maxAge = 0;
                }
                requestPlaylistLoad(maxAge);
            }
            else {
                // A non-expandable playlist is built at once from the four resource arrays, with
                // the saved shuffle mode, repeat off and the class name as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio77549/radio_playlist_406724_260045_77549";
                expander = expander.withResources(this, R.array.Radio77549_track_files, R.array.Radio77549_track_titles,
                        R.array.Radio77549_track_descriptions, R.array.Radio77549_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();

                // audioService is still null here because it is set only when the bind from
                // onStart connects, so refreshList installs the adapter and scroll position and
                // leaves autoplay to onServiceConnected.
                refreshList();
            }
        }
        else {
            // While the manager is busy, only a fresh start recomputes expandability; after
            // recreation the restored flags stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio77549_track_types, R.array.Radio77549_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The refresh spinner is requested now and is shown later by onCreateOptionsMenu if
            // the menu does not exist yet.
            if (Radio77549_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no accent color, so the text color comes from the toolbar theme attribute.
        applyToolbarColor(-1);
    }

    /*

    Methods for main Activity class

     */

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, then pins or removes the share item and keeps the refresh item
     * only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the action bar with its own icon, or removed when shareMenuVisible is
        // false.
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh makes sense; a progress request made before
        // it existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu; cases that cannot act set handled to false, and every unhandled
     * item is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // This option only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            // Both shuffle cases apply the mode but leave handled false, so the superclass also
            // gets the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Saves the list position first, then asks the manager to rebuild the playlist; the
            // result arrives as PLAYLIST_EXPANDED.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                break;
            // Same stop intent as the stop button in onClick.
            case R.id.stop:
                if (this.audioService != null) {
                    // Send an intent to the AudioService service
                    Intent which = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(which);
                }
                break;
            // Builds the share text in order: the service's now-playing text, unless it is empty
            // or no_track, with a remote item's URI appended; otherwise the playlist's current
            // item through describeItem; otherwise listening_to with the app name.
            case R.id.share:
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = describeItem(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppColors.getAppName(this, themeColorId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;
            default: {
                handled = false;
            }
        }

        // Anything not handled above, including the shuffle cases, is offered to the superclass.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * backgroundColor -1 means the swatch has no background color, so the controls keep their
     * background; the accent is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    /**
     * Resolves textColor from the theme when accentColor is -1, or takes the accent otherwise. It
     * then derives toolbarTextColor through ThemeUtils.getTintColor. A theme attribute that
     * resolves to 0 leaves the previous value in place.
     */
    private void applyToolbarColor(int accentColor) {
        if (accentColor == -1) {
            int textColorId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (textColorId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textColorId));
            }
        }
        else {
            textColor = accentColor;
        }

        toolbarTextColor = textColor;
        int textColorId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (textColorId != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, textColorId), textColor);
        }

        // SRC_IN keeps each icon's alpha shape and replaces its color, so play, pause and stop
        // take the text color exactly.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the shared static parentHelper.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77549_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Reads the player type, binds both services, registers the three local receivers and
     * refreshes the controls. onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor pending; PLAYER_TYPE 3 is the same value this class
        // writes to audioService.playerType.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent which = new Intent("net.mivorio.dev260045.app406724.audio.action.START", null, this,
                    AudioService.class);
            which.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
            bindService(which, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The flag takes bindService's result, so a refused bind is retried on the next onStart.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls it after
        // unregistering, so a receiver is never registered twice. LocalBroadcastManager delivers
        // only broadcasts sent inside this process.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app406724.Radio77549.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app406724.Radio77549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app406724.Radio77549.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev260045.app406724.Radio77549.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev260045.app406724.Radio77549.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // On a restart, audioService still holds the previous connection's reference because only
        // onDestroy clears it, so the controls can refresh before the new bind completes; on a
        // first start this does nothing.
        syncPlaybackState();
    }

    /**
     * For expandable playlists, status EXPANDED triggers a fresh expansion and SAVED triggers a
     * load with the 24-hour max age; any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77549_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000L;		// 24 hours in milliseconds
                requestPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and the current track on every pause so refreshList can restore
     * them.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();

        retainingInstance = false;
    }

    /**
     * Saves the playlist and releases everything onStart acquired: the cache task, both bindings,
     * the receivers, the cached views and the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so a second request does not
        // overlap one working on the shared playlist.
        if (playlistExpandable && !Radio77549_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that has not connected yet; both flags are cleared so
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Make sure views aren't used when stopped
        trackTitleView = null;

        // seekBar and trackTitleView are looked up again lazily, so clearing them is enough here.
        seekBar = null;
        // Also clears progressPending, so a spinner requested before the stop is not replayed.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels any track-info task so its callback does not reach this finished activity, then
     * drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataLoader != null) {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Writes every key that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            // Track info was being loaded when the state was saved
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing and its view exists;
        // otherwise no key is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being carried over a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Creates the managed dialogs: 2 shows the track info and 3 is the progress dialog shown while
     * that info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields. OK and cancel both clear
                // showingTrackInfo so the dialog is not shown again after recreation.
                Dialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }
            case 3: {
                // Progress dialog shown while track info loads; cancelling it cancels the task
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the task and removes the dialog, so the next showDialog(3)
                // builds a new one and starts a new load; with no task running, cancelling only
                // dismisses it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface arg0) {
                        if (metadataLoader != null) {
                            metadataLoader.cancel(true);

                            metadataLoader = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Fills dialog 2 from the track-info fields and, for dialog 3, starts the load each time the
     * progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section (artist, album, year, shoutcast, description) shows its heading,
                // line and text only when its value is non-empty; otherwise all three are set to
                // GONE. For example, an empty trackInfoYear hides year_heading, year_line and
                // year_text.
                if (showingTrackInfo && trackInfoView != null) {
                    // Fill the views from the member variables, which survive a screen rotation.
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View divider = trackInfoView.findViewById(R.id.artist_heading);
                    View headerDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (headerDivider != null) {
                            headerDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (headerDivider != null) {
                            headerDivider.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.album_heading);
                    headerDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (headerDivider != null) {
                            headerDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (headerDivider != null) {
                            headerDivider.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.year_heading);
                    headerDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (headerDivider != null) {
                            headerDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (headerDivider != null) {
                            headerDivider.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                    headerDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (headerDivider != null) {
                            headerDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (headerDivider != null) {
                            headerDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.description_heading);
                    headerDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (headerDivider != null) {
                            headerDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the scroll position after the layout catches up.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posting delays the scroll until the text is laid out; scrolling at
                            // once could be clamped to the old content height. Only the
                            // description section triggers this restore.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (headerDivider != null) {
                            headerDivider.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Start loading the track info for pendingTrackItem, which may have been restored in onCreate()
                AudioItem item = pendingTrackItem;
                // The item may come from the context menu or be restored in onCreate; with none,
                // an error runnable is posted.
                if (item != null) {
                    // For a live stream the metadata task runs only when the URL differs from
                    // lastBadHtml; otherwise empty info is shown at once.
                    if (item.type.isLiveStream()) {
                        // Is Internet stream
                        if (isNewBadHtml(item.uri)) {
                            MetadataTask.ResultListener iCallback = new Radio77549StreamInfoListener(this, item);
                            MetadataTask metadataTask = new MetadataTask(iCallback);
                            metadataLoader = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                        else {
                            loadTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        // Non-stream items read tags through the same callback, with assets opened
                        // as file descriptors and other URIs handed to StreamInfoTask.
                        TrackInfoCallback iCallback = new Radio77549TrackInfoCallback(this, item);
                        if (item.isAsset()) {                                             // Is an asset?
                            AssetInfoTask assetTask = new AssetInfoTask(iCallback);
                            metadataLoader = assetTask;
                            try {
                                AssetFileDescriptor fileDescriptor = null;
                                String file = item.uri;
                                // Asset paths are relative to the playlist folder when one is set.
                                // For example, folder music and uri a.mp3 open music/a.mp3.
                                // Without a playlist no folder is applied.
                                String folder = (playlist != null) ? playlist.folder : null;
                                // An empty folder counts as no folder, so "music" with a.mp3 opens
                                // music/a.mp3, while "" opens a.mp3.
                                if (folder != null && !"".equals(folder)) {
                                    file = folder + "/" + file;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed, which leads to the catch below.
                                fileDescriptor = getAssets().openFd(file);
                                assetTask.execute(fileDescriptor);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                metadataLoader = null;
                                pendingTrackItem = null;

                                // Remove the ProgressDialog
                                if (handler != null) {
                                    // The task state is cleared before posting, so the blank-info
                                    // runnable can close the progress dialog without a loader
                                    // still attached.
                                    handler.post(new Radio77549BlankInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            StreamInfoTask streamTask = new StreamInfoTask(iCallback);
                            metadataLoader = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // Remove the ProgressDialog
                    if (handler != null) {
                        handler.post(new Radio77549ErrorToastRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Records the request so an asynchronous permission answer can resume it. If storage
     * permission is missing, it asks either through a rationale dialog or directly, with the
     * request code equal to pendingRequest, which onRequestPermissionsResult switches on. If
     * permission is granted, it acts at once: for example, (2, 5) sets item 5 as the notification
     * sound.
     */
    private void requestSoundSetting(int pendingRequest, int pos) {
        pendingRequestCode = pendingRequest;
        pendingRequestType = pos;

        // The explanation dialog is shown only when the system says a rationale is due; a positive
        // answer then asks for the permission using the stored code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String requestText = getString(R.string.file_save_permission_request);
                showConfirmDialog(requestText, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio77549.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
            }
        }
        else {
            // Permission has already been granted.
            switch (pendingRequest) {
                case 1:
                    setSoundFromItem(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromItem(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromItem(pos, RingtoneManager.TYPE_ALARM);
                    break;

            }
            // A request handled at once leaves nothing pending, so both fields are reset.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Sends a LOAD to the manager service; the answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED through PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeInMilliseconds) {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77549.PlaylistManager.action.LOAD", null,
                this, Radio77549_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77549_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Both buttons share one listener, so callers must switch on the button id; back or an outside
     * tap goes to the cancel listener.
     */
    private void showConfirmDialog(String messageText,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setMessage(messageText);
        ad.setPositiveButton(android.R.string.ok, onClickListener);
        ad.setNegativeButton(android.R.string.cancel, onClickListener);
        ad.setOnCancelListener(onCancelListener);
        AlertDialog ad3 = ad.create();
        ad3.show();
    }

    /**
     * The request codes 1 to 3 are the sound types set in requestSoundSetting, and the list
     * position comes from pendingRequestType.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every code, including ones passed to the superclass, so a stale request is
        // never resumed.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the code used by requestWriteSettingsPermission. When writing is now allowed,
            // the pending request resumes through requestSoundSetting, which may still ask for
            // storage permission; otherwise the request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1
                            && pendingRequestType != -1) {
                        requestSoundSetting(pendingRequestCode, pendingRequestType);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /*

    Methods for clicking on list items
     */

    @Override										// PlaylistAdapter.ItemClickListener
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return; // nothing to do
        }

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id chosen here selects the action and the item id carries the list position;
     * onContextItemSelected reads both back. Positions that are not valid in the playlist get no
     * menu.
     */
    @Override										// PlaylistAdapter.ContextMenuListener
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem playItem = playlist.getItem(position);
        if (playItem == null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        else {
            menu.setHeaderTitle(playItem.title);
        }

        // Track info is offered only for an existing item; the ringtone entry also requires
        // telephony.
        if (playItem != null) {
            menu.add(6, // group id
                    position, // item id
                    0, // order
                    R.string.audio_context_menu_track_info);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, // group id
                    position, // item id
                    0, // order
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, // group id
                    position, // item id
                    0, // order
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, // group id
                    position, // item id
                    0, // order
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, // group id
                    position, // item id
                    0, // order
                    R.string.audio_context_menu_share);
        }
    }

    /*

    UI updating methods
     */

    private SharedPreferences getPrefs() {
        // A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
        // activity's own getPreferences file that holds the list position.
        final String name = "net.mivorio.dev260045.app406724.AudioActivity";
        SharedPreferences prefs = this.getSharedPreferences(name, MODE_PRIVATE);
        return prefs;
    }

    /**
     * Checks, in order, the saved preference, the current playlist, the service, and finally
     * SEQUENTIAL. A saved value must be an exact ShuffleMode constant name, or valueOf throws.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, which may be
     * the same object, persists it, and shows a toast only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and to the playlist field, then stores its name under
     * REPEAT_MODE; commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Records the first fully visible row, and with a playlist also its player state name and
     * current index, which is -1 when no track is current.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // NO_POSITION, for example when the list is empty or not laid out, is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences mPrefs = getPreferences(this.MODE_PRIVATE);
            if (mPrefs != null) {
                SharedPreferences.Editor ed = mPrefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Installs the adapter once and later only swaps its playlist, restores the saved scroll row,
     * and may autoplay once both the playlist and the service exist.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio77549));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            // isNew is true when the service already holds this playlist. A track is started only
            // if the service is stopped, or paused on another playlist. For example, with
            // autoPlayTrack 4 and the service paused on this playlist, nothing plays but
            // autoPlayTrack still becomes -1.
            if (autoPlayTrack >= 0) {
                boolean isNew = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isNew)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (playFirstTrack) {
                boolean isNew = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isNew)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            playFirstTrack = false;
        }
    }

    /**
     * Builds a playlist without the resource arrays, which go in the intent as resource ids, and
     * hands it to the manager through the static shared slot before starting EXPAND. The manager
     * is asked to save after expanding and replies with PLAYLIST_EXPANDED or an ERROR carrying
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77549.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio77549_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio77549/radio_playlist_406724_260045_77549";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Playlist playlist = expander.build();
        // The shared playlist must be set before startService so the manager finds it when the
        // intent arrives.
        Radio77549_PlaylistManager.setSharedPlaylist(playlist);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77549_track_files);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77549_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77549_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77549_track_types);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77549_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    private void setTrackTitle(String playingText) {
        // The text is recorded even when no view is found, so saved state and the stop handling
        // see the latest title.
        statusText = playingText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(playingText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Requires mounted external storage, a playlist and a valid item. Live streams are refused for
     * every type and ringtones are refused without telephony. Otherwise SetRingtoneService
     * receives the item, folder and type, and its result returns as SetRingtoneReceiver
     * broadcasts.
     */
    private void setSoundFromItem(int pos, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    String typeName = soundTypeName(ringtoneType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = soundTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the position current before reading the item from the adapter. It then gives the
     * service this playlist, sends PLAY with the index, and either binds or refreshes the
     * controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        // Needs both an adapter item at the position and a service reference; without them only
        // the playlist's current index changes.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            audioService.setAutoPlay(false);
            Intent which = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            which.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", position);

            startService(which);

            // Force the title to be redisplayed
            trackTitleView = null;

            // When not bound, the same PLAY intent is used to bind and onServiceConnected
            // refreshes the controls; otherwise they are refreshed at once, and the cleared
            // trackTitleView makes syncPlaybackState rewrite the title.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(which, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackState();
            }
        }
    }

    /**
     * One Toast is reused so quick messages replace each other instead of queueing.
     */
    private void showToast(String msg) {
        // Show a toast
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Expanding the refresh item's action view shows progress; without the item, the request is
     * stored until onCreateOptionsMenu finds it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            // Shown once the refresh action exists
            progressPending = true;
        }
    }

    /**
     * Guards every service broadcast and control update, so events from another playlist's
     * playback leave these controls alone.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A null URL counts as not new, so such a stream always gets empty info.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Runs only while the service plays this playlist. The title is written only when the view
     * cache is empty, a position of -1 shows "0:00", and playback schedules progressRunnable one
     * second later.
     */
    private void syncPlaybackState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                String curTime = (pos != -1) ? TimeFormatter.format(pos) : "0:00";
                setCurrentTimeText(curTime);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible; pause appears only when playback belongs to this
     * playlist.
     */
    private void updatePlayButtons(boolean showPause) {
        if (showPause) {
            if (!isPlayingThisPlaylist()) {
                // The track can be playing in another playlist
                // so in this case keep displaying the play button
                // to offer to start this playlist
                showPause = false;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /*

    Track info
     */

    void loadTrackInfo(final AudioItem playItem, final TrackInfo2 trackInfo) {
        // The task state is cleared at once; the UI steps run on the handler, closing the progress
        // dialog before dialog 2 opens with scroll at the top.
        metadataLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(playItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(playItem.uri);
                }
            });
        }
    }

    /**
     * Only the exact TrackInfo2.empty() instance counts as no info, since it is compared by
     * reference. With info, item title "Station" and song title "Song" give "Station", two line
     * separators, then "Song". Artist, album and year are always set blank, so onPrepareDialog
     * hides those sections.
     */
    private void fillTrackInfo(AudioItem playItem, TrackInfo2 trackInfo) {
        String shoutcast;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? playItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
                    : playItem.title;
            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, joined by the platform line separator.
            shoutcast = new StringBuilder()
                    .append(getString(trackInfo.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.bitrate))).toString();
        }
        else {
            trackInfoTitle = playItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = playItem.description;
    }

    // Called by the track-info helpers Radio77549TrackInfoCallback and Radio77549BlankInfoRunnable.
    void resetTrackInfo() {
        metadataLoader = null;
        pendingTrackItem = null;
    }

    /**
     * Resets the scroll offset so the next info dialog opens at the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Invalidating makes the framework rebuild the options menu through onCreateOptionsMenu.
     */
    void showTrackInfoPanel() {
        supportInvalidateOptionsMenu();
    }

    /*

    OnClickListener for buttons
    */

    @Override
    public void onClick(View v) {
        // Play sends the playlist's current index, which is 0 without a playlist and may be -1
        // when none is current. Prev and next go to the service only while it plays this playlist;
        // otherwise they just move the local current index and redraw.
        if (v != null) {
            AudioService audioService = this.audioService;
            switch (v.getId()) {
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent which = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        // The index is passed through unchanged, so the service receives whatever
                        // the playlist reports.
                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        which.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", trackIndex);
                        which.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                        startService(which);

                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        // Send an intent to the AudioService service
                        Intent which = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(which);
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        // Send an intent to the AudioService service
                        Intent which = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(which);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        // Send an intent to the AudioService service
                        Intent which = new Intent(this.audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(which);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent which = new Intent(this.audioService.getNextAction(), null, this, audioService.getClass());
                        startService(which);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between the two shuffle modes, using the same lookup order as
                // getShuffleMode.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
                // mode counts as OFF, so the next is ONE_TRACK.
                case R.id.indicator_repeat:
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /*

    Methods for context menu
     */

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the list position and the group id picks the action, as set in
        // onCreateItemContextMenu.
        final int pos = item.getItemId();
        if (pos == -1) {
            // Cancel doesn't specify a position and is passed to the default handler
            return super.onContextItemSelected(item);
        }

        // Cases that break instead of returning still fall through to the final return true, so
        // only unknown group ids reach the superclass.
        switch (item.getGroupId()) {
            // Without write-settings access, the request goes to the settings screen first and
            // resumes from onActivityResult with code 50.
            case 1:     // ringtone
                // Make sure this option is still enabled
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundSetting(1, pos);
                    }
                    else {
                        requestWriteSettingsPermission(1, pos);
                    }
                }
                return true;

            case 2:     // notification sound
                // Make sure this option is still enabled
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundSetting(2, pos);
                    }
                    else {
                        requestWriteSettingsPermission(2, pos);
                    }
                }
                return true;

            case 3:     // alarm sound
                // Make sure this option is still enabled
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundSetting(3, pos);
                    }
                    else {
                        requestWriteSettingsPermission(3, pos);
                    }
                }
                return true;

            // With no item or playlist, a toast is shown and share stays null, so no activity
            // starts.
            case 4:     // share
                // Make sure this option is still enabled
                if (shareEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(pos);
                        if (playItem != null) {
                            String shareMessage = describeItem(playItem);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to,
                                        AppColors.getAppName(this, themeColorId));
                            }

                            share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                return true;

            // Setting pendingTrackItem before showDialog(3) matters, because onPrepareDialog reads
            // it to start the load.
            case 6:     // track info
                AudioItem playItem = null;
                if (playlist != null) {
                    playItem = playlist.getItem(pos);
                    if (playItem != null) {
                        playItem.type.isLiveStream();

                        // Save the pending track; the progress dialog starts loading its info
                        pendingTrackItem = playItem;
                        showDialog(3);
                    }
                }

                return true;

            // 14 and 15 both start the track at the chosen position.
            case 14:
            case 15:    // play
                playTrack(pos);

                eventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current index.
            case 16:    // pause
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(pos)) ? true : false;
                    if (isPlayingThisPlaylist) {
                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);
                        Intent which = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(which);
                        return true;
                    }
                }
                break;
            case 17:    // stop
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(pos)) ? true : false;
                    if (isPlayingThisPlaylist) {
                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);
                        Intent which = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(which);
                        return true;
                    }
                }
                break;
            // When this row is playing, service playback is reset and its cached progress set to
            // 0; otherwise only the cached progress is cleared, and the list is redrawn if either
            // happened.
            case 18:    // restart
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(pos)) ? true : false;
                    boolean updated = false;
                    if (isPlayingThisPlaylist) {
                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(pos), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(pos), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Uses the bound cache service when present, or else starts it with a DELETE intent
            // carrying the URI.
            case 19:    // delete
                if (playlist != null) {
                    playItem = playlist.getItem(pos);
                    if (playItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(playItem.uri);
                        }
                        else {
                            Intent which = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            which.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", playItem.uri);
                            startService(which);
                        }
                        return true;
                    }
                }
                break;
            // Live streams are accepted as handled but never downloaded.
            case 12:    // download
                if (playlist != null) {
                    playItem = playlist.getItem(pos);
                    if (playItem != null&& playItem.isDownloadable()) {
                        if (playItem.type.isLiveStream()) {
                            return true;
                        }

                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(playItem.uri);
                        }
                        else {
                            Intent which = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            which.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", playItem.uri);
                            which.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
                            startService(which);
                        }
                        return true;
                    }
                }
                break;
            case 13:    // cancel download
                if (playlist != null && audioCacheService != null) {
                    playItem = playlist.getItem(pos);
                    if (playItem != null) {
                        audioCacheService.cancelDownload(playItem.uri);
                        return true;
                    }
                }
                break;
            // The download is given a PendingIntent that starts PLAY for this position, with a
            // nested one that reloads this playlist, so playback can begin once the file arrives
            // even if the activity is gone.
            case 11:    // download and play
                if (playlist != null) {
                    playItem = playlist.getItem(pos);
                    if (playItem != null&& playItem.isDownloadable()) {
                        if (playItem.type.isLiveStream()) {
                            return true;
                        }

                        int requestId = RequestCodes.next();
                        Intent which = null;
                        PendingIntent startPlayer = null;

                        Playlist startPlaylist = playlist;
                        String playTitle = playItem.title;

                        which = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY",
                                null, this, AudioService.class);
                        which.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", pos);
                        which.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                        if (startPlaylist != null) {
                            which.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", startPlaylist.id);
                        }
                        which.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77549_PlaylistManager.getPrefix());

                        if (playTitle != null && !playTitle.isEmpty()) {
                            which.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", playTitle);
                        }

                        // Add a PendingIntent that loads this playlist
                        PendingIntent loadPlaylist;
                        Intent loadIntent = Radio77549_PlaylistManager.createLoadIntent(this,
                                "Radio77549_playlist.json");
                        loadPlaylist = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        which.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT", loadPlaylist);

                        // PendingIntent matching ignores extras, so a fresh request code keeps
                        // this PLAY intent from matching an earlier one that carries a different
                        // track index.
                        startPlayer = PendingIntent.getService(this, requestId, which, 0);

                        if (startPlayer != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(playItem.uri, false, true, startPlayer);
                            }
                            else {
                                Intent aWhich = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                aWhich.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", playItem.uri);
                                aWhich.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
                                aWhich.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", startPlayer);
                                startService(aWhich);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        eventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
         }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Stores the request, then offers the system write-settings screen for this package; its
     * result returns to onActivityResult under code 50, and a refusal or cancel clears the
     * request.
     */
    private void requestWriteSettingsPermission(int pendingRequest, final int pos) {
        pendingRequestCode = pendingRequest;
        pendingRequestType = pos;

        String titleText = getString(R.string.write_settings_permission_request);
        showConfirmDialog(titleText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /*

    Methods for AudioService
     */

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Takes the service from the binder, refreshes the controls and starts blinking if paused.
        // The playlists are then reconciled, and any pending autoplay runs. Unlike refreshList,
        // autoplay here does not check whether the service is stopped or paused.
        public final void onServiceConnected(ComponentName arg0, IBinder arg1)
        {
            // arg1 contains the Service object
            audioService = (AudioService) ((ServiceBinder) arg1).serviceRef.get();

            serviceBound = true;

            syncPlaybackState();

            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlayerState playerState = audioService.getState();
                if (playerState == AudioService.PlayerState.Paused) {
                    if (blinkRunnable != null) {
                        blinkRunnable.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // When the service holds a non-empty copy of the same playlist, its instance
                    // is adopted so both sides share one current index and state.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;

                        // Force the service to use this playlist for this activity
                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    // A service with no or an empty playlist gets this activity's playlist; a
                    // service with a different non-empty playlist is left alone.
                    audioService.setPlaylist(playlist);

                    // Force the service to use this playlist for this activity
                    audioService.playerType = 3;

                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }
                else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
        }

        // Only the flag changes; audioService keeps its reference until onDestroy.
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // selectCache must come before requestLoad so the load reads the chosen cache.
        public final void onServiceConnected(ComponentName arg0, IBinder arg1)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) arg1).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio77549_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Drops every event while the service plays another playlist. STATE_CHANGED updates the
     * buttons, blink, seek bar and title, then redraws the list. Position and now-playing events
     * update the time and title, and errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context aContext, Intent aIntent)
        {
            String intentAction = aIntent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Ignore event because it came from another playlist
                return;
            }

            if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(intentAction)) {
                String playerState = aIntent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
                aIntent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlayerState constant name, or valueOf throws.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerState);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkRunnable != null && currentTimeView != null) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // syncPlaybackState schedules the one-second progress updates while playing.
                    case Playing: {
                        syncPlaybackState();
                        updatePlayButtons(true);
                        if (blinkRunnable != null && currentTimeView != null) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;
                    }
                    // Stopping resets the seek bar and time, and clears the title unless it
                    // already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayButtons(false);
                        if (blinkRunnable != null && currentTimeView != null) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Here the seek bar is used only if already cached; the time text is updated in
                // either branch.
                if (seekBar != null) {
                    int currPos = aIntent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currPos);
                    String curTime = TimeFormatter.format(currPos);
                    setCurrentTimeText(curTime);
                }
                else {
                    int currPos = aIntent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    String curTime = TimeFormatter.format(currPos);
                    setCurrentTimeText(curTime);
                }
            }
            else if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // Empty text becomes no_track. While stopped, any title other than no_track is
                // kept empty, so a stale track name does not come back after stop.
                String playingText = aIntent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
                if (playingText != null && playingText.length() != 0) {
                    // Keep the title cleared while the player is stopped
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        playingText = "";
                    }
                }
                else {
                    playingText = getString(R.string.no_track);
                }

                setTrackTitle(playingText);
            }
            else if ("net.mivorio.dev260045.app406724.broadcast.ERROR".equals(intentAction)) {
                String msg = aIntent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    // Class to send updates to the SeekBar
    private Runnable progressRunnable = new Runnable() {
        // Refreshes the seek bar and time from the service and reposts itself every 1000 ms only
        // while playing, so pausing or stopping ends the loop. A position of -1 shows "0:00".
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String curTime = TimeFormatter.format(pos);
                        setCurrentTimeText(curTime);
                    }
                    else {
                        seekBar.setProgress(pos);
                        String curTime = "0:00";
                        setCurrentTimeText(curTime);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        String curTime = TimeFormatter.format(pos);
                        setCurrentTimeText(curTime);
                    }
                    else {
                        String curTime = "0:00";
                        setCurrentTimeText(curTime);
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context aContext, Intent aIntent)
        {
        }
    }

    /*

    Methods to persist and load playlist
     */

    private void savePlaylist() {
        // The playlist goes to the manager through the static shared slot before SAVE; the
        // PLAYLIST_SAVED reply is ignored.
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77549.PlaylistManager.action.SAVE", null,
                this, Radio77549_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77549_playlist.json");
        Radio77549_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves the service onto newPlaylist. If the service's playlist neither matches the current
     * one nor is the same playlist as the new one, nothing is handed over and the service keeps
     * playing.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the track the service is playing over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it still points at the service's current
                    // item; otherwise the item is searched in the new list, first by item, then by
                    // URI. For example, a stale index 2 with the item found at 4 gives 4.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the manager's replies. A load or expansion installs the shared playlist, forces
     * repeat off and the saved shuffle mode, and moves the service over if it played the old list.
     * NOT_LOADED falls back to an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            String intentAction = aIntent.getAction();

            if ("net.mivorio.dev260045.app406724.Radio77549.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                // Remember if the service is playing the old playlist
                // so it can then be updated to play the new playlist.
                boolean playingOldPlaylist = ((audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                (audioService.getPlaylist().isSamePlaylist(playlist))));

                // playingOldPlaylist is computed above, before the field is replaced, because it
                // compares against the old playlist. The local playlist shadows the field, so
                // Radio77549.this.playlist names the field.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = null;

                shuffleMode = getShuffleMode();
                Playlist playlist = Radio77549_PlaylistManager.getSharedPlaylist();
                if (playlist != null) {
                    Radio77549.this.playlist = playlist;
                    Radio77549.this.playlist.repeatMode = repeatMode;
                    Radio77549.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylist(Radio77549.this.playlist);
                    refreshList();

                    // Persist the updates
                    savePlaylist();

                    // The service is forced onto the new playlist even when applyPlaylist returned
                    // early.
                    if (playingOldPlaylist) {
                        // Force the service to use this playlist for this activity
                        audioService.setPlaylist(Radio77549.this.playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackState();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkRunnable != null) {
                                blinkRunnable.start();
                            }
                        }
                    }

                }
            }
            else if ("net.mivorio.dev260045.app406724.Radio77549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                // Loading failed, so the playlist is rebuilt through an expansion, which shows the
                // refresh spinner.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app406724.Radio77549.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                // Remember if the service is playing the old playlist
                // so it can then be updated to play the new playlist.
                boolean playingOldPlaylist = ((audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                (audioService.getPlaylist().isSamePlaylist(playlist))));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = null;

                shuffleMode = getShuffleMode();
                Playlist playlist = Radio77549_PlaylistManager.getSharedPlaylist();
                if (playlist != null) {
                    Radio77549.this.playlist = playlist;
                    Radio77549.this.playlist.repeatMode = repeatMode;
                    Radio77549.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylist(Radio77549.this.playlist);
                    refreshList();

                    // The expansion was already asked to save, so unlike the load case no save is
                    // started here; the spinner ends whether or not a playlist arrived.
                    if (playingOldPlaylist) {
                        // Force the service to use this playlist for this activity
                        audioService.setPlaylist(Radio77549.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            }
            else if ("net.mivorio.dev260045.app406724.Radio77549.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
            {
                // Do nothing
            }
            else if ("net.mivorio.dev260045.app406724.Radio77549.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                String playlistStatus = aIntent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
                if (playlistStatus != null)
                {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING needs
                    // action, ending the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context aContext, Intent aIntent)
        {
            String intentAction = aIntent.getAction();
            if ("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(intentAction))
            {
                // Do nothing
            }
            else if ("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(intentAction))
            {
                // Do nothing
            }
        }
    }

    /*

    Helpers
     */

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute, since doInBackground reads it without a null check.
         */
        Radio77549 activity;

        /**
         * Walks the playlist off the main thread and updates only entries the cache service
         * reports as downloaded. It stops early when cancelled and returns whether any entry
         * changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            Boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean downloadEnabled = CacheSettings.isCacheEnabled();
                boolean isAutoQueueOn = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingOldPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // While the service is on another playlist, the comparison item is
                    // AudioItem.empty().
                    AudioItem playItem = playingOldPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Update status of items in the cache
                    int count = activity.playlist.size();
                    for (int position = 0; position < count; ++position) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(position);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isPlayingThisItem = false;
                        if (item.isSameAs(playItem)) {
                            isPlayingThisItem = true;
                        }

                        // Only update items that exist in the cache
                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // A pinned entry loses its flag when caching is disabled, its path is
                            // empty or the file is missing.
                            if (cacheItem.pinned) {
                                boolean downloadedFileExists = false;
                                if (downloadEnabled && activity.audioCacheService != null) {
                                    if (cacheItem.path != null && cacheItem.path.length() > 0) {
                                        File downloadedFile = new File(activity.audioCacheService.getPath(cacheItem.path));
                                        downloadedFileExists = downloadedFile.exists();
                                    }
                                }
                                if (!downloadedFileExists) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An unpinned DOWNLOADED entry is flagged when its file exists, or
                                // reset to NONE otherwise; either way the list is marked changed.
                                boolean downloadedFileExists = false;
                                if (downloadEnabled && activity.audioCacheService != null) {
                                    if (cacheItem.path != null && cacheItem.path.length() > 0) {
                                        File downloadedFile = new File(activity.audioCacheService.getPath(cacheItem.path));
                                        downloadedFileExists = downloadedFile.exists();
                                    }
                                }

                                if (downloadedFileExists) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState currentState = cacheItem.state;
                            // With auto-download on, a QUEUED downloadable non-stream item starts
                            // downloading; a PLAYING or STREAMING entry that is not the service's
                            // current item becomes STOPPED.
                            if (isAutoQueueOn && currentState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((currentState == CacheItem.CacheState.PLAYING ||
                                    currentState == CacheItem.CacheState.STREAMING) &&
                                    (!(playingOldPlaylist && isPlayingThisItem))) {
                                // The item is no longer playing, so update its status
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current item gets STREAMING or PLAYING while playing, or
                        // PAUSED while paused.
                        if (playingOldPlaylist && isPlayingThisItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Update status of items in the cache
                    int count = activity.playlist.size();
                    // Without a service, only the file checks run, and play states are left as
                    // they are.
                    for (int position = 0; position < count; ++position) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(position);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;

                        // Only update items that exist in the cache
                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.pinned) {
                                boolean downloadedFileExists = false;
                                if (downloadEnabled && activity.audioCacheService != null) {
                                    if (cacheItem.path != null && cacheItem.path.length() > 0) {
                                        File downloadedFile = new File(activity.audioCacheService.getPath(cacheItem.path));
                                        downloadedFileExists = downloadedFile.exists();
                                    }
                                }
                                if (!downloadedFileExists) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean downloadedFileExists = false;
                                if (downloadEnabled && activity.audioCacheService != null) {
                                    if (cacheItem.path != null && cacheItem.path.length() > 0) {
                                        File downloadedFile = new File(activity.audioCacheService.getPath(cacheItem.path));
                                        downloadedFileExists = downloadedFile.exists();
                                    }
                                }

                                if (downloadedFileExists) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        /**
         * Redraws only for a result that was not cancelled and reported a change, so deleted
         * downloads show as downloadable again.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            // Update the display so if downloads have been deleted
            // they will be shown as ready to download, etc.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Example: title Song with album A, artist B and year 1999 gives Song (A, B, 1999); with only
     * a year it gives Song (1999). Remote items get a space and the uri appended. Without a title
     * the uri is used instead. A non-empty result is wrapped in listening_to; an empty one stays
     * empty.
     */
    private String describeItem(AudioItem playItem)
    {
        String listeningTo = "";
        if (playItem != null) {
            String title = playItem.title;
            if (title != null && title.length() > 0) {
                String album = playItem.album;
                String artist = playItem.artist;
                String year = playItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Album and year without artist give "Song (A, 1999)"; artist alone gives "Song
                // (B)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (playItem.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += playItem.uri;
                }
                listeningTo = title;
            }
            else {
                title = playItem.uri;
                if (title != null && title.length() > 0) {
                    listeningTo = playItem.uri;
                }
            }
        }
        if (listeningTo.length() > 0) {
            listeningTo = getString(R.string.listening_to, listeningTo);
        }
        return listeningTo;
    }

    /**
     * Only the three RingtoneManager types used by this class have names; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int ringtoneType) {
        String typeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    private static String eventName() {
        // "Radio" lowercased plus "_event" gives "radio_event".
        return "Radio" .toLowerCase() + "_event";
    }

    /**
     * One helper is shared by all instances and used by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();
}
