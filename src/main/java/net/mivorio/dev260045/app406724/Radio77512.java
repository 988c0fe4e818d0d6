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

public class Radio77512 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it about the
     * "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * These flags gate both the entries built in onCreateItemContextMenu and their handling in
     * onContextItemSelected; with the values set here the share and track-info entries are offered
     * while the ringtone, notification and alarm groups stay off.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of pinning it to the
     * toolbar.
     */
    private boolean shareMenuVisible = true;

    /**
     * Set from Playlist.isExpandable in onCreate or restored from saved state; when true the
     * playlist comes from the manager service, onStop saves it back and onRestart reloads or
     * re-expands it.
     */
    private boolean playlistIsExpandable;
    /**
     * The playlist this screen shows. The manager broadcasts can replace it wholesale, and
     * onServiceConnected swaps in the service's own instance when both describe the same playlist,
     * so index and shuffle changes then land on the object the service plays.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Pending auto-play request, with autoPlayTrack being a track index read from the launch
     * intent and -1 meaning none. Whichever of onServiceConnected or refreshPlaylistView runs
     * first with both a playlist and a service consumes and resets it, so one request starts
     * playback at most once.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheListener queueTask;
    /**
     * Cancelled with interruption in onStop.
     */
    private CacheSyncTask cacheTask;
    private AudioService audioService;
    /**
     * cacheBound holds the return of bindService from onStart and is cleared on disconnect or
     * unbind, so a refused bind leaves it false and onStop then skips unbinding.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    /**
     * Set as soon as a playback bind is requested, before the connection arrives; onStop unbinds
     * when either this or serviceBound is set, so a bind still in flight is released too, and
     * onStart checks both to avoid binding twice.
     */
    private boolean serviceStarting = false;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created with the looper of the thread constructing the activity, the main thread, so work
     * posted from track-info callbacks runs where views can be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Next visibility the blinker applies to the time view; flipped on every tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Last text sent to setTrackTitle, kept even when the title view is missing; saved under
     * "StatusText" and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;
    /**
     * Records a refresh animation requested while the refresh menu item did not exist yet;
     * onCreateOptionsMenu replays it and stopRefreshAnimation clears it. It is saved in instance
     * state, so a recreation during expansion brings the spinner back.
     */
    private boolean startProgressWhenReady;

    private MenuItem refreshMenuItem;

    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * -1 until onCreate resolves it through AppColors.getThemeId; share text passes it to
     * AppColors.getAppName for the fallback message.
     */
    int defaultColor = -1;
    /**
     * Ringtone request in progress: type 1 ringtone, 2 notification, 3 alarm, -1 none. The type
     * doubles as the permission request code, and both fields survive the confirm dialog, the
     * write-settings screen and the permission prompt until onRequestPermissionsResult or a cancel
     * resets them to -1.
     */
    private int pendingRequestType = -1;

    private int pendingItemIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast created on first use by showToast, which then replaces its text on every call.
     */
    private Toast toast = null;
    /**
     * Icon and text color, overwritten by applyToolbarColor from the toolbar theme or the palette
     * swatch; toolbarTint is derived from it in that same method.
     */
    private int themeColor = 0xDFFFFFFF;
    private int toolbarTint = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Display rotation captured in onCreate; stays -1 if no default display is returned.
     */
    private int rotation = -1;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Contents of the track-info dialog (id 2). onPrepareDialog renders them, onSaveInstanceState
     * stores each under its own key and onCreate reads them back, so the dialog shows the same
     * text after recreation; trackInfoScrollY is the saved offset of its scroll view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * True while the info dialog is meant to be on screen; its OK and cancel handlers clear it,
     * and while it is set onCreate loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched, set by the track-info menu choice and cleared when the
     * lookup reports back or is cancelled. It is saved as "GettingTrackInfo" and, when restored,
     * also makes onCreate load with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so the wait dialog's cancel handler and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * isNewHtml compares uris against this; a live stream whose uri equals it skips the metadata
     * task and gets empty info straight away. Declared volatile, so a write from any thread is
     * seen by reads on the main thread.
     */
    volatile String lastBadHtml;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77512_activity_title);
    }

    /**
     * Each tick flips the time view between visible and invisible, giving the paused-time blink;
     * startBlinking and stopBlinking drive it, and the null check covers ticks before the view has
     * been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Polls the service position and reposts itself every 1000 ms only while the service reports
     * playing, so it stops by itself after a pause or stop and updatePlaybackUi restarts it. A
     * position of -1 means none yet: the bar gets -1 and the label shows 0:00. Without a seek bar
     * it reposts on the time view instead.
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
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Runs when the playback bind from onStart or playTrack connects.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The instance is taken from the binder's serviceRef; later steps check it for null
            // before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                // Reconnecting to a paused session of this playlist resumes the blinking time
                // display.
                if (isPlayingCurrent() && audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
            }
            // A service already holding a non-empty copy of this playlist wins: the activity
            // adopts that instance and hands it to the adapter, keeping its current track and
            // state. An empty service playlist receives this activity's one instead, and a
            // different non-empty playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist != null && playingPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(playingPlaylist)) {
                        playlist = playingPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A specific track beats autoPlayFirst; both are cleared after one attempt.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is pointed at its data file and then asked to load this
     * screen's cache file; on disconnect the queue listener is dropped along with the flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio77512_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            queueTask = null;
        }
    };

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the per-activity
     * getPreferences store that savePlaylistState writes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", 0);
    }

    /**
     * Effective shuffle mode: the shown playlist's mode first, then the service's, then SEQUENTIAL
     * when neither exists. The saved PLAYLIST_MODE preference is not read here.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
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
     * Builds the share line for an item: the title, then the non-empty fields among album, year
     * and artist in that order inside parentheses, then the uri for remote items. Example: title
     * "Song", empty album, year "1999", artist "Band" gives "Song (1999, Band)". With no title
     * only the uri is used; a null item, or one with neither, gives "".
     */
    private String describeTrack(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String year = item.year;
                String artist = item.artist;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;

                if (hasAlbum || hasYear || hasArtist) {
                    description = title + " (";
                    if (hasAlbum) {
                        description += album;
                        description += (hasYear ? (", " + year) : "");
                        description += (hasArtist ? (", " + artist) : "");
                    } else {
                        if (hasYear) {
                            description += year;
                            description += (hasArtist ? (", " + artist) : "");
                        } else if (hasArtist) {
                            description += artist;
                        }
                    }
                    description += ")";
                } else {
                    description = title;
                }

                // Remote items get their uri appended after a single space.
                if (item.isRemote()) {
                    description = (description.length() > 0 ? description + " " : description);
                    description += item.uri;
                }
            } else {
                String originalFilename = item.uri;
                if (originalFilename != null && originalFilename.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // A non-empty result is wrapped in the listening_to string; an empty one stays empty.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * The playing flag only counts when the service is playing this screen's playlist; otherwise
     * play is shown and pause hidden. Both buttons are looked up lazily and cached.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets a sound once storage write permission is present. Without it the permission is asked
     * for, behind a rationale dialog when the platform wants one, and the answer arrives in
     * onRequestPermissionsResult with the request type as code. With permission already granted,
     * the type is mapped to its RingtoneManager constant at once and the pending state cleared.
     */
    private void applyRingtoneWithPermission(int type, int position) {
        pendingRequestType = type;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(Radio77512.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio77512.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, which lets
                                        // onRequestPermissionsResult pick ringtone, notification
                                        // or alarm.
                                        ActivityCompat.requestPermissions(Radio77512.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    // showConfirmDialog wires both buttons to this listener, so
                                    // cancel and any other button drop the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(Radio77512.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Types outside 1 to 3 set nothing but still clear the pending state.
            switch (type) {
                case 1: setRingtone(position, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtone(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtone(position, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Label for a RingtoneManager type, used in toasts; any other value throws
     * IllegalArgumentException. Every caller of setRingtone in this class passes one of the three
     * constants.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * statusText is updated even when the view cannot be found, so it still reaches the saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing the limit as
     * MAX_AGE_MILLISECS; callers pass 86400000 (24 hours) or 0. The outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles, the latter by
     * expanding.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("net.mivorio.dev260045.app406724.Radio77512.PlaylistManager.action.LOAD", null,
                this, Radio77512_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77512_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Both buttons share one click listener that tells them apart by its which argument; back or
     * an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Radio77512.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so this is true; from API 23 on
     * it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Radio77512.this);
        }
        return canWrite;
    }

    /**
     * Stores the pending request, then on OK opens the system write-settings screen with request
     * code 50; onActivityResult checks that code and continues with the storage step if the grant
     * was given.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingRequestType = ringtoneType;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permIntent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));

                                Radio77512.this.startActivityForResult(permIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Checks run in order, each failure showing a long toast and stopping: external storage
     * mounted, a playlist, a valid index, not a live stream, and for ringtones a phone radio. The
     * item, the playlist folder and the RingtoneManager type then go to SetRingtoneService.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio77512.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio77512.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(Radio77512.this, SetRingtoneService.class);
                    serviceIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(Radio77512.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio77512.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio77512.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE makes this
     * false, which hides the ringtone menu entry and makes setRingtone refuse ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Most UI updates and service-directed actions are gated on this: a service reference whose
     * playlist is the same as the shown one per isSamePlaylist.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Refreshes title, time and buttons from the service, only when it plays this playlist. The
     * title is pulled from the service only while trackTitleView is null; setTrackTitle then
     * caches the view, so later calls leave the title to broadcasts, and playTrack and onStop null
     * it to force a fresh title. While playing, the progress poll is scheduled one second out.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingCurrent()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    // -1 from getPosition means no position yet.
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Does nothing if the blinker is null.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing until the time view is known; otherwise it leaves the view visible after the
     * blinker stops, whichever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again because onStop drops the cached reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Applies the mode to the service and the shown playlist, persists it with a synchronous
     * commit and shows msg when non-empty; menu callers pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The service's playlist is written separately because it may be a different object from the
     * shown one; when both are the same object the second write just repeats the first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEdit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * cache service resolves for it.
     */
    private boolean isCachedFile(String file) {
        return audioCacheService != null && file != null && file.length() > 0
                && new File(audioCacheService.getPath(file)).exists();
    }

    // Keeps the service's playlist position in step with a freshly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Position is carried over only when the service's playlist does not match the
                // shown one per matches; if it is not the same playlist as the new one per
                // isSamePlaylist, the method returns without touching the service.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The stored index is trusted only while its item still equals the service's
                    // current item; otherwise the current item is searched for in the new list, by
                    // item and then by uri. Example: the service sits at index 4 but the playing
                    // station is at 2 after reloading, so the new playlist's index becomes 2; an
                    // item not found leaves -1, which is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied whenever the service had a playlist; with
                // none, the new playlist is handed over without it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 asks for the toolbar theme's text color; if that theme attribute is missing, themeColor
     * keeps its previous value. The color goes as SRC_IN filters onto the play, pause and stop
     * icons and as text color onto the title and time views, and toolbarTint is derived from it
     * through the theme's tint.
     */
    private void applyToolbarColor(int swatchColor) {
        if (swatchColor == -1) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                themeColor = swatchColor;
            }
        }
        else {
            themeColor = swatchColor;
        }

        toolbarTint = themeColor;
        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(themeColor);
        }
        ImageView commandText = (ImageView) findViewById(R.id.stop);
        if (commandText != null) {
            commandText.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch color other than -1 paints the controls bar; the title text color then sets icon
     * and text colors, with -1 falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleTextColor);
    }

    /**
     * Empty body; the superclass version is not called.
     */
    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * The lookup task is cancelled with interruption and the item and service reference dropped
     * before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Request 50 is the return from the write-settings screen. If the grant is now present and a
     * request is pending, the flow continues with the storage permission step; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    applyRingtoneWithPermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Moves the shown playlist to the index, hands it to the service and sends the play action
     * with TRACK_INDEX. The item comes from the adapter, so nothing starts without an adapter or a
     * service, though the index still moves. The title view is nulled so the next updatePlaybackUi
     * fetches the new now-playing text, and a bind is requested when the service is not bound yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Dispatches control clicks by view id; play starts from the playlist's current index, or 0
     * with no playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause audio
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // Stop audio
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist it moves tracks itself; otherwise only the
                // local cursor moves and the list redraws, so the next play starts from there.
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio77512.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio77512.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
                // getDefaultPlaylistMode.
                if (getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));

                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF; with no playlist the cycle starts
                // from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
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
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77512_activity_title);

        // The music_controls stub is inflated with the radio layout; inflated id -1 (View.NO_ID)
        // keeps the id declared on the inflated root.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            View inflatedStub = controlsStub.inflate();
            if (inflatedStub == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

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
        // The layout must contain this recycler: playTrack, the click handlers and the receivers
        // call getAdapter on it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppColors.getThemeId(this);
        }

        // A restored in-progress lookup forces a load with maximum age 0, as does an open info
        // dialog.
        boolean skipAutoRefresh = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            skipAutoRefresh = pendingItem != null ? true : skipAutoRefresh;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The launch extra is read only on first creation, so recreation after a rotation does
            // not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // With the manager idle, an expandable playlist is loaded from its JSON file and the
        // refresh action enabled; otherwise the playlist is built directly from the resource
        // arrays with repeat off and the effective shuffle mode, and shown at once. With the
        // manager busy, a fresh start recomputes the flags, a restored one keeps its saved flags,
        // and an expansion in progress restarts the spinner.
        if (!Radio77512_PlaylistManager.isPlaylistLoadingOrExpanding(Radio77512.this)) {
            playlistIsExpandable = Playlist.isExpandable(Radio77512.this, R.array.Radio77512_track_types,
                    R.array.Radio77512_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 hours.
                long maxAge = showingTrackInfo || skipAutoRefresh ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio77512/radio_playlist_406724_260045_77512";
                Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Radio77512_track_files,
                        R.array.Radio77512_track_titles, R.array.Radio77512_track_descriptions,
                        R.array.Radio77512_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getDefaultPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(Radio77512.this, R.array.Radio77512_track_types,
                        R.array.Radio77512_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Radio77512_PlaylistManager.isPlaylistExpanding(Radio77512.this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Starts from theme-derived colors; onToolbarSwatchReady may replace them later.
        applyToolbarColor(-1);
    }

    /**
     * Registers a playlist built from path, modes and id through setLoadedPlaylist before sending
     * EXPAND with the resource array ids and the save-after-expanding flag, then starts the
     * spinner. PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it again.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("net.mivorio.dev260045.app406724.Radio77512.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio77512_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio77512/radio_playlist_406724_260045_77512";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getDefaultPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio77512_PlaylistManager.setLoadedPlaylist(builder.build());
        serviceIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77512_track_files);
        serviceIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77512_track_titles);
        serviceIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77512_track_descriptions);
        serviceIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77512_track_types);
        serviceIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77512_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as item-click and context-menu
     * listener, or swaps the playlist into the existing one, then scrolls to the listIndex that
     * savePlaylistState stored, defaulting to 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Radio77512.this, Radio77512.this,
                    Radio77512.this, playlist, R.layout.audio_list_row_radio77512));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listViewPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listViewPosition);
            }
        }

        // A pending auto-play fires only when the service is stopped, or paused on another
        // playlist, so ongoing playback of this playlist is not restarted; autoPlayTrack is
        // consumed even when it does not fire.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is (-1), plus the player state and
     * current index when a playlist exists, in the per-activity preferences with a synchronous
     * commit.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listViewPosition = firstItem != -1 ? firstItem : 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // remember playlist state
                    editor.putInt("listIndex", listViewPosition);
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
     * The share action is pinned to the toolbar or removed; the refresh item is kept and cached
     * only when needRefreshAction is set, and an animation requested earlier starts now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Dialog 2 wraps trackInfoView, inflated here and filled in onPrepareDialog; its OK and cancel
     * clear showingTrackInfo. Dialog 3 is an indeterminate wait dialog whose cancel stops a
     * running lookup and removes the dialog, so the next request builds it again.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(Radio77512.this)
                        .inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(Radio77512.this)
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
                ProgressDialog waitDialog = new ProgressDialog(Radio77512.this);
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Radio77512.this.removeDialog(3);
                        }
                    }
                });
                return waitDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Also clears startProgressWhenReady so a later menu build does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * With real info the title gets the current song after a blank line: station "Station" with
     * song "Hit" gives "Station", two line separators, then "Hit". The stream block lists online
     * status, current and unique listeners, peak, maximum and bitrate, one per line. Null info, or
     * the very object TrackInfo2.empty() returns (a reference comparison), leaves just the item
     * title and an empty block. The description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        if (info != null && info != TrackInfo2.empty()) {
            String eol = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + eol + eol + info.getSongTitle() : item.title;
            String status = getString(info.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            shoutcast = status + eol +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    eol + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Task state is cleared at once, while the dialog swap runs on the handler: the wait dialog is
     * removed, the fields filled, the scroll reset and the info dialog shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio77512.this.removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio77512.this.showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Called by the track-info helpers Radio77512StreamInfoListener, Radio77512TrackInfoCallback and Radio77512BlankInfoRunnable
    static void onTrackInfoReady(Radio77512 r, AudioItem item, TrackInfo2 info) {
        r.showTrackInfo(item, info);
    }

    /**
     * Drops the running task and pending item, leaving any open dialog as it is.
     */
    static void clearPendingTrack(Radio77512 r) {
        r.infoTask = null;
        r.pendingItem = null;
    }

    /**
     * Resets the info dialog's saved scroll offset to the top.
     */
    static void resetTrackInfoScroll(Radio77512 r) {
        r.trackInfoScrollY = 0;
    }

    /**
     * Invalidates the options menu so onCreateOptionsMenu runs again.
     */
    static void refreshOptionsMenu(Radio77512 r) {
        r.supportInvalidateOptionsMenu();
    }

    /**
     * Expands the refresh action when the menu item exists; otherwise records the request for
     * onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        boolean startLater;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {

            if (toast == null) {

                toast = Toast.makeText(Radio77512.this, "", Toast.LENGTH_SHORT);

            }

            if (toast != null) {

                toast.setText(message);

                toast.show();

            }

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;



        switch (item.getItemId()) {

            // Share text comes from the service's now-playing text, skipping the no_track
            // placeholder, with the uri appended for remote items; without a service track it
            // describes the playlist's current item; an empty result falls back to the app name.
            case R.id.share:

                String shareText = "";

                boolean needSeparator;



                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&

                            !title.equals(getString(R.string.no_track))) {

                        shareText = getString(R.string.listening_to, title);

                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {

                        needSeparator = shareText.length() > 0;

                        shareText = (needSeparator ? (shareText + " ") : shareText) +

                                audioItem.uri;

                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    shareText = describeTrack(playlist.getCurrentItem());

                }

                if (shareText.length() == 0) {

                    shareText = getString(R.string.listening_to, AppColors.getAppName(this, defaultColor));

                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);

                break;

            // Shuffle and repeat choices apply the mode without a toast and then still reach the
            // superclass because handled is false; repeat choices with no playlist only reach the
            // superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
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
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // The scroll position is saved first so refreshPlaylistView can restore it once the
            // expanded playlist arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(Radio77512.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }

        // false is returned only when neither this switch nor the superclass takes the item.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected boolean isParentReachable () {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Lowercases the base name and appends a suffix: "Radio" becomes "radio_event".
     */
    private static String getEventName() {
        String eventName = "Radio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id the row position; onContextItemSelected
     * reads both back. A null item gets the generic header and no track-info entry, and the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (hasPhoneService()) {
                        menu.add(1, position, 0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(2,
                            position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3,
                            position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Item id -1 has no row and goes to the superclass. Groups 1 to 3 check the write-settings
     * grant first, then the storage permission inside applyRingtoneWithPermission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemIndex = item.getItemId();

        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            // Share uses describeTrack with the app-name fallback; a missing playlist or item
            // shows an error toast instead of sharing.
            case 4: {
                if (shareAllowed) {
                    Intent sendIntent = null;
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppColors.getAppName(Radio77512.this, defaultColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Radio77512.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio77512.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
            }
            break;
            // Stores the item and shows the wait dialog; onPrepareDialog then starts the lookup
            // for pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloadable, non-live items are downloaded and then played: a PendingIntent
            // carrying the PLAY action, index, playlist id, manager prefix, title and a
            // PendingIntent for reloading the playlist goes to the cache service, directly when
            // bound or through a DOWNLOAD intent with AUTOPLAY set.
            case 11:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // With flags 0, PendingIntent.getService returns an existing PendingIntent
                        // for an equal intent and request code, keeping its old extras; both
                        // PendingIntents here take their codes from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist setPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        Intent intent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", itemIndex);
                        intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                        if (setPlaylist != null) {
                            intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID",
                                    setPlaylist.id);
                        }
                        intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77512_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", trackTitle);
                        }

                        Intent playlistIntent = Radio77512_PlaylistManager.createLoadIntent(Radio77512.this,
                                "Radio77512_playlist.json");
                        intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                        PendingIntent activityPendingIntent = PendingIntent.getService(
                                this, requestCode, intent, 0);

                        if (activityPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true,
                                        activityPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT",
                                        activityPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        return true;
                    }
                }
            }
            break;
            // Download only, without autoplay; the bound service is used directly, otherwise a
            // DOWNLOAD intent is sent.
            case 12:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
            }
            break;
            // Cancelling needs a bound cache service; without one the item falls through to the
            // final true.
            case 13:
            {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
            }
            break;
            case 14:
            case 15:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause here, like stop in group 17, acts only on the row that is the current track of
            // the playlist the service is playing.
            case 16:

                if (audioService != null && playlist != null) {

                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (playingCurrent && playlist.isCurrentIndex(itemIndex)) {

                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);

                    }

                }

                break;
            case 17:

                if (audioService != null && playlist != null) {

                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (playingCurrent && playlist.isCurrentIndex(itemIndex)) {

                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);

                    }

                }

                break;
            // Resets the row's saved progress to 0, and for the playing row also resets playback.
            // Without a cache service only the playing row changes, and the list redraws only when
            // something changed.
            case 18:

                if (audioService != null && playlist != null) {

                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                    boolean refreshNeeded = false;

                    if (playingCurrent && playlist.isCurrentIndex(itemIndex)) {

                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);

                        audioService.resetPlayback();

                        refreshNeeded = true;

                        if (audioCacheService != null) {

                            audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);

                        }

                    } else {

                        if (audioCacheService != null) {

                            audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);

                            refreshNeeded = true;

                        }

                    }

                    if (refreshNeeded) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.notifyDataSetChanged();

                        }

                    }

                }

                break;
            // Deletes the cached file, through the bound service or a DELETE intent.
            case 19:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; with lastBadHtml null every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The current playlist goes to the manager through setLoadedPlaylist first, then SAVE names
     * the JSON file to write.
     */
    private void savePlaylist() {

        Intent serviceIntent = new Intent("net.mivorio.dev260045.app406724.Radio77512.PlaylistManager.action.SAVE", null,
                this, Radio77512_PlaylistManager.class);

        serviceIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77512_playlist.json");

        Radio77512_PlaylistManager.setLoadedPlaylist(playlist);

        startService(serviceIntent);

    }

    /**
     * Row position and player state are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Returning from stopped, an expandable playlist follows the manager's stored status: EXPANDED
     * expands again, SAVED reloads with a 24-hour limit, anything else leaves the playlist as is.
     * The content ad is refreshed in that case too.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77512_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Keys mirror the reads in onCreate, including the spelling "LastBad7Html". The scroll offset
     * is read from the dialog only while it is showing; otherwise the key is not written and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Dialog 3 is prepared on every show, which is where the lookup starts. Live streams use
     * MetadataTask unless isNewHtml rejects the uri, in which case empty info is shown at once;
     * assets use AssetInfoTask on a descriptor from the app's assets; other items use
     * StreamInfoTask. Completions return through the helper classes.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                final AudioItem wityAudioItem = pendingItem;
                if (wityAudioItem != null) {
                    boolean streamable = wityAudioItem.type.isLiveStream();
                    if (streamable) {
                        if (isNewHtml(wityAudioItem.uri)) {
                            pendingItem = wityAudioItem;
                            MetadataTask.ResultListener completeTask = new Radio77512StreamInfoListener(this, wityAudioItem);
                            MetadataTask metadataTask = new MetadataTask(completeTask);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[] { wityAudioItem.uri } );
                        } else {
                            showTrackInfo(wityAudioItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = wityAudioItem;
                        TrackInfoCallback completeTask = new Radio77512TrackInfoCallback(this, wityAudioItem);

                        if (wityAudioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(completeTask);
                            infoTask = assetInfoTask;
                            try {
                                String filename = wityAudioItem.uri;
                                // The asset path is folder + "/" + uri when the playlist has a
                                // non-empty folder, else the uri alone: folder "radio" and uri
                                // "a.mp3" give "radio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;

                                String path = folder != null && !"".equals(folder)
                                        ? folder + "/" + filename : filename;
                                assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio77512BlankInfoRunnable(this, wityAudioItem));
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(completeTask);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{wityAudioItem.uri});
                        }
                    }
                } else {
                    // Shown without a pending item, the dialog posts an error toast instead of
                    // starting a lookup.
                    if (handler != null) {
                        handler.post(new Radio77512ErrorToastRunnable(this));
                    }
                }
                break;
            // Fills the info dialog only while showingTrackInfo is set; an empty title falls back
            // to track_has_no_title.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                    View artistHeadingLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each optional section hides its heading, divider and text together when the
                    // value is empty. fillTrackInfo empties artist, album and year; file tags
                    // come from Radio77512TrackInfoCallback.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingLabel != null) {
                            artistHeadingLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingLabel != null) {
                            artistHeadingLabel.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingLabel != null) {
                            albumHeadingLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingLabel != null) {
                            albumHeadingLabel.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingLabel != null) {
                            yearHeadingLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingLabel != null) {
                            yearHeadingLabel.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutCastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingLabel != null) {
                            shoutcastHeadingLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastText != null) {
                            shoutCastText.setText(trackInfoShoutcast);
                            shoutCastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingLabel != null) {
                            shoutcastHeadingLabel.setVisibility(View.GONE);
                        }
                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.GONE);
                        }
                        if (shoutCastText != null) {
                            shoutCastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingLabel != null) {
                            descriptionHeadingLabel.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out; it
                            // is restored only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingLabel != null) {
                            descriptionHeadingLabel.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads the player type, binds the playback service with the START action unless a bind is
     * already pending or active, binds the cache service, and registers the three local receivers
     * once each; onStop undoes all of it. The final UI refresh uses whatever service reference is
     * already held, and a fresh bind refreshes again in onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("net.mivorio.dev260045.app406724.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.Radio77512.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77512.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77512.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77512.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds playback when bound or a bind is pending, and unregisters receivers,
     * nulling them so onStart registers anew. Cached title and seek-bar views are dropped so they
     * are looked up again, which also lets updatePlaybackUi set a fresh title.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Radio77512_PlaylistManager.isPlaylistSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Reconciles the cache service's records with the playlist in the background and reports
     * whether anything changed. The activity field must be assigned before execute, since
     * doInBackground dereferences it without a check and reads the activity's fields from the
     * worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio77512 activity;

        @Override
        protected final Object doInBackground(Object[] arg) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean deleteIfAudioCacheMissing = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Without this playlist playing, items are compared against AudioItem.empty()
                    // instead of a current track.
                    AudioItem audioItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean sameAsCurrent = item.isSameAs(audioItem);
                            // For downloaded records, a pinned item loses its pin unless caching
                            // is enabled and its file exists; an unpinned DOWNLOADED item is
                            // pinned when caching is enabled and the file exists, otherwise reset
                            // to NONE.
                            if (activity.audioCacheService.isDownloaded(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                if (cacheItem.pinned) {
                                    if (!(deleteIfAudioCacheMissing && activity.isCachedFile(cacheItem.path))) {
                                        activity.audioCacheService.setItemFlag(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (deleteIfAudioCacheMissing && activity.isCachedFile(cacheItem.path)) {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // QUEUED items are downloaded when auto-download is on; items
                                // marked PLAYING or STREAMING that are not the current track
                                // become STOPPED.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrent || !sameAsCurrent)) {
                                    activity.audioCacheService.setItemStatus(filename,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, untouched in any other state.
                            if (playingCurrent && sameAsCurrent) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(filename, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and DOWNLOADED reconciliation runs.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.audioCacheService.isDownloaded(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                if (cacheItem.pinned) {
                                    if (deleteIfAudioCacheMissing && activity.isCachedFile(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(filename, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (deleteIfAudioCacheMissing && activity.isCachedFile(cacheItem.path)) {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return;
            }
            if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlayerState constant; valueOf throws for any other
                // value. Preparing resets progress and shows pause, Stopped resets progress and
                // blanks the title unless it is the no_track text, Playing restarts the progress
                // poll, and Paused starts blinking; the list redraws afterwards in each case.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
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
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no_track string. Non-empty text while the service is
                // stopped blanks the title unless it currently shows no_track: with title
                // "Station" and new text "Station 2" while stopped, the title becomes "".
                String text = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a broadcast without one changes nothing.
                String message = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406724.Radio77512.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field changes, so it compares the service's playlist
                // with the old one; the shuffle mode on the next lines likewise comes from the old
                // playlist.
                boolean updatePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                Playlist newPlaylist = Radio77512_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // The loaded playlist gets repeat OFF and the previous shuffle mode, is synced
                    // into the service, shown, and saved back through the manager.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrent()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app406724.Radio77512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found nothing falls back to expanding from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406724.Radio77512.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED without the save or UI refresh; the spinner
                // stops even when no playlist came back.
                boolean updatePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                Playlist newPlaylist = Radio77512_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app406724.Radio77512.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app406724.Radio77512.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner; valueOf throws for a status that is not
                // a PlaylistStatus constant.
                String status = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Codes 1 to 3 are the pending types from applyRingtoneWithPermission; a grant sets the sound
     * for pendingItemIndex and a denial does nothing. The pending request is cleared after any
     * result, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }
}
