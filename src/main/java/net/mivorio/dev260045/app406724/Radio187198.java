/*
 * Shows a playlist of radio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with a bound AudioCacheService holding per-track download state.
 * Radio187198_PlaylistManager is driven by LOAD, EXPAND and SAVE intents and answers with local
 * broadcasts. onCreate either builds the playlist directly from string arrays or asks the manager
 * for it. onStart binds both services and registers three local receivers, and onStop undoes all
 * of this. The playlist, the service reference and the one-shot auto-play fields
 * (pendingAutoPlayTrack, playFirstOnConnect) are shared state, and whichever of the service
 * connection or refreshList runs first consumes the auto-play fields. Setting a ringtone first
 * needs the write-settings grant and then the storage permission, with the pending request carried
 * across dialogs and result callbacks.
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
 * The activity is the click listener for the control buttons and also the adapter's item and
 * context-menu listener; refreshList passes this three times when it creates the PlaylistAdapter.
 */
public class Radio187198 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so every instance of the activity shares one helper; isParentReachable delegates to
     * it with the theme key "material".
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

    /**
     * Lower-cases "Radio" and appends the suffix, so the result is always "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        String eventName = "Radio";
        eventName = eventName.toLowerCase();
        eventName = eventName + "_event";
        return eventName;
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * The value -1 means not yet resolved; onCreate fills it from AppColors.getThemeId only while
     * it is still -1, and the share actions use it to look up the app name.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Holds the request code 1, 2 or 3 (ringtone, notification, alarm) while a permission or
     * write-settings flow is in progress, and -1 when none is; every path that ends the flow
     * resets it together with pendingPermissionType.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the track index the pending permission flow should act on, as
     * requestRingtonePermission and requestWriteSettingsPermission store it;
     * onRequestPermissionsResult reads it back to call setRingtone.
     */
    private int pendingPermissionType = -1;

    /**
     * Set in onServiceConnected and cleared in onDestroy; binding is asynchronous, so nearly every
     * use checks it for null first.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True once bindService for the cache service succeeds; onStop unbinds only while it is set.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * onStop cancels this background cache sync and drops the reference.
     */
    private Radio187198.CacheSyncTask playlistCacheTask;
    private CacheListener playlistLoader;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog; onSaveInstanceState captures it from the live view
     * and onPrepareDialog restores it by posting a scrollTo.
     */
    int trackInfoScrollY;
    /**
     * These track-info strings are what dialog 2 shows; they go into the instance-state bundle and
     * come back in onCreate, so the dialog can be rebuilt with the same text after the activity is
     * recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; when it is non-null at save time, onCreate treats a
     * fetch as in progress and requests the playlist with a maximum age of 0.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by differsFromLastHtml against a live stream's uri to decide whether to start a
     * metadata fetch or show empty info.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be visible; its OK button and cancel listener reset it, and
     * onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Whether the track resources describe a playlist that the manager must expand; it decides
     * between manager loading and direct building in onCreate, saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service connects or the list is refreshed; onCreate
     * starts it as false.
     */
    private boolean playFirstOnConnect;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the refresh menu item existed, so
     * onCreateOptionsMenu can replay it; it is also saved across recreation.
     */
    private boolean refreshProgressOn;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
     * is expandable.
     */
    private boolean refreshAction;
    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    /**
     * Default colour for icons and text, with an alpha byte of 0xdf; applyToolbarColors overwrites
     * it from the toolbar theme or the palette swatch.
     */
    private int iconColor = 0xdfffffff;
    private int textColor = 0xdfffffff;
    /**
     * onStart sets serviceBinding before calling bindService, and onServiceConnected sets
     * serviceBound; onStop unbinds when either is set, so a bind that has not connected yet is
     * also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate which sound entries onCreateItemContextMenu adds and which groups 1 to 3
     * onContextItemSelected acts on; sharing (group 4) starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread; the track-info paths post to it so dialog
     * changes run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, read only on a fresh creation; it is consumed
     * once by the service connection or by refreshList and then reset to -1.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Last text given to setTitleText, kept even when the view is missing so it can be saved and
     * restored; the Stopped handling compares it with the no_track string.
     */
    private String statusText;

    /**
     * Called by the track-info callbacks with fetched metadata. It clears the in-flight task, then
     * on the main thread removes progress dialog 3, fills the trackInfo fields and shows dialog 2,
     * whose onPrepareDialog reads those fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // Clearing these before posting means the progress dialog's cancel listener, which acts
        // only when trackInfoTask is non-null, no longer tries to cancel a task that has already
        // finished.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // Removing the managed progress dialog means the next showDialog(3) creates it
                    // again, and its onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    String newLine = System.getProperty("line.separator");
                    String shoutCast = "";
                    // TrackInfo2.empty() is compared by reference, so only that exact instance
                    // counts as "no metadata".
                    if ((info != null) && (info != TrackInfo2.empty()))
                    {
                        // A known song title is placed under the station title after a blank line;
                        // otherwise the item's title is shown alone.
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // The listener block is one line each for the online or offline status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, all formatted from string resources.
                        shoutCast = getString(
                                info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline
                        )
                                + newLine
                                + getString(
                                        R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners
                        )
                                + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newLine + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                        trackInfoTitle = item.title;
                    trackInfoShoutcast = shoutCast;
                    // Radio metadata carries no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A freshly fetched dialog starts at the top; a saved offset applies only when
                    // the activity is restored.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns true only for a non-null newHtml that is not equal to lastBadHtml. For example, uri
     * "a" against a null lastBadHtml gives true, while a null uri always gives false.
     */
    private boolean differsFromLastHtml(final String newHtml)
    {
        if ((newHtml != null) && (!newHtml.equals(lastBadHtml)))
            return true;
        else
            return false;
    }

    // Called by the track-info helpers TrackInfoLoadedCallback2 and TrackInfoResetTask
    void cancelInactivityTimeout()
    {
        // Does the same reset as the start of showTrackInfo, so the progress dialog's cancel
        // listener finds no task to cancel.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void scheduleInactivityTimeout()
    {
        // Resets the dialog's saved scroll so the next dialog 2 opens at the top.
        trackInfoScrollY = 0;
    }

    void vibrateTrackInfo()
    {
        // Makes onCreateOptionsMenu run again, which also re-evaluates the refresh item and any
        // pending progress.
        supportInvalidateOptionsMenu();
    }

    /**
     * A named preferences file in mode 0 (private) holding PLAYLIST_MODE and REPEAT_MODE; it is
     * separate from getPreferences(0), which holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences(
                "net.mivorio.dev260045.app406724.AudioActivity", 0
        );
        return prefs;
    }

    /**
     * Writes the mode to both the local playlist and the service's playlist so they stay in step,
     * even when they are different instances, then persists the enum name and shows any non-empty
     * message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null)
            svcPlaylist.shuffleMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum constant name; getPlaylistMode reads it back with valueOf,
                // which throws IllegalArgumentException for a name that no constant has.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // The null check always passes, so the mode comes from the local playlist first, then from
        // the service, and finally from preferences, defaulting to SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.valueOf(
                        getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
                );
        }
        return mode;
    }

    /**
     * Unlike setShuffleMode, the service is updated through setRepeatMode rather than by writing
     * its playlist field; the local playlist and preferences are then updated and the optional
     * toast is shown.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
    {
        if ((audioService != null))
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Each tick toggles the time text between visible and invisible, so with the blinker running
     * the elapsed time flashes; the Preparing, Playing and Stopped broadcasts start it and Paused
     * stops it.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        public void run()
        {
            if (timeText != null)
            {
                timeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Returns early unless the service is bound and playing this playlist. It then shows the
     * position formatted by TimeFormatter, or "0:00" when the position is -1 or there is no track,
     * starts the one-second progress loop while playing, and updates the play and pause buttons.
     */
    private void refreshPlaybackUi() {
        if (audioService == null || !isPlaybackActive()) {
            return;
        }
        if (audioService.hasTrack()) {
            // The title is filled only when the title view is not yet cached, which is the case
            // after onStop or playTrack cleared it.
            if (titleText == null) {
                setTitleText(audioService.getNowPlayingText());
            }
            int pos = audioService.getPosition();
            setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
            if (audioService.isPlaying() && timeText != null) {
                // This post starts progressUpdater, which reposts itself every 1000 ms until the
                // service reports it is no longer playing.
                timeText.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * True only when the service is bound, a playlist exists and the service holds the same
     * playlist; the receivers and control updates use it to ignore playback of other lists.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause is shown only when the service is playing this activity's playlist; in every other
        // case play is shown. The buttons are looked up lazily on first use.
        boolean showPause = isPlaying && isPlaybackActive();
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

    private void setTimeText(String text) {
        // Looked up lazily and cached; onStop clears titleText and seekBar but keeps this
        // reference.
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    private void setTitleText(String text) {
        // Recorded before the view lookup, so the text survives into the saved state even when the
        // title view is absent.
        statusText = text;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }


    /**
     * Maps the three RingtoneManager types to a display string; any other value throws
     * IllegalArgumentException. The callers in this class pass only those three constants.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameRid;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            nameRid = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameRid = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            nameRid = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String name = getString(nameRid);
        return name;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that the device has phone hardware. It then
     * starts SetRingtoneService with the item, the playlist folder and the type. Each failed check
     * shows a long toast instead.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        boolean canSet = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (canSet) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex)
                        : null;
                if (item != null) {
                    // A live stream has no fixed file to copy, so the toast names the sound type
                    // that could not be set.
                    if (item.type.isLiveStream()) {
                        String message = getString(
                                R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)
                        );
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Only TYPE_RINGTONE needs telephony; notification and alarm sounds go
                        // ahead on devices without a phone radio.
                        if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            )
                                    .show();
                        } else {
                            Intent svc = new Intent(this, SetRingtoneService.class);
                            svc.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", item);
                            svc.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            svc.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(svc);
                        }
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
                    )
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(
                    R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)
            );
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings()
    {
        // Starting with Marshmallow write settings permission is required
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Stores the request and track, asks the user to confirm, then opens the system screen that
     * manages write settings for this package with request code 50. onActivityResult for code 50
     * resumes with requestRingtonePermission; declining or cancelling clears the pending fields.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int button)
                    {
                        switch (button)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS
                            );
                            // The package: scheme points the settings screen at this application's
                            // own entry.
                            intent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
                            startActivityForResult(intent, 50);
                            break;
                        // Negative and any other button value fall through to clearing the pending
                        // request.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(final DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                }
        );
    }

    private boolean hasPhoneHardware()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // When the telephony service is unavailable the device is treated as having a phone; only
        // PHONE_TYPE_NONE counts as no phone.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * When storage permission is already granted, this calls setRingtone right away with the type
     * chosen by the request code and clears the pending fields. Otherwise it requests the
     * permission, possibly after a rationale dialog, and onRequestPermissionsResult finishes the
     * work using pendingPermissionType.
     */
    private void requestRingtonePermission(final int requestCode, final int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            ))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(final DialogInterface dialog, final int button)
                            {
                                switch (button)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored pendingPermissionRequest, which is the
                                    // requestCode set above, so the result comes back with the
                                    // same code from 1 to 3.
                                    ActivityCompat.requestPermissions(
                                            Radio187198.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingPermissionRequest
                                    );
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(final DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        }
                );
            }
            else
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode
                );
        }
        else
        {
            // Request codes 1, 2 and 3 are the same numbers as the context-menu group ids for
            // ringtone, notification and alarm.
            switch (requestCode)
            {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    @Override
    public void onCreate(Bundle state)
    {
        // The base class's onCreate runs first, so the layout views that the following lookups
        // need are already in place.
        super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio187198_activity_title);
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null)
        {
            // The stub is replaced by the radio_controls layout; -1 is View.NO_ID, so the inflated
            // root keeps the id given in its own layout.
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(-1);
            View inflatedView = controls.inflate();
            if (inflatedView == null)
                controls.setVisibility(View.GONE);
        }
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its adapter's contents, so adapter updates do not
        // force the RecyclerView to be measured again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1)
            accentColor = AppColors.getThemeId(this);
        boolean gettingTrackInfo = false;
        if (state != null)
        {
            // The keys read here are the ones onSaveInstanceState writes; the lookups happen only
            // when the activity is being recreated.
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            trackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            // A saved in-flight fetch item means a track-info request was interrupted by the
            // recreation.
            gettingTrackInfo = trackInfoItem != null;
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            refreshProgressOn = state.getBoolean("StartProgressWhenActionReady", false);
            refreshAction = state.getBoolean("NeedRefreshAction", false);
            playlistExpandable = state.getBoolean("PlaylistIsExpandable", false);
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // The auto-play track is taken only on a fresh creation; on recreation it is set to -1
            // so the same track is not started again.
            pendingAutoPlayTrack = state == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;
        // If the manager is not already loading, an expandable playlist is requested from the
        // manager and any other playlist is built here synchronously. If it is loading, the
        // PLAYLIST_LOADED broadcast will deliver the list.
        if (!Radio187198_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio187198_track_types,
                    R.array.Radio187198_track_files
            );
            if (playlistExpandable)
            {
                refreshAction = true;
                long notOlderThan;
                // The maximum cached-playlist age is 0 when track info was shown or being fetched,
                // and otherwise 86400000 ms, which is 24 hours.
                if (showingTrackInfo || gettingTrackInfo)
                    notOlderThan = 0;
                else
                    notOlderThan = 86400000L;
                loadPlaylist(notOlderThan);
            }
            else
            {
                // Builds the list from the four resource arrays with automatic loading, the stored
                // shuffle mode and repeat off; the id is this class's fully qualified name, the
                // same value refreshPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio187198/radio_playlist_406724_260045_187198";
                expander = expander.withResources(
                        this,
                        R.array.Radio187198_track_files,
                        R.array.Radio187198_track_titles,
                        R.array.Radio187198_track_descriptions,
                        R.array.Radio187198_track_types
                );
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                Playlist list = expander.build();
                playlist = list;
                refreshList();
            }
        }
        else
        {
            // On a fresh creation during a load, expandability is computed from the resources; on
            // recreation it has already come from the bundle.
            if (state == null)
            {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio187198_track_types,
                        R.array.Radio187198_track_files
                );
                refreshAction = playlistExpandable;
            }
            // If the manager is mid-expansion, progress is shown; before the menu exists this only
            // records the request in refreshProgressOn.
            if (Radio187198_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // Routes the hardware volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // The value -1 tells applyToolbarColors to take the icon colour from the toolbar theme
        // instead of a swatch.
        applyToolbarColors(-1);
    }

    /**
     * With -1, the icon colour becomes the toolbar theme's text colour when that theme attribute
     * resolves; otherwise the swatch text colour is used. The play, pause and stop icons are then
     * tinted with SRC_IN, and the title and time texts are coloured with it.
     */
    private void applyToolbarColors(final int swatchTextColor)
    {
        if (swatchTextColor == -1)
        {
            int attrId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attrId != 0)
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
        }
        else
            iconColor = swatchTextColor;
        textColor = iconColor;
        // Resolved again independently of the branch above, so textColor is derived through
        // getTintColor from whichever icon colour was chosen.
        int attrId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (attrId != 0)
            textColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, attrId), iconColor);
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(iconColor);
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null)
            currentText.setTextColor(iconColor);
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        // A bgColor of -1 means no swatch background, so the control strip keeps its colour and
        // only the text and icon colours are reapplied.
        if (bgColor != -1)
        {
            toolbarColor = bgColor;
            LinearLayout llay = (LinearLayout) findViewById(R.id.music_controls);
            if ((llay != null))
                llay.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    /**
     * Each run reads the service position into the seek bar and time text, or only the time text
     * when there is no seek bar, and reposts itself after 1000 ms while the service is playing. A
     * position of -1 still goes to the seek bar, while the text shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null && seekBar == null)
                seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (audioService != null)
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                        setTimeText(TimeFormatter.format(pos));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        timeText.postDelayed(progressUpdater, 1000);
                }
        }
    };

    /**
     * Null or empty messages are ignored; the shared Toast is created on first use with an empty
     * text and then reused.
     */
    private void showToast(final String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the cache service for the local path of the url and checks that the file exists; it
     * returns false when the service is not bound or the url is null or empty.
     */
    private boolean isCachedFile(final String url)
    {
        boolean result = false;
        if ((audioCacheService != null) && (url != null) && (url.length() > 0))
        {
            String path = audioCacheService.getPath(url);
            File file = new File(path);
            result = file.exists();
        }
        return result;
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, then appends the URL for
     * remote items. For example, title "Song" with artist "Band" and album "Live" gives "Song
     * (Band, Live)". Without a title only the URL is used. A non-empty result is wrapped in the
     * listening_to string; an empty one stays empty.
     */
    private String buildNowPlayingText(final AudioItem item)
    {
        String trackText = "";
        if ((item != null))
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                trackText = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackText += " (";
                    if (hasArtist)
                    {
                        trackText += artist;
                        if (hasAlbum)
                            trackText += ", " + album;
                        if (hasYear)
                            trackText += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        trackText += album;
                        if (hasYear)
                            trackText += ", " + year;
                    }
                    else if (hasYear)
                        trackText += year;
                    trackText += ")";
                }
                // For a remote item the uri follows the text after one space, so title "Song" with
                // artist "Band" gives "Song (Band)" followed by a space and the uri.
                if (item.isRemote())
                {
                    if (trackText.length() > 0)
                        trackText += " ";
                    trackText += item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
                trackText = item.uri;
        }
        // A non-empty text is passed as the argument of the listening_to format string; an empty
        // one stays empty so callers can substitute their own fallback.
        String nowPlaying = trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
        return nowPlaying;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is handed to the manager for saving, unless the manager reports
        // that a save is already running.
        if (playlistExpandable && !Radio187198_PlaylistManager.isSaving(this))
            savePlaylist();
        if (playlistCacheTask != null)
        {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        if (serviceBound || serviceBinding)
        {
            // Unbinding also covers a bind that has not connected yet, because serviceBinding is
            // set before bindService is called; onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // The receivers are nulled after unregistering so the null checks in onStart register
        // fresh ones on the next start.
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        // Clearing the cached views makes refreshPlaybackUi look the title up again and refill it
        // on the next start.
        titleText = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // A running track-info fetch is cancelled so its callback does not act on a destroyed
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Takes the cache service from the binder's serviceRef, selects the cache data file and then
     * asks for this activity's cache file to be loaded, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio187198_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flags are reset on an unexpected disconnect; the audioCacheService field
            // keeps its last value.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Runs on a worker thread to reconcile the cache entries of every playlist item. Downloaded
     * items are pinned or unpinned to match the offline setting and whether the file exists. With
     * the audio service bound it also resumes queued downloads, marks stale PLAYING or STREAMING
     * entries as STOPPED and mirrors the current track's state. It returns whether anything
     * changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask
            extends AsyncTask<Object, Void, Object>
    {
        /**
         * Must be assigned before execute, because doInBackground dereferences it without a null
         * check.
         */
        Radio187198 activity;

        @Override
        protected Object doInBackground(Object... args)
        {
            boolean changed = false;
            Playlist list = activity.playlist;
            if ((list != null) && activity.audioCacheService != null)
            {
                boolean keepOffline = CacheSettings.isCacheEnabled();
                boolean resumeDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop also stops as soon as the task is cancelled, which onStop does.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if ((item != null))
                        {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned)
                                {
                                    // A pinned entry loses its pin when offline caching is off or
                                    // its file cannot be found.
                                    if (!keepOffline || !activity.isCachedFile(cacheItem.path))
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (keepOffline && activity.isCachedFile(cacheItem.path))
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are restarted only when auto-download is on and
                                // the item is downloadable and not a live stream.
                                if (resumeDownloads && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(item.uri);
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!isCurrentPlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (isCurrentPlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    activity.audioCacheService.setItemStatus(
                                            url,
                                            activity.audioService.isStreaming()
                                                    ? CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING
                                    );
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the pin and downloaded reconciliation runs;
                    // no playback states are touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if ((item != null))
                        {
                            String url = item.uri;
                            if (activity.audioCacheService.isDownloaded(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned)
                                {
                                    if (!keepOffline || !activity.isCachedFile(cacheItem.path))
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (keepOffline && activity.isCachedFile(cacheItem.path))
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The flag is boxed because AsyncTask's result type is Object here; onPostExecute
            // unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Redraws only when the task was not cancelled and something changed, and only when
            // the list view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        /**
         * Receives broadcasts without acting on any of them.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Keeps the service, refreshes the controls and stops the blinker when this playlist is
     * paused. It then reconciles playlists: an empty service gets this playlist, a service holding
     * the same playlist has its instance adopted here, and one holding a different list is left
     * alone. Finally a pending auto-play track, or track 0 when requested, is played.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if ((audioService != null)
                    && isPlaybackActive()
                    && (audioService.getState() == AudioService.PlayerState.Paused))
            {
                if (blinker != null)
                    blinker.stop();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                if ((svcPlaylist == null) || (svcPlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    // 3 is the same player-type value that onStart and playTrack send in the
                    // PLAYER_TYPE extra.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(svcPlaylist))
                {
                    // Adopting the service's instance lets the list and the service share one
                    // current index and player state.
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(svcPlaylist);
                }
                // A pending auto-play track takes precedence and clears both one-shot fields, so
                // it plays only once.
                if (pendingAutoPlayTrack >= 0)
                {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    playFirstOnConnect = false;
                }
                else if (playFirstOnConnect)
                {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Drops every broadcast unless the service is playing this activity's playlist. It maps state
     * changes to the controls and list, position changes to the time text, now-playing text to the
     * title, and errors to the title text.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaybackActive())
                return;

            if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);
                // valueOf turns the state extra back into the enum constant; a name with no
                // matching constant throws IllegalArgumentException.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState)
                {
                // While buffering, the title comes from the service, pause is shown, and the time
                // blinks at "0:00" with the seek bar reset.
                case Preparing:
                    if (audioService != null)
                        setTitleText(audioService.getNowPlayingText());
                    updatePlayButtons(true);
                    if ((blinker != null) && (timeText != null))
                    {
                        blinker.start();
                        timeText.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;
                case Playing:
                    // refreshPlaybackUi also starts the one-second progress loop; the blinker
                    // keeps running while playing.
                    refreshPlaybackUi();
                    updatePlayButtons(true);
                    if ((blinker != null) && (timeText != null))
                    {
                        blinker.start();
                        timeText.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    updatePlayButtons(false);
                    if (blinker != null)
                        blinker.stop();
                    break;
                // Stopping resets the seek bar and time to zero, shows play, starts blinking, and
                // blanks the title unless it already shows the no_track text.
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    updatePlayButtons(false);
                    if ((blinker != null) && (timeText != null))
                    {
                        blinker.start();
                        timeText.setVisibility(View.VISIBLE);
                    }
                    if ((statusText != null)
                            && !statusText.equals(getString(R.string.no_track)))
                        setTitleText("");
                    break;
                default:
                    break;
                }
                // Every state change redraws the list so each row's indicator follows the player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Both branches format the same position into the time text; only the seek bar
                    // update differs.
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; otherwise, when the player is stopped and the
                // title is not already no_track, the title is blanked instead.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlayerState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTitleText(text);
            }
            else if ("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTitleText(errorMessage);
            }
        }
    }

    /**
     * Asks the manager to load the playlist JSON file with the given maximum age in milliseconds;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long cacheValidDuration)
    {
        Intent svc = new Intent(
                "net.mivorio.dev260045.app406724.Radio187198.PlaylistManager.action.LOAD",
                null,
                this,
                Radio187198_PlaylistManager.class
        );
        svc.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio187198_playlist.json");
        svc.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheValidDuration);
        startService(svc);
    }

    private void showConfirmDialog(
            final String message,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener
    )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The same listener handles both buttons, so callers switch on the button value to tell OK
        // from cancel.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    // Moves the service's current track and state over to the newly loaded playlist
    private void syncServicePlaylist(final Playlist newList)
    {
        if ((audioService != null) && (newList != null))
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                Playlist.prepare();
                // When the service's list does not match the old playlist, the service's current
                // track is carried over to newList; when it matches, only the player state is
                // copied.
                if (!svcPlaylist.matches(playlist))
                {
                    // If the service plays an unrelated playlist, the method returns here without
                    // handing newList to the service.
                    if (!svcPlaylist.isSamePlaylist(newList))
                        return;
                    int trackIndex = svcPlaylist.getCurrentIndex();
                    // The service's stored index is kept only if it still points at the service's
                    // current item; otherwise the item is looked up in newList, first as an item
                    // and then by its uri.
                    if ((trackIndex == -1)
                            || !AudioItem.areSame(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if ((audioItem != null))
                        {
                            trackIndex = newList.indexOf(audioItem);
                            if (trackIndex == -1)
                                trackIndex = newList.indexOf(audioItem.uri);
                        }
                        else
                            trackIndex = -1;
                    }
                    // An index of -1 or one out of range leaves newList's current index as it was.
                    if (newList.isValidIndex(trackIndex))
                        newList.setCurrentIndex(trackIndex);
                }
                // Copying the service state lets the list draw the current row as playing or
                // paused.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's last playlist with repeat off and the stored
     * shuffle mode, sync it into the service and refresh the list; LOADED also saves it, while
     * EXPANDED hides the refresh progress. NOT_LOADED starts an expansion from resources, and an
     * expansion error hides the progress.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406724.Radio187198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service with the
                // previous list. For example, a service with no playlist gives true.
                boolean playOnLoad = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist list = Radio187198_PlaylistManager.getLastPlaylist();
                if (list != null)
                {
                    // Repeat is always reset to OFF here, whatever was stored under REPEAT_MODE.
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (playOnLoad)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null)
                            && isPlaybackActive()
                            && (audioService.getState() == AudioService.PlayerState.Paused))
                    {
                        if (blinker != null)
                            blinker.stop();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app406724.Radio187198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the cached file cannot be used, the list is rebuilt from the resource
                // arrays, and the manager is told to save it after expanding.
                refreshPlaylist();
            }
            else if ("net.mivorio.dev260045.app406724.Radio187198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playOnLoad = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist list = Radio187198_PlaylistManager.getLastPlaylist();
                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playOnLoad)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            }
            else if ("net.mivorio.dev260045.app406724.Radio187198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app406724.Radio187198.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorStatus = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
                if (errorStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    // After hiding the progress, this case falls through to default, which only
                    // breaks.
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the saved first row. With the service bound, it consumes a pending auto-play request,
     * playing only if the service is stopped or paused on another list.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this, playlist, R.layout.audio_list_row_radio187198
                    )
            );
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            // listIndex is written by savePlaybackState; 0 is used when nothing was saved.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
        if ((playlist != null) && (audioService != null))
        {
            if (pendingAutoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // A service that is playing, or paused on this same list, is not interrupted, but
                // the pending track is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(pendingAutoPlayTrack);
                pendingAutoPlayTrack = -1;
            }
            else if (playFirstOnConnect)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(0);
            }
            else
                return;
            // Reached from both pending branches, so one request is consumed per refresh.
            playFirstOnConnect = false;
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start, so a preference change takes effect when the activity returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding)
        {
            // Set before bindService so an onStop that arrives before onServiceConnected still
            // unbinds.
            serviceBinding = true;
            Intent svc = new Intent(
                    "net.mivorio.dev260045.app406724.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            svc.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
            bindService(svc, audioServiceConnection, Context.BIND_AUTO_CREATE); // Create the service if it does not already exist
        }
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null)
        {
            // The audio filter covers state, now-playing text, position, track and error
            // broadcasts, matching the actions AudioServiceReceiver checks.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if ((audioReceiver != null))
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if ((ringtoneReceiver != null))
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.Radio187198.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio187198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio187198.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio187198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio187198.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if ((playlistReceiver != null))
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Refreshes the controls right away in case the service is already bound from an earlier
        // start.
        refreshPlaybackUi();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds a template playlist with the path, modes and id, stores it as the manager's last
     * playlist, then asks the manager to expand the four resource arrays and save the result to
     * the JSON file. It shows refresh progress; the answer is the EXPANDED or ERROR broadcast.
     */
    private void refreshPlaylist()
    {
        Intent svc = new Intent(
                "net.mivorio.dev260045.app406724.Radio187198.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio187198_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio187198/radio_playlist_406724_260045_187198";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist list = expander.build();
        // The template is stored before the service is started.
        Radio187198_PlaylistManager.setLastPlaylist(list);
        svc.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", R.array.Radio187198_track_files);
        svc.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio187198_track_titles);
        svc.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio187198_track_descriptions);
        svc.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio187198_track_types);
        svc.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio187198_playlist.json");
        svc.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);
        showRefreshProgress();
    }

    /**
     * Stores the current playlist as the manager's last playlist before starting the SAVE action
     * for the JSON file.
     */
    private void savePlaylist()
    {
        Intent svc = new Intent(
                "net.mivorio.dev260045.app406724.Radio187198.PlaylistManager.action.SAVE",
                null,
                this,
                Radio187198_PlaylistManager.class
        );
        svc.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio187198_playlist.json");
        Radio187198_PlaylistManager.setLastPlaylist(playlist);
        startService(svc);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Scroll position and player state are written on every pause so refreshList can restore
        // them later.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are reconciled on restart: an EXPANDED status is expanded
        // again, and a SAVED one is reloaded if it is younger than 24 hours (86400000 ms).
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio187198_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                refreshPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    private void showRefreshProgress()
    {
        // Without the menu item, the request is only recorded for onCreateOptionsMenu to replay;
        // with the item, the flag becomes false and the action view is expanded.
        refreshProgressOn = refreshMenuItem == null;
        if (refreshMenuItem != null)
            MenuItemCompat.expandActionView(refreshMenuItem);
    }

    private void hideRefreshProgress()
    {
        // Collapses the refresh action view if it exists and always clears the recorded request.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshProgressOn = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        // The item is saved only while a fetch is in flight; onCreate treats its presence as an
        // interrupted fetch.
        if (trackInfoItem != null)
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only when the track-info dialog is
        // showing.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ((scrollView != null))
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshProgressOn);
        state.putBoolean("NeedRefreshAction", refreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), as listIndex for
     * refreshList, along with the playlist's player state name and current index. It writes to the
     * activity's own preferences, not the file behind getPrefs.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1)
                firstVisiblePosition = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets the playlist's current index and takes the item from the adapter. If the item and the
     * service both exist, it hands the playlist to the service and starts its play action with
     * TRACK_INDEX. An unbound service is bound with the same intent; otherwise the controls are
     * refreshed. Without an adapter item or a service nothing is sent.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((item != null))
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent svc = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                svc.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", trackIndex);
                startService(svc);
                // Clearing the cached title view makes refreshPlaybackUi look it up and refill the
                // title for the new track.
                titleText = null;
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(svc, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    refreshPlaybackUi();
            }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id picks the action and the item id carries the row position, which
     * onContextItemSelected reads back. Group 6 is track info and 4 is share; groups 1 to 3 are
     * the sound types, and the ringtone entry also needs phone hardware.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if ((item != null))
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasPhoneHardware())
                menu.add(
                        1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone
                );
            if (notificationEnabled)
                menu.add(
                        2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound
                );
            if (alarmEnabled)
                menu.add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound
                );
            if (shareEnabled)
                menu.add(
                        4,
                        position,
                        0,
                        R.string.audio_context_menu_share
                );
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set when the menu was built; -1 is passed to the base
        // class.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId)
        {
        case 1:
            // For each sound group the write-settings grant is checked first and the storage
            // permission second, with the group id as the request code.
            if (ringtoneEnabled)
                if (canWriteSettings())
                    requestRingtonePermission(1, position);
                else
                    requestWriteSettingsPermission(1, position);
            break;
        case 2:
            if (notificationEnabled)
                if (canWriteSettings())
                    requestRingtonePermission(2, position);
                else
                    requestWriteSettingsPermission(2, position);
            break;
        case 3:
            if (alarmEnabled)
                if (canWriteSettings())
                    requestRingtonePermission(3, position);
                else
                    requestWriteSettingsPermission(3, position);
            break;
        case 4:
            if (shareEnabled)
            {
                Intent shareIntent = null;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        String nowPlaying = buildNowPlayingText(audioItem);
                        // An item that yields no text is shared as listening_to with the app name.
                        if (nowPlaying.length() == 0)
                            nowPlaying = getString(
                                    R.string.listening_to,
                                    AppColors.getAppName(this, accentColor)
                            );
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    }
                    else
                        Toast.makeText(
                                this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
                        )
                                .show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                if (shareIntent != null)
                    startActivity(shareIntent);
            }
            break;
        case 6:
            if (playlist != null)
            {
                AudioItem item2 = playlist.getItem(position);
                if (item2 != null)
                {
                    item2.type.isLiveStream();
                    // The item must be set before showDialog(3), because onPrepareDialog reads it
                    // to start the fetch.
                    trackInfoItem = item2;
                    showDialog(3);
                }
            }
            break;
        case 11:
            if (playlist != null)
            {
                AudioItem item2 = playlist.getItem(position);
                if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream())
                {
                    // Separate request codes from RequestCodes.next() keep the play and load
                    // PendingIntents from being treated as the same intent.
                    int requestCode = RequestCodes.next();
                    Playlist notificationList = playlist;
                    String title = item2.title;
                    // The play intent carries the track index, player type, playlist id, manager
                    // prefix, optional title, and a PendingIntent that reloads the playlist file;
                    // it is wrapped in a PendingIntent for the cache service to use with the
                    // download.
                    Intent autoPlayIntent = new Intent(
                            "net.mivorio.dev260045.app406724.audio.action.PLAY", null, this, AudioService.class
                    );
                    autoPlayIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", position);
                    autoPlayIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                    if (notificationList != null)
                        autoPlayIntent.putExtra(
                                "net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", notificationList.id
                        );
                    autoPlayIntent.putExtra(
                            "net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio187198_PlaylistManager.getActionPrefix()
                    );
                    if ((title != null) && !title.isEmpty())
                        autoPlayIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", title);
                    Intent listIntent = Radio187198_PlaylistManager.createLoadIntent(
                            this, "Radio187198_playlist.json"
                    );
                    autoPlayIntent.putExtra(
                            "net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                    this, RequestCodes.next(), listIntent, 0
                            )
                    );
                    PendingIntent autoPlayPendingIntent = PendingIntent.getService(
                            this,
                            requestCode,
                            autoPlayIntent,
                            0
                    );
                    if (autoPlayPendingIntent != null)
                    {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with the same uri, autoplay flag and PendingIntent starts the service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(
                                    item2.uri,
                                    false,
                                    true,
                                    autoPlayPendingIntent
                            );
                        }
                        else
                        {
                            Intent svc = new Intent(
                                    "net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            svc.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", item2.uri);
                            svc.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
                            svc.putExtra(
                                    "net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT",
                                    autoPlayPendingIntent
                            );
                            startService(svc);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        // After a successful request this breaks out; the toast below runs only
                        // when the PendingIntent could not be created.
                        break;
                    }
                    Toast.makeText(
                            this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG
                    )
                            .show();
                }
            }
            break;
        case 12:
            if (playlist != null)
            {
                AudioItem item2 = playlist.getItem(position);
                if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream())
                {
                    // A plain download without autoplay, either through the bound service or
                    // through a DOWNLOAD intent with AUTOPLAY false.
                    if (audioCacheService != null)
                    {
                        audioCacheService.downloadFile(item2.uri);
                    }
                    else
                    {
                        Intent svc = new Intent(
                                "net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                        );
                        svc.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", item2.uri);
                        svc.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
                        startService(svc);
                    }
                }
            }
            break;
        case 13:
            if ((playlist != null) && (audioCacheService != null))
            {
                AudioItem item2 = playlist.getItem(position);
                if (item2 != null)
                    audioCacheService.cancelDownload(item2.uri);
            }
            break;
        // Both groups play the selected row.
        case 14:
        case 15:
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case 16:
            // Pause is sent only when the row is the current track of the playlist the service
            // holds.
            if ((audioService != null) && (playlist != null))
            {
                boolean usePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (usePlaylist && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent svc = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass()
                    );
                    startService(svc);
                }
            }
            break;
        case 17:
            // Stop follows the same rule as pause: the row must be the service's current track of
            // this playlist.
            if ((audioService != null) && (playlist != null))
            {
                boolean usePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (usePlaylist && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent svc = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()
                    );
                    startService(svc);
                }
            }
            break;
        case 18:
            if ((audioService != null) && (playlist != null))
            {
                boolean usePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean progressReset = false;
                // For the current track the service playback is also reset; for any other row only
                // the cached progress is zeroed, and that needs the cache service. The list is
                // redrawn only when something was reset.
                if (usePlaylist && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPlayback();
                    if (audioCacheService != null)
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                    progressReset = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setItemProgress(playlist.getUri(position), 0);
                    progressReset = true;
                }
                if (progressReset)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        case 19:
            if (playlist != null)
            {
                AudioItem item2 = playlist.getItem(position);
                if (item2 != null)
                {
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent when the service is not bound.
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteFile(item2.uri);
                    }
                    else
                    {
                        Intent svc = new Intent(
                                "net.mivorio.dev260045.app406724.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                        );
                        svc.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", item2.uri);
                        startService(svc);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Every handled group returns true; unknown groups were passed to the base class above.
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio187198_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The base class receives the parent class names from the activity_000_classes resource
        // array.
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is visible the item is always shown as an action with the share icon;
        // otherwise it is removed.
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
            menu.removeItem(R.id.share);
        // The refresh item is kept only when refreshAction is set, and a progress request recorded
        // before the menu existed is replayed now.
        if (refreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressOn)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes false to the base class's three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();
        // Stays null, so mode changes made from the menu show no toast, unlike the indicator
        // buttons.
        String message = null;
        switch (itemId)
        {
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.refresh:
            {
                handled = true;
                savePlaybackState();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.repeat_mode_all:
            // Repeat changes need a playlist; without one, handled stays false and the base class
            // gets the item.
            if (playlist != null)
            {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, message);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, message);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, message);
                handled = true;
            }
            break;
        // Prefers the service's now-playing text, unless it is no_track, plus the uri of a remote
        // current item; otherwise it builds text from the playlist's current item. Empty text
        // falls back to the app name.
        case R.id.share:
            {
                String nowPlaying = "";
                handled = true;
                if ((audioService != null) && audioService.hasTrack())
                {
                    String audioTitle = audioService.getNowPlayingText();
                    if ((audioTitle != null) && (audioTitle.length() > 0)
                            && !audioTitle.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, audioTitle);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                }
                else
                {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(audioItem);
                    }
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(
                            R.string.listening_to,
                            AppColors.getAppName(this, accentColor)
                    );
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
            }
            break;
        // The shuffle cases do not set handled, so after the mode change the base class also
        // receives the item.
        case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, message);
            }
            break;
        case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, message);
            }
            break;
        // Stop is marked handled even when no service is bound.
        case R.id.stop:
            if (audioService != null)
                startService(
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass())
                );
            handled = true;
            break;
        default:
            break;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        return true;
    }

    /**
     * Dialog 2 is the track-info view, kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach it; dialog 3 is an indeterminate progress dialog whose cancel
     * aborts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
        case 2:
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null
            );
            builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(final DialogInterface dialog, final int button)
                            {
                                showingTrackInfo = false;
                            }
                        }
                    ).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(final DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }
                    );
            dialog = builder.create();
            break;
        }
        case 3:
        {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(final DialogInterface dialog)
                        {
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // Removing the managed dialog makes the next showDialog(3) create
                                // it fresh.
                                removeDialog(3);
                            }
                        }
                    }
            );
            dialog = progress;
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * For dialog 2 it fills five sections and hides the heading, line and text of each empty one.
     * For dialog 3 it starts the fetch that fits the item: MetadataTask for a live stream, or
     * empty info when its uri equals lastBadHtml; AssetInfoTask on an asset descriptor;
     * StreamInfoTask on any other uri. The fetches report back through callbacks.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    String title = "";
                    // A missing or empty title shows the track_has_no_title text.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        title = trackInfoTitle;
                    else
                        title = getString(R.string.track_has_no_title);
                    text.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView item = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (item != null)
                    {
                        item.setText(trackInfoArtist);
                        item.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (item != null)
                        item.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                item = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (item != null)
                    {
                        item.setText(trackInfoAlbum);
                        item.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (item != null)
                        item.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                item = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (item != null)
                    {
                        item.setText(trackInfoYear);
                        item.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (item != null)
                        item.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                item = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (item != null)
                    {
                        item.setText(trackInfoShoutcast);
                        item.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (item != null)
                        item.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                item = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (item != null)
                    {
                        item.setText(trackInfoDescription);
                        item.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the saved offset is applied after the dialog has laid out
                            // its content.
                            scrollView.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (item != null)
                        item.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = trackInfoItem;
            if ((item != null))
            {
                if (item.type.isLiveStream())
                {
                    if (differsFromLastHtml(item.uri))
                    {
                        trackInfoItem = item;
                        MetadataTask.ResultListener callback = new ItemCallbackAdapter(this, item);
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                    }
                    else
                        showTrackInfo(item, TrackInfo2.empty());
                }
                else
                {
                    trackInfoItem = item;
                    TrackInfoCallback loadedCallback = new TrackInfoLoadedCallback2(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(loadedCallback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist's folder when one is set. For
                            // example, folder "audio" and url "a.mp3" open "audio/a.mp3".
                            if ((folder != null) && !"".equals(folder))
                                filename = folder + "/" + filename;
                            AssetFileDescriptor descriptor = getAssets().openFd(
                                    filename
                            );
                            assetTask.execute(new AssetFileDescriptor[] { descriptor });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new TrackInfoResetTask(this, item));
                        }
                    }
                    else
                    {
                        StreamInfoTask streamTask = new StreamInfoTask(loadedCallback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                // Without an item to fetch, a failure task is posted to the handler.
                if (handler != null)
                    handler.post(new TrackInfoFailureTask(this));
            }
        }
    }

    /**
     * Codes 1 to 3 map to ringtone, notification and alarm; a granted result calls setRingtone
     * with the stored track. An empty result array means the request was cancelled. The pending
     * fields are cleared afterwards for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
        {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
            break;
        }
        case 2:
        {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
            break;
        }
        case 3:
        {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Both the ringtone-set and error broadcasts are received, but neither branch does
            // anything.
            if ("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the return from the write-settings screen: the pending ringtone request
        // resumes when writing is now allowed, and is dropped otherwise.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1))
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewId = v.getId();
            // Play hands this playlist to the service with its current index, or 0 without a
            // playlist; pause and stop just send the service's actions.
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent svc = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    svc.putExtra(
                            "net.mivorio.dev260045.app406724.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0
                    );
                    svc.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                    startService(svc);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent svc = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(svc);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent svc = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(svc);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service is playing this list, previous goes through the service;
                // otherwise the local playlist's cursor moves back and the list is redrawn.
                if (isPlaybackActive())
                {
                    Intent svc = new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(svc);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.next)
            {
                // Next follows the same split, advancing the local cursor with reason MANUAL when
                // the service is not playing this list.
                if (isPlaybackActive())
                {
                    Intent svc = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(svc);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getPlaylistMode
                // reports, and toasts the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // The repeat mode cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from
                // the local playlist's mode, or OFF without a playlist.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode)
                {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)
                    );
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)
                    );
                    break;
                default:
                    break;
                }
            }
        }
    }
}
