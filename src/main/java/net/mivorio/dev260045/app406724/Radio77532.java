/*
 * Drives a radio playlist screen: it shows a Playlist in a RecyclerView, binds AudioService and
 * AudioCacheService in onStart and unbinds them in onStop, and turns button, row and menu actions
 * into intents started on those services. Player, cache and playlist-manager results come back as
 * local broadcasts, which the inner receivers turn into updates of the title, time, buttons and
 * list rows. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by Radio77532_PlaylistManager and picked up
 * from its static current playlist when a broadcast arrives. Setting a track as ringtone,
 * notification or alarm sound walks a permission chain, first the system write-settings screen and
 * then the storage permission, before SetRingtoneService is started. Track details are fetched by
 * a task started while the progress dialog is prepared, then shown in a second managed dialog
 * whose fields survive recreation through the saved instance state.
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
 * Acts as its own click, row click and context menu listener, so PlaylistAdapter and the player
 * buttons all call back into the methods of this class.
 */
public class Radio77532 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed dialog id of the track details dialog; onPrepareDialog fills it from the trackInfo
     * fields each time it is shown.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Managed dialog id of the spinner shown while details are fetched; preparing this dialog is
     * what starts the fetch task, so every showDialog with this id begins a new fetch.
     */
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable is its
     * only use in this class.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Last swatch color delivered to onToolbarSwatchReady; a swatch of -1 from that callback
     * leaves it unchanged.
     */
    private int swatchColor;
    /**
     * Last text written by setTrackTitle; saved as StatusText so a recreated screen shows the same
     * title, and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Service object taken from the binder in playerConnection; null until the first connection
     * and cleared again in onDestroy.
     */
    private AudioService audioService;
    /**
     * Each receiver is registered in onStart only while its field is null, and is unregistered and
     * nulled in onStop, so a screen never holds two registrations of the same receiver.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True once bindService for the cache has succeeded or the connection has arrived; onStop
     * unbinds only while it is true and then resets it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled in onStop; its doInBackground reads this activity's playlist and both services
     * through its activity field.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root of the inflated details layout, kept so onPrepareDialog and onSaveInstanceState can
     * find its child views.
     */
    View trackInfoView;
    /**
     * Vertical scroll of the details text; read from the scroll view when state is saved and
     * applied by a posted scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of the details dialog; they are saved and restored
     * with the instance state so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null marks a fetch in progress, is saved as
     * GettingTrackInfo, and on restore makes onCreate load the playlist with a zero max age.
     */
    AudioItem pendingAudioItem;
    /**
     * Running fetch task; cancelled by the progress dialog's cancel listener and by onDestroy, and
     * cleared by showTrackInfo and hideLoadingDialog.
     */
    TrackInfoTask pendingTask;
    /**
     * Live stream URI that differsFromLastHtml compares against; a stream equal to it skips the
     * metadata fetch and shows empty details. Restored from and saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource playlist must go through the
     * playlist manager; loading, saving in onStop, the refresh action and reloading in onRestart
     * all depend on it.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once the list and the service are both ready; setupList and
     * onServiceConnected consume it and reset it to false.
     */
    private boolean autoPlayOnLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only while needRefreshAction is true; expanding its action view
     * shows the expand progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem has been found.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh action in the options menu; set for expandable playlists and saved with
     * the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the details dialog is open; cleared by its OK button and by cancel, and on
     * restore makes onCreate load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist; it may be replaced by the manager's playlist or by the service's
     * instance of the same list, and the adapter is pointed at whichever object is current.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener pendingLoader;
    /**
     * Cached views; seekBar and trackTitleView are cleared in onStop and looked up again the next
     * time they are needed.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppColors.getThemeId, and it is passed to
     * AppColors.getAppName for the fallback share text.
     */
    int accentColor = -1;
    /**
     * Pending ringtone request between permission steps: 1 ringtone, 2 notification, 3 alarm, and
     * -1 when nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Holds the playlist index chosen in the context menu, which sendToSetRingtone receives as its
     * from argument; -1 when nothing is pending.
     */
    private int permissionRingtoneType = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queuing
     * another toast behind it.
     */
    private Toast toast = null;
    /**
     * Starting color for the player controls; applyThemeColors replaces it when a color is passed
     * in or when the toolbar theme resolves.
     */
    private int themeColor = -536870913;
    /**
     * Tint derived from themeColor in applyThemeColors.
     */
    private int toolbarTint = -536870913;
    /**
     * serviceBound is set when the connection arrives and bindRequested when bindService is
     * called; onStart binds only while both are false, so a bind still in flight is not repeated.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Context menu switches; onCreateItemContextMenu adds a group only while its flag is true, and
     * onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Keeps the share item in the options menu and pins it to the toolbar; when false the item is
     * removed from the menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blink: the runnable shows the time when true, hides it when false, then flips
     * the value for the next call.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
     * fetch failures use it to reach the UI from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means no request. It is read
     * only on a fresh start, so recreation does not restart playback.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the cache service; the binder is cast to ServiceBinder and its serviceRef
     * gives the service object itself, so later calls go straight to that instance.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Set here as well as from the bindService result in onStart; onStop unbinds whenever
            // either has marked it true.
            cacheBound = true;
            // A cache file is selected first and a load with this screen's own data file name is
            // requested second; both calls run on every reconnect.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio77532_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the pending loader is dropped; audioCacheService and cacheBound keep their
            // values, so callers still see the old service object after the service process goes
            // away.
            pendingLoader = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The runnable does nothing while the time view has not been looked up yet, so
            // starting the blink early is harmless.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Repeats once per second while the service plays: it shows the position and posts itself
     * again, and the chain ends as soon as isPlaying returns false.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Nothing happens before the service is bound.
            if (audioService != null) {
                // The seek bar is looked up lazily because onStop clears the cached reference.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 still goes to the seek bar, but the time text shows 0:00
                    // instead of a formatted -1.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    // The next tick is posted on the seek bar when one exists; a Paused or Stopped
                    // state ends the chain because isPlaying is then false.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    // The return keeps the branch for layouts without a seek bar from running a
                    // second update and a second post.
                    return;
                }
                // Layouts without a seek bar only get the time text updated, and the next tick is
                // posted on the time view instead.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Applies the mode to both the local list and the service's list, since they may be separate
     * objects, then stores the enum name under PLAYLIST_MODE. A null or empty message shows no
     * toast, which is how the options menu calls it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // commit writes synchronously on the calling thread, so the preference is stored before
        // the toast appears.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service gets the mode through setRepeatMode and the
     * enum name is stored under REPEAT_MODE. A null message keeps the change silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Builds the share sentence from an item's tags. Title, album A and year Y give "Title (A,
     * Y)"; title and only artist R give "Title (R)"; a title with nothing else gives the bare
     * title. The result is wrapped in the listening_to string, or is empty when neither title nor
     * URI exists.
     */
    private String buildShareText(AudioItem audioItem) {
        String trackInfo = "";
        if (audioItem != null) {
            String t = audioItem.title;
            // Without a title the URI is used as is and the remote branch below is not reached, so
            // the URI never appears twice.
            if (t == null || t.length() <= 0) {
                t = audioItem.uri;
                if (t != null && t.length() > 0) {
                    trackInfo = audioItem.uri;
                }
            } else {
                String a = audioItem.album;
                String ar = audioItem.artist;
                String y = audioItem.year;
                boolean af = a != null && a.length() > 0;
                boolean arf = ar != null && ar.length() > 0;
                boolean yf = y != null && y.length() > 0;
                // The parenthesis is opened only when at least one of album, artist or year is
                // present, so no empty "()" is produced.
                if (af || arf || yf) {
                    trackInfo = t + " (";
                    // With an album, artist and year follow it comma separated; without one, the
                    // first present field opens the list without a leading comma, for example
                    // "Title (R, Y)".
                    if (af) {
                        trackInfo += a;
                        if (arf) {
                            trackInfo = trackInfo + ", " + ar;
                        }
                        if (yf) {
                            trackInfo = trackInfo + ", " + y;
                        }
                    } else {
                        if (arf) {
                            trackInfo = trackInfo + ar;
                            if (yf) {
                                trackInfo = trackInfo + ", " + y;
                            }
                        } else if (yf) {
                            trackInfo = trackInfo + y;
                        }
                    }
                    trackInfo = trackInfo + ")";
                } else {
                    trackInfo = t;
                }
                // Remote items get their URI appended after a space, for example "Song (A) u" for
                // URI u; local items do not.
                if (audioItem.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo = trackInfo + " ";
                    }
                    trackInfo = trackInfo + audioItem.uri;
                }
            }
        }
        // An empty result lets the callers substitute the app name text.
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    /**
     * Treats a missing TelephonyManager as a phone; only a device reporting PHONE_TYPE_NONE counts
     * as not a phone, which blocks the ringtone entry and type.
     */
    private boolean isPhone() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text, then its text
     * is replaced and shown again for each message.
     */
    private void showToast(String toastMsg) {
        if (toastMsg != null && toastMsg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    /**
     * Second step of the ringtone chain. Both arguments are stored first because the dialog
     * listeners and onRequestPermissionsResult read the fields. If storage writing is already
     * granted the sound is set right away and the pending state cleared; otherwise the system
     * request is made, after a rationale dialog when Android asks for one.
     */
    private void requestStoragePermission(int requestCode, int ringtoneType) {
        permissionRequestCode = requestCode;
        permissionRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial, so the user
            // sees the explanation before the system prompt appears again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field is passed here; it holds the same request code as the
                                // argument, and the grant arrives in onRequestPermissionsResult
                                // under it.
                                ActivityCompat.requestPermissions(Radio77532.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            // Declining or any other button drops the pending request so a later
                            // grant cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Radio77532.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm;
            // other codes set nothing but still clear the pending state below.
            switch (requestCode) {
                case 1:
                    sendToSetRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    sendToSetRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    sendToSetRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRingtoneType = -1;
        }
    }

    /**
     * Before API 23 the write settings permission is granted at install time, so it counts as
     * held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * First step of the ringtone chain when system settings cannot be written. On OK the per-app
     * write settings screen opens with request code 50, and onActivityResult continues with the
     * storage step using the stored code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        permissionRequestCode = requestCode;
        permissionRingtoneType = ringtoneType;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open for this app directly
                        // instead of listing all apps.
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRingtoneType = -1;
            }
        });
    }

    /**
     * Matches the request codes used by requestStoragePermission. An empty grantResults, as when
     * the request is interrupted, counts as denied. The pending fields are cleared afterward on
     * every path, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permissionRingtoneType carries the playlist index stored before the system
                    // prompt appeared.
                    sendToSetRingtone(permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    sendToSetRingtone(permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    sendToSetRingtone(permissionRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRingtoneType = -1;
    }

    /**
     * One listener serves both buttons, so it tells them apart through its which argument; back or
     * a touch outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request code 50 is the return from the write settings screen. The result code is ignored and
     * canWriteSettings is checked again; the chain moves on to the storage permission only if both
     * pending fields are still set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (permissionRingtoneType != -1)) {
                        requestStoragePermission(permissionRequestCode, permissionRingtoneType);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRingtoneType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type;
     * the outcome is broadcast back to SetRingtoneReceiver. It refuses with a toast when external
     * storage is not mounted, when the index is invalid, for live streams, and for the ringtone
     * type on devices that are not phones.
     */
    private void sendToSetRingtone(int from, int type) {
        final String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount is refused as well.
        boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(state);
        if (storageAvailable) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(from)) {
                    item = playlist.getItem(from);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (isPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names a RingtoneManager type for the error toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String ringtoneTypeName(int type) {
        int resource;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resource);
    }

    /**
     * Context menu items carry the playlist index as item id and the action as group id. An id of
     * -1 goes straight to super. Groups 11 to 19 are handled here, but onCreateItemContextMenu only adds
     * groups 1, 2, 3, 4 and 6.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        // The item id carries the playlist index set in onCreateItemContextMenu; the group id
        // selects the action.
        int index = item.getItemId();
        if (index == -1) {
            result = super.onContextItemSelected(item);
        } else {
            result = true;
            switch (item.getGroupId()) {
                case 1:
                    // The flag is checked again at selection time. Settings writing is asked for
                    // first when missing; the storage permission comes second, and both steps
                    // carry the request code and index along.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    // Sharing a row uses buildShareText; an item without title or URI falls back
                    // to the app name text, so the share intent always carries text.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String trackInfo = buildShareText(audioItem);
                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // pendingAudioItem must be set before showDialog, because the progress
                            // dialog's onPrepareDialog reads it to choose and start the fetch
                            // task.
                            pendingAudioItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable items that are not live streams are cached; others are
                        // ignored without a message.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code from RequestCodes.next keeps each PendingIntent
                            // distinct from earlier ones for the same intent, so flags 0 does not
                            // hand back an older one carrying stale extras.
                            int requestCode = RequestCodes.next();
                            Playlist forThisId = playlist;
                            String itemTitle = audioItem.title;
                            Intent intent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", index);
                            // Player type 3 is the value this screen passes on every request to
                            // the audio service.
                            intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                            if (forThisId != null) {
                                intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", forThisId.id);
                            }
                            intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX", Radio77532_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                intent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", itemTitle);
                            }
                            Intent managerIntent = Radio77532_PlaylistManager.createLoadIntent(this, "Radio77532_playlist.json");
                            // The nested PendingIntent, sent under PLAYLIST_LOAD_INTENT, wraps a
                            // manager load intent for this screen's playlist file, with its own
                            // request code.
                            intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            // A null pending intent shows an error toast and starts no download.
                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            } else {
                                // With the cache bound the download is requested directly;
                                // otherwise the same request goes through a DOWNLOAD intent that
                                // starts the cache service and carries the autoplay pending
                                // intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Same checks as the download-and-play action, but no autoplay intent is
                        // attached and AUTOPLAY is false.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // this action.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                // Both play groups go to playTrack, which selects the index and asks the service
                // to play it.
                case 15:
                    playTrack(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null) {
                        // Pause only acts when the service holds this same list and the index is
                        // its current track; otherwise the selection is ignored.
                        boolean isCurrentList = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentList) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        boolean isCurrentList = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentList) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean update = false;
                        // For the current track playback is reset and the stored progress zeroed;
                        // for another track only the cache progress is zeroed, which needs the
                        // bound cache. The list is redrawn only when something changed.
                        boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentList) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            update = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                                update = true;
                            }
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletion goes through the bound cache when available, otherwise
                            // through a DELETE intent that starts the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups fall through to super and its result is returned.
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        return result;
    }

    /**
     * Precedence is the local playlist's mode, then the service's, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getDefaultShuffleMode() {
        Playlist.ShuffleMode defaultShuffleMode = null;
        if (defaultShuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return defaultShuffleMode;
    }

    /**
     * Stores the first fully visible row under listIndex, plus the player state name and current
     * index when a playlist exists. It uses the activity-private preferences, not the shared file
     * from getPrefs.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, so the top row is stored
            // instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Shared file holding PLAYLIST_MODE and REPEAT_MODE, written by setShuffleMode and
     * setRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Builds the views, restores dialog and refresh state, then decides how the playlist arrives:
     * built at once from resources, loaded through the playlist manager, or awaited from a manager
     * that is already busy. Service binding and receiver registration wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager must exist before onStart registers the receivers and onStop
        // unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77532_activity_title);
        ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
        if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID makes the inflated layout keep the id of its own root instead of taking one
            // from the stub.
            playerControls.setInflatedId(View.NO_ID);
            if (playerControls.inflate() == null) {
                playerControls.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up after the stub is inflated, so views it adds can be found.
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
        // Fixed size lets RecyclerView skip measuring itself again when only the adapter content
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppColors.getThemeId(this);
        }
        boolean gettingTrackInfo = false;
        // Restore mirrors onSaveInstanceState key for key; renaming a key on one side loses that
        // value on recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running; here it only sets gettingTrackInfo,
            // which picks the load age below.
            if (pendingAudioItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is put back right away; null means no title had been shown.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay extra is honoured only on a fresh start, so a rotation with the same
            // intent does not trigger it again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnLoad = false;
        // When the manager is idle this screen starts the work itself; when it is busy, the result
        // is awaited through the receiver registered in onStart.
        if (!Radio77532_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77532_track_types, R.array.Radio77532_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 1000*60*60*24 = 86,400,000 ms, one day; it becomes 0 when the details
                // dialog was open or a fetch was pending.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 1000 * 60 * 60 * 24);
            } else {
                // A playlist that needs no expanding is built synchronously from the resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio77532/radio_playlist_406724_260045_77532";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this,
                        R.array.Radio77532_track_files,
                        R.array.Radio77532_track_titles,
                        R.array.Radio77532_track_descriptions,
                        R.array.Radio77532_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getDefaultShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id, the same one expandPlaylist gives its
                // playlist.
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                setupList();
            }
        } else {
            // After recreation the saved flags are kept; only a fresh start computes them while
            // the manager is working.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio77532_track_types, R.array.Radio77532_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown only for an expand; a plain load runs without it.
            if (Radio77532_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onDestroy() {
        // Cancelling with true interrupts the running fetch before the references are dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Yields "radio_event" from the lower-cased type name.
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77532_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent screens come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
     * Starts a full rebuild of the playlist by the manager service. A playlist with this screen's
     * path, modes and id is set as the manager's current playlist before the intent is started, so
     * it is in place when the service handles the resource ids. The service saves to the JSON file
     * afterward and answers with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77532.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio77532_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio77532/radio_playlist_406724_260045_77532";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getDefaultShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio77532_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77532_track_files);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77532_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77532_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77532_track_types);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77532_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop
        // collapses it.
        showRefreshProgress();
    }

    /**
     * Asks the manager to read the saved JSON playlist if it is no older than maxAge milliseconds;
     * the answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77532.PlaylistManager.action.LOAD", null,
                this, Radio77532_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77532_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Passes the current list to the manager through its static setter before starting the
     * service, then asks it to write the JSON file; PLAYLIST_SAVED changes nothing on screen.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77532.PlaylistManager.action.SAVE", null,
                this, Radio77532_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77532_playlist.json");
        Radio77532_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh action view when the menu exists; otherwise the request is parked in
     * progressWhenReady for onCreateOptionsMenu to replay.
     */
    private void showRefreshProgress() {
        boolean waitingToStart = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            waitingToStart = false;
        }
        progressWhenReady = waitingToStart;
    }

    /**
     * Also drops any parked request, so a later menu creation does not start the spinner again.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * A null URI gives false; while lastBadHtml is null every non-null URI gives true.
     */
    private boolean differsFromLastHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * May be called from a fetch callback, so the dialog work is posted to the main thread
     * handler. Pending fields are cleared first, so the progress dialog's cancel listener then
     * finds nothing to cancel. With metadata, item "Station" and song "Song" make the title
     * "Station", two line breaks, then "Song".
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog, so the next showDialog builds it
                    // anew and onPrepareDialog starts a fresh fetch.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    String scInfo = "";
                    // TrackInfo2.empty() is matched by identity and means no metadata. Only the
                    // item title is shown then.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        // The platform line separator joins the title parts and each status line.
                        String lineSeparator = System.getProperty("line.separator");
                        String newTitle = trackInfo.getSongTitle();
                        if (newTitle.length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + newTitle;
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The status block lists online or offline, current and unique listeners,
                        // peak, maximum and bitrate, one line each, taken from the TrackInfo2
                        // fields.
                        scInfo = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoShoutcast = scInfo;
                    // Stream details carry no artist, album or year, so those sections are emptied
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new details dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    // Called by the track-info helpers Radio77532TrackInfoCallback and Radio77532BlankInfoRunnable
    void hideLoadingDialog() {
        // Only the pending references are cleared; the progress dialog itself is not removed here.
        pendingTask = null;
        pendingAudioItem = null;
    }

    /**
     * Resets the remembered scroll so the next prepared details dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Invalidating the options menu makes onCreateOptionsMenu run again.
     */
    void updateTrackInfoView() {
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Inflates the radio menu, then keeps or removes the share and refresh actions according to
     * the flags. A spinner request parked while the menu did not exist is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem must be assigned before showRefreshProgress runs, or the request would
        // only be parked again.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument super variant receives the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items handled here return true; the shuffle items and unhandled ones fall through to super,
     * which may still consume them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.share:
                String trackInfo = "";
                // While the service has a track, its now-playing text is shared unless it is the
                // no_track placeholder, and a remote item's URI is appended after a space. Without
                // a service track the selected playlist item is described by buildShareText.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = buildShareText(playlist.getCurrentItem());
                }
                // With nothing to describe, the text names the app instead, so the share intent
                // always has content.
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop item acts even when the service is playing another list.
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Left unconsumed so super also sees the shuffle items.
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a local playlist; without one the item goes to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.goto_current_track:
                consumed = true;
                // The go-to-current action always shows the no_current_track toast here.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before the rebuild so setupList can return to it
                // when the expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                consumed = false;
        }
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                consumed = true;
            }
        }
        return consumed;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the two managed dialogs; showDialog then reuses each one and calls onPrepareDialog
     * every time until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog waitPreferences = new ProgressDialog(this);
                waitPreferences.setMessage(getString(R.string.getting_track_info));
                waitPreferences.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and removes the dialog, but only while a
                // task is pending; once showTrackInfo has cleared it, this listener does nothing.
                waitPreferences.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = waitPreferences;
                break;
            case TRACK_INFO_DIALOG:
                // The details layout is inflated once per dialog creation and kept in
                // trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a later save and
                                // restore treat the dialog as closed.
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

                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the details dialog from the trackInfo fields, or, for the progress dialog, starts the
     * fetch for pendingAudioItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Views are filled only while showingTrackInfo is set; each section with a null or
                // empty value has its heading, rule line and text set to GONE, otherwise all three
                // are shown.
                if (showingTrackInfo && (trackInfoView != null)) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title is replaced by the track_has_no_title text instead of
                        // being hidden like the other sections.
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; a scrollTo before layout would be limited by the old content
                            // height.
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                // Every preparation of the progress dialog starts a new task and replaces
                // pendingTask.
                final AudioItem audioItem = pendingAudioItem;
                if (audioItem != null) {
                    // Live streams use MetadataTask on the stream URI; a URI equal to lastBadHtml
                    // skips the fetch and shows empty details at once.
                    if (audioItem.type.isLiveStream()) {
                        if (differsFromLastHtml(audioItem.uri)) {
                            pendingAudioItem = audioItem;
                            pendingTask = new MetadataTask(new Radio77532StreamInfoListener(this, audioItem));
                            ((MetadataTask) pendingTask).execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingAudioItem = audioItem;
                        TrackInfoCallback listener = new Radio77532TrackInfoCallback(this, audioItem);
                        // Bundled assets are opened as file descriptors; the playlist folder, when
                        // set, prefixes the path, so folder f and URI a.mp3 give f/a.mp3.
                        if (audioItem.isAsset()) {
                            pendingTask = new AssetInfoTask(listener);
                            try {
                                String assetPath = audioItem.uri;
                                String subFolder = (playlist != null) ? playlist.folder : null;
                                if ((subFolder != null) && !"".equals(subFolder)) {
                                    assetPath = subFolder + "/" + assetPath;
                                }
                                ((AssetInfoTask) pendingTask).execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // When the asset cannot be opened the pending state is cleared and
                                // a blank details runnable is posted instead.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingAudioItem = null;
                                if (handler != null) {
                                    handler.post(new Radio77532BlankInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Other items have their URI read by StreamInfoTask.
                            pendingTask = new StreamInfoTask(listener);
                            ((StreamInfoTask) pendingTask).execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without a pending item, as when nothing was stored before the dialog was
                    // prepared, an error toast runnable is posted.
                    if (handler != null) {
                        handler.post(new Radio77532ErrorToastRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Saves the list position on every pause, so returning from any other screen restores it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Only expandable playlists are refreshed. A stored EXPANDED status runs the expand again;
     * SAVED reloads the file with a max age of 86,400,000 ms, one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77532_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds both services and registers the three local receivers, then syncs the controls; onStop
     * undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        boolean needData = false;
        if (!serviceBound && !bindRequested) {
            needData = true;
        }
        if (needData) {
            // bindRequested is set before binding so a second onStart before the connection
            // arrives does not bind again.
            bindRequested = true;
            Intent i = new Intent("net.mivorio.dev260045.app406724.audio.action.START", null, this, AudioService.class);
            i.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound; cacheBound then stays
            // false and onStop does not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The null checks keep a receiver from being registered twice; onStop unregisters and
        // clears each one.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.Radio77532.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77532.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77532.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // On the first start audioService is still null, so this does nothing; onServiceConnected
        // calls it again once bound.
        syncPlayerState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio77532_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A completed or pending binding is undone. Both flags are reset so that onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped; a null trackTitleView also makes the next syncPlayerState
        // write the title from the service.
        trackTitleView = null;
        seekBar = null;
        // The spinner is collapsed and any parked request is dropped.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch; only the text color is applied then.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match the reads in onCreate one for one.
        super.onSaveInstanceState(outState);
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog is open; otherwise no scroll
        // value is written and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The delayed ad goes into the same container onCreate used.
        LinearLayout adsContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adsContainer);
    }

    /**
     * The empty body means no leave-hint handling runs for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dispatches the player controls. Play, pause and stop go to the service as intents; previous
     * and next only move the local selection when the service is not playing this list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent i;
            switch (v.getId()) {
                case R.id.play:
                    // Play needs the bound service; before that the click is ignored.
                    if (audioService == null) {
                        break;
                    }
                    // The service receives this list before the play intent, so TRACK_INDEX refers
                    // to it; with no playlist index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                    startService(i);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                case R.id.prev:
                    // When the service plays this list it handles previous itself; otherwise only
                    // the highlighted row moves and the list is redrawn.
                    if (isPlayingThisPlaylist()) {
                        i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(i);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(i);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from
                    // getDefaultShuffleMode, and announces the new mode in a toast.
                    Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; without a playlist
                    // it starts from OFF and sets ONE_TRACK.
                    switch (repeatMode) {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (index >= 0) {
            playTrack(index);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry uses the action as group id and the playlist index as item id, which
        // onContextItemSelected decodes. Invalid indices get no entries at all.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs isPhone; notification and alarm entries do not.
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Brings the controls in line with the service, but only while it plays this list. A title is
     * written only when trackTitleView is null, which playTrack and onStop arrange; a playing
     * service restarts the one-second progress loop.
     */
    private void syncPlayerState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                // A position of -1 shows 0:00.
                setCurrentTime(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it later, then scrolls to
     * the saved listIndex and handles a pending autoplay request.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77532);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex comes from savePlaylistPosition; 0 is used when none was stored.
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        // Autoplay only starts when the service is stopped, or is paused on a different list.
        // autoPlayTrack is reset to -1 either way. If neither autoplay request is pending, the
        // method returns and autoPlayOnLoad stays as it was.
        if (playlist != null && audioService != null) {
            boolean current;
            // An explicit track from the intent wins over autoPlayOnLoad, which would play track
            // 0.
            if (autoPlayTrack >= 0) {
                current = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !current)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnLoad) {
                current = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !current)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnLoad = false;
        }
    }

    /**
     * Selects the index, then asks the service to play it when the service is known and the
     * adapter has an item at that index; otherwise only the selection changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem newItem = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(index) : null;
        if ((newItem != null) && (audioService != null)) {
            // The service gets this list first so the TRACK_INDEX extra refers to it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", index);
            startService(i);
            // Clearing the cached title view makes syncPlayerState write the new now-playing text.
            trackTitleView = null;
            // When not yet bound the play intent is also used for binding, and onServiceConnected
            // then syncs the controls; the bound case syncs at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerState();
            }
        }
    }

    /**
     * Connection to the audio service. On connect it syncs the controls, starts the blink when
     * paused on this list, reconciles the two playlists and finally runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            syncPlayerState();
            if ((audioService != null) && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service takes this screen's list; a service holding the same list gives
                // its instance to this screen and the adapter, so both share one object. A service
                // holding another list keeps it.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Autoplay runs after the playlists are reconciled, so playTrack hands the service
                // the right list.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps the old reference.
            serviceBound = false;
        }
    };

    /**
     * False when either the service or the playlist is missing; otherwise the answer comes from
     * Playlist.isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isCurrentList = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist audioServiceList = audioService.getPlaylist();
            isCurrentList = playlist.isSamePlaylist(audioServiceList);
        }
        return isCurrentList;
    }

    // Hands the freshly loaded playlist to the audio service, keeping the current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign playlist to newPlaylist first, so the matches check below compares the
        // service list with the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service list does not match, the new list inherits its current track
                // only if both share an id; a different id returns without touching the service.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    // The stored index is trusted only while its item equals the service's current
                    // item; otherwise the item is looked up in the new list, then by URI. Example:
                    // service index 3 holds X but plays Y, and Y sits at 5 in the new list, so 5
                    // becomes current.
                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its selection as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's player state is copied onto the new list before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Play and pause swap visibility; playing counts only for this list, so playback of another
     * list shows the play button.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is kept even when the view is missing, so it can still be saved and restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The time view is looked up lazily and kept for later calls.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * -1 takes the text color from the toolbar theme; when that attribute does not resolve,
     * themeColor keeps its previous value. The tint is derived from themeColor, and the play,
     * pause and stop icons and both text views are colored with themeColor.
     */
    private void applyThemeColors(int primaryTextColor) {
        if (primaryTextColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context primaryTextThemeId = ThemeUtils.getThemedContext(this, toolbarThemeId);
                primaryTextColor = ThemeUtils.getTextColor(primaryTextThemeId);
                themeColor = primaryTextColor;
            }
        } else {
            themeColor = primaryTextColor;
        }
        toolbarTint = themeColor;
        int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context primaryTextThemeId = ThemeUtils.getThemedContext(this, toolbarThemeId);
            toolbarTint = ThemeUtils.getTintColor(primaryTextThemeId, themeColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives player broadcasts. Every broadcast is ignored while the service is not playing this
     * list, which includes the time before audioService is set.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);
                // valueOf needs an exact PlayerState constant name; a null or unknown name throws.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                switch (state) {
                    // Paused starts the blink of the time; Playing, Stopped and Preparing stop it
                    // and force the time visible, since the blink may have left it hidden.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        syncPlayerState();
                        updatePlayButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // The list is redrawn after any state change so rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPos = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setCurrentTime(TimeFormatter.format(newPos));
                } else {
                    int newPos = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(newPos));
                }
            } else if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackName = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text arriving while the service is
                // stopped becomes an empty title, unless the title already shows no_track.
                if (trackName == null || trackName.length() == 0) {
                    trackName = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackName = "";
                    }
                }
                setTrackTitle(trackName);
            } else if ("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action)) {
                // Errors replace the track title; a null message is ignored.
                String errorMsg = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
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

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist; NOT_LOADED starts an expand; ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406724.Radio77532.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isCurrentList and the shuffle mode are read before playlist is replaced, so they
                // describe the old list: true when the service has no list or holds the same one.
                boolean isCurrentList = audioService != null
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                // A loaded list always starts with repeat OFF and keeps the previous shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                Playlist newPlaylist = Radio77532_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // From here on playlist is the manager's instance, so the adapter, the service
                    // and the saved file all refer to it.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before setupList, so an autoplay check there sees the
                    // reconciled service list.
                    syncServicePlaylist(playlist);
                    setupList();
                    // The loaded list is written back to the file right away.
                    savePlaylist();
                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerState();
                    // A paused player on this list gets the time blink again after the swap.
                    if ((audioService != null) && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app406724.Radio77532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406724.Radio77532.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentList = audioService != null
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                Playlist newPlaylist = Radio77532_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    // No save follows here; the expand intent already asks the manager to save
                    // afterward.
                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("net.mivorio.dev260045.app406724.Radio77532.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app406724.Radio77532.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be an exact PlaylistStatus name; only ERROR_EXPANDING
                // changes the screen.
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache records of the playlist items with files on disk and with the player.
     * Being static it holds no implicit outer reference; it reaches the activity through its
     * activity field, which must be set before execute.
     */
    static final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio77532 activity;

        @Override
        protected Boolean doInBackground(Void... bg) {
            boolean updated = false;
            // Without a playlist or a bound cache nothing is reconciled and false is returned.
            if ((activity.playlist == null) || (activity.audioCacheService == null)) {
                if (activity.playlist != null) {
                    final AudioCacheService audioCacheService = activity.audioCacheService;
                }
            } else {
                // Both settings are read once per run. With caching off every exists check below
                // is false, so pinned items lose their flag and downloaded ones drop to NONE.
                boolean keepCachedOn = CacheSettings.isCacheEnabled();
                boolean autoCacheOn = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // which isSameAs compares against instead of null.
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked before each item, so onStop's cancel ends the
                        // loop at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                // A pinned record keeps its flag only while its file exists; an
                                // unpinned DOWNLOADED record becomes pinned if the file exists, or
                                // NONE if it does not.
                                if (item.pinned) {
                                    boolean exists = keepCachedOn && (activity.audioCacheService != null) && (item.path != null) && (item.path.length() > 0) &&
                                            new File(activity.audioCacheService.getPath(item.path)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = keepCachedOn && (activity.audioCacheService != null) && (item.path != null) && (item.path.length() > 0) &&
                                                new File(activity.audioCacheService.getPath(item.path)).exists();
                                        if (exists) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState state = item.state;
                                // With auto download on, QUEUED items are downloaded unless live
                                // or not downloadable. PLAYING or STREAMING records of any other
                                // track are set to STOPPED.
                                if (autoCacheOn && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrentList || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped player leaves it
                            // unchanged.
                            if (isCurrentList && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; play states are left as
                    // they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.pinned) {
                                    boolean exists = keepCachedOn && (activity.audioCacheService != null) && (item.path != null) && (item.path.length() > 0) &&
                                            new File(activity.audioCacheService.getPath(item.path)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = keepCachedOn && (activity.audioCacheService != null) && (item.path != null) && (item.path.length() > 0) &&
                                                new File(activity.audioCacheService.getPath(item.path)).exists();
                                        if (exists) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // true means at least one record changed and the list should be redrawn.
            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The list is redrawn only for an uncancelled run that changed something, and only
            // while the recycler view exists.
            if (!isCancelled() && success && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
