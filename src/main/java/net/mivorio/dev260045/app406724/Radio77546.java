/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView with
 * play, pause and stop controls, and drives playback by sending intents to AudioService while
 * bound to it and to AudioCacheService. onCreate builds the playlist from resources or asks
 * Radio77546_PlaylistManager to load or expand it. onStart binds both services and registers local
 * broadcast receivers, and onStop undoes all of that. The service connection and the
 * PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts keep the activity's playlist and the service's
 * playlist pointing at one object. Track info goes from the context menu to a progress dialog
 * whose preparation starts a background lookup, then to onTrackInfoResult, which fills the info
 * dialog. Setting a ringtone first passes the write-settings and storage permission checks.
 */
package net.mivorio.dev260045.app406724;

import android.Manifest;
import android.app.Activity;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows, so those callbacks all land in onClick,
 * onItemClick and onCreateItemContextMenu below.
 */
public class Radio77546 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each key string must
     * stay identical in both places, or the value silently falls back to null, false or 0 after
     * recreation.
     */
    private static final String SAVED_TRACK_INFO_VIEW_SCROLL_POS = "TrackInfoScrollY";
    private static final String SAVED_LAST_BAD7_HTML = "LastBad7Html";
    private static final String SAVED_SHOWING_TRACKINFO_DIALOG = "ShowingTrackInfo";
    private static final String SAVED_GETTING_TRACKINFO = "GettingTrackInfo";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_IN_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT = "StatusText";
    /**
     * Read only on a fresh launch (savedInstanceState == null), so a recreated activity does not
     * start the same track a second time.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    // Dialog IDs
    private static final int DIALOG_TRACK_INFO_ID = 2;
    /**
     * IDs of the managed dialogs; showDialog and removeDialog take them, and onCreateDialog and
     * onPrepareDialog switch on them.
     */
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
    // Request code for the write settings screen
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    // Context menu groups
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * Context menu group IDs, with the item ID of each entry holding the list position. The
     * ringtone, notification and alarm groups are the literals 1, 2 and 3, the same numbers
     * requestSetSound takes as its type and uses as permission request codes.
     */
    private static final int MENU_ITEM_SHOW_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are matched in onContextItemSelected; onCreateItemContextMenu adds only the
     * track-info, sound and share groups.
     */
    private static final int MENU_GROUP_QUEUE_DOWNLOAD = 11;
    private static final int MENU_GROUP_TOGGLE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_START = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_ERASE = 18;
    private static final int MENU_GROUP_DELETE = 19;
    /**
     * Static, so one helper is shared by every instance; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    // Resource ID for the current theme (so a change of themes can do the right thing)
    int themeId = -1;
    // Matching pair of pending ringtone type and ID while waiting for write settings permission
    private int pendingRingtoneType = -1;
    /**
     * pendingRingtoneType and pendingItemId are set and cleared together; -1 in either means no
     * ringtone request is waiting. They carry the request across the permission dialog, the system
     * settings screen and the permission callback.
     */
    private int pendingItemId = -1;
    // Services
    private AudioService audioService;
    /**
     * Set by cacheConnection when the cache service binds; code that uses it checks for null and
     * otherwise starts AudioCacheService with an explicit intent.
     */
    private AudioCacheService cacheService;
    // Playlist
    private Playlist playlist;
    /**
     * True when the playlist has to be loaded or expanded by Radio77546_PlaylistManager rather
     * than built directly from resources. It is saved across recreation and decides whether onStop
     * saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or setupList plays track 0 and clears the flag;
     * onCreate resets it to false.
     */
    private boolean refreshPending;
    // Loading
    private CacheListener bgLoader;
    /**
     * Set both from bindService's return value in onStart and by the connection callbacks; onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound;
    // Player state
    private boolean retainingInstance;
    // Player type
    private PlayerType playerType = PlayerType.STREAM;
    // List
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation and clears it. Saved across recreation so a reload
     * still in progress shows its spinner again.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    // Track info dialog
    boolean showingTrackInfo;
    /**
     * Texts shown in the track info dialog; onTrackInfoResult fills them and onPrepareDialog hides
     * each row whose text is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    /**
     * Mirror of the last text passed to setTrackTitle. It is saved across recreation and compared
     * with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    String trackShoutcast;
    String trackDescription;
    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads the
     * scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description ScrollView, restored by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Non-null while a track info lookup is wanted or running. It is saved as a Parcelable so a
     * lookup that was pending at recreation makes onCreate force an immediate playlist load.
     */
    AudioItem trackInfoItem;
    /**
     * Compared by isNewUrl: a live stream whose URI equals this value skips the metadata fetch and
     * gets an empty result. Volatile because it can be read off the UI thread; it is restored from
     * the Bundle in onCreate.
     */
    volatile String lastBadHtml;
    /**
     * The running lookup; it is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    // A toast to show status messages
    private Toast toast = null;
    // Color for the theme
    private int currentColor = 0xdfffffff;
    private int themedColor = 0xdfffffff;
    private int toolbarColor;
    // Binding detection
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection arrives. It stops onStart from
     * binding twice and makes onStop unbind a binding that has not connected yet.
     */
    private boolean serviceStarting = false;
    // Menu enablers
    private boolean ringtoneEnabled = false;
    /**
     * These flags gate both the context menu entries and their handlers; with the values here only
     * share is offered.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Cancelled and cleared in onStop so that a sync in flight does not touch the list after the
     * screen is hidden.
     */
    private CacheSyncTask cacheTask;
    // Player UI state
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Flipped on each blinker tick to alternate the time label between shown and hidden.
     */
    private boolean timeBlinkVisible = false;
    // Progress updater task
    private final Handler handler = new Handler();
    // Connection tracking
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service must return a ServiceBinder. serviceRef.get() can yield null, so every
            // use of audioService below is null-checked.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons from the service before the playlist sync below,
            // which only affects what plays next.
            updatePlaybackUi();
            if (audioService != null) {
                // When the service is already paused on this playlist, the time label starts
                // blinking at once, just as a Paused broadcast would make it do in
                // AudioServiceReceiver.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same as ours replaces ours, so both
                // share one object with the service's position and state. A non-empty playlist of
                // another screen is left untouched. A null or empty one gets ours handed over.
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        // Player type 3 is set everywhere this activity hands its playlist to the
                        // service, and it matches the PLAYER_TYPE extra sent with START and PLAY
                        // intents.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    // Service was not yet initialized with an active playlist, so let's initialize it with ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track requested by the launching intent wins over a pending refresh. Both
                // flags are cleared so each request plays only once, even though this callback
                // runs on every bind.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    /**
     * Receives the AudioCacheService binder and selects and loads the cache files as soon as it
     * connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Selects the cache file before requesting the load, so the load applies to the
            // selected cache.
            cacheService.selectCache("audio_cache.dat");
            cacheService.requestLoad("Radio77546_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // bgLoader is dropped together with the binding it depended on.
            bgLoader = null;
        }
    };
    // Blinks the current time while paused
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    // Auto-play of track from notification
    private int autoPlayTrack = -1;
    private int lastRotation = -1;
    // Progress runnables
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the text then shows "0:00"
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposted on whichever view exists: the seek bar here, or the time label
                        // in the branch below when the layout has no seek bar.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the text is updated; setCurrentTime looks the label
                    // up first, so currentTimeView is set before it is used for the repost.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Builds the share text for one item. For example, title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)", and a shareable URI is added after a space. Without a title,
     * the URI alone is used, or an empty string if there is none. A null item also yields the
     * empty string; only a non-empty result is wrapped in the listening_to format.
     */
    private String getListeningToText(AudioItem item) {
        String one = "";
        String two = "";
        String three = "";
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                result = title;
                one = item.artist;
                two = item.album;
                three = item.year;
                // A part counts only when it is non-null and non-empty, so an empty artist adds
                // neither text nor a stray comma.
                boolean haveOne = one != null && one.length() > 0;
                boolean haveTwo = two != null && two.length() > 0;
                boolean haveThree = three != null && three.length() > 0;
                // For example, artist "A" and album "B" with no year give "Song (A, B)", and year
                // "1999" alone gives "Song (1999)".
                if (haveOne || haveTwo || haveThree) {
                    result += " (";
                    if (haveOne) {
                        result += one;
                        if (haveTwo) {
                            result += ", " + two;
                        }
                        if (haveThree) {
                            result += ", " + three;
                        }
                    } else if (haveTwo) {
                        result += two;
                        if (haveThree) {
                            result += ", " + three;
                        }
                    } else if (haveThree) {
                        result += three;
                    }
                    result += ")";
                }
                // See if we need to append any source
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                result = item.uri;
                if (result == null || result.length() <= 0) {
                    result = "";
                }
            }
        }
        // The listening_to string resource wraps the finished text. An empty result is returned as
        // is, so callers can test its length and substitute the app name.
        return result.length() == 0 ? "" : getString(R.string.listening_to, result);
    }
    /**
     * type is 1 for ringtone, 2 for notification and 3 for alarm, and the same number serves as
     * the permission request code, which lets onRequestPermissionsResult map the answer back. The
     * pending values are stored first so every later callback can read them.
     */
    private void requestSetSound(int type, int itemId) {
        pendingRingtoneType = type;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored pendingRingtoneType rather than type, but
                                    // both hold the same value at this point, since the field was
                                    // set just above.
                                    ActivityCompat.requestPermissions(Radio77546.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel and any other button drop the request, so a later
                                    // permission result cannot act on a stale item.
                                    pendingRingtoneType = -1;
                                    pendingItemId = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingItemId = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            // The permission is already held, so the sound is set at once and the pending pair is
            // cleared; a type outside 1 to 3 does nothing.
            switch (type) {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemId = -1;
        }
    }
    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than
     * timeout milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and the latter triggers an expansion.
     */
    private void startPlaylistLoad(long timeout) {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77546.PlaylistManager.action.LOAD",
            null,
            this,
            Radio77546_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77546_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
        startService(intent);
    }
    /**
     * The same click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers the back key and outside touches, which press no button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    /**
     * Called by the track info helpers, possibly off the UI thread. The task fields are cleared at
     * once so a new lookup can start, and the dialog work is posted to handler so it runs on the
     * main thread.
     */
    private void onTrackInfoResult(final AudioItem item,
                                   final TrackInfo2 result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // of that ID creates it anew and onPrepareDialog starts a fresh lookup.
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    // Compared by reference with the shared empty() instance, which the callers
                    // pass when there is no metadata, for example when isNewUrl rejects the URI.
                    if (result != null && result != TrackInfo2.empty()) {
                        String LINE_FEED = System.getProperty("line.separator");
                        // With item title "Radio X" and song title "Tune", the dialog title
                        // becomes "Radio X", a blank line, then "Tune"; with no song title it is
                        // just "Radio X".
                        if (result.getSongTitle().length() > 0) {
                            trackTitle = item.title + LINE_FEED + LINE_FEED + result.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each from a
                        // formatted string resource joined with the platform line separator.
                        String shoutcast = getString(result.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                            + LINE_FEED
                            + getString(R.string.metadata_current_listeners,
                            result.currentListeners,
                            result.uniqueListeners)
                            + LINE_FEED
                            + getString(R.string.metadata_peak_listeners,
                            result.peakListeners)
                            + LINE_FEED
                            + getString(R.string.metadata_max_listeners,
                            result.maxListeners)
                            + LINE_FEED
                            + getString(R.string.metadata_bitrate,
                            result.bitrate);
                        trackShoutcast = shoutcast;
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // this dialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which copies the fields set above into the
                    // view.
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewUrl(item.uri);
                }
            });
        }
    }
    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object, then stores the enum name under PLAYLIST_MODE, where getShuffleMode reads it
     * back. commit() writes synchronously, and the toast appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * The service receives the mode through its setter and the local playlist through its field;
     * the enum name is stored under REPEAT_MODE with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this playlist, otherwise play. Playback of another screen's playlist therefore still
     * shows play here.
     */
    private void updatePlayButtons(boolean playing) {
        boolean visible = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Returns false for a null URL or one equal to lastBadHtml; while lastBadHtml is null every
     * non-null URL counts as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
    /**
     * Opens the system screen that grants this package write-settings permission; the outcome
     * comes back to onActivityResult with REQUEST_CODE_WRITE_SETTINGS, and the pending pair stored
     * here tells it which item to act on.
     */
    private void requestWriteSettings(int type, int itemId) {
        pendingRingtoneType = type;
        pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingItemId = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingItemId = -1;
                }
            });
    }
    /**
     * One Toast instance is reused and its text replaced, so quick successive messages update the
     * toast shown rather than queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * A color of -1 means derive it from the toolbar_theme attribute; when that attribute does not
     * resolve, currentColor keeps its previous value. themedColor is the tint of currentColor in
     * the toolbar theme, falling back to currentColor itself.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            // Get color associated with theme
            int parId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (parId != 0) {
                currentColor = color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, parId));
            }
        } else {
            currentColor = color;
        }
        themedColor = currentColor;
        int parId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (parId != 0) {
            themedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, parId),
                currentColor);
        }
        // Each view is looked up fresh and skipped if missing, so this works before and after the
        // controls stub is inflated.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(currentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(currentColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Checks, in order: external storage mounted, a playlist present, a valid index with an item,
     * the item not a live stream, and phone service when a ringtone is wanted. Any failure shows a
     * toast and returns. Otherwise SetRingtoneService does the work and reports back by broadcast
     * to SetRingtoneReceiver.
     */
    private void setAsSound(int pos, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Make sure we have a valid playlist to work with
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    // Disable for live streams - not supported
                    if (item.type.isLiveStream()) {
                        // getSoundName throws for any soundType other than the three
                        // RingtoneManager types, so callers must pass one of those.
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundName(soundType)),
                            Toast.LENGTH_LONG)
                            .show();
                        return;
                    }
                    // Disable ringtones if the device has no phone service
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                        return;
                    }
                    // The item, its playlist folder and the sound type travel as extras; the
                    // service resolves the file from the item and the folder.
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    serviceIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE",
                        soundType);
                    startService(serviceIntent);
                    // The ringtone is set asynchronously.
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundName(soundType)),
                Toast.LENGTH_LONG)
                .show();
        }
    }
    /**
     * The label is looked up lazily and cached, and a missing view is ignored, so callers need not
     * know whether the layout has been inflated.
     */
    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }
    /**
     * Sets the playlist's current index before handing it over, so the service sees the chosen
     * track even before it reads the TRACK_INDEX extra. The item is read through the adapter, so
     * with no adapter or no item at position nothing is sent.
     */
    private void playTrack(int position) {
        // Make sure the audio service has our playlist and use it.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", position);
                startService(intent);
                // Forget the title view so it is looked up again
                titleView = null;
                // When not yet bound, the play intent is also used for binding, and
                // onServiceConnected then refreshes the UI; when bound, the UI is refreshed at
                // once.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }
    /**
     * Also records statusText, which is saved across recreation and compared with the no_track
     * string by AudioServiceReceiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    private String getSoundName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }
    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE, kept separate from the
     * activity's own getPreferences file used by savePosition and setupList.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", Context.MODE_PRIVATE);
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77546_activity_title);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * Class names of the screens treated as parents, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * Delegates to the shared static helper with this activity and the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Main entry point.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77546_activity_title);
        // Inflate our UI from its XML layout description.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Configure audio controls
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
        // Get the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list size does not change item layout, so RecyclerView can skip a full relayout when
        // items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Set theme
        if (themeId == -1) {
            themeId = AppColors.getThemeId(this);
        }
        boolean hasTrackInfo = false;
        // hasTrackInfo is true when a track info lookup was pending at teardown; it forces an
        // immediate playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACKINFO_DIALOG);
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACKINFO);
            hasTrackInfo = trackInfoItem != null;
            trackTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_VIEW_SCROLL_POS, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            // A saved status text is shown again at once, before the service binds and sends any
            // update.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_IN_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }
        // Process intent
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is honoured only on a fresh start.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            intent.getBooleanExtra("fromNotification",
                false);
        }
        refreshPending = false;
        // When the playlist manager is idle, an expandable playlist is requested from it, and a
        // plain one is built right away from the resource arrays and shown. When the manager is
        // busy, the playlist arrives later by broadcast, and only a fresh start recomputes the
        // flags.
        if (!Radio77546_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio77546_track_types,
                R.array.Radio77546_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 when a track info dialog is showing or pending, otherwise
                // 24 hours: 1000 * 60 * 60 * 24 = 86,400,000 ms.
                startPlaylistLoad(showingTrackInfo || hasTrackInfo ? 0 : 1000 * 60 * 60 * 24);
            } else {
                // Ensure that the playlist is created
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Radio77546/radio_playlist_406724_260045_77546";
                Playlist.PlaylistExpander expander = pe.withResources(this, R.array.Radio77546_track_files,
                    R.array.Radio77546_track_titles,
                    R.array.Radio77546_track_descriptions,
                    R.array.Radio77546_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The stored shuffle mode is used, while repeat always starts as OFF here.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                setupList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio77546_track_types,
                    R.array.Radio77546_track_files);
            }
            // Shows the refresh spinner when an expansion is already running; if the menu item
            // does not exist yet, startRefreshAnimation just records the request.
            if (Radio77546_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Configure our banner ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display rotation as it is at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Passing -1 makes applyThemeColor take its color from the toolbar theme.
        applyThemeColor(-1);
    }
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeId) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(themeId);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * The ad is reloaded into the same content ad container that onCreate fills.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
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
        // The base class receives the inflater and the menu with false as its last argument, and
        // its result is returned.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the playlist, so
                // setupList can scroll back to it.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The service's now-playing text is preferred when it has a track, with the no_track
            // placeholder ignored and remote URIs appended. Otherwise the playlist's current item
            // is used, and an empty result falls back to the app name.
            case R.id.share:
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String metaTitle = audioService.getNowPlayingText();
                    if (metaTitle != null
                        && metaTitle.length() > 0
                        && !metaTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, metaTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (current.isRemote()) {
                            if (listeningTo.length() > 0) {
                                listeningTo += " ";
                            }
                            listeningTo += current.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    listeningTo = getListeningToText(current);
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppColors.getAppName(this, themeId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);
                handled = true;
                break;
            // A stop item in the options menu stops playback through the service's stop action
            // intent.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Cache sync task
     */
    final class CacheSyncTask extends AsyncTask {
        Radio77546 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updatesMade = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // When the cache is disabled, haveFile stays false, so pinned entries lose their
                // flag and downloaded entries are reset to NONE.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                // Holds CacheSettings.isAutoDownloadEnabled(), which gates the start of queued
                // downloads below.
                boolean autoDeleteEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean match = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in, so no
                    // entry is treated as current.
                    AudioItem current = match ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked once per item, so a cancel in onStop stops the scan before the
                        // next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            // See if the cache is in sync with the actual data
                            if (activity.cacheService.isDownloaded(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // A pinned entry whose file is missing or unreadable loses its
                                // flag; a pinned entry whose file exists is left as is.
                                if (cacheItem.pinned) {
                                    boolean haveFile = false;
                                    if (cacheEnabled) {
                                        if (activity.cacheService != null
                                            && cacheItem.path != null
                                            && cacheItem.path.length() > 0) {
                                            String fullPath = activity.cacheService.getPath(cacheItem.path);
                                            File file = new File(fullPath);
                                            haveFile = file.exists();
                                        } else {
                                            haveFile = false;
                                        }
                                    }
                                    if (!haveFile) {
                                        // There is no local file, despite the cache saying there is
                                        activity.cacheService.setItemFlag(key, false);
                                        updatesMade = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED entry is flagged again when its file
                                    // exists and reset to NONE when it does not; either way it
                                    // counts as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean haveFile = false;
                                        if (cacheEnabled) {
                                            if (activity.cacheService != null
                                                && cacheItem.path != null
                                                && cacheItem.path.length() > 0) {
                                                String fullPath = activity.cacheService.getPath(cacheItem.path);
                                                File file = new File(fullPath);
                                                haveFile = file.exists();
                                            } else {
                                                haveFile = false;
                                            }
                                        }
                                        if (haveFile) {
                                            // We have a local file, despite the cache saying there isn't
                                            activity.cacheService.setItemFlag(key, true);
                                        } else {
                                            // There is no local file, despite the cache saying there is
                                            activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        updatesMade = true;
                                    }
                                }
                                // The status is read from the cache item fetched before the
                                // updates above.
                                CacheItem.CacheState status = cacheItem.state;
                                // If the item is queued, kick it off
                                if (autoDeleteEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING) {
                                    if (!match || !isCurrent) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        updatesMade = true;
                                    }
                                }
                            }
                            // If it's the current track, set the playing status
                            if (match && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(key,
                                            CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(key,
                                            CacheItem.CacheState.PLAYING);
                                    }
                                    updatesMade = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(key,
                                            CacheItem.CacheState.PAUSED);
                                        updatesMade = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // audioService == null
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            // See if the cache is in sync with the actual data
                            if (activity.cacheService.isDownloaded(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.pinned) {
                                    boolean haveFile = false;
                                    if (cacheEnabled) {
                                        if (activity.cacheService != null
                                            && cacheItem.path != null
                                            && cacheItem.path.length() > 0) {
                                            String fullPath = activity.cacheService.getPath(cacheItem.path);
                                            File file = new File(fullPath);
                                            haveFile = file.exists();
                                        } else {
                                            haveFile = false;
                                        }
                                    }
                                    if (!haveFile) {
                                        // There is no local file, despite the cache saying there is
                                        activity.cacheService.setItemFlag(key, false);
                                        updatesMade = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean haveFile = false;
                                        if (cacheEnabled) {
                                            if (activity.cacheService != null
                                                && cacheItem.path != null
                                                && cacheItem.path.length() > 0) {
                                                String fullPath = activity.cacheService.getPath(cacheItem.path);
                                                File file = new File(fullPath);
                                                haveFile = file.exists();
                                            } else {
                                                haveFile = false;
                                            }
                                        }
                                        if (haveFile) {
                                            // We have a local file, despite the cache saying there isn't
                                            activity.cacheService.setItemFlag(key, true);
                                        } else {
                                            // There is no local file, despite the cache saying there is
                                            activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        updatesMade = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(updatesMade);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updatesMade = (Boolean) result;
            // The adapter is refreshed only when the sync changed something and was not cancelled.
            if (!isCancelled() && updatesMade) {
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
    public void onBackPressed() {
        // Do the default
        super.onBackPressed();
    }
    /**
     * Create dialogs for this activity
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                LayoutInflater controlInflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = controlInflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog adlg = builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Clearing the flag stops a later recreation from reopening the dialog
                            // from saved state.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                return adlg;
            }
            case DIALOG_GETTING_TRACK_INFO_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait cancels the lookup, forgets the item and removes the
                        // dialog, so a later request builds and prepares a fresh one; with no task
                        // running the dialog simply closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                break;
        }
        return super.onCreateDialog(id);
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackTitle != null && trackTitle.length() > 0
                            ? trackTitle
                            : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling at once would be limited by the old content height.
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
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
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Preparing the progress dialog starts the lookup for trackInfoItem. A live stream
            // gets a metadata task unless its URI is rejected by isNewUrl; other items get an
            // asset or stream info task. Results return through onTrackInfoResult.
            case DIALOG_GETTING_TRACK_INFO_ID: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            trackInfoItem = item;
                            MetadataTask.ResultListener callback = new Radio77546StreamInfoListener(this, item);
                            MetadataTask metadataTask = new MetadataTask(callback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            // An already rejected stream URI gets the empty result right away,
                            // which still opens the info dialog with the item's title and
                            // description.
                            onTrackInfoResult(item, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback callback = new Radio77546TrackInfoCallback(this, item);
                        // Asset paths are relative to folder when one is set. For example,
                        // folder "audio" and URI "a.mp3" open "audio/a.mp3"; with no folder,
                        // "a.mp3" is opened as is.
                        if (item.isAsset()) {
                            // The task is stored before the asset is opened, so an IOException
                            // below can clear it again.
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String fullPath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fullPath = folder + "/" + fullPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fullPath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // A missing asset clears the lookup, and a posted runnable
                                // delivers the item without metadata.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio77546BlankInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Non-asset items are read by their URI in the background.
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to look up, an error toast is posted.
                    if (handler != null) {
                        handler.post(new Radio77546ErrorToastRunnable(this));
                    }
                }
                break;
            }
        }
    }
    // Called by the track-info helpers Radio77546StreamInfoListener, Radio77546TrackInfoCallback and Radio77546BlankInfoRunnable
    static void onTrackInfoReady(Radio77546 r, AudioItem item, TrackInfo2 info) {
        r.onTrackInfoResult(item, info);
    }
    static void clearPendingTrack(Radio77546 r) {
        r.trackInfoTask = null;
        r.trackInfoItem = null;
    }
    static void resetTrackInfoScroll(Radio77546 r) {
        r.trackInfoScrollY = 0;
    }
    static void refreshOptionsMenu(Radio77546 r) {
        r.supportInvalidateOptionsMenu();
    }
    /**
     * Handles the result of the write settings request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemId != -1) {
                        requestSetSound(pendingRingtoneType, pendingItemId);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemId = -1;
                }
                break;
            }
            default:
                // Handle these later in the base
                break;
        }
        // Now pass it to the base
        super.onActivityResult(requestCode, resultCode, intent);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemId = -1;
    }
    /**
     * Destroy this activity
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Start this activity
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;
                Intent intent = new Intent("net.mivorio.dev260045.app406724.audio.action.START", null,
                    this, AudioService.class);
                intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // bindService returns false when the binding cannot be made, so cacheBound stays false
            // and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Register receiver for AudioService broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // and for SetRingtone broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // and for PlaylistManager broadcasts
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "net.mivorio.dev260045.app406724.Radio77546.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77546.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77546.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls from whatever audioService holds when the activity becomes
        // visible.
        updatePlaybackUi();
    }
    /**
     * Stop this activity
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio77546_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancel cache sync task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A binding that was started but has not connected is also unbound, since bindService was
        // already called for it.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    /**
     * Pause this activity
     */
    @Override
    protected void onPause() {
        // The list position is saved on every pause, and the retained-instance mark is cleared.
        super.onPause();
        savePosition();
        retainingInstance = false;
    }
    /**
     * Resume this activity
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77546_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(1000 * 60 * 60 * 24);
            }
        }
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Save data that needs to survive tear-down/bring-up
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(SAVED_GETTING_TRACKINFO, trackInfoItem);
        }
        savedInstanceState.putString(SAVED_LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SAVED_SHOWING_TRACKINFO_DIALOG, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt(SAVED_TRACK_INFO_VIEW_SCROLL_POS, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(SAVED_TRACK_INFO_TITLE, trackTitle);
        savedInstanceState.putString(SAVED_TRACK_INFO_ALBUM, trackAlbum);
        savedInstanceState.putString(SAVED_TRACK_INFO_ARTIST, trackArtist);
        savedInstanceState.putString(SAVED_TRACK_INFO_YEAR, trackYear);
        savedInstanceState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackShoutcast);
        savedInstanceState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackDescription);
        savedInstanceState.putBoolean(SAVED_IN_PROGRESS, startProgressWhenReady);
        savedInstanceState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(SAVED_STATUS_TEXT, statusText);
    }
    /**
     * Restore state that needs to survive tear-down
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Called when user presses play/pause/stop/next/prev in our UI.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        final Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                        intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        // Pause/resume.
                        startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        // Stop.
                        startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                    }
                    break;
                }
                // While the service plays this playlist it moves to the previous track; otherwise
                // only the playlist's current index moves back and the list is redrawn, without
                // playing anything.
                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        // Play the previous track.
                        startService(new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                    break;
                }
                // Same split as previous: the service plays the next track, or the playlist
                // advances with the MANUAL reason and only the list is redrawn.
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        // Play the next track.
                        startService(new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                    break;
                }
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode and confirms the
                // new mode with a toast.
                case R.id.indicator_shuffle: {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or repeat
                // mode counts as OFF, so the first tap selects ONE_TRACK.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF;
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
                    break;
                }
                default:
                    break;
            }
        }
    }
    /**
     * Returns whether or not we are playing our playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Checks if the write settings permission has been granted.
     */
    private boolean canWriteSettings() {
        // Write-settings permission exists only from Android M onward; earlier versions grant it
        // with the install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
    /**
     * A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE disables
     * ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tmgr == null || tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * startProgressWhenReady, which onCreateOptionsMenu turns into the animation once the item is
     * created.
     */
    private void startRefreshAnimation() {
        boolean inProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            inProgress = false;
        }
        startProgressWhenReady = inProgress;
    }
    /**
     * Also clears any pending start request, so a menu created later does not show the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * Updates our UI based on the state of the audio playback
     * since it was paused or whatever.
     */
    private void updatePlaybackUi() {
        // Update play state
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                boolean hasTrack = audioService.hasTrack();
                if (hasTrack) {
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setCurrentTime("0:00");
                }
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    public void onItemClick(int pos) {
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Show a context menu for the selected item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ITEM_SHOW_TRACK_INFO,
                    pos,
                    0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Handles item selections
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // With write-settings permission the sound request goes ahead; without it, the
            // settings screen comes first and onActivityResult resumes the request.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(1, pos);
                    } else {
                        requestWriteSettings(1, pos);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(2, pos);
                    } else {
                        requestWriteSettings(2, pos);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(3, pos);
                    } else {
                        requestWriteSettings(3, pos);
                    }
                    return true;
                }
                break;
            }
            // Shares the selected row's text, not the playing track's, falling back to the app
            // name when the text is empty; a missing playlist or item only shows a toast.
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    AudioItem audioItem;
                    if (playlist != null) {
                        audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            String listeningTo = getListeningToText(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                    AppColors.getAppName(Radio77546.this, themeId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG)
                                .show();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            // Storing the item and showing the progress dialog is enough: onPrepareDialog starts
            // the lookup for trackInfoItem.
            case MENU_ITEM_SHOW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                }
                break;
            case MENU_GROUP_START:
            case MENU_GROUP_PLAY: {
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pauses only when this row is the current index of the playlist the service holds;
            // otherwise nothing is sent.
            case MENU_GROUP_PAUSE: {
                // See if the playing item is this item
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            // The playing item is the current item: pause it.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                Radio77546.this,
                                audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_STOP: {
                // See if the playing item is this item
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            // The playing item is the current item: stop it
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                Radio77546.this,
                                audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            }
            // Resets the row's stored cache progress to 0; when it is the current track, playback
            // is reset first. The list is refreshed and true returned only when there is an
            // adapter.
            case MENU_GROUP_ERASE: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(pos);
                        boolean deleted = false;
                        if (isCurrent) {
                            // The playing item is the current item: stop it, erase it then and there.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                String key = playlist.getUri(pos);
                                cacheService.setItemProgress(key, 0);
                            }
                            deleted = true;
                        } else {
                            // It's not the current item: delete its cache entry.
                            if (cacheService != null) {
                                String key = playlist.getUri(pos);
                                cacheService.setItemProgress(key, 0);
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;
            }
            // Queues a download that starts playback when finished. The PLAY intent carries the
            // track index, player type, playlist ID, the manager's key prefix, the title and a
            // nested PendingIntent that reloads the playlist file, so the service can play this
            // row even if this activity is gone.
            case MENU_GROUP_QUEUE_DOWNLOAD: {
                boolean needAutoPlay = false;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Queue the file for download and autoplay after that is complete.
                            int autoPlayRequestCode = RequestCodes.next();
                            Playlist pl = playlist;
                            String title = audioItem.title;
                            Intent autoPlayIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY", null,
                                Radio77546.this, AudioService.class);
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", pos);
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                            if (pl != null) {
                                autoPlayIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", pl.id);
                            }
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77546_PlaylistManager.getKeyPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio77546_PlaylistManager.createLoadIntent(this,
                                "Radio77546_playlist.json");
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                    RequestCodes.next(),
                                    loadIntent,
                                    0));
                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
                                autoPlayRequestCode,
                                autoPlayIntent,
                                0);
                            if (autoPlayPendingIntent != null) {
                                if (cacheService != null) {
                                    needAutoPlay = true;
                                }
                                // A bound cache service downloads directly; otherwise
                                // AudioCacheService is started with a DOWNLOAD intent carrying the
                                // same autoplay PendingIntent.
                                if (needAutoPlay) {
                                    cacheService.download(audioItem.uri,
                                        false,
                                        true,
                                        autoPlayPendingIntent);
                                } else {
                                    // Can't auto-play until we have a service
                                    Intent cacheIntent = new Intent(
                                        "net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI",
                                        audioItem.uri);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT",
                                        autoPlayPendingIntent);
                                    startService(cacheIntent);
                                }
                            } else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                                return true;
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                }
                break;
            }
            // Starts a plain download with no autoplay, through the bound service or a DOWNLOAD
            // intent; live streams and non-downloadable items fall through.
            case MENU_GROUP_TOGGLE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                                return true;
                            } else {
                                Intent cacheIntent = new Intent(
                                    "net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing is sent and the method
            // still returns true.
            case MENU_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service, or by starting AudioCacheService
            // with a DELETE intent.
            case MENU_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                "net.mivorio.dev260045.app406724.AudioCache.action.DELETE", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                            return true;
                        }
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Both ringtone service broadcasts are received and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do for ringtone.
            } else if ("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do for errors.
            }
        }
    }
    /**
     * Updates the controls from AudioService broadcasts and drops every broadcast while the
     * service holds another playlist. STATE_CHANGED parses the state name with valueOf, so the
     * extra must be a valid PlayerState name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    // Stopped resets the seek bar and time, shows play, stops blinking with the
                    // label forced visible, and blanks the title unless it already shows the
                    // no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        if (progressBlinker != null) {
                            if (currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (progressBlinker != null) {
                            if (currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    // Paused shows play and starts the blinker; the next Playing, Preparing or
                    // Stopped broadcast stops it.
                    case Paused:
                        updatePlayButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button early
                    // and resets the position to zero before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (progressBlinker != null) {
                            if (currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so row indicators follow the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar and the time text both take the position from the SEEK_POSITION
                    // extra, which defaults to 0.
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Text arriving while the service is
                // stopped blanks the title, unless the title already reads no_track, so a stopped
                // player does not show a stale track name.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for track changes
            } else if ("net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }
    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load starts an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406724.Radio77546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Get new playlist and set shuffle & repeat modes
                boolean playing = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Radio77546_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    // Repeat is reset to OFF and shuffle taken from preferences;
                    // updatePlaylistState runs before setupList, so the list and any auto-play see
                    // the carried-over position.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistState(playlist);
                    setupList();
                    // A loaded playlist is saved back at once, while an expanded one is saved by
                    // the manager because of SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app406724.Radio77546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // No usable saved file, so the playlist is expanded from resources, which also
                // starts the spinner.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406724.Radio77546.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                // Get new playlist and set shuffle & repeat modes
                boolean playing = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Radio77546_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistState(playlist);
                    setupList();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app406724.Radio77546.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
                // Nothing to do here
            } else if ("net.mivorio.dev260045.app406724.Radio77546.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText hides the field of the same name; it holds the
                // PlaylistStatus name sent with the error, and valueOf requires a valid name.
                String statusText = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        // Nothing to do for these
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
    /**
     * Carries the playing position and player state over to a newly loaded
     * playlist and hands it to the audio service.
     */
    private void updatePlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the playing item is searched in the new list, first as an
                    // item and then by URI. For example, index 4 with the playing item now at
                    // position 2 gives 2, and no match gives -1, which leaves the new index
                    // unchanged.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playing = audioService.getCurrentItem();
                        if (playing != null) {
                            index = newPlaylist.indexOf(playing);
                            if (index == -1) {
                                index = newPlaylist.indexOf(playing.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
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
     * Sets up the list, restoring position and preparing to play if
     * needed.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio77546);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore last position, if we have it and play the track
        // if need be.
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            // Use the layout manager if we have it to scroll the view
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean play = false;
                    if (audioService.isStopped()) {
                        play = true;
                    } else {
                        if (audioService.isPaused()) {
                            if (!match) {
                                play = true;
                            }
                        }
                    }
                    if (play) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean play = false;
                    if (audioService.isStopped()) {
                        play = true;
                    } else {
                        if (audioService.isPaused()) {
                            if (!match) {
                                play = true;
                            }
                        }
                    }
                    if (play) {
                        playTrack(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }
    /**
     * Starts the playlist expander. The results are broadcast
     * and handled in our PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        // Start the process.
        Intent playlistIntent = new Intent("net.mivorio.dev260045.app406724.Radio77546.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio77546_PlaylistManager.class);
        // Expand the files fully
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio77546/radio_playlist_406724_260045_77546";
        pe.loadMode = Playlist.LoadMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.id = getClass().getName();
        Radio77546_PlaylistManager.setLoadedPlaylist(pe.build());
        playlistIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio77546_track_files);
        playlistIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio77546_track_titles);
        playlistIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio77546_track_descriptions);
        playlistIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio77546_track_types);
        playlistIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME",
            "Radio77546_playlist.json");
        playlistIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshAnimation();
    }
    /**
     * Gets the user's shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (stored != null) {
            mode = Playlist.ShuffleMode.valueOf(stored);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Saves the last list position and currently playing track
     * in our preferences.
     */
    private void savePosition() {
        int position = 0;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Saves the playlist to file
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("net.mivorio.dev260045.app406724.Radio77546.PlaylistManager.action.SAVE",
            null,
            this,
            Radio77546_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME",
            "Radio77546_playlist.json");
        Radio77546_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistIntent);
    }
    @Override
    protected void onUserLeaveHint() {
        // Nothing to do
    }
}
