/*
 * Runs one radio playlist screen: it builds or loads the playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, previous and next requests to AudioService as intents while reading its
 * state through the bound service reference. Playback state, position, track text and errors come
 * back as local broadcasts that change the control strip only while the service is playing this
 * same playlist. Loading, saving and expanding run in Radio77513_PlaylistManager, whose result
 * broadcasts swap in the new playlist and reconcile it with the service's list. Track info works
 * as a two-dialog sequence: a progress dialog whose preparation starts a background lookup, then a
 * track info dialog filled from the track fields. Ringtone, notification and alarm requests pass
 * through write-settings and storage permission steps, carrying the chosen item in
 * pendingRequestCode and pendingRingtoneType until the grant arrives.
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
 * Screen for a radio playlist. It binds AudioService for playback and AudioCacheService for
 * downloads, and follows playback through LocalBroadcastManager broadcasts. The playlist is either
 * built directly from resource arrays or loaded and expanded by Radio77513_PlaylistManager.
 */
public class Radio77513 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Last text passed to setTrackTitle. It is kept so onSaveInstanceState can store it as
     * StatusText, and so the Stopped and now-playing handlers can compare it with the no_track
     * string before blanking the title.
     */
    private String statusText;
    /**
     * Service reference set by playerConnection; null until bound and cleared in onDestroy.
     * onServiceDisconnected leaves it in place and clears only serviceBound, so most callers test
     * this reference rather than the flag.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from a successful bindService in onStart until onStop unbinds or the connection drops;
     * onStart skips binding while it is set.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop. CacheSyncTask checks isCancelled between items and again in
     * onPostExecute, so a cancelled run stops early and never redraws the list.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog. onPrepareDialog
     * fills its text views and onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;

    /**
     * With Menu.FIRST equal to 1 these ids are 2 for the track info dialog and 3 for the progress
     * dialog.
     */
    private final static int DIALOG_TRACK_INFO = Menu.FIRST + 1;
    private final static int DIALOG_AUDIO_PROGRESS = Menu.FIRST + 2;

    private static boolean enabled = true;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu starts it once the item is found. Saved and restored as
     * StartProgressWhenActionReady.
     */
    private boolean progressStarted;
    /**
     * Decides whether the refresh action stays in the options menu; onCreateOptionsMenu removes
     * the item when this is false. It is set for expandable playlists and survives recreation as
     * NeedRefreshAction.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog should show filled fields. showTrackInfo sets it before
     * showDialog, the dialog's OK button and cancel clear it, and it is saved as ShowingTrackInfo.
     */
    boolean trackInfoAvailable;
    /**
     * Static, so every instance shares one helper; isParentReachable asks it through isReachable
     * with the "material" key.
     */
    private static MivorioActivity.ActivityHelper reachabilityChecker = new MivorioActivity.ActivityHelper();

    /**
     * List shown by the adapter and handed to the service. It is replaced as a whole when the
     * manager broadcasts a loaded or expanded list, and by the service's own instance when both
     * are the same playlist on connect.
     */
    private Playlist playlist;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays. When true the list goes
     * through the manager for load, save and expand; when false it is built directly in onCreate
     * and never saved.
     */
    private boolean playlistExpandable;
    /**
     * When set and no autoPlayIndex is pending, the next chance to play (service connect or
     * refreshList with a bound service) starts track 0 and clears the flag. onCreate resets it to
     * false.
     */
    private boolean pendingPlaylistLoad;

    private CacheListener playlistHelper;

    /**
     * Item whose track info is being fetched. The track info context action sets it before showing
     * the progress dialog, onPrepareDialog reads it to start the lookup, and a result, a cancel or
     * an asset failure clears it. Saved as GettingTrackInfo.
     */
    AudioItem pendingAudioItem;
    /**
     * Running lookup for pendingAudioItem, kept so the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile, so a write from any thread is visible to later reads. A live stream whose URL
     * equals this value skips the metadata fetch; it survives recreation as LastBad7Html.
     */
    volatile String metadataError;
    /**
     * Scroll offset of the track info dialog. Reset to 0 for each new result, captured from the
     * live view in onSaveInstanceState, and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track info dialog fields. setTrackInfo writes all six; onPrepareDialog hides any section
     * whose value is null or empty. trackComment holds the stream status text and trackUrl holds
     * the item description.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackComment;
    String trackUrl;
    int themeIndex = -1;
    /**
     * Swatch colour last received in onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarColor;

    /**
     * Request code (1 to 3) and playlist index of a sound request waiting on a permission dialog
     * or the settings screen. -1 in both means nothing is pending, and each path that finishes or
     * abandons the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * These codes double as switch keys that choose the RingtoneManager type in
     * setRingtoneWithPermission and onRequestPermissionsResult, so each must stay unique.
     */
    private static final int REQUEST_RW_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_RW_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_RW_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Activity result code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Returns "radio_event"; the lowercase is computed on each call.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Radio77513_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {

        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * File name sent to the manager for load, save and expand, and used for the reload intent
     * attached to download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Radio77513_playlist.json";

    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Track to start once both the playlist and the service are available, taken from the
     * AutoPlayTrack extra on first creation only. -1 means none, and it returns to -1 once
     * consumed.
     */
    private int autoPlayIndex = -1;
    /**
     * Single Toast reused by showToast.
     */
    private Toast toast = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Resumes a sound request only when the user granted write-settings on the settings screen
        // and a request is still pending; on refusal the pending pair is dropped. Every result
        // code is still passed to super.
        if (requestCode == REQUEST_WRITE_SETTINGS) { // Returning from "Modify system settings" screen
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the request first, because the rationale dialog and onRequestPermissionsResult finish
     * the work later and read it back from the fields. With storage already granted it maps the
     * request code to a RingtoneManager type and calls setAsSound at once; ringtoneType here
     * carries the item index, which setAsSound receives as whichIndex. Example: code 2 for item 5
     * calls setAsSound(5, TYPE_NOTIFICATION).
     */
    private void setRingtoneWithPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission to write to external storage
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale path asks for confirmation first. OK requests the permission with
                // the stored code, while Cancel or dismissing drops the pending pair so a later
                // result cannot act on it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public final void onClick(DialogInterface dialog, int id) {
                                          switch (id) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  ActivityCompat.requestPermissions(Radio77513.this,
                                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                          pendingRequestCode);
                                                  break;
                                              default:
                                                  pendingRequestCode = -1;
                                                  pendingRingtoneType = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public final void onCancel(DialogInterface dialog) {
                                          pendingRequestCode = -1;
                                          pendingRingtoneType = -1;
                                      }
                                  });
            }
            else {
                // No rationale needed, so the request goes out directly and the answer arrives in
                // onRequestPermissionsResult under this requestCode.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        } else { // Use whatever permission we need without asking user
            switch (requestCode) {
                case REQUEST_RW_EXTERNAL_STORAGE_RINGTONE:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_RW_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_RW_EXTERNAL_STORAGE_ALARM:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request finished synchronously, so the pending pair goes back to -1.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // A null view is ignored; everything else is dispatched by view id.
        if (v == null)
            return;

        final int id = v.getId();

        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }

            // Play always pushes this playlist to the service before starting, so pressing play
            // takes playback over from any other list the service held.
            audioService.setPlaylist(playlist);

            // Player type 3 is set on the service and also sent as PLAYER_TYPE; the same value is
            // used at every hand-off to the service in this class.
            audioService.playerType = 3;

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            // Starts from the playlist's current index, or 0 when there is no playlist.
            intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", playlist != null ?
                    playlist.getCurrentIndex() : 0);
            intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
            startService(intent);

            // Analytics
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }

            Intent intent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
            startService(intent);
        }
        else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }

            Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(intent);
        }
        else if (id == R.id.prev) {
            // When the service is playing this list, the service moves to the other track;
            // otherwise only the local current index moves and the list is redrawn, with no
            // playback started.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The mode is read through getPlaylistMode, so the saved preference decides which way
            // the toggle goes even if the list's own field differs.
            Playlist.ShuffleMode mode = getPlaylistMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // A missing playlist or null mode counts as OFF. Each press cycles OFF to ONE_TRACK to
            // ALL_TRACKS and back to OFF.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
            }
        }
    }

    /**
     * Applies the mode to the local list and to whatever list the service holds, even if that is
     * another playlist, then stores the enum name under PLAYLIST_MODE with a synchronous commit. A
     * null or empty message skips the toast, which is how the options menu changes modes silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode,
                                 String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist listToUse = (audioService != null) ?
                audioService.getPlaylist() : null;

        if (listToUse != null) {
            listToUse.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, except the service is told through setRepeatMode and the
     * name is stored under REPEAT_MODE. Loaded and expanded playlists do not read this key back;
     * they take getPlaylistRepeatMode instead.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String message) {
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

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Precedence: the saved PLAYLIST_MODE, then the local list's mode, then the service's, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * True only when the service is bound and holds this same playlist, judged by isSamePlaylist
     * rather than by reference; most broadcast-driven UI updates are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible: pause while this playlist is active in the
     * service, play otherwise, including while the service plays some other list.
     */
    private void updatePlayButtons(boolean playerActive) {
        boolean playing = playerActive && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates one Toast with empty text on first use and then only changes its text, so later
     * messages go through the same instance.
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
     * Constructed with the activity, so posted runnables run on the looper of the thread that
     * builds the activity, the main thread.
     */
    private final Handler handler = new Handler();
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder binder) {
            // The service instance is taken from the binder's serviceRef; serviceBound is set
            // right after so onStop knows to unbind.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // If we were paused on rotation etc. we need to start the blinker again.
            if ((audioService != null) && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinker();
            }

            // Reconciles the two lists: a non-empty service list that is the same playlist
            // replaces the local one so its position and modes survive; a different non-empty list
            // is left playing untouched; an empty or missing one receives this playlist. Auto-play
            // is turned off in both hand-off cases.
            if ((playlist != null) && (audioService != null)) {
                Playlist listInService = audioService.getPlaylist();

                if ((listInService != null) && (listInService.size() != 0)) {
                    if (playlist.isSamePlaylist(listInService)) {
                        // update info without losing position/repeat mode/shuffle mode
                        playlist = listInService;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(listInService);
                        }
                    }
                } else {
                    // Only set playlist if service's is empty
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A pending auto-play index wins over a pending playlist load, and both flags are
                // cleared once a track is started. Example: opened with AutoPlayTrack 4, the first
                // connect plays index 4 and sets autoPlayIndex back to -1.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingPlaylistLoad = false;
                } else if (pendingPlaylistLoad) {
                    playTrack(0);
                    pendingPlaylistLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder binder) {
            // Unlike playerConnection this connection does no UI work; it only records the service
            // and tells it which cache files to use.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;

            // Select appropriate cache
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio77513_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            audioCacheBound = false;
            playlistHelper = null;
        }
    };

    /**
     * Before Android 6.0 there is no runtime write-settings grant, so the result is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Stores the pending pair, then offers to open the system write-settings screen for this
     * package. The return comes to onActivityResult under REQUEST_WRITE_SETTINGS, which resumes
     * the request only if the grant was given.
     */
    private void showWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(
                                        Uri.parse("package:net.mivorio.dev260045.app406724"));
                                startActivityForResult(permissionIntent,
                                        REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE for OK); back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
     * and for ringtones a phone radio. Each failure shows its own toast and stops. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int whichIndex, int ringtoneType) {
        String extStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(whichIndex)) {
                    audioItem = playlist.getItem(whichIndex);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream,
                            soundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // check to make sure we aren't setting ringtone on Wi-Fi-only
                    if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Tell set ringtone service to do its thing.
                    Intent intent = new Intent(Radio77513.this,
                            SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = (telephonyManager == null) ||
                (telephonyManager.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
     * IllegalArgumentException, so callers must pass only those constants.
     */
    private String soundTypeName(int ringtoneType) {
        int id;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    /**
     * serviceStarting marks a bind in flight so onStart and playTrack do not bind twice; onStop
     * clears both flags together.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken first because the receivers registered in onStart use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77513_activity_title);

        // The controls layout is inflated into the stub before any button lookup, since play,
        // pause and stop come from it. With the inflated id set to NO_ID, the inflated root keeps
        // the id given in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Specify which layout you want when inflating
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            // Inflate
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and cached, and all three route to onClick.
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

        // setHasFixedSize lets RecyclerView skip measuring itself again when only the adapter's
        // contents change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet resolved. AppColors.getThemeId supplies the value once, and
        // AppColors.getAppName later uses it for the share text.
        if (themeIndex == -1) {
            themeIndex = AppColors.getThemeId(this);
        }

        // A restored visible dialog or a restored in-flight lookup both count as gettingTrackInfo,
        // which decides the playlist max age below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoAvailable = gettingTrackInfo;
            metadataError = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackComment = savedInstanceState.getString("TrackInfoShoutcast");
            trackUrl = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The control strip's title text is restored right away when it was saved.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on first creation; after recreation the index stays
            // -1 so a rotation does not restart the track.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistLoad = false;

        // When the manager is idle, an expandable list is requested from it and a plain one is
        // built here from the resource arrays and shown at once. When the manager is already busy,
        // this instance only restores the refresh state and waits for its broadcast.
        if (!Radio77513_PlaylistManager.isLoadingOrExpanding(this)) {
            // We need to load it through our PlaylistManager.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio77513_track_types,
                    R.array.Radio77513_track_files);
            if (playlistExpandable) {
                boolean fromModificationCheck = !trackInfoAvailable && !gettingTrackInfo;
                // Worked case: a fresh start with no dialog gives maxAge 86,400,000 ms, one day;
                // recreating with the track info dialog showing or a lookup pending gives 0. The
                // value goes out as the MAX_AGE_MILLISECS extra.
                final long maxAge = fromModificationCheck ? (24 * 60 * 60 * 1000L) : 0L;
                needRefresh = true;
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable list is built with a fixed path, AUTOMATIC load mode, the saved
                // shuffle mode, repeat OFF and the class name as id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio77513/radio_playlist_406724_260045_77513";
                builder = builder.withResources(this,
                        R.array.Radio77513_track_files,
                        R.array.Radio77513_track_titles,
                        R.array.Radio77513_track_descriptions,
                        R.array.Radio77513_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // On first creation while the manager works, expandability is recomputed and copied
            // into needRefresh through the chained assignment; a recreated instance keeps the
            // values restored from the bundle.
            if (savedInstanceState == null) {
                boolean forceRefresh =
                        playlistExpandable = Playlist.isExpandable(this,
                                R.array.Radio77513_track_types,
                                R.array.Radio77513_track_files);
                needRefresh = forceRefresh;
            }

            // Only a running expansion starts the refresh animation here; a load in progress does
            // not.
            if (Radio77513_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys should affect this audio only
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the control colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * With -1 the control colour is the text colour of the toolbar theme, when that theme
     * attribute resolves; a value of 0 from the lookup leaves currentColor as it was. Any other
     * argument is used as is. The colour tints play, pause and stop and colours the title and time
     * text.
     */
    private void applyToolbarColor(int toolbarColor) {
        int theme;

        if (toolbarColor == -1) {
            theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                currentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            currentColor = toolbarColor;
        }

        toolbarTextColor = currentColor;

        theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), currentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(currentColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(currentColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Both colours start at a fixed default until applyToolbarColor runs.
     */
    private int currentColor = -536870913;
    private int toolbarTextColor = -536870913;
    private int rotation = -1;

    /**
     * Visibility to apply on the next blink step.
     */
    private boolean blinkVisible = false;

    /**
     * Each run flips the time text between visible and invisible; stopBlinker makes it visible
     * again. Nothing happens until timeCurrentView has been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                int visibility;

                if (blinkVisible) {
                    visibility = View.VISIBLE;
                }
                else {
                    visibility = View.INVISIBLE;
                }

                timeCurrentView.setVisibility(visibility);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service position once and, while the service reports playing, posts itself again
     * after 1000 ms, so the loop ends by itself when playback stops. A position of -1 is shown as
     * 0:00. Without a seek bar only the time text is updated.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Track is still playing, so update the progress
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Track is still playing, so update the progress
                        timeCurrentView.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks up the time view on first use; a layout without it makes this a no-op.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Acts only while the service plays this playlist. The title is fetched from the service only
     * when trackTitleView is null, which onStop and playTrack force so a restart or new track
     * refreshes it; the position loop is started only while playing.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String timeText = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setTimeText(timeText);

                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(positionUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            boolean playing = audioService.isPlaying();
            updatePlayButtons(playing);
        }
    }

    /**
     * Full visibility is restored because the blinker may have stopped on an invisible step.
     */
    private void stopBlinker() {
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * The track info dialog keeps its inflated view in trackInfoView. Closing it with OK or by
     * cancelling clears trackInfoAvailable, so it is not shown filled again after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                return builder.setTitle(R.string.track_info_dialog_title)
                              .setView(trackInfoView)
                              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                  @Override
                                  public final void onClick(DialogInterface dialog, int id) {
                                      trackInfoAvailable = false;
                                  }
                              })
                              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                  @Override
                                  public final void onCancel(DialogInterface dialog) {
                                      trackInfoAvailable = false;
                                  }
                              })
                              .create();
            // Indeterminate progress dialog shown while a lookup runs. Cancelling it cancels the
            // task, clears the pending item and removes the dialog so the next request creates a
            // fresh one.
            case DIALOG_AUDIO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no pending task the cancel leaves all state untouched.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_AUDIO_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The group id selects the action and the item id is the playlist index (see
     * onCreateItemContextMenu). Groups 1 to 3 first check the WRITE_SETTINGS grant and then go through
     * the storage-permission path.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no playlist index and goes straight to super.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // As initialised, ringtoneAllowed, notificationAllowed and alarmAllowed are false
                // and nothing in this class sets them, so groups 1 to 3 reach the final return
                // true with no action.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_RW_EXTERNAL_STORAGE_RINGTONE, itemId);
                    }
                    else {
                        showWriteSettingsPermission(REQUEST_RW_EXTERNAL_STORAGE_RINGTONE, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_RW_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                    }
                    else {
                        showWriteSettingsPermission(REQUEST_RW_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_RW_EXTERNAL_STORAGE_ALARM, itemId);
                    }
                    else {
                        showWriteSettingsPermission(REQUEST_RW_EXTERNAL_STORAGE_ALARM, itemId);
                    }
                }
                break;
            case 4:
                // The share text comes from describeItem; an empty result falls back to the
                // listening_to string with the app name for themeIndex. A missing playlist or item
                // shows a toast and sends nothing.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppColors.getAppName(this, themeIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Track info only records the item and shows the progress dialog; the lookup itself
            // starts in onPrepareDialog for DIALOG_AUDIO_PROGRESS.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingAudioItem = audioItem;
                        showDialog(DIALOG_AUDIO_PROGRESS);
                    }
                }
                break;
            }

            // Download then play, only for downloadable, non-live items. The play intent is
            // wrapped in a PendingIntent that the cache service is given for autoplay after the
            // download, and it carries a second PendingIntent that reloads the playlist file.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate codes from RequestCodes.next keep the play and reload
                        // PendingIntents from matching each other or earlier ones.
                        int requestCode = RequestCodes.next();

                        Playlist listToUse = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY",
                                null,
                                this, AudioService.class);
                        intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", itemId);
                        intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                        if (listToUse != null) {
                            intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID",
                                    listToUse.id);
                        }
                        intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77513_PlaylistManager.getActionPrefix());

                        // set title, so notification shows correct track name
                        if ((title != null) && (!title.isEmpty())) {
                            intent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", title);
                        }

                        Intent playlistLoadIntent = Radio77513_PlaylistManager.createLoadIntent(
                                this,
                                PLAYLIST_FILENAME);
                        intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        playlistLoadIntent,
                                        0));

                        PendingIntent playIntent = PendingIntent.getService(
                                this, requestCode, intent, 0);

                        // Uses the bound cache service when available; otherwise the same request
                        // goes out as a DOWNLOAD intent with AUTOPLAY true and the play
                        // PendingIntent attached.
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(downloadIntent);
                            }
                        }
                        else {
                            // A null PendingIntent means nothing can be scheduled, so the user is
                            // told and the event is still consumed.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Analytics
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Download only: the same bound-or-intent choice as above but with AUTOPLAY false and
            // no play intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }

                        Intent intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI",
                                audioItem.uri);
                        intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the event reaches the final
            // return true with no effect.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId); // Play Now

                // Analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when the item is the current track of this same playlist
            // in the service; for any other item nothing happens and true is still returned.
            case 16:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // Start over from the beginning: for the current track of this list the player is
            // reset and its stored progress zeroed; for another item only the stored progress is
            // zeroed, which needs the cache service. The list is redrawn only when something
            // changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean handled = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete goes to the bound cache service, or else out as a DELETE intent; either
                // way the event is consumed.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                            return true;
                        }

                        Intent intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                        startService(intent);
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
     * Switches read when the item context menu is built and when its choices arrive. With these
     * starting values the menu offers only track info and share, and shareVisible keeps share as
     * an always-shown action in the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Every entry's item id is the playlist index and its group id selects the action in
     * onContextItemSelected. An invalid index gets no entries at all; a null item gets the generic
     * header and no track info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int which) {
        if ((playlist != null) && playlist.isValidIndex(which)) {
            AudioItem audioItem = playlist.getItem(which);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, which, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // NOTE: Must have telephony service
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, which, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, which, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, which, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, which, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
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
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    /**
     * A swatch of -1 leaves the controls background alone; the toolbar colour is passed on, where
     * -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;

            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(toolbarColor);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAYS = 24 * 60 * 60 * 1000L;

    /**
     * Only expandable lists are rechecked on return. A status of EXPANDED starts a new expansion,
     * SAVED reloads with a one-day max age, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio77513_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // playlist modification check
                loadPlaylist(DAYS);
            }
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME with the given max age; its result broadcasts are
     * handled in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77513.PlaylistManager.action.LOAD", null,
                Radio77513.this, Radio77513_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // May have changed on settings page, so make sure to use current value
        playMode = PodcastPreferences.getPlayerType(Radio77513.this);

        // Bind to the playback service
        if ((!serviceBound) && (!serviceStarting)) {
            serviceStarting = true;

            Intent serviceIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.START", null,
                    this, AudioService.class);
            // The bind intent carries the START action and player type 3.
            serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            // The flag takes bindService's return value, so a failed bind is tried again at the
            // next onStart.
            audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev260045.app406724.Radio77513.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "net.mivorio.dev260045.app406724.Radio77513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "net.mivorio.dev260045.app406724.Radio77513.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "net.mivorio.dev260045.app406724.Radio77513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.Radio77513.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls at once in case the service is already bound; otherwise
        // onServiceConnected does it.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * cache sync, unbinds both services, unregisters all three receivers and drops cached views so
     * the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio77513_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens after a completed or still pending connection, and serviceStarting is
        // reset in the same place.
        if (serviceBound || serviceStarting) {
            // Detach our existing connection.
            unbindService(playerConnection);

            serviceBound = false;
            serviceStarting = false;
        }
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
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

        // With trackTitleView null, the next updatePlaybackUi fetches the title from the service
        // again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position is stored on every pause so refreshList can restore it.
        saveListPosition();

        configChanging = false;
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled before the activity goes away, and the item and service
        // references are dropped with it.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), in the activity's
     * own preferences, together with the list's player state name and current index; refreshList
     * reads listIndex back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Clears the pending lookup at once, then posts the UI work to the handler so it runs on the
     * handler's thread whatever thread delivered the result. trackInfoAvailable must be true
     * before showDialog, because onPrepareDialog fills the fields only then.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingAudioItem = null;
        final Handler localHandler = handler;
        if (localHandler != null) {
            localHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_AUDIO_PROGRESS);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoAvailable = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // Called by the track-info helpers Radio77513StreamInfoListener, Radio77513TrackInfoCallback and Radio77513BlankInfoRunnable
    static void onTrackInfoReady(Radio77513 r, AudioItem item, TrackInfo2 info) {
        r.showTrackInfo(item, info);
    }

    static void clearPendingTrack(Radio77513 r) {
        r.pendingTask = null;
        r.pendingAudioItem = null;
    }

    static void resetTrackInfoScroll(Radio77513 r) {
        r.trackInfoScrollY = 0;
    }

    /**
     * Invalidating makes the options menu be rebuilt before it is next shown.
     */
    static void refreshOptionsMenu(Radio77513 r) {
        r.supportInvalidateOptionsMenu();
    }

    /**
     * For a real metadata result the title becomes the item title, a blank line and the song
     * title, and trackComment gets five lines for status, listeners, peak, max and bitrate joined
     * by the platform line separator with none at the end. TrackInfo2.empty() is compared by
     * identity and, like null, gives only the item title and an empty comment. Example: "Station"
     * and song "Tune" give "Station\n\nTune" on a \n platform.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastInfo;

        if ((info != null) && (info != TrackInfo2.empty())) {
            String newline = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackTitle = item.title + newline + newline + info.getSongTitle();
            }
            else {
                trackTitle = item.title;
            }

            // Any non-zero online value counts as online.
            int onlineId = info.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline;
            shoutcastInfo = getString(onlineId) + newline;

            shoutcastInfo += getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) + newline;

            shoutcastInfo += getString(R.string.metadata_peak_listeners,
                    info.peakListeners) + newline;

            shoutcastInfo += getString(R.string.metadata_max_listeners,
                    info.maxListeners) + newline;

            shoutcastInfo += getString(R.string.metadata_bitrate,
                    info.bitrate);
        }
        else {
            trackTitle = item.title;
            shoutcastInfo = "";
        }

        trackComment = shoutcastInfo;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";

        trackUrl = item.description;
    }

    /**
     * True only with the cache service bound, a non-empty name and an existing file at the path
     * the service maps that name to.
     */
    private boolean cachedFileExists(String name) {
        return (audioCacheService != null) && (name != null) && (name.length() > 0)
                && new File(audioCacheService.getPath(name)).exists();
    }

    /**
     * Builds the share text. With title "Song", album "LP", no artist, year "1999" and a remote
     * URL u, the result is "Song (LP, 1999) u" formatted into the listening_to string. Without a
     * title only the URL is used; with neither, the result is "".
     */
    private String describeItem(AudioItem audioItem) {
        String trackName = "";
        if (audioItem != null) {
            String itemName = audioItem.title;
            if ((itemName != null) && (itemName.length() > 0)) {
                boolean hasAlbum = (audioItem.album != null) && (audioItem.album.length() > 0);
                boolean hasArtist = (audioItem.artist != null) && (audioItem.artist.length() > 0);
                boolean hasYear = (audioItem.year != null) && (audioItem.year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    itemName += " (";
                    if (hasAlbum) {
                        itemName += audioItem.album;
                        if (hasArtist) {
                            itemName += ", " + audioItem.artist;
                            if (hasYear) {
                                itemName += ", " + audioItem.year;
                            }
                        } else if (hasYear) {
                            itemName += ", " + audioItem.year;
                        }
                    } else if (hasArtist) {
                        itemName += audioItem.artist;
                        if (hasYear) {
                            itemName += ", " + audioItem.year;
                        }
                    } else if (hasYear) {
                        itemName += audioItem.year;
                    }

                    itemName += ")";
                }

                if (audioItem.isRemote()) {
                    if (itemName.length() > 0) {
                        itemName += " ";
                    }

                    itemName += audioItem.uri;
                }

                trackName = itemName;
            } else {
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackName = audioItem.uri;
                }
            }
        }

        String message = trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
        return message;
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls to the saved
     * listIndex. With the service bound it consumes a pending auto-play index or playlist load;
     * without it those stay set for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return; // not ready yet
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio77513));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayIndex >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on a different
                // playlist. Example: paused on this same list keeps the pause and just sets
                // autoPlayIndex back to -1.
                boolean shouldPlay =
                        audioService.isStopped() || (audioService.isPaused() && !sameList);

                if (shouldPlay) {
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;
            }
            else if (pendingPlaylistLoad) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldPlay =
                        audioService.isStopped() || (audioService.isPaused() && !sameList);

                if (shouldPlay) {
                    playTrack(0);
                }
            }
            else {
                // Nothing is pending, so pendingPlaylistLoad is left as it is.
                return;
            }

            pendingPlaylistLoad = false;
        }
    }

    /**
     * Hands a freshly loaded list to the service. A service playing some other playlist (not
     * isSamePlaylist) is left alone. When the service's list matches the current playlist, the
     * new list keeps its own index. Otherwise the service's current track is looked up in the new
     * list and selected. The service's player state is copied onto the new list before the swap.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the playlist field before calling, so the matches test compares the
        // service's list against newPlaylist itself.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist listInService = audioService.getPlaylist();
            if (listInService != null) {
                Playlist.prepare();
                if (!listInService.matches((Object) playlist)) {
                    if (!listInService.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new list
                    int index = listInService.getCurrentIndex();
                    // The service's own index is kept while it still points at the item the
                    // service is playing; otherwise the current item is searched in the new list
                    // by item, then by URI. Example: index 3 holding another item while the
                    // playing item sits at 5 in the new list selects 5.
                    if ((index == -1) || !AudioItem.areSame(listInService.getItem(index),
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
                    // An index of -1 or beyond the new list leaves the new list's own index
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
     * Moves the local current index first, so the playlist handed to the service already points at
     * the track. Nothing plays when the adapter has no item at that index or the service is not
     * bound, although the local index has moved. If the connection was lost, the play intent is
     * also used to bind again.
     */
    private void playTrack(int whichIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(whichIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(whichIndex) : null;

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", whichIndex);
            startService(intent);

            // Forces the next playback update to fetch the new track's title.
            trackTitleView = null;

            if (!serviceBound) {
                serviceStarting = true;

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Save that we are changing configuration
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Brings the cache records of every item in the host's playlist in line with the cache
     * settings and the player state. It runs on a worker thread and reads the host's fields
     * directly, so host must be set before execute. It returns whether any record changed, and
     * onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio77513 host;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;

            Playlist localPlaylist = host.playlist;

            if ((localPlaylist != null) && (host.audioCacheService != null)) {

                boolean autoRefetch = CacheSettings.isCacheEnabled();
                boolean continueDownloads = CacheSettings.isAutoDownloadEnabled();

                if (host.audioService != null) {
                    boolean sameList = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    // When the service plays another list the comparison item is
                    // AudioItem.empty(), and the player status block further down is skipped
                    // because sameList is false.
                    AudioItem currentAudioItem = sameList ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = host.playlist.size();

                    for (int i = 0; (i < itemCount) && (!isCancelled()); ++i) {
                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean currentlyPlaying = audioItem.isSameAs(currentAudioItem);

                            if (host.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(uri);
                                // A pinned item stays pinned only when caching is enabled and its
                                // file still exists; otherwise the pin is cleared. An unpinned
                                // DOWNLOADED item is pinned under the same test or else reset to
                                // NONE.
                                if (cacheItem.pinned) {
                                    if (!(autoRefetch && host.cachedFileExists(cacheItem.path))) {
                                        host.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoRefetch && host.cachedFileExists(cacheItem.path)) {
                                        host.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued items resume downloading when auto download is on; a
                                // PLAYING or STREAMING record that is not the service's current
                                // item of this list is set to STOPPED.
                                if (continueDownloads && (status == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        host.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING))
                                        && (!sameList || !currentlyPlaying)) {
                                    host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current item's status follows the service even when it is not
                            // downloaded: STREAMING or PLAYING while playing, PAUSED while paused,
                            // and unchanged in any other state.
                            if (sameList && currentlyPlaying) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the pin pass runs; play states are left alone.
                    int itemCount = host.playlist.size();

                    for (int i = 0; (i < itemCount) && (!isCancelled()); ++i) {
                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (host.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // continue skips the modified flag for items already in the
                                    // right state.
                                    if (autoRefetch && host.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    host.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoRefetch && host.cachedFileExists(cacheItem.path)) {
                                        host.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object o) {

            Boolean modified = (Boolean) o;
            // A cancelled run, or one with no changes, leaves the list as it is.
            if ((!isCancelled()) && modified && (host.recyclerView != null)) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Negative indices are ignored; any other tapped row is played.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        // Analytics
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The text is stored even when the view is missing, so it can still be saved and compared.
     */
    private void setTrackTitle(String status) {
        this.statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Shared file holding the shuffle and repeat names, separate from the activity-private
     * preferences that hold listIndex.
     */
    private SharedPreferences getPrefs() {

        return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist; the intent carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77513.PlaylistManager.action.SAVE", null,
                Radio77513.this, Radio77513_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio77513_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * If the menu item does not exist yet, progressStarted records the request so
     * onCreateOptionsMenu can start the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }

        progressStarted = (refreshMenuItem == null);
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressStarted = false;
    }

    /**
     * The manager gets a seed playlist built without the resource arrays, with path, load mode,
     * saved shuffle mode, repeat OFF and id, plus the resource ids of the four track arrays. It is
     * asked to save after expanding, so the EXPANDED handler does not save again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77513.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio77513_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio77513/radio_playlist_406724_260045_77513";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio77513_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77513_track_files);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77513_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77513_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77513_track_types);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Handles the manager's results. A loaded or expanded list becomes the local playlist with
     * repeat OFF and the saved shuffle mode, is reconciled with the service and shown.
     * PLAYLIST_NOT_LOADED starts an expansion, and PLAYLIST_SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app406724.Radio77513.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: the service takes the new list outright when it has
                // none or holds the same playlist as the old local one.
                boolean replaceCurrent =
                        (audioService != null) && ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio77513_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();

                    // A freshly loaded list is saved straight back through the manager.
                    savePlaylist();

                    if (replaceCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // If we were paused on rotation etc. we need to start the blinker again.
                    if ((audioService != null) && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinker();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app406724.Radio77513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app406724.Radio77513.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean replaceCurrent =
                        (audioService != null) && ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio77513_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();

                    if (replaceCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops whether or not a list was available.
                stopRefreshAnimation();
            }
            else if (!"net.mivorio.dev260045.app406724.Radio77513.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "net.mivorio.dev260045.app406724.Radio77513.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING needs UI
                // work, which is stopping the refresh animation.
                final String status = intent.getStringExtra(
                        "net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus errorType = PlaylistStatus.valueOf(status);

                    switch (errorType) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Callers pass a stream URL. Returns false for null or for a value equal to metadataError, which
     * keeps onPrepareDialog from starting a new metadata fetch.
     */
    private boolean hasNewHtml(String html) {
        return (html != null) && (!html.equals(metadataError));
    }

    /**
     * finished marks items handled here. Anything else, including the shuffle items, which change
     * the mode but leave it false, is passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean finished = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // goto_current_track always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                finished = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item is passed to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    finished = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    finished = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    finished = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                finished = true;
                break;
            }
            // Refresh saves the scroll position first, since the expanded list is shown through
            // refreshList, which scrolls back to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                // Analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                finished = true;
                break;
            case R.id.share: {
                String message = "";
                // Prefers the service's now-playing text unless it is empty or the no_track
                // string, adding the item's URI for remote items; without a service track it
                // describes the local current item. Example: text "Tune" with remote URI u gives
                // listening_to("Tune") followed by " " and u.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) &&
                            (!trackName.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, trackName);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = describeItem(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppColors.getAppName(this, themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                finished = true;
                break;
            }
        }

        if (!finished) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Always OFF, so loaded and expanded playlists start without repeat whatever REPEAT_MODE
     * holds.
     */
    private static Playlist.RepeatMode getPlaylistRepeatMode() {

        return Playlist.RepeatMode.OFF;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The refresh item is kept only when needRefresh is set; once found, an animation requested
     * earlier through progressStarted is started. Otherwise refreshMenuItem is nulled so the
     * animation calls do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Codes 1 to 3 finish a sound request for the stored item only when the first grant result is
     * PERMISSION_GRANTED; an empty result counts as refusal. The pending pair is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RW_EXTERNAL_STORAGE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_RW_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_RW_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Every service broadcast is ignored unless the service is playing this playlist, so playback
     * of another list does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action)) {
                // STATE must name an AudioService.PlayerState constant; valueOf throws for any
                // other value.
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);

                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and pause button with the time reset; Stopped
                    // resets the bar and blanks a real title; Playing refreshes the strip; Paused
                    // shows play and starts blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();

                        updatePlayButtons(false);

                        stopBlinker();

                        if ((statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();

                        updatePlayButtons(true);
                        stopBlinker();
                        break;
                    case Paused:
                        updatePlayButtons(false);

                        startBlinker();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each shows the current state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar moves only if an earlier lookup found it; the time text is always
                // updated.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int time = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(time);
                    setTimeText(timeText);
                }
            }
            else if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; while stopped, a real title is blanked rather than
                // replaced.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                         (audioService.getState() == AudioService.PlayerState.Stopped)) {
                    // Don't display "State" text with track name when stopped.
                    if ((statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if (!"net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED needs no handling here; ERROR shows its message in the title when
                // one is present.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Keys here must match the reads in onCreate. The dialog scroll offset is taken from the live
     * view only while the dialog is showing; otherwise the key is absent and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        outState.putString("LastBad7Html", metadataError);

        outState.putBoolean("ShowingTrackInfo", trackInfoAvailable);

        if (trackInfoAvailable && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackComment);
        outState.putString("TrackInfoDescription", trackUrl);

        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Runs on each showDialog. For the track info dialog it fills each section from the track
     * fields and hides the heading, divider and text of any empty one. For the progress dialog it
     * starts the lookup for pendingAudioItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless trackInfoAvailable is set, so a dialog restored after
                // being closed stays blank.
                if (trackInfoAvailable) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            String title = trackTitle;
                            // A null or empty title shows the track_has_no_title string instead.
                            if ((title == null) || (title.length() == 0)) {
                                title = getString(R.string.track_has_no_title);
                            }
                            titleView.setText(title);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackArtist != null) && (trackArtist.length() > 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistDivider != null) {
                                artistDivider.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistDivider != null) {
                                artistDivider.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumDivider = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumDivider != null) {
                                albumDivider.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumDivider != null) {
                                albumDivider.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearDivider = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackYear != null) && (trackYear.length() > 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearDivider != null) {
                                yearDivider.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearDivider != null) {
                                yearDivider.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackComment != null) && (trackComment.length() > 0)) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastDivider != null) {
                                shoutcastDivider.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackComment);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastDivider != null) {
                                shoutcastDivider.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackUrl != null) && (trackUrl.length() > 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionDivider != null) {
                                descriptionDivider.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackUrl);
                                descriptionView.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the new text is laid out,
                                // and it is restored only when a description is shown.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionDivider != null) {
                                descriptionDivider.setVisibility(View.GONE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_AUDIO_PROGRESS:
                final AudioItem item = pendingAudioItem;
                if (item != null) {
                    // Live streams go to MetadataTask with the stream listener; other items use
                    // the TrackInfoCallback with AssetInfoTask for assets and StreamInfoTask for
                    // everything else.
                    if (item.type.isLiveStream()) {
                        // A live stream whose URL equals metadataError skips the fetch and shows
                        // only the title and description.
                        if (hasNewHtml(item.uri)) {
                            pendingAudioItem = item;

                            MetadataTask.ResultListener listener = new Radio77513StreamInfoListener(this, item);

                            MetadataTask metadataTask = new MetadataTask(listener);
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                            break;
                        }

                        showTrackInfo(item, TrackInfo2.empty());
                        break;
                    }

                    pendingAudioItem = item;

                    TrackInfoCallback listener = new Radio77513TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);

                        pendingTask = assetInfoTask;

                        try {
                            // Assets are read from under the playlist folder when it is set. With
                            // folder "Radio77513" and url "a.mp3" the file "Radio77513/a.mp3" is
                            // opened. With a null or empty folder the url is opened as it is.
                            String assetPath = item.uri;
                            String assetLocation = playlist != null ? playlist.folder : null;
                            if ((assetLocation != null) && (!"".equals(assetLocation))) {
                                assetPath = assetLocation + "/" + assetPath;
                            }

                            // If opening the asset throws IOException, the pending lookup is
                            // cleared and the blank info runnable is posted instead.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingAudioItem = null;

                            if (handler != null) {
                                handler.post(new Radio77513BlankInfoRunnable(this, item));
                            }
                        }
                        break;
                    }

                    // Items that are neither live nor assets are read from their URI by
                    // StreamInfoTask.
                    StreamInfoTask streamInfoTask = new StreamInfoTask(listener);

                    pendingTask = streamInfoTask;

                    streamInfoTask.execute(new String[]{item.uri});
                }
                else if (handler != null) {
                    handler.post(new Radio77513ErrorToastRunnable(this));
                }
                break;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
