/*
 * Shows one radio playlist in a RecyclerView and plays it through a bound AudioService, with a
 * bound AudioCacheService tracking download and cache state for each row. The playlist is either
 * built at once from resource arrays or loaded, expanded and saved by Radio187201_PlaylistManager,
 * whose broadcasts reach PlaylistManagerReceiver; that receiver adopts the new list, passes it to
 * the service through syncServicePlaylist and redraws it through refreshPlaylistView. Buttons, the
 * options menu and the row context menu send action intents to the service. State, position and
 * title broadcasts then update the title, time text, seek bar and blinking time display. The
 * service bindings and the three local receivers are set up in onStart and torn down in onStop, so
 * these callbacks arrive only while the activity is started.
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
 * The activity is its own click listener for the play, pause, stop, previous, next, shuffle and
 * repeat views, and it also serves PlaylistAdapter as both the row-click and the context-menu
 * listener.
 */
public class Radio187201 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean verbose = true;
    /**
     * Static, so every instance shares this one helper; only isParentReachable consults it.
     */
    private static MivorioActivity.ActivityHelper parentNavigation = new MivorioActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not resolved yet; onCreate fills it from AppColors.getThemeId, and the share paths
     * use it to look up the app name for the fallback text.
     */
    int accentColor = -1;
    private MenuItem refreshMenuItem = null;
    /**
     * Holds a request to animate the refresh item that came before the menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found, and startRefreshAnimation
     * clears it after expanding the item.
     */
    private boolean showRefreshProgress = false;
    private boolean refreshAvailable = false;
    /**
     * Null until it is built from resources in onCreate or adopted from a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast; nearly every method checks it before use.
     */
    private Playlist playlist = null;
    private CacheListener playlistWatcher;
    private SeekBar seekBar;
    private TextView timeCurrentView;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The two pending fields carry the permission request type and the chosen list position across
     * the rationale dialog, the write-settings screen and onRequestPermissionsResult; -1 in both
     * means nothing is pending, and every exit path resets them together.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast object is kept and given new text, so showToast reuses it rather than making a new
     * Toast for each message.
     */
    private Toast toast = null;
    private int trackTextColor = 0xDFFFFFFF;
    private int toolbarColor;
    private int controlColor = 0xDFFFFFFF;
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
     * soon as bindService is called; together they stop onStart from binding twice while a
     * connection is pending and let onStop unbind a connection that never completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the entries added in onCreateItemContextMenu and the matching cases in
     * onContextItemSelected, so a hidden entry cannot act even if its group id arrives.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Flipped by the blinker runnable on every tick to alternate the time text between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with no looper argument, so it posts to the thread that builds the activity; the
     * track-info code uses it to run dialog work there.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Each run reads the service position, shows it on the seek bar (when the layout has one) and
     * in the time text, then schedules itself again 1000 ms later only while the service reports
     * playing, so the loop ends by itself once playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 is the service's value for no known position; the time text then shows
                    // 0:00 instead of a formatted number.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        // Position not available
                        seekBar.setProgress(seekPosition);
                        setTimeText(Radio187201.PLAY_TIME_ZERO);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        // Position not available
                        setTimeText(Radio187201.PLAY_TIME_ZERO);
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Binding order matters here: the UI is refreshed first, then the service's playlist is
     * reconciled with this one, then a pending automatic play is run, which needs both the service
     * and a reconciled list.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the checks that follow allow for
            // the result being null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // A paused service playing this list starts the blinking time display straight away,
            // matching what the Paused broadcast would do.
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist plist = audioService.getPlaylist();
                // A service holding no list, or an empty one, is given this list with auto-play
                // off, so binding never starts playback on its own.
                if ((plist == null) || (plist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // 3 is the same value this class puts in every PLAYER_TYPE extra. Keep
                    // playerType and those extras in step.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already plays the same list, its instance replaces this one
                    // and goes to the adapter, so rows show the index and state the service
                    // actually uses; a different list is left alone and keeps playing.
                    if (playlist.isSamePlaylist(plist)) {
                        playlist = plist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(plist);
                        }
                    }
                }
                // A track index from the launch intent beats the generic pending flag; both are
                // cleared after use so a later reconnect does not play again.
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

        // Only the bound flag is cleared; audioService keeps its last reference, and onStart binds
        // again because both flags are then false.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * On connect the cache service is pointed at its data file and asked to load this activity's
     * cache file, both named by fixed strings.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio187201_cache.dat");
        }

        // Losing the cache service also drops playlistWatcher.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            playlistWatcher = null;
        }
    };

    /**
     * The blinker's runnable toggles the time text's visibility on each tick; it is started on
     * Paused and stopped on Preparing, Stopped and Playing, where the view is also forced visible
     * so it cannot stay hidden mid-blink.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists; it is saved across
     * recreation and compared with the no_track string by the state receivers.
     */
    private String statusText;
    /**
     * Inflated in onCreateDialog for the info dialog; onSaveInstanceState reads the scroll
     * position of its scrollview child.
     */
    private View trackInfoView;
    /**
     * These fields feed the info dialog: showTrackInfoDialog fills them, onPrepareDialog shows
     * them, and they are saved and restored so the dialog survives recreation with the same
     * content and scroll offset.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The row whose info is being fetched; it is set before showDialog(DIALOG_TRACK_WAIT_ID), read
     * when that dialog is prepared, and cleared once the result arrives or the wait is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so the wait dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * isNewHtml compares a stream URI with this value; a live stream whose URI equals it skips the
     * metadata request and shows empty info at once.
     */
    volatile String lastBadHtml;
    /**
     * Records whether the resource arrays describe an expandable playlist; that choice picks the
     * load path in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, whichever of refreshPlaylistView or onServiceConnected first sees both a playlist
     * and a service plays track 0; onCreate starts it false.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a retained instance during a configuration change and reset
     * on the next onPause.
     */
    private boolean retainingInstance;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    boolean showingTrackInfo = false;
    /**
     * Display rotation captured in onCreate; -1 when no display was returned.
     */
    private int lastRotation = -1;
    /**
     * Row to play once the list and service are ready; read from the AutoPlayTrack extra only on a
     * fresh start, -1 meaning none.
     */
    private int autoPlayTrack = -1;
    /**
     * The background cache reconciliation, if one runs; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio187201_activity_title);
    }

    /**
     * Lower-cases the type word and adds a suffix, so "Radio" becomes "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Whether the up-navigation parent can be reached is decided by the shared helper, using the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentNavigation.isReachable(this, "material");
    }

    /**
     * Asks the playlist manager service to rebuild the list from the track resource arrays, save
     * it to the JSON file and report back; its PLAYLIST_EXPANDED or ERROR broadcast is handled in
     * PlaylistManagerReceiver, which stops the refresh animation started at the end of this
     * method.
     */
    void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio187201.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio187201_PlaylistManager.class);
        Playlist.PlaylistExpander expander;
        expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio187201/radio_playlist_406724_260045_187201";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        // The shuffle mode of the current list (or the service) carries over, while the repeat
        // mode is reset to OFF.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The expander's description goes through a static setter on the manager, while the intent
        // itself carries only resource ids, the file name and the save flag.
        Radio187201_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio187201_track_files);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio187201_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio187201_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio187201_track_types);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio187201_playlist.json");
        // Asks the manager to write the expanded list to the same JSON file that loadPlaylist
        // later reads.
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // When the menu is not built yet, this only records the request and onCreateOptionsMenu
        // starts the animation later.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps the playlist inside it,
     * restores the saved scroll row, then handles a pending automatic play only if it would not
     * interrupt the service.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The activity is passed for the adapter's context and for both listener interfaces it
        // implements.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio187201));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex comes from the per-activity preferences written by savePlaybackState; 0 when
        // never saved.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay runs only when the service is stopped, or paused on a different list; for
        // example, with autoPlayTrack 4 and the service paused on this same list, nothing plays
        // but autoPlayTrack is still cleared.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * App-wide preferences shared by every activity that uses this file name, holding the shuffle
     * and repeat modes; the list scroll position goes instead to the per-activity preferences from
     * getPreferences.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A negative position means the row had no valid adapter position, so the tap is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Returns this activity's list mode when a list exists, otherwise the service's mode, and
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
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
     * OFF is the repeat mode applied to every newly loaded or expanded list and the starting point
     * of the repeat toggle.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Remembers where the list was scrolled plus the list's player state and current index, so
     * refreshPlaylistView can scroll back later; onPause and the refresh action call it.
     */
    private void savePlaybackState() {

        if (layoutManager == null) {
            return;
        }
        // -1 means no row is fully visible, for example mid-scroll on a short screen, and it is
        // stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref == null) {
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        if (editor != null) {
            editor.putInt("listIndex", listIndex);
            if (playlist != null) {
                editor.putString("playerState", playlist.playerState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            // commit writes synchronously, so the values are on disk before the activity may be
            // stopped.
            editor.commit();
        }
    }

    /**
     * The common gate for controls and broadcasts: true only when both objects exist and the
     * service holds the same list as this activity.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The mode is written to this list and to the service's list, which may be the same object,
     * and it is persisted as PLAYLIST_MODE; menu callers pass a null message so no toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // The service's list is updated too, so the mode applies to what is playing now and not
        // only to what this activity displays.
        Playlist plist = audioService != null ? audioService.getPlaylist() : null;
        if (plist != null) {
            plist.shuffleMode = shuffleMode;
        }
        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // A null or empty message skips the toast, which the options menu relies on.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service is told through setRepeatMode and the value
     * is persisted as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Null or empty text is ignored; otherwise the single cached Toast is given the new text and
     * shown.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() == 0)) {
            return;
        }
        // Created with empty text once and then reused by setText on later calls.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Builds share text from an item's title, then album, artist and year in brackets when
     * present, then the URI for remote items; with no title the URI alone is used, and with
     * neither the result stays empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // For example, title "Song" with album "A", no artist and year "1999" yields "Song
                // (A, 1999)"; with no album, artist or year the title stays bare.
                if (haveAlbum || haveArtist || haveYear) {
                    String sharingTitle = trackTitle + " (";
                    if (haveAlbum) {
                        sharingTitle += album;
                        if (haveArtist) {
                            sharingTitle += ", " + artist;
                        }
                        if (haveYear) {
                            sharingTitle += ", " + year;
                        }
                    } else if (haveArtist) {
                        sharingTitle += artist;
                        if (haveYear) {
                            sharingTitle += ", " + year;
                        }
                    } else if (haveYear) {
                        sharingTitle += year;
                    }
                    trackTitle = sharingTitle + ")";
                }
                // Remote items add a space and their URI after the title, so recipients get the
                // stream address as well.
                if (item.isRemote()) {
                    nowPlayingText = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
                } else {
                    nowPlayingText = trackTitle;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                nowPlayingText = item.uri;
            }
        }
        // A found text is wrapped in the listening_to string; with no title or URL it stays empty.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Below API 23 the write-settings check does not exist, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Second step of setting a track as a sound: it needs external-storage write permission, then
     * calls setTrackAsSound with the RingtoneManager type matching the request code.
     */
    private void saveAudioWithPermission(int requestType, int index) {
        // Stored before any branch, so the dialog callbacks and onRequestPermissionsResult can
        // find which row and which sound type were asked for.
        pendingRequestCode = requestType;
        pendingSoundType = index;
        // Three outcomes follow: a rationale dialog, a direct permission request that uses
        // requestType as its request code so onRequestPermissionsResult can switch on it, or an
        // immediate action when the permission is already granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String permissionRequest = getString(R.string.file_save_permission_request);
                showPermissionDialog(permissionRequest, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio187201.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // The negative button and any other outcome abandon the
                                    // request and clear both pending fields.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog with back or a touch outside counts as a
                            // refusal.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        }
                );
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission has already been granted
            switch (requestType) {
                case PERMISSION_SET_RINGTONE_REQUEST:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_SET_NOTIFICATION_SOUND_REQUEST:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_SET_ALARM_SOUND_REQUEST:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Granted up front, so the request is finished and nothing stays pending.
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Opens the system screen where the user can let this app change system settings; the result
     * comes back to onActivityResult as WRITE_SETTINGS_REQUEST, which checks again and resumes
     * with saveAudioWithPermission using the stored pending values.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        pendingRequestCode = requestType;
        pendingSoundType = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Action string for the system write-settings screen, written out
                                // in full.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package: URI opens that screen on this app's own entry
                                // rather than on the full list.
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            // Declining clears the pending request, so onActivityResult will not
                            // resume it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument; dismissal goes
     * only to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                     .setPositiveButton(android.R.string.ok, onClickListener)
                     .setNegativeButton(android.R.string.cancel, onClickListener)
                     .setOnCancelListener(onCancelListener)
                     .create()
                     .show();
    }

    /**
     * Shows service state only when the service plays this list: the title is set only if
     * trackTitleView was cleared, the time reflects the current position, and the progress loop is
     * started once when playback is running.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // trackTitleView is null before the first lookup and after onStop or playTrack
                // clears it, so the title is rewritten exactly once after those events.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText(Radio187201.PLAY_TIME_ZERO);
                }
                // The first progress tick is scheduled here; progressUpdater then reschedules
                // itself while playing.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText(Radio187201.PLAY_TIME_ZERO);
            }
            // Buttons are updated only inside this branch, so without a service playing this list
            // they keep their current visibility.
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Play and pause swap visibility: pause shows only while playing this activity's own list, and
     * play shows in every other case.
     */
    private void updateControlButtons(boolean playing) {
        // Playing another list still shows the play button here, because isPlaylistPlaying is
        // false.
        boolean action = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (action) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (action) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the view up once and caches it; a layout without it makes the call do nothing.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * The list to write goes to the manager through a static setter, and the intent names the
     * target file; the result comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio187201.PlaylistManager.action.SAVE", null,
                this, Radio187201_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio187201_playlist.json");
        // Set before startService, so the list handed over is the one current at this moment.
        Radio187201_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved JSON list, passing an age limit in milliseconds;
     * PLAYLIST_LOADED adopts the result and PLAYLIST_NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio187201.PlaylistManager.action.LOAD", null,
                this, Radio187201_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio187201_playlist.json");
        // Callers pass 86400000 (24 hours) normally, and 0 from onCreate when track info was
        // showing or being fetched.
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Records the text in statusText even when no title view exists, so it can still be saved and
     * compared.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Checks run in order: external storage must be mounted, a playlist must exist, the index must
     * be valid, the item must not be a live stream, and a ringtone also needs phone service; only
     * then is SetRingtoneService started with the item, folder and type.
     */
    private void setTrackAsSound(int index, int type) {
        // Each failed check shows its own long toast and goes no further.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An invalid index yields null here and ends in the could-not-get-item toast
                // rather than an exception.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    // Live streams cannot become ring, notification or alarm sounds, and the
                    // message names the sound type that was requested.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only ringtones need phone service; notification and alarm sounds skip
                        // this check.
                        if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The outcome comes back as RINGTONE_SET or ERROR broadcasts to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other value throws
     * IllegalArgumentException, and callers here only pass those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Shown whenever the service has no position, during Preparing and on Stopped.
     */
    private static final String PLAY_TIME_ZERO = "0:00";

    /**
     * Each entry's group id marks the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id is the row position, which onContextItemSelected decodes; an invalid
     * position adds nothing at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry needs an item, because the menu header also uses its title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and phone service, unlike notification and
            // alarm.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True when no TelephonyManager is returned or the phone type is anything but PHONE_TYPE_NONE,
     * so only a device reporting no phone radio is refused.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Passing -1 takes the text color of the toolbar theme; if that theme attribute is missing,
     * controlColor keeps its previous value.
     */
    private void applyControlColors(int color) {
        // -1 comes from onCreate and from onToolbarSwatchReady when no swatch color was found.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        // trackTextColor starts equal to controlColor and is replaced by a tint derived from the
        // toolbar theme when that theme resolves.
        trackTextColor = controlColor;
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            trackTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), controlColor);
        }
        // Icons are recolored with SRC_IN, which keeps each icon's shape and replaces its color;
        // the title and time texts take controlColor directly.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Setup order matters: controls are inflated and wired first, then the list, then saved state
     * is restored (which the playlist choice below depends on), and only then is the playlist
     * loaded, built or awaited.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio187201_activity_title);
        // The ViewStub is filled with the radio controls layout; if inflation yields nothing, the
        // stub is hidden instead.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            musicControls.setInflatedId(-1);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // These lookups must follow inflation, since the buttons live in the inflated controls
        // layout.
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

        // recyclerView is used without null checks elsewhere, for example in playTrack, so the
        // layout must contain this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only once, since the field starts at -1.
        if (accentColor == -1) {
            accentColor = AppColors.getThemeId(this);
        }
        // Becomes true when track info was showing or an item was being fetched before recreation;
        // the playlist load then asks for age 0 instead of the one-day limit.
        boolean pendingFound = false;
        if (savedInstanceState != null) {
            pendingFound = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = pendingFound;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem also counts, since the wait dialog will start its fetch
            // again.
            pendingFound = pendingFound || (pendingItem != null);
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also sets the view text, not only the
            // field.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh start, so rotation does not trigger the same automatic play
            // again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, either the saved file is loaded or a fixed list is built now;
        // if it is already loading, as after rotation, this activity just waits for its broadcast.
        if (!Radio187201_PlaylistManager.isLoading(this)) {
            // The resource arrays decide which path applies; an expandable list also turns on the
            // refresh action.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio187201_track_types, R.array.Radio187201_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                boolean ignoreAge = showingTrackInfo || pendingFound;
                // The load result arrives later through PlaylistManagerReceiver, not as a return
                // value.
                loadPlaylist(ignoreAge ? 0L : 86400000L);
            } else {
                // Non-expandable lists are built at once from the four resource arrays and shown
                // straight away with no service round trip.
                Playlist.PlaylistExpander expander;
                expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio187201/radio_playlist_406724_260045_187201";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio187201_track_files,
                        R.array.Radio187201_track_titles,
                        R.array.Radio187201_track_descriptions,
                        R.array.Radio187201_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                // The id is this class's name, so isSamePlaylist comparisons with the service can
                // recognise this list later.
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are worked out here, while after recreation they came
            // from the saved bundle.
            if (savedInstanceState == null) {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio187201_track_types, R.array.Radio187201_track_files);
            }
            // A running expansion gets its refresh animation back, or has it recorded until the
            // menu exists.
            if (Radio187201_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // onDelayedAdLoad repeats the same call later.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The cast assumes the window service is always present, which it is on every Android
        // device.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Starts with theme colors; onToolbarSwatchReady may later replace them.
        applyControlColors(-1);
    }

    /**
     * The share item is forced into the action bar or removed, and the refresh item is kept only
     * when refresh is available; a refresh animation requested earlier begins here once the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned to the bar with its own icon when enabled, and dropped from the menu
        // otherwise.
        if (showShareAction) {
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
        // refreshMenuItem is reset on every menu build, so a stale item from an earlier menu is
        // never expanded.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishing is handed to the superclass's own three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true; unhandled ones, including both shuffle items on purpose, go to
     * the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first, so the rebuilt list opens at the same row.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Shuffle items change the mode but mark handled false, so the superclass still sees
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Leaving handled false hands the item to super.onOptionsItemSelected below.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Repeat choices need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Stop goes to the service as an intent for its stop action, not as a direct method
            // call.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Radio187201.this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Share text comes from the service's now-playing text when it has a track, or from
            // this list's current item, with a generic "listening to" app-name line as the last
            // fallback.
            case R.id.share:
                String nowPlayingText = "";
                // A track in the service wins even if it belongs to another list.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        // The no_track placeholder is never shared as if it were a title.
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        // For remote items the URI is appended after a space, or stands alone when
                        // no title was found.
                        if (currentItem.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += currentItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // With no service track, the current item of this list supplies title, album,
                    // artist and year.
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Nothing usable was found, so the app name fills the message instead.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = nowPlayingText;
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(sharingIntent);
                break;
            default:
                handled = false;
                break;
        }
        // handled true returns true; otherwise the superclass decides, and false is returned when
        // it also declines.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Only the write-settings screen's return is handled here; its result code is ignored and
     * canWriteSettings is checked again instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            // Permission now granted with a request still pending moves on to the
            // storage-permission step with the stored type and position.
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingSoundType != -1)) {
                    saveAudioWithPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                // Still refused, so the pending request is dropped.
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm; a grant acts on the stored
     * position, and the pending fields are cleared afterwards whatever the code or result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE_REQUEST:
                // An empty results array means the request was interrupted, and it counts as not
                // granted.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_SET_NOTIFICATION_SOUND_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_SET_ALARM_SOUND_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared on every path, including codes passed on to the superclass.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys here mirror the ones onCreate reads; the scroll offset is read live only while the info
     * dialog shows, so otherwise the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when a fetch is pending, so onCreate reads null in other cases.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll view exists only after onCreateDialog inflated trackInfoView.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Saving the title lets onCreate restore it before the service connects.
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the three local receivers, each guarded so
     * a repeated onStart cannot register twice; updatePlaybackUi at the end only acts once the
     * service has connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Refreshed from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Neither bound nor pending, so a new bind is made; the flags prevent a second bind while
        // the first is still connecting.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent carries the service's start action together with a player-type
            // extra.
            Intent intent = new Intent("net.mivorio.dev260045.app406724.audio.action.START", null, this,
                    AudioService.class);
            // The PLAYER_TYPE extra 3 matches the playerType set on the service elsewhere.
            intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, so a bind that failed is not unbound in
        // onStop.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Service broadcasts for state, title, position, track change and error all go to one
        // receiver, which ignores them unless the service plays this list.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT means senders' intents must carry that category or none at
            // all.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Manager results arrive only while the activity is started, since onStop unregisters this
        // receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app406724.Radio187201.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio187201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio187201.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio187201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio187201.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Before the service connects, audioService is null and this call changes nothing.
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saving here keeps the scroll position current whenever the activity leaves the foreground,
     * rotation included.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Runs after super.onPause, while the layout manager still holds its rows.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Reverses onStart: saves an expandable list unless a save is already running, cancels cache
     * syncing, unbinds both services, unregisters every receiver and clears cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Fixed lists built from resources are not written to the file.
        if (playlistExpandable) {
            if (!Radio187201_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // Cancelling with interruption lets the loop in doInBackground stop at its next
        // isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still in progress is unbound too, since bindService was already called.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // Cleared so the next updatePlaybackUi looks the views up again and rewrites the title
        // once.
        trackTitleView = null;
        seekBar = null;
        // Collapses any expanded refresh item and clears the pending request.
        stopRefreshAnimation();
    }

    /**
     * The info task is cancelled and references are dropped before the superclass finishes the
     * teardown.
     */
    @Override
    protected void onDestroy() {
        // Cancelling with interruption keeps a late result from reaching an activity that is being
        // destroyed.
        if (this.infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called only when the activity is recreated for a configuration change; the flag stays set
     * until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Repeats the content ad load that onCreate starts.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * swatchColor -1 means no swatch, so the background is left alone; textColor goes on to
     * applyControlColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A real swatch color becomes the background of the music controls.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // The text color recolors the play, pause and stop icons and the title and time texts.
        applyControlColors(textColor);
    }

    /**
     * Goes through each playlist row off the UI thread, fixing cache entries so they match the
     * files on disk and the service state, and returns whether anything changed so onPostExecute
     * refreshes the list just once.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Must be set before execute, since doInBackground reads it without a null check.
         */
        Radio187201 activity;

        /**
         * With a service, each row is checked for files, auto-download and play state; without
         * one, only the file checks run.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                int count;
                AudioItem currentItem;
                boolean sameList;
                AudioItem item;
                String url;
                int index;
                boolean hasFile;
                boolean inQueue;
                CacheItem cacheItem;
                CacheItem.CacheState itemState;

                // Both settings are read once per run, so a change made mid-run takes effect on
                // the next run.
                boolean canCache = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                // With a service, play-state marks are kept consistent with what the service
                // reports.
                if (activity.audioService != null) {
                    sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so rows are compared against it instead.
                    currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    // The loop also stops early when the task is cancelled.
                    for (index = 0; (index < count) && !isCancelled(); index++) {
                        item = activity.playlist.getItem(index);
                        if (item != null) {
                            url = item.uri;
                            // inQueue marks the row the service currently holds.
                            inQueue = item.isSameAs(currentItem);
                            // Only rows the cache has downloaded are checked for files.
                            if (activity.audioCacheService.isDownloaded(url)) {
                                cacheItem = activity.audioCacheService.getItem(url);
                                // A pinned entry whose file is gone, or whose caching is off,
                                // loses its flag.
                                if (cacheItem.pinned) {
                                    hasFile = canCache && activity.isCachedFile(cacheItem.path);
                                    if (!hasFile) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED entry gets the flag when its file
                                    // exists and is reset to NONE otherwise; either way the list
                                    // counts as changed.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        hasFile = canCache && activity.isCachedFile(cacheItem.path);
                                        if (hasFile) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // The state read before any updates above decides the download and
                                // stop steps.
                                itemState = cacheItem.state;
                                // Queued rows download only when auto-download is on and the item
                                // is downloadable and not live.
                                if (canDownload && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING)) &&
                                        (!sameList || !inQueue)) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current item is reset to STOPPED.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's cache state mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (sameList && inQueue) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    // Neither playing nor paused leaves the row untouched and
                                    // skips marking a change.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service no play state can be compared, so only the file checks
                    // run.
                    count = activity.playlist.size();
                    for (index = 0; (index < count) && !isCancelled(); index++) {
                        item = activity.playlist.getItem(index);
                        if (item != null) {
                            url = item.uri;
                            // The continue statements below skip rows where nothing was altered,
                            // so changed stays false for them.
                            if (activity.audioCacheService.isDownloaded(url)) {
                                cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    hasFile = canCache && activity.isCachedFile(cacheItem.path);
                                    if (!hasFile) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                    } else {
                                        // Pinned with its file present: nothing to fix.
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        hasFile = canCache && activity.isCachedFile(cacheItem.path);
                                        if (hasFile) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        // Unpinned rows that are not DOWNLOADED are left alone.
                                        continue;
                                    }
                                }
                                // Reached only when a flag or status was written above.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * Runs on the UI thread and refreshes every row once per run.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task or one with no changes leaves the list as it is.
            if (!isCancelled() && changed) {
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
     * Handles the inflated control views; clicks on other ids are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play makes this list the service's list and starts it at the list's current
                // index, or at index 0 with no list.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, Radio187201.this, audioService.getClass());
                        // Starts from the list's current index rather than a tapped row.
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", index);
                        intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                // Pause and stop are passed to the service whichever list it holds.
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, Radio187201.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, Radio187201.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // When the service plays this list, previous goes to the service; otherwise only
                // this list's current index moves and the rows redraw, with nothing played.
                case R.id.prev:
                    if (isPlaylistPlaying()) {  // audioService != null; playlist != null
                        Intent intent = new Intent(audioService.getPrevAction(),
                                null, Radio187201.this, audioService.getClass());
                        startService(intent);
                    } else {
                        // Moving locally changes which row is current without starting playback.
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Same split as previous: service action or a manual local advance.
                case R.id.next:
                    if (isPlaylistPlaying()) {  // audioService != null; playlist != null
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, Radio187201.this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // back to SEQUENTIAL.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, with a toast naming the new
                // mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeat = getRepeatModeDefault();
                    // Without a list, or with no mode set, the cycle starts from OFF, so the first
                    // tap selects ONE_TRACK.
                    if ((playlist != null) && (playlist.repeatMode != null)) {
                        repeat = playlist.repeatMode;
                    }
                    // For example, a list on ONE_TRACK moves to ALL_TRACKS and shows the
                    // repeating-all toast.
                    switch (repeat) {
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    (getString(R.string.repeat_is_off)));
                            break;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Group 6 and groups 1 to 4 come from onCreateItemContextMenu, and groups 11 to 19 are decoded
     * here as well; a case that does not act falls through to return true, while an unknown group
     * goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // For menu items built in onCreateItemContextMenu, the item id is the list position; -1 is passed
        // on to the superclass.
        int selected = item.getItemId();
        // -1 is the id of items not built by this activity's row menu.
        if (selected == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Info requests store the item and show the wait dialog; onPrepareDialog then starts the
        // actual fetch.
        if (groupId == 6) {
            // Track info
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(selected);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // pendingItem must be set before showDialog, because onPrepareDialog reads it.
                    this.pendingItem = audioItem;
                    // A missing item or list still returns true below without showing anything.
                    showDialog(DIALOG_TRACK_WAIT_ID);
                }
            }
            return true;
        }
        Intent intent;
        boolean playNow;
        boolean needRefresh;
        RecyclerView.Adapter adapter;
        // The sound groups check canWriteSettings first: when allowed they go straight to the
        // storage-permission step, otherwise the write-settings screen opens first.
        switch (groupId) {
            case 1:
                // A disabled ringtone action breaks out, and the method still returns true at the
                // end.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(PERMISSION_SET_RINGTONE_REQUEST, selected);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_SET_RINGTONE_REQUEST, selected);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(PERMISSION_SET_NOTIFICATION_SOUND_REQUEST, selected);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION_SOUND_REQUEST, selected);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(PERMISSION_SET_ALARM_SOUND_REQUEST, selected);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_SET_ALARM_SOUND_REQUEST, selected);
                    }
                    return true;
                }
                break;
            // Share builds text for the chosen row with buildNowPlayingText and sends it as
            // text/plain; failures show a toast and still end in true.
            case 4:
                if (shareAllowed) {
                    intent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(selected);
                        if (shareItem != null) {
                            String nowPlayingText = buildNowPlayingText(shareItem);
                            // Empty text falls back to the "listening to" line with the app name.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppColors.getAppName(this, this.accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    // A null intent means one of the error toasts above was shown.
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Download and play: a pending play intent for this row, carrying a nested intent that
            // reloads the saved list, is handed to the cache service so playback can start after
            // the download.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(selected);
                    if ((playItem != null) && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                        // Each PendingIntent takes a fresh code from RequestCodes.next(), because
                        // PendingIntents whose intents differ only in extras would otherwise be
                        // the same object.
                        int pendingCode = RequestCodes.next();
                        Playlist listToPlay = playlist;
                        String trackTitle = playItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", selected);
                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                        // The playlist id and manager prefix let whoever receives the play intent
                        // find this list.
                        if (listToPlay != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID",
                                    listToPlay.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio187201_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", trackTitle);
                        }
                        // The nested load intent points the manager at the same JSON file this
                        // activity saves.
                        intent = Radio187201_PlaylistManager.createLoadIntent(this, "Radio187201_playlist.json");
                        playIntent.putExtra(
                                "net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this, RequestCodes.next(), intent, 0));
                        // Flags 0 keeps PendingIntent's defaults for this pending play intent.
                        PendingIntent pendingPlay = PendingIntent.getService(this, pendingCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // With the cache service bound it is called directly; otherwise an
                            // explicit DOWNLOAD intent carries the URI, the autoplay flag and the
                            // pending play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(playItem.uri, false, true, pendingPlay);
                            } else {
                                intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", playItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null PendingIntent leaves nothing to play, so an error toast is shown.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Plain download without autoplay, for downloadable non-live items only, going direct
            // or by intent just as in group 11.
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(selected);
                    if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        // Returns straight after the direct call, so the intent fallback runs only
                        // when the service is unbound.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(downloadItem.uri);
                            return true;
                        }
                        intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", downloadItem.uri);
                        intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem cancelItem = playlist.getItem(selected);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(selected);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop (group 17) act only when the row is the service's current track of
            // this list, and the service's auto-play is turned off first.
            case 16:
                // Pause
                playNow = (this.audioService != null) &&
                        (this.playlist != null) &&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(selected);
                if (playNow) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                // Stop
                playNow = (this.audioService != null) &&
                        (this.playlist != null) &&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(selected);
                if (playNow) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // Reset progress: the current track of this list is also reset in the service, and in
            // both cases the cache progress is set to 0 when the cache service exists.
            case 18:
                // Reset progress
                needRefresh = false;
                if ((audioService != null) && (playlist != null)) {
                    // True only when the service plays this list and this row is its current
                    // index.
                    playNow = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selected);
                    // The current row gets the service reset as well as the cached progress reset.
                    if (playNow) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPlayback();
                        if (audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(selected), 0);
                        }
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(selected), 0);
                        needRefresh = true;
                    }
                    // Redraws only when something was reset; with no adapter the switch still ends
                    // in true.
                    if (needRefresh) {
                        adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Delete removes the cached file, directly or through a DELETE intent.
            case 19:
                // Delete
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(selected);
                    if (deleteItem != null) {
                        // Direct call when bound; the intent path below covers the unbound case.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(deleteItem.uri);
                            return true;
                        }
                        intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", deleteItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Unknown groups are passed to the superclass.
            default:
                return super.onContextItemSelected(item);
        }
        // Actions that could not proceed still count as handled.
        return true;
    }

    /**
     * Expands the refresh item when it exists, or records the request so onCreateOptionsMenu
     * starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showRefreshProgress = false;
        } else {
            showRefreshProgress = true;
        }
    }

    /**
     * The flag is cleared even when no item exists, cancelling any recorded request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showRefreshProgress = false;
    }

    /**
     * Sets the list's current index, then, if the adapter has that row and the service exists,
     * hands the list to the service and sends the play action; without a service nothing is sent.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            // The index is set first so the service receives the list already on the chosen track.
            this.playlist.setCurrentIndex(index);
        }
        // Assumes recyclerView was set in onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        // No adapter row or no service means nothing is played.
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the view reference makes updatePlaybackUi write the new title.
                trackTitleView = null;
                // When the service is not yet bound, the same play intent is used to bind, and
                // onServiceConnected later updates the UI.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Ids for the managed dialogs created in onCreateDialog.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_TRACK_WAIT_ID = 3;
    /**
     * These codes double as requestPermissions codes and as the keys in
     * onRequestPermissionsResult's switch.
     */
    private static final int PERMISSION_SET_RINGTONE_REQUEST = 1;
    private static final int PERMISSION_SET_NOTIFICATION_SOUND_REQUEST = 2;
    private static final int PERMISSION_SET_ALARM_SOUND_REQUEST = 3;
    /**
     * Request code for the write-settings screen result in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Expandable lists are refreshed after a restart: EXPANDED expands again, SAVED reloads with
     * the one-day limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Fixed lists built from resources need no reload.
        if (playlistExpandable) {
            AdManager.refresh();
            // Reads the manager's last recorded status for this list.
            PlaylistStatus status = Radio187201_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Managed dialogs: the info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog, and the wait dialog's cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // Inflated with no parent, since the dialog supplies one.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps a later save from reopening the dialog.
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

            // The wait dialog shows an indeterminate spinner while onPrepareDialog's fetch runs.
            case DIALOG_TRACK_WAIT_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the task and removes the dialog, so the next request builds a
                // fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            // removeDialog drops the cached dialog instance entirely.
                            removeDialog(DIALOG_TRACK_WAIT_ID);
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
     * For the info dialog it fills the fields; for the wait dialog it starts the fetch that ends
     * in showTrackInfoDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Each optional field (artist, album, year, stream status, description) hides its
            // heading, divider and text when empty.
            case DIALOG_TRACK_INFO_ID:
                // Filling the fields only while the flag is set keeps an old view from showing
                // stale data.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView;
                    View heading, line;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing title is replaced by the track_has_no_title string.
                        textView.setText((trackTitle != null) && (trackTitle.length() > 0)
                                ? trackTitle : getString(R.string.track_has_no_title));
                    }
                    // The artist block is the first of four blocks built the same way; only the
                    // view ids and source field differ.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Visible only with non-empty text; otherwise all three views are GONE.
                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescription != null) && (trackDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied through post, which runs after
                            // layout, since scrolling earlier would have no content height to use.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // trackInfoScrollY is read when the posted runnable runs, not when
                                // it is posted.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Picks the fetch by item kind: live streams ask for stream metadata, assets read
            // their file descriptor, and anything else is read as a stream.
            case DIALOG_TRACK_WAIT_ID:
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    // Live streams go through the metadata task unless isNewHtml rejects the URI.
                    if (item.type.isLiveStream()) {
                        // A URI equal to lastBadHtml skips the request and shows empty info at
                        // once.
                        if (isNewHtml(item.uri)) {
                            this.pendingItem = item;
                            MetadataTask.ResultListener callback = new Radio187201StreamInfoListener(this, item);
                            MetadataTask metadataTask = new MetadataTask(callback);
                            infoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        } else {
                            // TrackInfo2.empty() makes showTrackInfoDialog use the item's own
                            // title with no stream status.
                            showTrackInfoDialog(item, TrackInfo2.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        TrackInfoCallback callback = new Radio187201TrackInfoCallback(this, item);
                        // Assets are opened by file descriptor from the app's assets, prefixed
                        // with the playlist folder.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String assetName = item.uri;
                                // With no playlist the name is used as it stands.
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // For example, folder "f" and URI "a.mp3" open "f/a.mp3"; an empty
                                // folder adds no prefix.
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                                // openFd can throw IOException, which is handled below.
                                assetTask.execute(getAssets().openFd(assetName));
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.infoTask = null;
                                this.pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Radio187201BlankInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Any other item is read through StreamInfoTask from its URI.
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            this.infoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                } else if (uiHandler != null) {
                    // No pending item means nothing to fetch, so an error toast runnable is
                    // posted.
                    uiHandler.post(new Radio187201ErrorToastRunnable(this));
                }
                break;
        }
    }

    /**
     * True only with the cache service bound and a non-empty path whose mapped file exists on
     * disk.
     */
    private boolean isCachedFile(String url) {
        // The path is first mapped through the cache service before the existence check.
        return (audioCacheService != null) && (url != null) && (url.length() > 0)
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to uiHandler: the wait dialog is
     * removed, the info fields are filled and the info dialog is shown.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 trackInfo) {
        // Cleared before posting so the wait dialog's cancel listener sees no running task.
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            // uiHandler is the handler created with the activity, so this work runs on that
            // thread.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_WAIT_ID);
                    String shoutcast;
                    // Null, or the exact object returned by TrackInfo2.empty(), means no stream
                    // data: the item title is used and the status block stays empty.
                    if ((trackInfo == null) || (trackInfo == TrackInfo2.empty())) {
                        trackTitle = item.title;
                        shoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A song title adds a blank line; for example item "Station" with song
                        // "Tune" gives "Station", two line separators, then "Tune".
                        trackTitle = trackInfo.getSongTitle().length() > 0
                                ? item.title + newline + newline + trackInfo.getSongTitle()
                                : item.title;
                        // The status text lists the online state, current and unique listeners,
                        // peak, max and bitrate, one per line.
                        shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackShoutcast = shoutcast;

                    // Info-dialog fields not filled by this path are emptied, so stale values from
                    // an earlier item do not appear.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    // Setting the flag before showDialog lets onPrepareDialog fill the fields.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Called by the track-info helpers Radio187201StreamInfoListener, Radio187201TrackInfoCallback and Radio187201BlankInfoRunnable
    static void onTrackInfoReady(Radio187201 r, AudioItem item, TrackInfo2 info) {
        // Static forwarders let the separate helper classes reach private members through an
        // instance.
        r.showTrackInfoDialog(item, info);
    }

    /**
     * Clears the fetch state without showing any dialog.
     */
    static void clearPendingTrack(Radio187201 r) {
        r.infoTask = null;
        r.pendingItem = null;
    }

    /**
     * Resets the stored scroll offset so the next info dialog starts at the top.
     */
    static void resetTrackInfoScroll(Radio187201 r) {
        r.trackInfoScrollY = 0;
    }

    /**
     * Rebuilds the options menu, so onCreateOptionsMenu runs again and re-applies the share and
     * refresh choices.
     */
    static void refreshOptionsMenu(Radio187201 r) {
        r.supportInvalidateOptionsMenu();
    }

    /**
     * False for null and for the URI stored in lastBadHtml, true for anything else.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    // Hands the loaded playlist to the audio service, keeping the current track when it is the same list
    private void syncServicePlaylist(Playlist loadedList) {
        // Does nothing without a service or a loaded list; when the service has no list, the
        // loaded one is handed over directly.
        if ((audioService != null) && (loadedList != null)) {
            Playlist listFromService = audioService.getPlaylist();
            if (listFromService != null) {
                // Called before the comparisons that follow.
                Playlist.prepare();
                // When matches holds, the index reconciliation below is skipped and only the
                // player state is copied.
                if (!listFromService.matches(playlist)) {
                    // A different list stays with the service, and the method returns without
                    // handing anything over.
                    if (!listFromService.isSamePlaylist(loadedList)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the item the service
                    // is playing.
                    int currentIndex = listFromService.getCurrentIndex();
                    // Otherwise the playing item is searched in the loaded list by item and then
                    // by URI; for example, with index 2 pointing at X while the service plays Y,
                    // found at 5 in the loaded list, the index becomes 5.
                    if ((currentIndex == -1)
                            || !AudioItem.areSame(listFromService.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Matching by item comes first, and URI matching is the fallback when
                            // item comparison fails.
                            currentIndex = loadedList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // When neither match succeeds the index stays -1, and the
                                // valid-index check below leaves the loaded list's own index
                                // alone.
                                currentIndex = loadedList.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Invalid indexes, -1 included, are not applied.
                    if (loadedList.isValidIndex(currentIndex)) {
                        loadedList.setCurrentIndex(currentIndex);
                    }
                }
                // The service's state is copied on both branches, so rows show the state the
                // service is really in.
                loadedList.playerState = audioService.getState();
            }
            // Handing over the loaded list makes isSamePlaylist checks hold from now on.
            audioService.setPlaylist(loadedList);
            audioService.playerType = 3;
        }
    }

    /**
     * All service broadcasts are ignored unless the service plays this activity's list, so another
     * list's playback never touches this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked once before the action dispatch, so every action below can assume this list
            // is playing.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or not a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, shows pause, stops blinking with the time
                    // visible and resets position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            Radio187201.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText(Radio187201.PLAY_TIME_ZERO);
                        break;

                    // Stopped resets position and time, shows play, stops blinking and blanks the
                    // title unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText(Radio187201.PLAY_TIME_ZERO);
                        updateControlButtons(false);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The no_track placeholder is kept, while any other title is emptied.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            Radio187201.this.setTrackTitle("");
                        }
                        break;

                    // Playing runs a full UI refresh, which also starts the progress loop, and
                    // stops blinking.
                    case Playing:
                        Radio187201.this.updatePlaybackUi();
                        updateControlButtons(true);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and starts the blinking time display.
                    case Paused:
                        updateControlButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows, since their look depends on the player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates set the seek bar when one exists and always set the time; a
                // missing extra reads as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; when the service is stopped and the title is not
                // already no_track, the title is emptied instead.
                String newNowPlayingText = intent.getStringExtra(
                        "net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
                if ((newNowPlayingText == null) || (newNowPlayingText.length() == 0)) {
                    newNowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    // A stopped service does not show a new text, so the title goes blank.
                    newNowPlayingText = "";
                }
                Radio187201.this.setTrackTitle(newNowPlayingText);
            } else if ("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title field; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio187201.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the manager's results: LOADED and EXPANDED adopt the new list, NOT_LOADED starts an
     * expansion, and for errors only a failed expansion stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playNow;
            // A loaded list is adopted, given to the service, redrawn and written back to the
            // file.
            if ("net.mivorio.dev260045.app406724.Radio187201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: true when the service has no list or holds
                // the same one.
                playNow = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                // The shuffle mode is read before the playlist field is replaced, so the old
                // list's mode carries over.
                Playlist.ShuffleMode shuffleMode = Radio187201.this.getShuffleMode();
                Playlist loadedList = Radio187201_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    Radio187201.this.playlist = loadedList;
                    Radio187201.this.playlist.repeatMode = repeatMode;
                    Radio187201.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs first so the loaded list takes the service's
                    // current index and state before the rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Writes the loaded list back to the file straight away.
                    savePlaylist();
                    // Ensures the service gets the loaded list even when syncServicePlaylist
                    // returned early.
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
                return;
            } else if ("net.mivorio.dev260045.app406724.Radio187201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so one is expanded from the resources.
                expandPlaylist();
                return;
            } else if ("net.mivorio.dev260045.app406724.Radio187201.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as the loaded case, minus the save, which SAVE_AFTER_EXPANDING already
                // requested; the refresh animation stops afterwards.
                playNow = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Radio187201_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the animation even when no list came back.
                stopRefreshAnimation();
                return;
            } else if ("net.mivorio.dev260045.app406724.Radio187201.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // A finished save needs no action here.
                return;
            } else if ("net.mivorio.dev260045.app406724.Radio187201.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        // Only a failed expansion affects the UI; saving and loading errors are
                        // ignored.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Registered for both ringtone results, and takes no action on either one.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both branches are empty, so neither a success nor an error changes the screen.
            if ("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * A cache-service receiver whose onReceive has no body, so every intent it gets is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
