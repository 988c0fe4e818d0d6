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
import android.text.format.DateUtils;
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
 * The activity is the click listener for the transport buttons wired in onCreate, and
 * PlaylistAdapter receives it for row clicks and row context menus in setupList. onClick,
 * onItemClick and onContextItemSelected all end up in the same few helpers: playTrack, the service
 * intents, and the permission chain that leads to setAsRingtone.
 */
public class Radio77533 extends MivorioActivity
        implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids passed to showDialog and dispatched in onCreateDialog and onPrepareDialog.
     * TRACK_OPTIONS_DIALOG is the indeterminate progress dialog shown while metadata is fetched,
     * and TRACK_INFO_DIALOG is the dialog that displays the result once showTrackInfo has filled
     * the track fields.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_OPTIONS_DIALOG = 3;

    /**
     * Request codes for requestPermissions, matched again in onRequestPermissionsResult and
     * requestStorageThenSet. The code maps STORAGE_PERMISSION_REQUEST to TYPE_RINGTONE,
     * RINGTONE_PERMISSION_REQUEST to TYPE_NOTIFICATION and NOTIFICATION_PERMISSION_REQUEST to
     * TYPE_ALARM, so a new sound type needs a matching case in both switches.
     */
    private static final int STORAGE_PERMISSION_REQUEST = 1;
    private static final int RINGTONE_PERMISSION_REQUEST = 2;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen started by requestSettingsThenSet.
     * onActivityResult checks for it and then continues with the storage step. It must differ from
     * the permission request codes above.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Context menu entries carry the action in their group id and the playlist position in their
     * item id. onContextItemSelected switches on the group and uses the item id as the index into
     * the playlist.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_PLAY_QUEUE = 11;
    private static final int GROUP_DOWNLOAD_QUEUE = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_AUTOPLAY = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_PLAY_CACHED = 18;
    private static final int GROUP_DELETE = 19;

    private static boolean autoPlayEnabled = true;
    /**
     * Shared by all instances, and used only by isParentReachable to test whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in playbackConnection and cleared in onDestroy. It can be null at almost
     * any point before the connection completes, so every use is guarded by a null check or by
     * isPlayingThisPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True once bindService for the cache service has succeeded. onStart uses it to avoid binding
     * twice and onStop uses it to decide whether to unbind. It stays true after an unexpected
     * disconnect, so onStop still unbinds.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a reconciliation pass never outlives the visible
     * activity.
     */
    private CacheSyncTask syncTask;
    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState to
     * capture the description's scroll offset before recreation.
     */
    private View infoDialogView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is saved in onSaveInstanceState
     * and re-applied after layout in onPrepareDialog. showTrackInfo and updateTrackLabels reset it
     * to 0, so new content starts at the top.
     */
    int infoScrollY;
    /**
     * These track fields feed the rows of the info dialog. Each row is hidden when its field is
     * null or empty, and all of them round-trip through the saved instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose metadata is being fetched. It is parcelled in onSaveInstanceState, and
     * onCreate treats its presence as an info request still in progress. It is cleared when the
     * fetch ends, is cancelled, or the activity is destroyed.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. Cancelling the progress dialog or destroying the activity cancels
     * it with interruption and drops the reference.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewBadUrl. A live stream whose uri equals this value skips the Shoutcast fetch
     * and shows empty info straight away. It is saved under the "LastBad7Html" key.
     */
    volatile String lastBadUrl;
    /**
     * True when the playlist is managed through Radio77533_PlaylistManager (load, expand, save)
     * rather than built directly from resource arrays. It controls saving in onStop and reloading
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 be played once both the playlist and the service are available.
     * onCreate sets it to false, and the connection callback and setupList clear it after acting
     * on it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set true while the framework retains a non-configuration instance, and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only while needRefresh holds. showRefreshSpinner and
     * hideRefreshSpinner expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu replays
     * it, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action appears in the options menu. It is true only for expandable
     * playlists, and onCreateOptionsMenu removes the item otherwise.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog should be visible. Its OK and cancel handlers reset it, and it is
     * saved so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheListener cacheTaskHolder;
    private SeekBar progressBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved. onCreate fills it from AppColors, and it is later passed to
     * AppColors.getAppName for the fallback share text.
     */
    int themeIndex = -1;
    /**
     * Both pending fields use -1 for no request. The first holds the permission request code and
     * the second the playlist position. They are set before any dialog or system request and read
     * back when the user's answer arrives, so both must be cleared on every exit path.
     */
    private int pendingPermissionType = -1;
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Colour applied to the transport icons and the title and time text. applyToolbarTheme
     * overwrites it from the swatch or the toolbar theme, and until then it keeps this initial
     * value.
     */
    private int linkColor = 0xdfffffff;
    private int linkTint = 0xdfffffff;
    /**
     * These two flags keep the playback binding to at most one. onStart binds only when neither is
     * set. playTrack sets the pending flag when it has to bind itself. onStop unbinds if either is
     * set and then clears both.
     */
    private boolean serviceConnected = false;
    private boolean serviceBindPending = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private boolean timeBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted from task callbacks run where dialogs and views can be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation captured in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * It is consumed exactly once, either by the service connection callback or by setupList, and
     * is then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the playback service binding. On connection it refreshes the controls, decides
     * whose playlist object wins, and runs any auto-play request that was waiting for the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef. The null checks that follow cover
            // the case where no service comes back.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceConnected = true;
            // updateFromService does nothing unless the service is playing this activity's
            // playlist, so the UI is left alone when another playlist owns playback.
            updateFromService();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                // Blink the current time display while paused
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist currentAudioPlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that isSamePlaylist matches,
                // the service's live object replaces the activity's, so the list shows the real
                // current index and state. If the service holds nothing, the activity's playlist
                // is handed to it. A different non-empty playlist is left alone.
                if (currentAudioPlaylist != null && currentAudioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentAudioPlaylist)) {
                        // The current play list is live, so use it
                        playlist = currentAudioPlaylist;
                        // Uses the same player type value, 3, that the play intents carry in their
                        // PLAYER_TYPE extra, and switches off service auto-play so only the
                        // explicit requests below start playback.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentAudioPlaylist);
                        }
                    }
                } else {
                    // Nothing is playing, so hand the service what it needs
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track index takes precedence over pendingAutoPlay. For example,
                // AutoPlayTrack 4 plays track 4, clears both requests and returns, so track 0 is
                // not also started.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the connected flag is cleared. serviceBindPending remains, so onStop still
            // unbinds and onStart does not bind a second time.
            serviceConnected = false;
        }
    };

    /**
     * Receives the cache service binding. The cache file is selected before the load request is
     * made, so the load reads the intended file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Selects the shared cache file first, then asks for this activity's own cache data to
            // be loaded.
            cacheService.selectCache("audio_cache.dat");
            cacheService.requestLoad("Radio77533_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheService itself is not cleared here, and cacheBound stays true so onStop still
            // calls unbindService.
            cacheTaskHolder = null;
        }
    };

    /**
     * Each run shows the time if the flag is set and hides it otherwise, then flips the flag, so
     * repeated runs alternate visible and invisible. stopBlinking restores visibility when
     * blinking ends.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible
                        ? View.VISIBLE
                        : View.INVISIBLE);
                // The flip happens after the visibility change, so the first run after creation
                // hides the text, because the flag starts false.
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text once, then reposts itself every 1000 ms while the
     * service reports playing. Once playback pauses or stops, the chain ends by itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // The seek bar is looked up lazily and cached, and onStop drops the cached
                // reference.
                if (progressBar == null) {
                    progressBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (progressBar != null) {
                    // A position of -1 means the service has no position, so the text shows
                    // "0:00". A valid position is formatted by TimeFormatter.
                    int newPosition = audioService.getPosition();
                    if (newPosition != -1) {
                        progressBar.setProgress(newPosition);
                        setTimeText(TimeFormatter.format(newPosition));
                    } else {
                        progressBar.setProgress(newPosition);
                        setTimeText("0:00");
                    }
                    // The self-repost is tied to the seek bar, so the updater only keeps running
                    // while the view still exists.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar, only the time text is updated.
                int newPosition = audioService.getPosition();
                if (newPosition != -1) {
                    setTimeText(TimeFormatter.format(newPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // setTimeText has just looked up and cached timeCurrentView, and that view is
                    // used as the posting target here.
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text. For example, title "Song", artist "A", year "1999" and no album give
     * "Song (A, 1999)". A shareable uri is appended after a space. Without a title the uri alone
     * is used. A non-empty label goes through the listening_to format string; an empty one stays
     * empty.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        // Stays empty when the item is null or has neither a title nor a uri, and an empty label
        // makes the method return "".
        String trackLabel = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                // Use bracketed track info
                String artist = audioItem.artist;
                String year = audioItem.year;
                String album = audioItem.album;
                boolean hasArtist = (artist != null)
                        && (artist.length() > 0);
                boolean hasYear = (year != null)
                        && (year.length() > 0);
                boolean hasAlbum = (album != null)
                        && (album.length() > 0);
                // Brackets are added only when at least one of artist, year or album is non-empty,
                // so a title alone stays as plain "Song".
                if (hasArtist || hasYear || hasAlbum) {
                    StringBuilder buf = new StringBuilder();
                    buf.append(title).append(" (");
                    // Parts appear in the order artist, year, album, separated by ", ", with
                    // missing parts dropped. For example, year "1999" and album "X" without an
                    // artist give "Song (1999, X)".
                    if (hasArtist) {
                        buf.append(artist);
                        if (hasYear) {
                            buf.append(", ").append(year);
                        }
                        if (hasAlbum) {
                            buf.append(", ").append(album);
                        }
                    } else if (hasYear) {
                        buf.append(year);
                        if (hasAlbum) {
                            buf.append(", ").append(album);
                        }
                    } else if (hasAlbum) {
                        buf.append(album);
                    }
                    buf.append(")");
                    title = buf.toString();
                }

                // Only remote items get their uri appended, so the shared text can point to the
                // stream. Local items share the title alone.
                if (audioItem.isRemote()) {
                    trackLabel = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    trackLabel = title;
                }
            } else {
                // Use filename
                String fileName = audioItem.uri;
                // Fallback when there is no title. A null or empty uri leaves the label empty.
                if ((fileName != null) && (fileName.length() > 0)) {
                    trackLabel = audioItem.uri;
                }
            }
        }

        return trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
    }

    /**
     * Entry point for the storage step of the ringtone chain. It stores the request first, because
     * the permission callbacks read it back. When permission is already granted it applies the
     * sound immediately. Otherwise it asks, directly or after a rationale dialog, and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestStorageThenSet(int permissionType, int itemIndex) {
        pendingPermissionType = permissionType;
        pendingRingtoneType = itemIndex;
        // The storage permission is required before SetRingtoneService is started via
        // setAsRingtone.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial, a rationale dialog is shown first. Its OK button issues the
            // real request, with the pending request code as the result code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(
                        R.string.file_save_permission_request);
                showPermissionDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Radio77533.this,
                                            new String[] {
                                                    Manifest.permission
                                                            .WRITE_EXTERNAL_STORAGE
                                            },
                                            pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Any answer other than OK clears the pending request, so a
                                    // later result cannot act on a stale position.
                                    pendingPermissionType = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingRingtoneType = -1;
                        }
                    });
                // The outcome arrives later in onRequestPermissionsResult, which calls
                // setAsRingtone with the stored position.
                return;
            }
            // No rationale is needed, so the system request goes out directly under the same
            // request code.
            ActivityCompat.requestPermissions(this,
                    new String[] {
                            Manifest.permission
                                    .WRITE_EXTERNAL_STORAGE
                    },
                    permissionType);
            return;
        }
        // Permission is already held. The request code is mapped to a RingtoneManager type:
        // storage gives ringtone, ringtone gives notification, notification gives alarm.
        switch (permissionType) {
            case STORAGE_PERMISSION_REQUEST:
                setAsRingtone(pendingRingtoneType,
                        RingtoneManager.TYPE_RINGTONE);
                break;
            case RINGTONE_PERMISSION_REQUEST:
                setAsRingtone(pendingRingtoneType,
                        RingtoneManager.TYPE_NOTIFICATION);
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                setAsRingtone(pendingRingtoneType,
                        RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared on this synchronous path too, because nothing further will consume the pending
        // values.
        pendingPermissionType = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as an
     * extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver. onCreate and onRestart pass one day, and onCreate passes 0 while
     * track info is showing or being restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77533.PlaylistManager.action.LOAD",
                null, this, Radio77533_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77533_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers dismissal by back or by tapping outside, so every path can clear
     * pending state.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Receives fetched metadata and clears the task state immediately. The dialog work is posted
     * to the handler so it runs on the main thread. That work removes the progress dialog, fills
     * the info fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        infoTask = null;
        pendingItem = null;
        // handler is a final field initialised at construction, so this branch is always taken.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog instead of only hiding it, so the
                    // next request gets a fresh instance from onCreateDialog.
                    removeDialog(TRACK_OPTIONS_DIALOG);
                    String metadataText;
                    // Non-null results are compared by identity with TrackInfo2.empty(). Only a
                    // different result object builds the metadata text, and any other result falls
                    // through to the title-only branch.
                    if (result != null && result != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // When the stream reports a song title, it goes below the item title after
                        // a blank line, using the platform line separator.
                        if (result.getSongTitle().length() > 0) {
                            trackTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate, each filled into its string
                        // resource.
                        metadataText =
                                getString(result.online != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackTitle = item.title;
                        metadataText = "";
                    }
                    trackShoutcast = metadataText;
                    // Artist, album and year are emptied so onPrepareDialog hides those rows. A
                    // stream's data goes only into the Shoutcast and description rows.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A new result always opens at the top of the description.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Drops the running task and its pending item without cancelling the task.
     */
    void resetTrackInfoFields() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Resets the saved scroll offset, so the next info dialog starts at the top.
     */
    void updateTrackLabels() {
        infoScrollY = 0;
    }

    /**
     * Invalidating the options menu makes the framework rebuild it through onCreateOptionsMenu.
     */
    void refreshTrackInfoView() {
        supportInvalidateOptionsMenu();
    }

    /**
     * Applies the shuffle mode to both the activity's playlist and the service's, which can be
     * different objects. It then persists the enum name that getPlaylistMode reads back with
     * valueOf. A null or empty message gives a silent change, which is what the options menu items
     * use.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // The service's playlist is updated separately, so a playlist the service adopted earlier
        // also changes mode without waiting for the next sync.
        Playlist currentAudioPlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (currentAudioPlaylist != null) {
            currentAudioPlaylist.shuffleMode = mode;
        }

        // commit writes synchronously, so a getPlaylistMode call right after this sees the new
        // value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // onClick passes a message to show a toast, while the options menu passes null.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to the activity's playlist through
     * the field. It is persisted under "REPEAT_MODE" as the enum name, and the toast follows the
     * same null-or-empty rule as setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Stored in the same preferences file as the shuffle mode, using a synchronous commit.
        SharedPreferences prefs = getPrefs();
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
     * Play and pause are swapped so exactly one is visible. Both buttons are looked up lazily and
     * cached.
     */
    void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing and the service's playlist is this one. For example, if
        // the service is playing another playlist, play stays visible even though playing is true.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadUrl, and false for null. onPrepareDialog
     * uses it to decide whether a live stream's metadata is worth fetching.
     */
    private boolean isNewBadUrl(String error) {
        return (error != null) && !error.equals(lastBadUrl);
    }

    /**
     * False when the cache service is not bound or the path is null or empty. Otherwise the path
     * is resolved through the cache service and checked on disk. CacheSyncTask calls this from its
     * background thread.
     */
    private boolean cacheHasFile(String path) {
        return cacheService != null
                && path != null && path.length() > 0
                && new File(cacheService.getPath(path)).exists();
    }

    /**
     * First step when the app cannot write system settings. It stores the pending request,
     * explains why, and opens the system screen for this package. onActivityResult then continues
     * into requestStorageThenSet with the stored values.
     */
    private void requestSettingsThenSet(int permissionType, int itemIndex) {
        pendingPermissionType = permissionType;
        pendingRingtoneType = itemIndex;
        String message = getString(
                R.string.write_settings_permission_request);
        showPermissionDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The settings screen is started for a result so that onActivityResult
                            // can resume the chain.
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The "package:" data uri makes the settings screen show this app's
                            // own toggle.
                            intent.setData(Uri.parse(
                                    "package:net.mivorio.dev260045.app406724"));
                            startActivityForResult(
                                    intent, WRITE_SETTINGS_REQUEST);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // User cancelled
                            pendingPermissionType = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingRingtoneType = -1;
                }
            }
        );
    }

    /**
     * A single Toast instance is reused, so a rapid series of messages replaces the visible text
     * instead of queuing separate toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text and filled on each call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Adopts a freshly loaded playlist into the running playback service
    private void syncWithService(Playlist loadedPlaylist) {
        // Nothing happens without a bound service or a loaded playlist. When the service has no
        // playlist yet, the loaded one is handed over directly at the end.
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // Current-index carry-over runs only when the service's playlist does not match
                // the activity's playlist field. When they match, only the player state is copied.
                if (!currentPlaylist.matches(playlist)) {
                    // Version we loaded is different
                    if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
                        // The service is playing a different playlist, so it keeps that one and
                        // the loaded playlist is not handed over.
                        return;
                    }
                    // Current playback is for this playlist; same track selected?
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    // If the service playlist's current index still points at the service's
                    // current item, that index is kept. Otherwise the item is searched for in the
                    // loaded playlist, first as an item and then by uri. For example, if a track
                    // was inserted ahead of the current one, the search finds it one slot later.
                    if (trackIndex == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Different track was selected
                        AudioItem currentItem = audioService.getCurrentItem();
                        // With no current item the index becomes -1, and the check below then
                        // leaves the loaded playlist's index unchanged.
                        if (currentItem != null) {
                            trackIndex = loadedPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // Only a valid index is applied. -1 or an out-of-range index keeps whatever
                    // current index the loaded playlist already had.
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the player state lets list rows show playing or paused correctly for the
                // loaded copy.
                loadedPlaylist.playerState = audioService.getState();
            }
            // The service always ends up with the loaded playlist, except when it was playing a
            // different playlist (the early return above).
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * colorFromApi -1 means no swatch colour. The toolbar theme's text colour is then used, or
     * linkColor keeps its previous value if the theme attribute is missing. linkTint is derived
     * from the theme when possible. Finally linkColor is applied to the play, pause and stop icons
     * and to the title and time text.
     */
    private void applyToolbarTheme(int colorFromApi) {
        // onCreate calls with -1, and onToolbarSwatchReady passes its foreground colour, which may
        // also be -1.
        if (colorFromApi == -1) {
            int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                colorFromApi = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                linkColor = colorFromApi;
            }
        } else {
            linkColor = colorFromApi;
        }
        // linkTint starts equal to linkColor and is replaced only when the toolbar theme attribute
        // resolves.
        linkTint = linkColor;

        // The attribute is resolved again, because the first branch may not have run.
        int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (resId != 0) {
            linkTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), linkColor);
        }
        // SRC_IN tinting recolours each icon's visible pixels to linkColor while keeping its
        // shape.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(linkColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(linkColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(linkColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(linkColor);
        }

        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(linkColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position is valid, that the item is not a live stream, and, for ringtones only, that the
     * device has telephony. Each failure gives a long toast. Success hands the item, folder and
     * type to SetRingtoneService, whose result is broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // Only the exact MEDIA_MOUNTED state passes, so read-only or absent storage shows the
        // no-external-storage message.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position)
                        ? playlist.getItem(position)
                        : null;
                if (audioItem != null) {
                    // A live stream has no finite file to install, so it is refused with a message
                    // naming the sound type.
                    if (audioItem.type.isLiveStream()) {
                        // Can't set live stream
                        String message = getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message,
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // This message is reached only for the ringtone type on a device without
                        // telephony. Notification and alarm sounds still proceed.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the RingtoneManager type travel as
                        // extras. The folder lets the service locate the track's file.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast error = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    error.show();
                }
            } else {
                Toast error = Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                error.show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * The time view is looked up lazily and cached, and calls are ignored if the layout has no
     * time view.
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
     * Marks the index as current on the activity's playlist, then plays it only if the adapter
     * returns an item and the service is bound. Without the service or the item, only the
     * playlist's current index changes.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is assigned in onCreate before any click or menu callback can reach this.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? (AudioItem) adapter.getItem(trackIndex)
                : null;
        // The item is read through the adapter, so the index refers to the same list the user
        // sees.
        if (item != null && audioService != null) {
            // Start playing immediately
            audioService.setPlaylist(playlist);
            // Same player type value as the PLAYER_TYPE extra elsewhere, with service auto-play
            // off so only this TRACK_INDEX request decides what plays.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The intent targets the service's own class and play action, and carries the chosen
            // index.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updateFromService read the service's
            // now-playing text again, because it sets the title only while this reference is null.
            trackTitleView = null;
            // Before the first connection, playTrack binds itself with the same intent and marks
            // the bind as pending, so onStart will not bind again. The connection callback then
            // refreshes the UI.
            if (!serviceConnected) {
                serviceBindPending = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                return;
            }
            // Already connected, so the controls update straight away.
            updateFromService();
        }
    }

    /**
     * Besides updating the view, it keeps the text in statusText. That copy is saved in instance
     * state and compared with the no_track string by the receivers.
     */
    private void setTrackTitleText(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. The callers here pass only
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String message;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            message = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            message = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            message = getString(R.string.alarm_sound);
            break;
        default:
            // Any other type throws IllegalArgumentException and names the value.
            throw new IllegalArgumentException(
                    "Invalid type: " + ringtoneType);
        }
        return message;
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        String name = "Radio";
        return name.toLowerCase() + "_event";
    }

    /**
     * Forces the playlist to be rebuilt from the resource arrays by the manager service, and
     * starts the refresh spinner. Completion arrives as PLAYLIST_EXPANDED, or as an ERROR
     * broadcast with ERROR_EXPANDING; PlaylistManagerReceiver handles both by hiding the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77533.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio77533_PlaylistManager.class);
        // The template uses the same path, automatic load mode and id as the direct build in
        // onCreate, so isSamePlaylist keeps matching across rebuilds. Repeat is always OFF and
        // shuffle comes from getPlaylistMode.
        Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
        pb.path = "Radio77533/radio_playlist_406724_260045_77533";
        pb.loadMode = Playlist.LoadMode.AUTOMATIC;
        pb.shuffleMode = getPlaylistMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.id = getClass().getName();
        // The template is passed through a static on the manager, so it must be set before
        // startService.
        Radio77533_PlaylistManager.setCurrentPlaylist(pb.build());
        // The resource array ids for files, titles, descriptions and track types go as extras,
        // along with the JSON file name and a request to save after expanding.
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77533_track_files);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77533_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77533_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77533_track_types);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME",
                "Radio77533_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Show progress indicator
        showRefreshSpinner();
    }

    /**
     * Installs the adapter the first time and swaps the playlist into it afterwards. It then
     * restores the saved scroll row and runs any waiting auto-play. If the service is not
     * connected yet, the auto-play request is left for playbackConnection.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter receives the activity for its context and listener roles, the current
        // playlist and this screen's row layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_radio77533));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own file, where savePosition stores "listIndex". A
        // missing key scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play
        if (playlist != null && audioService != null) {
            // Auto-play plays only if the service is stopped, or paused on a different playlist.
            // needToPlay is true when the service already holds this playlist, and then a paused
            // service stays paused. For example, a service paused on this playlist with
            // autoPlayTrack 2 does not jump, but the request is still cleared.
            if (autoPlayTrack >= 0) {
                boolean needToPlay = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !needToPlay)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no request pending nothing else happens. pendingAutoPlay is already false
                // in that case.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean needToPlay = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !needToPlay)) {
                    playTrack(0);
                }
            }
            // Each request is consumed once, whether or not it led to playback.
            pendingAutoPlay = false;
        }
    }

    /**
     * A named preferences file, separate from the per-activity file used for the scroll position.
     * It stores the "PLAYLIST_MODE" and "REPEAT_MODE" keys.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored mode wins. Without one, the activity playlist's mode is used, then the service's,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // The stored string is an enum name written by setPlaylistMode, converted back with
        // valueOf.
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when no row is fully visible. When a
            // playlist exists it also stores the player state name and the current index. Called
            // from onPause and before a manual refresh.
            int savedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (savedIndex == RecyclerView.NO_POSITION) {
                savedIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", savedIndex);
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
     * True only with a bound service, a playlist, and isSamePlaylist matching the service's
     * playlist. It gates the broadcast receiver, the button logic and updateFromService.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stops the blinker and forces the time visible, so it is never left hidden halfway through a
     * blink.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Android 6.0 (API 23) and later need the runtime write-settings grant. Earlier versions
     * always return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only an explicit PHONE_TYPE_NONE counts as no telephony. A missing TelephonyManager is
     * treated as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the menu item available, expanding its action view shows the spinner, and the deferred
     * flag is cleared. Without it, the flag is set so onCreateOptionsMenu can start the spinner
     * later.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // No menu button yet; start the spinner once it exists
            refreshSpinning = true;
        }
    }

    /**
     * The seek bar is zeroed if it exists and the time is reset to "0:00". The stopped broadcast
     * uses this.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Also clears the deferred flag, so a spinner requested before the menu existed will not
     * appear once the work has finished.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Brings the title, time and buttons in line with the service, but only when it is playing
     * this playlist.
     */
    private void updateFromService() {
        if (audioService != null && isPlayingThisPlaylist()) {
            // Before a track is set the time shows "0:00", and the play and pause buttons are
            // still updated below.
            if (audioService.hasTrack()) {
                // The title is read only when the cached view reference is null, which is after
                // playTrack, after onStop, or before the first lookup.
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                // Position
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // If we're playing, set up handler to update time
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Starts the once-a-second updater chain while playing.
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // Playback isn't started yet
                setTimeText("0:00");
            }
            // The pause button appears only when the service reports playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // Saves the current playlist as "Radio77533_playlist.json". The object is passed through
        // the manager's static just before the service starts, and completion arrives as
        // PLAYLIST_SAVED.
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77533.PlaylistManager.action.SAVE",
                null, this, Radio77533_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME",
                "Radio77533_playlist.json");
        // Pass playlist in static variable
        Radio77533_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu only for a valid position. Every entry uses the position as its item id,
     * so onContextItemSelected can find the item again. Each optional entry depends on its allowed
     * flag, and the ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The track info entry is added only when the row has an item, whose title becomes
                // the menu header.
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs telephony, matching the refusal in setAsRingtone.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77533_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a string array resource.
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
     * Delegates to the static helper with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Continues the ringtone chain after the user returns from the write-settings screen. If
     * writing is now allowed and a request is pending, the storage step runs next. If writing is
     * still not allowed, the request is dropped. Every result is also passed on to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Both pending values must still be set. A request that was cleared by cancelling
                // is not resumed.
                if ((pendingPermissionType != -1)
                        && (pendingRingtoneType != -1)) {
                    // Try again, this time with storage permission
                    requestStorageThenSet(
                            pendingPermissionType, pendingRingtoneType);
                }
            } else {
                pendingPermissionType = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport and mode buttons. Play, pause and stop always go to the service.
     * Previous and next go to the service only when it plays this playlist; otherwise they move
     * the local cursor. Shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        Intent intent;
        switch (v.getId()) {
        case R.id.play:
            // The service receives this playlist before the play intent, so TRACK_INDEX refers to
            // this list. With no playlist the index is 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                startService(intent);
                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
        // Pause and stop are sent even if the service holds another playlist.
        case R.id.pause:  // Pause
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.stop:  // Stop
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.prev:  // Previous track
            // isPlayingThisPlaylist guarantees audioService is non-null before it is dereferenced.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                // When this playlist is not playing, only the playlist's current index moves.
                // Refreshing the adapter redraws the current-row markers.
                if (playlist != null) {
                    playlist.previous();
                    // Update button indicators
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            break;
        case R.id.next:  // Next track
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    // Update button indicators
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            break;
        case R.id.indicator_shuffle:
            // Toggles between the two modes. For example, SEQUENTIAL becomes SHUFFLE with the
            // shuffle-on toast. Any non-sequential mode becomes SEQUENTIAL.
            Playlist.ShuffleMode newMode =
                    (getPlaylistMode()
                            == Playlist.ShuffleMode.SEQUENTIAL)
                    ? Playlist.ShuffleMode.SHUFFLE
                    : Playlist.ShuffleMode.SEQUENTIAL;
            String message;
            if (newMode == Playlist.ShuffleMode.SEQUENTIAL) {
                message = getString(R.string.audio_shuffle_is_off);
            } else {
                message = getString(R.string.audio_shuffle_is_on);
            }
            setPlaylistMode(newMode, message);
            break;
        case R.id.indicator_repeat:
            // With no playlist the mode counts as OFF, so the first tap selects ONE_TRACK. The
            // cycle is OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode currentRepeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentRepeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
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
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateItemContextMenu. NO_POSITION entries
        // go to super.
        int id = item.getItemId();
        if (id == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        // Every group case below reports the item as handled, even when its guards skipped the
        // action. Only unknown groups consult super.
        boolean handled = true;
        int groupId = item.getGroupId();
        Intent intent;
        switch (groupId) {
        // Track info does not fetch here. It records the item and shows the progress dialog, and
        // onPrepareDialog starts the fetch for pendingItem.
        case GROUP_TRACK_INFO:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(TRACK_OPTIONS_DIALOG);
                }
            }
            break;
        // Each sound type goes straight to the storage step when settings are writable, and
        // otherwise through the write-settings screen first. Each passes its own request code,
        // which later selects the RingtoneManager type.
        case GROUP_RINGTONE:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    requestStorageThenSet(STORAGE_PERMISSION_REQUEST, id);
                } else {
                    requestSettingsThenSet(STORAGE_PERMISSION_REQUEST, id);
                }
            }
            break;
        case GROUP_NOTIFICATION:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestStorageThenSet(RINGTONE_PERMISSION_REQUEST, id);
                } else {
                    requestSettingsThenSet(RINGTONE_PERMISSION_REQUEST, id);
                }
            }
            break;
        case GROUP_ALARM:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestStorageThenSet(NOTIFICATION_PERMISSION_REQUEST, id);
                } else {
                    requestSettingsThenSet(NOTIFICATION_PERMISSION_REQUEST, id);
                }
            }
            break;
        // Builds ACTION_SEND plain text from the row's label. An empty label falls back to
        // "listening to" with the app name. Failures toast instead, and no intent is started.
        case GROUP_SHARE:
            if (shareAllowed) {
                intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        String trackLabel = buildTrackLabel(audioItem);
                        String message = (trackLabel.length() == 0)
                                // No label, try to build general message
                                ? getString(R.string.listening_to,
                                        AppColors.getAppName(this, themeIndex))
                                // Use what we've got
                                : trackLabel;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        // Queues a download that starts playback when done, for downloadable tracks that are not
        // live streams. A PLAY intent for AudioService is wrapped in a PendingIntent and handed to
        // the cache service.
        case GROUP_PLAY_QUEUE:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null
                        && audioItem.isDownloadable()
                        && !audioItem.type.isLiveStream()) {
                    // PendingIntent identity includes the request code, so the play and reload
                    // intents each take a fresh code from RequestCodes and are not merged with
                    // other pending intents.
                    int requestCode = RequestCodes.next();
                    Playlist pl = playlist;
                    String trackTitle = audioItem.title;
                    // Create a play intent
                    Intent playIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", id);
                    playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                    if (pl != null) {
                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", pl.id);
                    }
                    playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio77533_PlaylistManager.getActionPrefix());
                    if ((trackTitle != null) && !trackTitle.isEmpty()) {
                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", trackTitle);
                    }
                    // A PendingIntent for reloading the saved playlist travels with the play
                    // request.
                    Intent loadIntent = Radio77533_PlaylistManager.createLoadIntent(this, "Radio77533_playlist.json");
                    playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    // Convert the play intent into a pending intent
                    PendingIntent playPendingIntent = PendingIntent.getService(this,
                            requestCode, playIntent, 0);
                    // A null PendingIntent shows the unable-to-start toast.
                    if (playPendingIntent != null) {
                        // Then enqueue it as a download request
                        if (cacheService != null) {
                            // When bound, the cache service is called directly. Otherwise it is
                            // started with a DOWNLOAD intent carrying the uri, AUTOPLAY true and
                            // the pending play intent.
                            cacheService.download(
                                    audioItem.uri, false, true, playPendingIntent);
                        } else {
                            // Start the cache service as an autoplay service
                            Intent intent1 = new Intent(
                                    "net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent1.putExtra(
                                    "net.mivorio.dev260045.app406724.extra.FROM_URI",
                                    audioItem.uri);
                            intent1.putExtra(
                                    "net.mivorio.dev260045.app406724.extra.AUTOPLAY",
                                    true);
                            // Pass the pending intent to the download request
                            intent1.putExtra(
                                    "net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(intent1);
                        }
                        // Analytics
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Plain download, with the same guards as the play queue. The unbound path sends AUTOPLAY
        // false and no play intent.
        case GROUP_DOWNLOAD_QUEUE:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null
                        && audioItem.isDownloadable()
                        && !audioItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.downloadFile(audioItem.uri);
                    } else {
                        intent = new Intent(
                                "net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra(
                                "net.mivorio.dev260045.app406724.extra.FROM_URI",
                                audioItem.uri);
                        intent.putExtra(
                                "net.mivorio.dev260045.app406724.extra.AUTOPLAY",
                                false);
                        startService(intent);
                    }
                }
            }
            break;
        // Cancelling needs the bound cache service, and without it nothing happens.
        case GROUP_CANCEL_DOWNLOAD:
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        // Auto-play shares the play path, and both go through playTrack with the row position.
        case GROUP_AUTOPLAY:
            // Fall through
        case GROUP_PLAY:
            playTrack(id);
            // Analytics
            getEventName();
            getActivityTitleForAnalytics();
            break;
        // Pause and stop apply only when the row is the service's current track in this playlist.
        // Other rows do nothing.
        case GROUP_PAUSE:
            if (audioService != null
                    && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(id)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case GROUP_STOP:
            if (audioService != null
                    && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(id)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            break;
        // Restarts a cached track from the beginning. For the row currently playing, the service's
        // playback is reset too. In both cases the cache service's stored progress for the row's
        // uri is set to 0 when it is bound.
        case GROUP_PLAY_CACHED:
            if (audioService != null
                    && playlist != null) {
                boolean changed = false;
                // isPlaying here means this row is the service's current item, not that audio is
                // audible.
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id);
                if (isPlaying) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPlayback();
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(id), 0);
                    }
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getUri(id), 0);
                    changed = true;
                }
                // The list is refreshed only after a change, so rows redraw their progress.
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the cached file directly when bound, and otherwise through a DELETE intent to
        // the cache service.
        case GROUP_DELETE:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteFile(audioItem.uri);
                    } else {
                        intent = new Intent(
                                "net.mivorio.dev260045.app406724.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra(
                                "net.mivorio.dev260045.app406724.extra.FROM_URI",
                                audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            handled = super.onContextItemSelected(item);
            break;
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers receivers on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77533_activity_title);

        // The controls stub is inflated with the radio controls layout. NO_ID as inflated id means
        // the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            // The stub is hidden if nothing was inflated.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up and cached here. updatePlayPauseButtons also looks them up
        // lazily.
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

        // The list view is required. It is given a fixed size and a vertical linear layout
        // manager, which savePosition and setupList use for scrolling.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppColors.getThemeId(this);
        }

        boolean restoringTrackInfo;
        // Restoring brings back the info-dialog fields, the last bad url, the status text and the
        // refresh-spinner state. A pending info item also counts as restoring track info, which
        // changes the load age below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown immediately so the title does not flash empty.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so recreation after rotation does not
            // restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only the explicit AutoPlayTrack request is honoured, and track 0 is never auto-played
        // from here.
        pendingAutoPlay = false;

        // If the manager is not already busy, an expandable playlist is loaded from the saved
        // JSON, and a non-expandable one is built synchronously from resource arrays and shown. If
        // the manager is busy, its result arrives by broadcast.
        if (!Radio77533_PlaylistManager.isLoading(this)) {
            // Playlist is missing
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio77533_track_types,
                    R.array.Radio77533_track_files);
            // Expandable playlists show the refresh action. A load accepts data up to one day old,
            // or 0 while the info dialog is shown or being restored.
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The same path, load mode, repeat and id as expandPlaylist, so both build paths
                // produce playlists that isSamePlaylist treats as the same.
                Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
                pb.path = "Radio77533/radio_playlist_406724_260045_77533";
                Playlist.PlaylistExpander pb1 =
                        pb.withResources(this,
                                R.array.Radio77533_track_files,
                                R.array.Radio77533_track_titles,
                                R.array.Radio77533_track_descriptions,
                                R.array.Radio77533_track_types);
                pb1.loadMode = Playlist.LoadMode.AUTOMATIC;
                pb1.shuffleMode = getPlaylistMode();
                pb1.repeatMode = Playlist.RepeatMode.OFF;
                pb1.id = getClass().getName();
                playlist = pb1.build();
                setupList();
            }
        } else {
            // Expandability is computed only on a fresh start. After recreation, the saved flags
            // from the bundle already apply.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio77533_track_types,
                        R.array.Radio77533_track_files);
                needRefresh = playlistExpandable;
            }
            // The spinner is shown if an expansion is already under way.
            if (Radio77533_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Support changing volume using hardware buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into its layout slot, and onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Starts with -1, so colours come from the toolbar theme until onToolbarSwatchReady
        // supplies a swatch.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;

        switch (id) {
        // The dialog is created once and cached by the framework, while onPrepareDialog refills it
        // each time. OK and cancel both clear showingTrackInfo, so the dialog is not reopened
        // after recreation.
        case TRACK_INFO_DIALOG:
            // The inflated view is kept in infoDialogView so onPrepareDialog and
            // onSaveInstanceState can reach its rows and scroll view.
            infoDialogView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(infoDialogView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {
                    showingTrackInfo = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            dialog = builder.create();
            break;
        // An indeterminate progress dialog. Its cancel handler cancels the running task with
        // interruption, clears the pending item and removes the dialog so it is rebuilt fresh next
        // time.
        case TRACK_OPTIONS_DIALOG:
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // With no running task, cancelling only dismisses the dialog.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(TRACK_OPTIONS_DIALOG);
                    }
                }
            });
            dialog = pd;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is always shown as an action with its icon when enabled, and removed otherwise.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed. A spinner requested before the menu existed
        // starts now.
        if (needRefresh) {
            // Update button
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                // Start spinner
                showRefreshSpinner();
            }
        } else {
            // Remove button
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base class's three-argument variant with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A delayed ad load fills the content ad slot again.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch, so its callback cannot post dialogs after destruction. Unbinding
     * already happened in onStop, so only the service reference is dropped here.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
        // Always answers that there is no current track.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // Force playlist expansion
            savePosition();
            // The scroll row is saved before expansion, so setupList can restore it when the
            // expanded list arrives.
            expandPlaylist();
            // Analytics
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // Repeat menu items change the mode silently, and count as handled only when a playlist
        // exists.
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
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.share:
            String trackLabel = "";
            // A track in the service supplies the label: its now-playing text, unless that is the
            // no_track placeholder, plus the uri for remote items. Without a track, the playlist's
            // current item goes through buildTrackLabel.
            if (audioService != null && audioService.hasTrack()) {
                // Get current track's title
                String nowPlaying = audioService.getNowPlayingText();
                // The no_track placeholder is excluded, so the shared text never says "listening
                // to" the placeholder.
                if ((nowPlaying != null) && (nowPlaying.length() > 0)
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                    trackLabel = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                // The uri goes after a space when a label exists, and alone otherwise.
                if ((audioItem != null) && audioItem.isRemote()) {
                    if (trackLabel.length() > 0) {
                        trackLabel = trackLabel + " ";
                    }
                    trackLabel = trackLabel + audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Used only when the service has no track and the playlist has a current index.
                trackLabel = buildTrackLabel(playlist.getCurrentItem());
            }

            // With nothing to name, the message falls back to "listening to" with the app name.
            String message = trackLabel.length() == 0
                    ? getString(R.string.listening_to, AppColors.getAppName(this, themeIndex))
                    : trackLabel;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            handled = true;
            break;
        // Shuffle items change the mode silently through setPlaylistMode.
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        // Stop is sent only when the service is bound, but always counts as handled.
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        // Pausing clears the retain flag set by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case TRACK_INFO_DIALOG:
            // Fills the cached view from the track fields, and only while showingTrackInfo holds.
            // Each section's heading, divider and text appear only when its value is non-empty,
            // and are gone otherwise.
            if (showingTrackInfo && (infoDialogView != null)) {
                // Show track info (title)
                TextView titleTextView = (TextView) infoDialogView.findViewById(
                        R.id.title_text);
                if (titleTextView != null) {
                    // An empty or missing title shows the no-title string.
                    titleTextView.setText((trackTitle != null) && (trackTitle.length() > 0)
                            ? trackTitle
                            : getString(R.string.track_has_no_title));
                }
                // Show track info (artist)
                View artistHeadingView = infoDialogView.findViewById(
                        R.id.artist_heading);
                View artistLineView = infoDialogView.findViewById(
                        R.id.artist_line);
                TextView artistTextView = (TextView) infoDialogView.findViewById(
                        R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                // Show track info (album)
                View albumHeadingView = infoDialogView.findViewById(
                        R.id.album_heading);
                View albumLineView = infoDialogView.findViewById(
                        R.id.album_line);
                TextView albumTextView = (TextView) infoDialogView.findViewById(
                        R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                // Show track info (year)
                View yearHeadingView = infoDialogView.findViewById(
                        R.id.year_heading);
                View yearLineView = infoDialogView.findViewById(
                        R.id.year_line);
                TextView yearTextView = (TextView) infoDialogView.findViewById(
                        R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                // Show track info (Shoutcast metadata)
                View shoutcastHeadingView = infoDialogView.findViewById(
                        R.id.shoutcast_heading);
                View shoutcastLineView = infoDialogView.findViewById(
                        R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) infoDialogView.findViewById(
                        R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                // Show track info (description)
                View descriptionHeadingView = infoDialogView.findViewById(
                        R.id.description_heading);
                View descriptionLineView = infoDialogView.findViewById(
                        R.id.description_line);
                TextView descriptionTextView = (TextView) infoDialogView.findViewById(
                        R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Scrolling is posted, so it runs after the new text is laid out. The
                        // restored offset then points into real content.
                        final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        // Starts the fetch for pendingItem when the progress dialog appears. Live streams use a
        // Shoutcast metadata task. Asset tracks read an asset file descriptor. Anything else uses
        // a stream info task. Each result listener receives this activity and the item.
        case TRACK_OPTIONS_DIALOG:
            AudioItem item = pendingItem;
            if (item != null) {
                // Initiate info task
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadUrl skips the network fetch and shows
                    // the title with empty metadata.
                    if (isNewBadUrl(item.uri)) {
                        pendingItem = item;
                        MetadataTask.ResultListener streamCallback = new Radio77533StreamInfoListener(this, item);
                        MetadataTask shoutcastTask = new MetadataTask(streamCallback);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {item.uri});
                        return;
                    }
                    // TrackInfo2.empty() makes showTrackInfo take its title-only branch.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                // pendingItem is re-set, so a save during the fetch still records it.
                pendingItem = item;
                TrackInfoCallback callback = new Radio77533TrackInfoCallback(this, item);
                // Asset paths are prefixed with the playlist folder by fixTrackName before openFd.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    infoTask = assetTask;
                    try {
                        AssetFileDescriptor file = getAssets().openFd(
                                fixTrackName(item.uri));
                        assetTask.execute(new AssetFileDescriptor[] {file});
                    } catch (IOException e) {
                        // If the asset cannot be opened, the task state is cleared and a runnable
                        // built with this activity and the item is posted, so the progress dialog
                        // is not left waiting.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio77533BlankInfoRunnable(this, item));
                        }
                    }
                    return;
                }
                // Any other item is read from its uri by a stream info task.
                StreamInfoTask streamTask = new StreamInfoTask(callback);
                infoTask = streamTask;
                streamTask.execute(new String[] {item.uri});
                return;
            }
            // Without a pending item, Radio77533ErrorToastRunnable is posted instead of a fetch.
            if (handler != null) {
                handler.post(new Radio77533ErrorToastRunnable(this));
            }
            break;
        default:
            break;
        }
    }

    /**
     * Prefixes the playlist folder; for example folder "music" and "a.mp3" give "music/a.mp3". A
     * null or empty folder, or no playlist, leaves the name unchanged.
     */
    private String fixTrackName(String filename) {
        String folder = (playlist != null) ? playlist.folder : null;
        if ((folder != null) && !"".equals(folder)) {
            filename = folder + "/" + filename;
        }
        return filename;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each granted result applies its mapped RingtoneManager type to the stored position. A
        // denial, or an empty result array after an interrupted request, does nothing. Unknown
        // codes go to super.
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }

        // Reset on way out
        pendingPermissionType = -1;
        // Pending values are cleared after every result, granted or not, so later requests start
        // clean.
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For managed playlists, onRestart refreshes ads and re-checks the manager's status.
        // EXPANDED triggers another expansion, and SAVED reloads data up to a day old. Other
        // statuses leave the current list.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77533_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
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
     * Marks that the framework is retaining an instance, and onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys match those read in onCreate. The pending item is written only when present, so
        // its absence means no fetch was in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing, and otherwise the last
        // value stays.
        if (showingTrackInfo && (infoDialogView != null)) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        // The spinner flag, refresh action and expandability are stored, so a recreated activity
        // skips recomputing them.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-reading the player type on every start picks up preference changes made while
        // stopped.
        streamType = PodcastPreferences.getPlayerType(this);

        // The playback service is bound with a START intent carrying player type 3. The pending
        // flag blocks a second bind until onStop resets it.
        if (!serviceConnected && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("net.mivorio.dev260045.app406724.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind is retried on the next
            // onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // clears it. That keeps registration to at most one per start.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
            // CATEGORY_DEFAULT is added, so broadcasts that carry that category still match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // SetRingtoneService's success and error actions are received by SetRingtoneReceiver.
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

        // All five playlist manager outcomes are routed to PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev260045.app406724.Radio77533.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.Radio77533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.Radio77533.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.Radio77533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.Radio77533.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Controls update at once if the service connection is already live. Otherwise the
        // connection callback does it.
        updateFromService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A managed playlist is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio77533_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The background reconciliation is cancelled with interruption.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // A connected or pending binding is unbound, and both bind flags are reset so onStart
        // binds again.
        if (serviceConnected || serviceBindPending) {
            unbindService(playbackConnection);
            serviceConnected = false;
            serviceBindPending = false;
        }
        // Unbinding and unregistering mirror onStart, so no callbacks reach a stopped activity.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped, so the next update looks them up again, and the now-playing
        // title is re-read.
        trackTitleView = null;
        progressBar = null;
        // The refresh spinner is collapsed and any deferred spinner request is dropped.
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background colour other than -1 tints the music controls bar, and the foreground
        // colour always goes to applyToolbarTheme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The base class calls this to set the shared audio layout, which holds the list, controls
     * stub and ad slot.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set
            } else if ("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(action)) {
                // Error message
            }
        }
    }

    /**
     * Applies playlist manager outcomes. LOADED and EXPANDED adopt the manager's playlist and sync
     * it into the service and the list. NOT_LOADED falls back to expanding from resources. ERROR
     * reads a status name and hides the spinner for expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406724.Radio77533.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced. The push to the service below happens only
                // if the service had no playlist or held the same one as before the load.
                boolean doSyncPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getPlaylistMode();
                // The loaded playlist is taken from the manager's static handoff, and nothing
                // happens if it is null.
                Playlist loadedPlaylist = Radio77533_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Repeat is reset to OFF and shuffle taken from preferences, overriding
                    // whatever the saved file held.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    // syncWithService carries the service's current track and state into the new
                    // copy before the list is rebuilt.
                    syncWithService(playlist);
                    setupList();
                    savePlaylist();
                    // Gives the service the new object when it had none or was on this playlist,
                    // so both share one instance.
                    if (doSyncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateFromService();
                    // Set up updates
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        // A paused service on this playlist restarts the blinking time.
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev260045.app406724.Radio77533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing currently saved or persisted state is bad
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406724.Radio77533.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption as LOADED, but without saving, without the UI refresh, and ending
                // by hiding the refresh spinner.
                boolean doSyncPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio77533_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncWithService(playlist);
                    setupList();
                    if (doSyncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            } else if ("net.mivorio.dev260045.app406724.Radio77533.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev260045.app406724.Radio77533.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status arrives as a PlaylistStatus enum name. Only ERROR_EXPANDING changes
                // the UI, by hiding the spinner. A missing status is ignored.
                String codeName = intent.getStringExtra(
                        "net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
                if (codeName != null) {
                    switch (PlaylistStatus.valueOf(codeName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Hide spinner
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playback broadcasts from the service, but only while it plays this activity's
     * playlist. It maps state changes to button, blink, title and progress updates, and shows
     * position, now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped before any UI is touched.
            if (!isPlayingThisPlaylist()) {
                // Playlist we're receiving an update for is not playing
                return;
            }

            if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);
                // The state extra is a PlayerState name converted with valueOf. After any state,
                // the list is redrawn so row indicators follow.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                // Preparing shows the pause button, stops blinking, shows the now-playing text and
                // resets the time to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                // Stopped resets progress and shows the play button.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // The title is cleared unless it already shows the no_track placeholder, which
                    // stays.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;
                // Playing re-syncs time, title and the updater chain through updateFromService.
                case Playing:
                    updateFromService();
                    // Update button
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Paused shows the play button and blinks the frozen time.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }

                // Update list view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0. It moves the seek bar when one exists,
                // and always sets the time text.
                if (progressBar != null) {
                    int position = intent.getIntExtra(
                            "net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Could be at the end of a track or after a stop command
                String nowPlayingText = intent.getStringExtra(
                        "net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text received while the
                // service is stopped, with a title other than the placeholder, becomes "". For
                // example, a late "Song" after stop blanks the title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                        // Stopped...nothing is playing
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action)) {
                // The error message replaces the title, and a null message is ignored.
                String errorMessage = intent.getStringExtra(
                        "net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Background reconciliation between cache records and playlist items. It walks every item,
     * corrects the cache service's flags and states from the files on disk and from the playback
     * state, and returns whether anything changed. onPostExecute redraws the list only in that
     * case.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Every step of the pass reads the activity's playlist, services and list through this
         * reference.
         */
        Radio77533 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Synchronize cached items with playlist items
            boolean repopulate = false;
            // Runs only with both a playlist and a bound cache service. The two CacheSettings
            // values are read once per pass.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean useCacheSettings = CacheSettings.isCacheEnabled();
                boolean downloadWhileStreaming = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // current item for the isSameAs checks.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // Each loop stops early once the task is cancelled, and null items are
                    // skipped.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        // Validate item against cache service
                        if (activity.cacheService.isDownloaded(url)) {
                            // Only downloaded entries are checked. Items without a cache record
                            // are handled only by the playback state update below.
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.pinned) {
                                // Item reserved for streaming; check if file was deleted
                                if (!(useCacheSettings && activity.cacheHasFile(cacheItem.path))) {
                                    // A pinned item is unpinned when caching is off or its file no
                                    // longer exists.
                                    activity.cacheService.setItemFlag(url, false);
                                    repopulate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Item marked as downloaded; fix state mismatch
                                if (useCacheSettings && activity.cacheHasFile(cacheItem.path)) {
                                    // An unpinned DOWNLOADED item is pinned when its file exists
                                    // with caching on, and otherwise reset to NONE.
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                repopulate = true;
                            }
                            // Download enqueued item if feature is enabled
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // QUEUED items start downloading when auto-download is on and they are
                            // downloadable and not live. PLAYING or STREAMING records that are not
                            // the service's current item become STOPPED.
                            if (downloadWhileStreaming
                                    && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem)) {
                                // Item marked as playing, but isn't the current item
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                repopulate = true;
                            }
                        }
                        // Update playback state
                        if (isCurrentPlaylist && isCurrentItem) {
                            // The current item becomes STREAMING or PLAYING while playing, or
                            // PAUSED when paused. In any other state its record is left unchanged.
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                newState = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(url, newState);
                            repopulate = true;
                        }
                    }
                } else {
                    // Playback service not up; synchronize playlist item status to cache item status
                    int itemCount = activity.playlist.size();
                    // Without the service, only the file-based checks run: pinned items with a
                    // present file are kept and otherwise unpinned, and DOWNLOADED records are
                    // pinned or reset as above.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.cacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.pinned) {
                                if (useCacheSettings && activity.cacheHasFile(cacheItem.path)) {
                                    // Cache file still exists
                                    continue;
                                }
                                // File is gone; release reservation
                                activity.cacheService.setItemFlag(url, false);
                            } else {
                                // Unpinned records in any state other than DOWNLOADED are left
                                // alone.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                // Item marked as downloaded; fix state mismatch
                                if (useCacheSettings && activity.cacheHasFile(cacheItem.path)) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            // Any change in this branch marks the list for redraw.
                            repopulate = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The flag is boxed, because the raw AsyncTask passes its result as Object.
            return new Boolean(repopulate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The adapter is notified only if the task was not cancelled, something changed, and
            // the list still exists.
            Boolean repopulate = (Boolean) o;
            // Update display, if needed
            if (!isCancelled() && repopulate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
