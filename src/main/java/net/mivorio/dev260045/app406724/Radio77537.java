/*
 * Runs a radio playlist screen. It shows the tracks in a RecyclerView and drives playback by
 * sending intents to AudioService. It also binds to that service and to AudioCacheService so it
 * can read their state directly. onCreate builds the playlist from resource arrays, or asks
 * Radio77537_PlaylistManager to load or expand it. onStart binds both services and registers local
 * broadcast receivers, and onStop saves, unbinds and unregisters them. When the service connects,
 * or when the manager broadcasts a loaded or expanded playlist, the activity's playlist is
 * reconciled with the service's so both refer to one instance. Context-menu actions cover track
 * info, ringtone and alarm sounds, sharing and cache downloads, and the ringtone actions keep a
 * pending request across the permission round trips.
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
 * The activity is its own click listener for the player buttons, and also the adapter's item-click
 * and context-menu listener. This is why setupAdapter passes this three times when it creates the
 * PlaylistAdapter.
 */
public class Radio77537 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * File name that the playlist manager service uses for load, save and expand requests. It is
     * also given to createLoadIntent, which builds the reload intent attached to a
     * download-then-play request.
     */
    private static final String TRACK_LIST_FILE = "Radio77537_playlist.json";

    /**
     * -1 means not yet set; onCreate replaces it with AppColors.getThemeId, and both share paths
     * pass it to AppColors.getAppName for the fallback "listening to" text.
     */
    int stationId = -1;

    /**
     * Request type of a ringtone action in flight: 1 ringtone, 2 notification, 3 alarm. It is -1
     * when no action is pending. It doubles as the permission request code, so
     * onRequestPermissionsResult can map the code back to a RingtoneManager type.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the playlist position, not a type, for the pending ringtone action. It survives the
     * permission dialog or the system write-settings screen so the result callbacks know which
     * item to use, and it is reset to -1 once the request ends.
     */
    private int pendingPermissionType = -1;

    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Set only when onToolbarSwatchReady receives a color other than -1, and used there as the
     * background of the music_controls layout.
     */
    private int toolbarColor;

    // A single Toast is reused for all messages.
    private Toast toast = null;

    /**
     * Starting tint for the player icons and texts. applyToolbarColors replaces it with the
     * theme's or the swatch's text color.
     */
    private int displayTextColor = 0xDFFFFFFF;
    /**
     * Derived from displayTextColor through ThemeUtils.getTintColor whenever the toolbar theme
     * attribute resolves to a nonzero resource.
     */
    private int toolbarTextColor = 0xDFFFFFFF;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached for the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * serviceBound becomes true in onServiceConnected. serviceBindPending is set as soon as
     * bindService is issued, so onStart and playTrack do not bind twice. onStop unbinds when
     * either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    // Context menu options
    private boolean showRingtoneOption = false;
    /**
     * These three options default to false. While they stay false, onCreateItemContextMenu adds no
     * ringtone, notification or alarm entries, and onContextItemSelected ignores those groups.
     */
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    /**
     * Enables the Share entry of the long-press menu, which is group 4 in onContextItemSelected.
     */
    private boolean showShareOption = true;
    /**
     * When true the toolbar share item is shown if there is room; when false onCreateOptionsMenu
     * removes it from the inflated menu.
     */
    private boolean showShareAction = true;

    /**
     * Obtained from the binder in onServiceConnected and dropped in onDestroy. It is null before
     * the first connection, so every use is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. Download, delete and cancel actions call it directly
     * while it is set; otherwise download and delete fall back to startService intents aimed at
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Holds the return value of bindService, so a bind that failed is tried again on the next
     * onStart.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Background pass that reconciles cache entries with the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask syncTask;

    /**
     * Flipped by the blink runnable on every run, so successive runs alternate the time view
     * between visible and invisible.
     */
    private boolean timeBlinkState = false;
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. It is forced to -1 when the
     * activity is recreated from saved state. setupAdapter or onServiceConnected consumes it and
     * resets it to -1, so a track auto-plays at most once per launch.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Captured in onCreateOptionsMenu only when needRefresh is true. Expanding its action view
     * shows refresh progress, and collapsing it hides that progress again.
     */
    private MenuItem refreshMenuItem;

    /**
     * The list shown on screen. It may be replaced by the service's own instance in
     * onServiceConnected, or by the manager's loaded or expanded playlist in
     * PlaylistManagerReceiver.
     */
    private Playlist playlist;

    /**
     * needRefresh keeps the refresh menu item; it is set when the playlist is expandable and is
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True when the track resources describe a playlist that must be built by the manager service.
     * It makes onStop save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;

    /**
     * Remembers a request to show refresh progress made before the options menu existed, so
     * onCreateOptionsMenu can replay it through showRefreshItem.
     */
    private boolean progressRequested;
    /**
     * Requests that track 0 be played once the adapter and service are both ready. onCreate clears
     * it and setupAdapter or onServiceConnected consumes it.
     */
    private boolean autoplayPending;

    /**
     * Content view of the track-info dialog (id 2), inflated once in onCreateDialog and reused by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True from the moment startTrackInfoFetch shows dialog 2 until its OK button or a cancel.
     * onPrepareDialog leaves the view untouched while it is false, and the value survives
     * recreation through the saved state.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings hold the text for each section of dialog 2. An empty or null string
     * hides that section, including its heading and line. They are saved and restored with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. onContextItemSelected sets it before showDialog(3), and it
     * is cleared when the fetch finishes, fails or is cancelled. A value still set at save time
     * makes onCreate treat the restore as an interrupted fetch.
     */
    AudioItem pendingItem;
    /**
     * Vertical scroll of the description in dialog 2, captured in onSaveInstanceState and applied
     * by a posted scrollTo in onPrepareDialog; it is reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * The running metadata, asset or stream task; cancelling the progress dialog or destroying the
     * activity cancels it with interruption allowed.
     */
    TrackInfoTask fetchTask;
    /**
     * Compared with an item URI by hasNewMetadata; a live-stream URI equal to it skips the
     * metadata task and shows empty info directly. It is volatile because task helpers may write
     * it off the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Set while the framework retains state across a configuration change, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text passed to setTrackTitle, stored even when the view is missing so that
     * onSaveInstanceState and the Stopped handling can see what is displayed.
     */
    private String statusText;
    /**
     * Set first in onCreate; the receivers registered in onStart and unregistered in onStop all
     * use this local manager.
     */
    private LocalBroadcastManager broadcastManager;

    // Player Controls
    private ImageButton playButton;
    /**
     * The player views below are looked up lazily and cached. onStop clears trackTitleView and
     * seekBar so they are found again after the next start.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener bgLoader;

    /**
     * Builds the "listening to" text. A title with extras gives, for example, title "Song", artist
     * "A" and genre "Rock" -> "Song (A, Rock)". A title alone gives "Song". The URI is appended
     * after a space when it is shareable. With no title the URI is used instead, and with neither
     * an empty string is returned.
     */
    private String formatNowPlaying(AudioItem item) {
        String fileText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                // The third bracketed part comes from the item's year field; the nested branches
                // keep the separators right, so artist "A" with year "1999" alone gives "Song (A,
                // 1999)".
                String genre = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                if (hasArtist || hasAlbum || hasGenre) {
                    fileText = title + " (";
                    if (hasArtist) {
                        fileText += artist;
                        if (hasAlbum) {
                            fileText += (", " + album);
                        }
                        if (hasGenre) {
                            fileText += (", " + genre);
                        }
                    } else {
                        if (hasAlbum) {
                            fileText += album;
                            if (hasGenre) {
                                fileText += (", " + genre);
                            }
                        } else if (hasGenre) {
                            fileText += genre;
                        }
                    }
                    fileText += ")";
                } else {
                    fileText = title;
                }
                // A URI is appended only when a title exists; in the untitled branch the URI is
                // the whole text, so it is never doubled.
                if (item.isRemote()) {
                    if (fileText.length() > 0) {
                        fileText += " ";
                    }
                    fileText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    fileText = item.uri;
                }
            }
        }
        // Empty text stays empty rather than being wrapped, so share callers can test for length
        // zero and substitute the app name.
        return fileText.length() == 0 ? ""
                : getString(net.mivorio.dev260045.app406724.R.string.listening_to, fileText);
    }

    /**
     * Treats a missing TelephonyManager as having telephony; only a device that reports
     * PHONE_TYPE_NONE counts as lacking it. This hides the ringtone menu entry and refuses
     * ringtone requests on such devices.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android M the write-settings grant is not a runtime permission, so the check passes;
     * from M onward Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    /**
     * Second permission step of a ringtone action, after write-settings access is confirmed. It
     * records the pending request, then checks WRITE_EXTERNAL_STORAGE. When the permission is
     * granted it dispatches at once and clears the pending fields. For example, type 2 at position
     * 5 calls setRingtoneFromItem(5, TYPE_NOTIFICATION). Otherwise it requests the permission,
     * after a rationale dialog if the system asks for one, using requestType as the request code.
     */
    private void setRingtoneWithPermission(int requestType, int position) {
        pendingPermissionRequest = requestType;
        pendingPermissionType = position;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);

            if (showRationale) {
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        // Both dialog buttons share this listener: only the positive button goes
                        // on to the system request, and any other button abandons the pending
                        // action.
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the saved type, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart.
                                ActivityCompat.requestPermissions(Radio77537.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                };

                showConfirmDialog(getString(net.mivorio.dev260045.app406724.R.string.file_save_permission_request),
                      onClick, onCancel);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // A requestType outside 1 to 3 dispatches nothing but still clears the pending fields.
            switch (requestType) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * First permission step when the app cannot yet write system settings. It saves the request,
     * then on OK opens the system write-settings screen for this package with request code 50.
     * onActivityResult resumes from there through setRingtoneWithPermission, which may still
     * prompt for storage access.
     */
    private void requestWriteSettingsPermission(int requestType, int position) {
        pendingPermissionRequest = requestType;
        pendingPermissionType = position;

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        };
        showConfirmDialog(getString(net.mivorio.dev260045.app406724.R.string.write_settings_permission_request),
                onClick, onCancel);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Code 50 matches the write-settings screen. The result code is ignored because
        // canWriteSettings is checked directly. Both pending fields must still be set, since a
        // dialog cancel resets them.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                        setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionType);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setRingtoneWithPermission; the position is read back from
        // pendingPermissionType. A denial, or an empty grant array from an interrupted request,
        // does nothing. Afterwards the pending fields are cleared for every code, including codes
        // passed to super.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Confirm dialog where OK and Cancel share one click listener, so the listener tells them
     * apart by the button value; a back press or an outside touch reaches onCancel instead.
     */
    private void showConfirmDialog(String message,
              DialogInterface.OnClickListener onClick,
              DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            // One Toast is created lazily and then retargeted with setText, so a rapid second
            // message replaces the first instead of queueing behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Writes the mode to the activity's playlist and to the service's playlist, which may or may
     * not be the same object. It then persists the mode name under PLAYLIST_MODE with a
     * synchronous commit, where getPlaylistOrder reads it first. A null message shows no toast,
     * which the options-menu paths rely on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                audioPlaylist.shuffleMode = mode;
            }
        }

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        showToast(toastMsg);
    }

    /**
     * Goes through audioService.setRepeatMode rather than the service playlist, updates the
     * activity playlist, and persists the mode name under REPEAT_MODE in the same player
     * preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        showToast(toastMsg);
    }

    /**
     * Receives a finished lookup. It clears the fetch state, then posts to the main handler
     * because the dialogs are managed on the UI thread. There it drops the progress dialog, fills
     * the dialog-2 fields and shows dialog 2. For example, item title "Station" with song title
     * "Tune" gives "Station", a blank line and "Tune".
     */
    void startTrackInfoFetch(final AudioItem item, final TrackInfo2 trackInfo) {
        fetchTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String trackInfoTrackId = "";
                    // A null result, or the instance returned by TrackInfo2.empty(), yields the
                    // item title alone with no stream-status block.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero online value shows as online. The lines hold status, current
                        // and unique listeners, peak, maximum and bitrate, each on its own line.
                        trackInfoTrackId = getString(trackInfo.online != 0
                                ? net.mivorio.dev260045.app406724.R.string.metadata_status_online
                                : net.mivorio.dev260045.app406724.R.string.metadata_status_offline)
                             + lineSeparator +
                             getString(net.mivorio.dev260045.app406724.R.string.metadata_current_listeners,
                                     trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                             getString(net.mivorio.dev260045.app406724.R.string.metadata_peak_listeners,
                                     trackInfo.peakListeners) + lineSeparator +
                             getString(net.mivorio.dev260045.app406724.R.string.metadata_max_listeners,
                                     trackInfo.maxListeners) + lineSeparator +
                             getString(net.mivorio.dev260045.app406724.R.string.metadata_bitrate,
                                     trackInfo.bitrate);
                    }
                    trackInfoShoutcast = trackInfoTrackId;
                    // Artist, album and year are blanked so that onPrepareDialog hides those
                    // sections; only the description carries over from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewMetadata(item.uri);
                }
            });
        }
    }

    // Called by the track-info helpers Radio77537TrackInfoCallback and Radio77537BlankInfoRunnable.
    void stopTrackInfoSpinner() {
        // Clears the fetch state only; the progress dialog is left as it is. Once cleared, the
        // cancel listener of dialog 3 and onSaveInstanceState no longer see a fetch in progress.
        fetchTask = null;
        pendingItem = null;
    }

    void updateTrackInfoText() {
        // Resets the saved scroll so the next prepared dialog 2 opens at the top of its
        // description.
        trackInfoScrollY = 0;
    }

    void resetTrackInfoView() {
        // Asks the framework to rebuild the options menu, which runs onCreateOptionsMenu again and
        // re-captures refreshMenuItem.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the position as current in the activity playlist, then takes the item from the
     * adapter, and stops when no adapter exists yet. The service receives this playlist, player
     * type 3 and autoplay off before the play intent with TRACK_INDEX is sent. startService keeps
     * the service running beyond the binding. The cached title view is dropped so the next refresh
     * rewrites the title.
     */
    private void playTrack(int position) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        } else {
            return;
        }
        if (item != null) {
            AudioService audioService = this.audioService;
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);

                audioService.playerType = 3;

                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", position);
                startService(playIntent);
                trackTitleView = null;
                // The service object can outlive its connection, for example after onStop or a
                // disconnect, so the same intent is used to bind again. The UI refresh then
                // happens in onServiceConnected instead of here.
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the Stopped
     * handling still see the intended text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(net.mivorio.dev260045.app406724.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(net.mivorio.dev260045.app406724.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * any other value; callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = net.mivorio.dev260045.app406724.R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = net.mivorio.dev260045.app406724.R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = net.mivorio.dev260045.app406724.R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Needs mounted external storage. It looks up the item at the position in the activity
     * playlist and refuses live streams, and refuses a ringtone on a device without telephony.
     * Otherwise it hands the item, the playlist folder and the type to SetRingtoneService via
     * startService. The outcome comes back as a RINGTONE_SET or ERROR broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(net.mivorio.dev260045.app406724.R.string.unable_to_set_no_external_storage,
                                          getRingtoneTypeName(type)),
                                          Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            Playlist playlist = this.playlist;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(net.mivorio.dev260045.app406724.R.string.unable_to_set_live_stream,
                                                      getRingtoneTypeName(type)),
                                                      Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, net.mivorio.dev260045.app406724.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, net.mivorio.dev260045.app406724.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, net.mivorio.dev260045.app406724.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Entries built in onCreateItemContextMenu carry the playlist position as item id and the
        // action as group id; an id of -1 means the item did not come from there and goes to
        // super.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent activityIntent = null;

        switch (item.getGroupId()) {
            // Track info
            case 6: {
                // Stores the item and shows the progress dialog; the actual fetch starts in
                // onPrepareDialog(3), which reads pendingItem.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            // Each ringtone-type action first makes sure the app may write settings, then handles
            // storage permission, and finally sets the sound; the same request type 1, 2 or 3
            // travels through every step.
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;

            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;

            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;

            case 4: {
                if (showShareOption) {
                    String fileText = "";
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // formatNowPlaying gives empty text for an item with neither title nor
                            // URI, and that case falls back to "listening to" plus the app name.
                            fileText = formatNowPlaying(audioItem);
                            if (fileText.length() == 0) {
                                fileText = getString(net.mivorio.dev260045.app406724.R.string.listening_to,
                                        AppColors.getAppName(this, stationId));
                            }
                            activityIntent = new Intent(Intent.ACTION_SEND);
                            activityIntent.setType("text/plain");
                            activityIntent.putExtra(Intent.EXTRA_TEXT, fileText);
                        } else {
                            Toast.makeText(this, net.mivorio.dev260045.app406724.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, net.mivorio.dev260045.app406724.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (activityIntent != null) {
                        startActivity(activityIntent);
                    }
                }
                return true;
            }

            // Download and play when finished
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int reqCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String titleText = audioItem.title;

                        Intent playIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77537_PlaylistManager.getActionPrefix());
                        if (titleText != null && !titleText.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", titleText);
                        }
                        Intent loadIntent = Radio77537_PlaylistManager.createLoadIntent(this,
                                TRACK_LIST_FILE);
                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, playIntent, 0);

                        if (pendingIntent == null) {
                            Toast.makeText(this, net.mivorio.dev260045.app406724.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service takes the request directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY true and the same PendingIntent starts the service.
                        AudioCacheService cacheService = audioCacheService;
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            activityIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            activityIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                            activityIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
                            activityIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(activityIntent);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            // Download only
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    // Download only: same eligibility as above, but without a play intent; the
                    // intent fallback sets AUTOPLAY to false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        AudioCacheService cacheService = audioCacheService;
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            activityIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            activityIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                            activityIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
                            startService(activityIntent);
                        }
                    }
                }
                return true;
            }

            // Cancel download
            case 13: {
                if (this.playlist != null) {
                    AudioCacheService cacheService = audioCacheService;
                    // Cancelling needs the bound cache service; unlike download and delete there
                    // is no intent fallback, so the choice does nothing while unbound.
                    if (cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                return true;
            }

            // Both groups simply play the chosen position, the same as a row tap.
            case 14:
            case 15:
                playTrack(position);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause
            case 16:
                // Pause and stop act only when the service is playing this playlist and the
                // position is its current track, so a menu on another row changes nothing.
                if (audioService != null
                        && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    activityIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(activityIntent);
                }
                return true;

            // Stop
            case 17:
                if (audioService != null
                        && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    activityIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(activityIntent);
                }
                return true;

            // Reset progress
            case 18: {
                // Reset progress: for the service's current track it also resets playback before
                // zeroing the cached progress. For any other row only the cache entry is zeroed,
                // which needs the bound cache service. The list is redrawn only when something
                // changed.
                if (audioService != null && this.playlist != null) {
                    boolean doUpdate = false;
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position)) {
                        doUpdate = true;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        AudioCacheService cacheService = audioCacheService;
                        if (cacheService != null) {
                            cacheService.setItemProgress(this.playlist.getUri(position), 0);
                        }
                    } else {
                        AudioCacheService cacheService = audioCacheService;
                        if (cacheService != null) {
                            cacheService.setItemProgress(this.playlist.getUri(position), 0);
                            doUpdate = true;
                        }
                    }
                    if (doUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Delete cached file
            case 19: {
                // Delete goes to the bound cache service when available, otherwise through a
                // DELETE intent carrying the item URI.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            activityIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            activityIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                            startService(activityIntent);
                        }
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int viewId) {
        // viewId is the adapter position; stale or invalid positions build no menu. Each entry
        // uses its action as group id and the position as item id, which onContextItemSelected
        // decodes. Track info is offered whenever the item exists, and the ringtone entry
        // additionally needs telephony.
        int position = viewId;
        Playlist playlist = this.playlist;
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0,
                    net.mivorio.dev260045.app406724.R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(net.mivorio.dev260045.app406724.R.string.audio_context_menu_title);
        }
        if (showRingtoneOption && hasTelephony()) {
            menu.add(1, position, 0,
                    net.mivorio.dev260045.app406724.R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(2, position, 0,
                    net.mivorio.dev260045.app406724.R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(3, position, 0,
                    net.mivorio.dev260045.app406724.R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(4, position, 0,
                    net.mivorio.dev260045.app406724.R.string.audio_context_menu_share);
        }
    }

    /**
     * Creates the adapter once, later only swaps in the current playlist. It then scrolls to the
     * row saved by savePlaylistState (0 when none). Finally it runs any pending autoplay once both
     * playlist and service exist.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, net.mivorio.dev260045.app406724.R.layout.audio_list_row_radio77537);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to saved position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist == null || this.audioService == null) {
            return;
        }

        // An explicit track wins over autoplayPending. Either way playback starts only when the
        // service is stopped, or paused on another playlist, so audio in progress is never
        // interrupted. Both requests are cleared even when nothing plays. For example,
        // autoPlayTrack 3 while paused on this playlist plays nothing and resets to -1.
        if (autoPlayTrack >= 0) {
            AudioService audioService = this.audioService;
            Playlist audioPlaylist = audioService.getPlaylist();
            boolean isPlaylistMatch = playlist.isSamePlaylist(audioPlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistMatch)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoplayPending = false;
        } else if (autoplayPending) {
            AudioService audioService = this.audioService;
            Playlist audioPlaylist = audioService.getPlaylist();
            boolean isPlaylistMatch = playlist.isSamePlaylist(audioPlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistMatch)) {
                playTrack(0);
            }
            autoplayPending = false;
        }
    }

    // Functions to persist and restore the playlist state.
    private SharedPreferences getPlayerPrefs() {
        // Same preferences file that setShuffleMode and setRepeatMode write; the shuffle mode is
        // read back from here by getPlaylistOrder.
        return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Prefers the persisted mode name; Enum.valueOf throws IllegalArgumentException for a stored
     * name the enum no longer has. Without a saved value it falls back to the playlist's mode,
     * then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Writes to the activity-private preferences from getPreferences, separate from
     * getPlayerPrefs. It stores the first fully visible row, with NO_POSITION (-1, such as an
     * empty list) stored as 0, plus the player state and current index. Nothing is written before
     * the layout manager exists.
     */
    private void savePlaylistState() {
        // Store the list position in the activity preferences.
        int currIndex = 0;

        if (layoutManager != null) {
            currIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currIndex == RecyclerView.NO_POSITION) {
                currIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static String buildEventName() {
        // Lower-casing the fixed prefix yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True only when the service and playlist both exist and isSamePlaylist matches. It gates the
     * broadcast receiver, the UI refresh and the button states, so screens for other playlists
     * ignore player events.
     */
    private boolean isPlayingThisPlaylist() {
        boolean match = false;
        if (audioService != null) {
            match = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return match;
    }

    /**
     * Asks the playlist manager to load the saved list file with the given maximum age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED, which installs the list, or
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist. onCreate and onRestart pass 24 * 3600 *
     * 1000 = 86,400,000 ms.
     */
    private void startPlaylistLoad(long maxAgeMsec) {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app406724.Radio77537.PlaylistManager.action.LOAD",
                null, this,
                Radio77537_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", TRACK_LIST_FILE);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsec);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist, not the intent, so it
     * must be set before startService; completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app406724.Radio77537.PlaylistManager.action.SAVE",
                null, this,
                Radio77537_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", TRACK_LIST_FILE);
        Radio77537_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a template playlist with the fixed path, the class name as id, the saved shuffle mode
     * and repeat OFF. It passes the template to the manager statically, then sends the four
     * resource array ids and asks for a save afterwards. The refresh progress stays visible until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77537.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio77537_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio77537/radio_playlist_406724_260045_77537";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio77537_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID",
                net.mivorio.dev260045.app406724.R.array.Radio77537_track_files);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID",
                net.mivorio.dev260045.app406724.R.array.Radio77537_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                net.mivorio.dev260045.app406724.R.array.Radio77537_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                net.mivorio.dev260045.app406724.R.array.Radio77537_track_types);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", TRACK_LIST_FILE);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshItem();
    }

    private boolean hasNewMetadata(String html) {
        // False for a null URI or one equal to lastBadHtml, which is how onPrepareDialog decides
        // whether to run the metadata task.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Needs the bound cache service to resolve the path; an unbound service, a null or an
        // empty name all count as missing.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * With the menu built, progress shows at once by expanding the refresh item's action view, and
     * no replay is needed. Before that, only the request is recorded, and onCreateOptionsMenu
     * replays it.
     */
    private void showRefreshItem() {
        boolean needProgress = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            needProgress = true;
        }
        progressRequested = needProgress;
    }

    /**
     * Also clears any recorded request so a later menu rebuild does not show progress again.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRequested = false;
    }

    /**
     * Callers pass true for Preparing and Playing and false for Paused and Stopped. True while
     * this playlist is the service's shows pause and hides play; any other case shows play and
     * hides pause.
     */
    private void updatePlayButtons(boolean isPaused) {
        boolean hasPlaylist = isPaused && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(net.mivorio.dev260045.app406724.R.id.play);
        }
        if (playButton != null) {
            if (hasPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(net.mivorio.dev260045.app406724.R.id.pause);
        }
        if (pauseButton != null) {
            if (hasPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Applies the service's playlist position and state to a newly loaded playlist.
    private void applyServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist still matches the activity's old one, only the player state is
        // copied. If the service holds an unrelated list, nothing changes. Otherwise the service's
        // index is kept while it still points at the playing item; else the item is looked up in
        // the new list, first by item and then by URI. For example, an index of 4 pointing
        // elsewhere, with the item found at 7, gives index 7. Finally the service takes the new
        // list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();

                    if (servicePlaylistIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(currentItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Polls the service position and shows it on the seek bar and time text. It reposts itself
     * after 1000 ms only while the service is playing, so the chain ends by itself on pause or
     * stop. A position of -1 is shown as "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(net.mivorio.dev260045.app406724.R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each run flips the time view between visible and invisible, so repeated runs by the Blinker
     * make a paused time flash. Callers that stop it set the view VISIBLE again because it may
     * have stopped mid-blink.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkState
                        ? View.VISIBLE : View.INVISIBLE);
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    // Interface for service connection
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder holds a reference to the service instance; after this the activity calls
            // the service directly as well as through intents.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // A connection while paused on this playlist restarts the blinking the paused state
            // would have started.
            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                blinkController.start();
            }
            // If the service already holds a non-empty list that is the same playlist, the
            // activity adopts the service's instance so both share index and state. If the service
            // holds no list or an empty one, it receives the activity's list. A different
            // non-empty list is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Pending autoplay runs here without the stopped-or-paused check that setupAdapter
                // applies; an explicit track returns early so autoplayPending is not also honored.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoplayPending = false;
                    return;
                }
                if (autoplayPending) {
                    playTrack(0);
                    autoplayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; audioService keeps its last reference, and playTrack uses
            // the flag to decide whether to bind again.
            serviceBound = false;
        }
    };

    // Interface for cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // Selects the shared cache file before requesting the load of this activity's own
            // cache file; the cache calls made elsewhere assume this setup has run.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio77537_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bgLoader = null;
        }
    };

    private void refreshPlayerUi() {
        // Only acts when the service is playing this playlist. The title is read from the service
        // only while the cached view is unset, which playTrack and onStop arrange. Polling starts
        // when the service is playing and the time view has been found.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentSeek = audioService.getPosition();
                setCurrentTimeText(currentSeek != -1
                        ? TimeFormatter.format(currentSeek) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Handles the player buttons and the shuffle and repeat indicators. Play always hands this
     * playlist to the service and starts at its current index, or 0 without a playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == net.mivorio.dev260045.app406724.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == net.mivorio.dev260045.app406724.R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == net.mivorio.dev260045.app406724.R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == net.mivorio.dev260045.app406724.R.id.prev) {
            // Previous and next go to the service when it is playing this playlist; otherwise only
            // the activity playlist's index moves, and the list is redrawn to show the new current
            // row.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, net.mivorio.dev260045.app406724.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == net.mivorio.dev260045.app406724.R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, net.mivorio.dev260045.app406724.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == net.mivorio.dev260045.app406724.R.id.indicator_shuffle) {
            // The shuffle toggle reads the persisted mode first, so it flips SEQUENTIAL to SHUFFLE
            // and any other mode back to SEQUENTIAL.
            if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(net.mivorio.dev260045.app406724.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(net.mivorio.dev260045.app406724.R.string.audio_shuffle_is_off));
            }
        } else if (id == net.mivorio.dev260045.app406724.R.id.indicator_repeat) {
            // The current repeat mode is taken from this playlist, or as OFF without one.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode each
            // time.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(net.mivorio.dev260045.app406724.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(net.mivorio.dev260045.app406724.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(net.mivorio.dev260045.app406724.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start binds the player service, binds the cache service, and registers three local
        // receivers, each guarded so a second start cannot register twice. onStop undoes each step
        // and nulls the fields so the next onStart redoes them.
        streamType = PodcastPreferences.getPlayerType(this);
        // serviceBindPending stops a second bind while the first is in flight. onStop clears it
        // when it unbinds.
        if (!serviceBound && !serviceBindPending)  {
            serviceBindPending = true;
            // The START action with player type 3 reaches the service through the binding intent;
            // the connection callback then reconciles playlists.
            Intent startIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app406724.Radio77537.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77537.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77537.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable
                && !Radio77537_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // A bind still pending is also unbound, since bindService registered the connection even
        // before onServiceConnected ran.
        if (serviceBound || serviceBindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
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
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // On return to the activity an expandable playlist is refreshed. An EXPANDED status
        // expands again, and SAVED reloads with a one-day limit of 86,400,000 ms. Any other status
        // starts nothing.
        super.onRestart();

        // Check if playlist needs refresh
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio77537_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    startPlaylistLoad(24 * 3600 * 1000L);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and player state on every pause, so setupAdapter can scroll back
        // after recreation.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key; the result decides whether the
        // parent activity can be navigated to.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(net.mivorio.dev260045.app406724.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(net.mivorio.dev260045.app406724.R.string.Radio77537_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is shown if there is room and gets its icon; with showShareAction false
        // it is removed. The refresh item is kept only while needRefresh is set, and a recorded
        // progress request is replayed once the item exists. The three-argument super call
        // finishes the menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(net.mivorio.dev260045.app406724.R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(net.mivorio.dev260045.app406724.R.id.share);
            if (item != null) {
                item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(net.mivorio.dev260045.app406724.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(net.mivorio.dev260045.app406724.R.id.share);
        }

        refreshMenuItem = null;
        if (needRefresh) {
            refreshMenuItem = menu.findItem(net.mivorio.dev260045.app406724.R.id.refresh);
            if (progressRequested) {
                showRefreshItem();
            }
        } else {
            menu.removeItem(net.mivorio.dev260045.app406724.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case net.mivorio.dev260045.app406724.R.id.goto_current_track:
                Toast.makeText(this, net.mivorio.dev260045.app406724.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Shuffle changes leave handled false, so super also receives these items after the
            // mode is saved.
            case net.mivorio.dev260045.app406724.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case net.mivorio.dev260045.app406724.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case net.mivorio.dev260045.app406724.R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; without one they fall
                // through to super unchanged.
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case net.mivorio.dev260045.app406724.R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case net.mivorio.dev260045.app406724.R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case net.mivorio.dev260045.app406724.R.id.refresh:
                // The list position is saved before expansion replaces the playlist, so
                // setupAdapter can scroll back to it.
                savePlaylistState();
                this.expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case net.mivorio.dev260045.app406724.R.id.share:
                String shareText = "";
                // Share text prefers the service's now-playing text unless it is the no_track
                // placeholder, with a remote item's URI appended after a space. Without a track it
                // formats the playlist's current item, and with nothing at all it uses "listening
                // to" plus the app name.
                AudioService audioService = this.audioService;
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(net.mivorio.dev260045.app406724.R.string.no_track))) {
                        shareText = getString(net.mivorio.dev260045.app406724.R.string.listening_to,
                                title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item2.uri;
                    }
                } else {
                    if (playlist != null
                            && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        shareText = formatNowPlaying(item2);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(net.mivorio.dev260045.app406724.R.string.listening_to,
                            AppColors.getAppName(this, stationId));
                }
                Intent activityIntent = new Intent(Intent.ACTION_SEND);
                activityIntent.setType("text/plain");
                activityIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(activityIntent);
                handled = true;
                break;

            case net.mivorio.dev260045.app406724.R.id.stop:
                audioService = this.audioService;
                if (audioService != null) {
                    activityIntent = new Intent(
                            audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(activityIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track-info dialog, whose view is kept in trackInfoView; OK or cancel clear
        // showingTrackInfo. Id 3 is an indeterminate progress dialog whose cancel stops the fetch
        // and removes the dialog, so it is created fresh next time.
        Dialog dialog = null;
        switch (id) {
            case 2:
                int viewId = net.mivorio.dev260045.app406724.R.layout.audio_track_info;
                trackInfoView = LayoutInflater.from(this).inflate(viewId, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(net.mivorio.dev260045.app406724.R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int button) {
                            Radio77537.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            Radio77537.this.showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(net.mivorio.dev260045.app406724.R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (fetchTask != null) {
                            fetchTask.cancel(true);
                            fetchTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;

            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled while no result is being shown, for example when the dialog is
            // restored after it was closed.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406724.R.id.title_text);
            if (titleText != null) {
                // An empty or null title falls back to the track_has_no_title text. Each section
                // below shows its heading, line and text together, or hides all three.
                String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(net.mivorio.dev260045.app406724.R.string.track_has_no_title);
                titleText.setText(title);
            }
            View artistHeading = trackInfoView.findViewById(net.mivorio.dev260045.app406724.R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(net.mivorio.dev260045.app406724.R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406724.R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
            View albumHeading = trackInfoView.findViewById(net.mivorio.dev260045.app406724.R.id.album_heading);
            View albumLine = trackInfoView.findViewById(net.mivorio.dev260045.app406724.R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406724.R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
            View yearHeading = trackInfoView.findViewById(net.mivorio.dev260045.app406724.R.id.year_heading);
            View yearLine = trackInfoView.findViewById(net.mivorio.dev260045.app406724.R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406724.R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
            View shoutcastHeading = trackInfoView.findViewById(net.mivorio.dev260045.app406724.R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(net.mivorio.dev260045.app406724.R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406724.R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
            View descHeading = trackInfoView.findViewById(net.mivorio.dev260045.app406724.R.id.description_heading);
            View descLine = trackInfoView.findViewById(net.mivorio.dev260045.app406724.R.id.description_line);
            TextView trackInfoDescText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406724.R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descHeading != null) {
                    descHeading.setVisibility(View.VISIBLE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoDescText != null) {
                    trackInfoDescText.setText(trackInfoDescription);
                    trackInfoDescText.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(net.mivorio.dev260045.app406724.R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after layout; scrolling before the text
                        // is measured would have no effect.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descHeading != null) {
                    descHeading.setVisibility(View.GONE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.GONE);
                }
                if (trackInfoDescText != null) {
                    trackInfoDescText.setVisibility(View.GONE);
                }
            }
            return;
        } else if (id == 3) {
            // Live streams use MetadataTask unless the URI equals lastBadHtml, in which case empty
            // info is shown at once. Asset items use AssetInfoTask on a file descriptor; any other
            // item uses StreamInfoTask. Every path reports through a listener that ends in
            // startTrackInfoFetch.
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (hasNewMetadata(pendingItem.uri)) {
                        final AudioItem item = pendingItem;
                        MetadataTask.ResultListener callbacks = new Radio77537StreamInfoListener(this, item);
                        MetadataTask metadataTask = new MetadataTask(callbacks);
                        fetchTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                    } else {
                        startTrackInfoFetch(pendingItem, TrackInfo2.empty());
                    }
                } else {
                    final AudioItem item = pendingItem;
                    TrackInfoCallback callbacks = new Radio77537TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                        fetchTask = assetTask;
                        try {
                            String fileName = item.uri;
                            // The playlist folder prefixes the asset name, so folder "music" with
                            // uri "a.mp3" opens "music/a.mp3"; an empty folder leaves the name as
                            // is.
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException ex) {
                            // An asset that cannot be opened clears the fetch state and posts
                            // blank info for the item, so the dialogs still move on.
                            ex.printStackTrace();
                            fetchTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio77537BlankInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callbacks);
                        fetchTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No pending item, for example a progress dialog restored after its fetch state
                // was lost, posts an error toast instead of fetching.
                if (handler != null) {
                    handler.post(new Radio77537ErrorToastRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        // Saves the track-info state read back in onCreate. A pending item is saved as a
        // Parcelable so an interrupted fetch can be detected. The scroll position is taken from
        // the live view only while the dialog is showing. The menu and expandability flags are
        // saved too.
        super.onSaveInstanceState(savedInstance);

        if (pendingItem != null) {
            savedInstance.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstance.putString("LastBad7Html", lastBadHtml);
        savedInstance.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            android.view.View scrollView = trackInfoView.findViewById(net.mivorio.dev260045.app406724.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstance.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstance.putString("TrackInfoTitle", trackInfoTitle);
        savedInstance.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstance.putString("TrackInfoArtist", trackInfoArtist);
        savedInstance.putString("TrackInfoYear", trackInfoYear);
        savedInstance.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstance.putString("TrackInfoDescription", trackInfoDescription);
        savedInstance.putBoolean("StartProgressWhenActionReady", progressRequested);
        savedInstance.putBoolean("NeedRefreshAction", needRefresh);
        savedInstance.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstance.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstance) {
        super.onRestoreInstanceState(savedInstance);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(net.mivorio.dev260045.app406724.R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Set before anything else because onStart, which follows, registers every receiver
        // through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(net.mivorio.dev260045.app406724.R.string.Radio77537_activity_title);

        // Replace music controls with radio controls
        ViewStub viewStub = (ViewStub) findViewById(net.mivorio.dev260045.app406724.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(net.mivorio.dev260045.app406724.R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(net.mivorio.dev260045.app406724.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(net.mivorio.dev260045.app406724.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(net.mivorio.dev260045.app406724.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(net.mivorio.dev260045.app406724.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppColors.getThemeId(this);
        }
        // Starts true for any saved state but is then reset to whether a fetch was pending, so
        // only an interrupted fetch counts.
        boolean restoredListInfo = (savedInstance != null);
        if (savedInstance != null) {
            showingTrackInfo = savedInstance.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstance.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstance
                    .getParcelable("GettingTrackInfo");
            restoredListInfo = pendingItem != null;
            trackInfoTitle = savedInstance.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstance.getString("TrackInfoArtist");
            trackInfoYear = savedInstance.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstance.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);
            statusText = savedInstance.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRequested = savedInstance.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstance.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay comes only from a fresh launch; a recreated activity never replays the
            // launch request.
            autoPlayTrack = savedInstance == null ? intent.getIntExtra("AutoPlayTrack",
                    -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoplayPending = false;
        // While the manager is not busy, the resource arrays decide how the list is built. An
        // expandable list is loaded by the manager and shown when PLAYLIST_LOADED arrives. Any
        // other list is built directly from the resources and shown at once. The load uses no age
        // limit when the activity is restoring track info.
        if (!Radio77537_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    net.mivorio.dev260045.app406724.R.array.Radio77537_track_types,
                    net.mivorio.dev260045.app406724.R.array.Radio77537_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                startPlaylistLoad(!showingTrackInfo && !restoredListInfo
                        ? 24 * 3600 * 1000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio77537/radio_playlist_406724_260045_77537";
                builder = builder.withResources(this,
                        net.mivorio.dev260045.app406724.R.array.Radio77537_track_files,
                        net.mivorio.dev260045.app406724.R.array.Radio77537_track_titles,
                        net.mivorio.dev260045.app406724.R.array.Radio77537_track_descriptions,
                        net.mivorio.dev260045.app406724.R.array.Radio77537_track_types);
                builder.loadMode  = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                setupAdapter();
            }
        } else {
            // When the manager is already busy the playlist will come from its broadcast. Only a
            // fresh start recomputes expandability, and progress is shown if expansion is under
            // way.
            if (savedInstance == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        net.mivorio.dev260045.app406724.R.array.Radio77537_track_types,
                        net.mivorio.dev260045.app406724.R.array.Radio77537_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio77537_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into contentAdLayout; onDelayedAdLoad repeats this call later.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(net.mivorio.dev260045.app406724.R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for the theme's text color until a toolbar swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled and the service reference dropped, so callbacks arriving
        // late find no pending state.
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(net.mivorio.dev260045.app406724.R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int rgbColor, int textColor) {
        // -1 means no swatch color; the controls background is changed only for a real color,
        // while the text colors are always reapplied.
        if (rgbColor != -1) {
            toolbarColor = rgbColor;
            LinearLayout layout = (LinearLayout) findViewById(net.mivorio.dev260045.app406724.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    private void applyToolbarColors(int textColor) {

        // -1 takes the text color from the toolbar_theme attribute; if that attribute resolves to
        // 0 the previous displayTextColor stays. The plain color tints the play, pause and stop
        // icons (SRC_IN) and colors the title and time texts.
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, net.mivorio.dev260045.app406724.R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                displayTextColor = textColor;
            }
        } else {
            displayTextColor = textColor;
        }
        toolbarTextColor = displayTextColor;
        int themeId = ThemeUtils.resolveAttribute(this, net.mivorio.dev260045.app406724.R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), displayTextColor);
        }

        ImageView imageView = (ImageView) findViewById(net.mivorio.dev260045.app406724.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(displayTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(net.mivorio.dev260045.app406724.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(displayTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(net.mivorio.dev260045.app406724.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(displayTextColor);
        }
        textView = (TextView) findViewById(net.mivorio.dev260045.app406724.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(displayTextColor);
        }
        imageView = (ImageView) findViewById(net.mivorio.dev260045.app406724.R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(displayTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Background pass matching each playlist item with its cache entry. Downloaded entries get
     * their flag or status corrected against the file on disk. Queued ones may start downloading,
     * and play statuses follow the service's current track. The loop checks isCancelled each step,
     * so the cancel from onStop ends it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio77537 activity;

        CacheSyncTask(Radio77537 activity) {
            this.activity = activity;
        }

        @Override
        protected final Object doInBackground(Object[] arg) {
            Playlist playlist = this.activity.playlist;
            boolean playlistChanged = false;
            if (playlist != null
                    && this.activity.audioCacheService != null) {
                // With verification off, foundFile is always false, so pinned entries lose their
                // flag and downloaded ones drop to NONE.
                boolean verifyFiles = CacheSettings.isCacheEnabled();
                boolean updatePending = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isPlaylistMatch = this.activity.playlist.isSamePlaylist(
                            this.activity.audioService.getPlaylist());
                    // For a different playlist, the empty item stands in as current, so no row of
                    // this list is treated as playing.
                    AudioItem current = isPlaylistMatch ?
                            this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = this.activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (this.activity.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    boolean foundFile = verifyFiles
                                            && this.activity.isCachedFileAvailable(cacheItem.path);
                                    if (!foundFile) {
                                        this.activity.audioCacheService.setItemFlag(fromUri, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean foundFile = verifyFiles
                                            && this.activity.isCachedFileAvailable(cacheItem.path);
                                    if (foundFile) {
                                        this.activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (updatePending && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistMatch || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and it is left alone otherwise.
                            if (isPlaylistMatch && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    playlistChanged = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded state is checked: a verified pinned
                    // file is skipped, and a non-pinned entry in any state other than DOWNLOADED
                    // is skipped.
                    int numItems = this.activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (this.activity.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    if (verifyFiles && this.activity.isCachedFileAvailable(cacheItem.path)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (verifyFiles && this.activity.isCachedFileAvailable(cacheItem.path)) {
                                        this.activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when a change was made and the task was not cancelled.
            boolean updateList = ((Boolean) result).booleanValue();
            if (!isCancelled() && updateList && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
        }
    }

    // Listener for music status/action broadcasts from Service objects.
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this playlist.
            // STATE_CHANGED carries the state name, which PlayerState.valueOf converts, throwing
            // for an unknown name. The list is redrawn after each state so row indicators follow.
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action)) {

                String index = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);

                // Handle state change
                switch (AudioService.PlayerState.valueOf(index)) {
                    // Preparing shows the new title, shows pause, ends any blinking with the time
                    // visible, and resets progress to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        // Stop blinking and show the time
                        if (blinkController != null) {
                            if (timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Reset the seek bar and time text.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);

                        if (blinkController != null) {
                            if (timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused shows play and starts the time blinking; Playing and Stopped stop it
                    // again.
                    case Paused:
                        updatePlayButtons(false);

                        // Start blinking the time field
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(net.mivorio.dev260045.app406724.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayButtons(false);

                        if (blinkController != null) {
                            if (timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // A stopped player clears the title unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(net.mivorio.dev260045.app406724.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when missing, which shows as "0:00".
                        int currentPosition = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        int currentPosition = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                } else {
                    if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String message = intent.getStringExtra(
                                "net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
                        // Empty text becomes the no_track placeholder. New text that arrives while
                        // the service is stopped is blanked, unless the title already shows the
                        // placeholder.
                        if (message == null || message.length() == 0) {
                            message = getString(net.mivorio.dev260045.app406724.R.string.no_track);
                        } else {
                            if (audioService != null
                                    && audioService.getState() == AudioService.PlayerState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(net.mivorio.dev260045.app406724.R.string.no_track))) {
                                    message = "";
                                }
                            }
                        }
                        setTrackTitle(message);
                    } else {
                        if ("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED"
                                .equals(action)) {

                        } else {
                            if ("net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action)) {
                                // A null error message leaves the title unchanged.
                                String msg = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
                                if (msg != null) {
                                    setTrackTitle(msg);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            // LOADED and EXPANDED install the manager's current playlist. They reset repeat to OFF
            // and reapply the saved shuffle mode, reconcile it with the service, and rebuild the
            // adapter. NOT_LOADED falls back to expansion. ERROR with status ERROR_EXPANDING hides
            // the refresh progress, and PlaylistStatus.valueOf throws for an unknown status.
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app406724.Radio77537.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Whether the service held no list or the old one must be checked before the field
                // is replaced, because afterwards the comparison would be made against the new
                // list.
                boolean servicePlaylistAssigned = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    servicePlaylistAssigned = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist newPlaylist = Radio77537_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyServicePlaylist(playlist);

                    setupAdapter();
                    // A loaded list is saved straight back through the manager. The expanded path
                    // skips this step because expandPlaylist already asked for a save after
                    // expanding.
                    savePlaylist();

                    // Update the audio service playlist, if it shared the old reference
                    if (servicePlaylistAssigned) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlayerUi();
                    // Restarts blinking when the service turns out to be paused on the new list,
                    // matching what onServiceConnected does.
                    if (audioService != null
                            && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            blinkController.start();
                        }
                    }
                }
            } else {
                if ("net.mivorio.dev260045.app406724.Radio77537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action)) {
                    expandPlaylist();
                } else {
                    if ("net.mivorio.dev260045.app406724.Radio77537.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action)) {

                        boolean servicePlaylistAssigned = false;
                        if (audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist))) {
                            servicePlaylistAssigned = true;
                        }

                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                        Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                        Playlist newPlaylist = Radio77537_PlaylistManager.getCurrentPlaylist();
                        if (newPlaylist != null) {
                            playlist = newPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;

                            applyServicePlaylist(playlist);

                            setupAdapter();

                            // Update the audio service playlist, if it shared the old reference
                            if (servicePlaylistAssigned) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 3;
                            }
                        }
                        // Progress is hidden after an expansion even when no playlist came back.
                        hideRefreshItem();
                    } else {
                        if ("net.mivorio.dev260045.app406724.Radio77537.PlaylistManager.broadcast.PLAYLIST_SAVED"
                                .equals(action)) {

                        } else {
                            if ("net.mivorio.dev260045.app406724.Radio77537.PlaylistManager.broadcast.ERROR"
                                    .equals(action)) {
                                String status = intent.getStringExtra(
                                        "net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
                                if (status != null) {
                                    PlaylistStatus rss = PlaylistStatus.valueOf(status);
                                    switch (rss) {
                                        case ERROR_EXPANDING:
                                            hideRefreshItem();
                                            break;

                                        case ERROR_LOADING:
                                        case ERROR_SAVING:
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
