/*
 * Runs a radio-style list screen that shows a playlist in a RecyclerView, binds to AudioService
 * for playback and to AudioCacheService for downloads, and mirrors the player in a control bar
 * with play, pause, stop and a time label. The playlist is built directly from resource arrays in
 * onCreate, or it is loaded and expanded by Radio254400_PlaylistManager, which passes the result
 * back through a static shared slot and a local broadcast that PlaylistManagerReceiver handles.
 * The service bindings and the three local receivers are set up in onStart and released in onStop.
 * Until the connection callbacks run, audioService and audioCacheService stay null, and most paths
 * check for that before use. Context-menu actions either go through a permission chain that ends
 * in a SetRingtoneService request, or start a track-info task whose result appears through dialog
 * ids 3 (progress) and 2 (details).
 */
package net.mivorio.dev260045.app406724;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio254400 extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Created once in the static initializer and shared by every instance. In the shown code it is
     * read only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper;
    private static boolean initialized;
    /**
     * -1 means the id has not been resolved yet. onCreate fills it from AppColors.getThemeId, and
     * both share fallbacks pass it to AppColors.getAppName.
     */
    int genreIconResId = -1;
    /**
     * Action code waiting on a permission (1 ringtone, 2 notification, 3 alarm), or -1 when
     * nothing is pending. It is paired with pendingPermissionItem, the playlist index of the
     * chosen track. The two fields are set together and reset to -1 together when the flow
     * finishes or is abandoned.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * Holds the last text passed to setTrackTitle. It is kept even when no title view exists, so
     * it survives recreation through the bundle and can be compared with the no_track string when
     * playback stops.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Tint for the control icons and for the title and time text. applyToolbarColors replaces it
     * with a colour from the toolbar theme or from the swatch.
     */
    private int itemColor = -536870913;
    private int textColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBinding turns true as soon as bindService is issued, and serviceBound turns true only
     * in onServiceConnected. onStop unbinds when either is set, so a bind that is still in flight
     * is also released, and onStart checks both so it does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Connection to AudioService. Once connected, it hands the activity's playlist to the service
     * or adopts the service's copy, then plays any auto-play request that was held back because
     * the service was not yet bound.
     */
    private ServiceConnection playlistConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder's serviceRef can give back null, so audioService may still be null after
            // this line; each step below checks it again.
            Radio254400.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio254400.this.serviceBound = true;
            // Refreshes the time label and the buttons at once. updatePlaybackUi does nothing
            // unless the service already holds a playlist the same as this one.
            Radio254400.this.updatePlaybackUi();
            // A service that reconnects while paused on this playlist makes the time label blink,
            // just as a Paused broadcast would.
            if (Radio254400.this.audioService != null && Radio254400.this.isPlaylistPlaying() && Radio254400.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Radio254400.this.startBlinking();
            }
            if (Radio254400.this.playlist != null && Radio254400.this.audioService != null) {
                Playlist playlist = Radio254400.this.audioService.getPlaylist();
                // When the service has no playlist, or an empty one, it receives the activity's
                // playlist with auto-play off. When it already holds the same playlist, the
                // activity takes the service's instance instead, so the current index and player
                // state come from the service and the adapter shows that instance.
                if (playlist == null || playlist.size() == 0) {
                    Radio254400.this.audioService.setPlaylist(Radio254400.this.playlist);
                    Radio254400.this.audioService.playerType = 3;
                    Radio254400.this.audioService.setAutoPlay(false);
                } else if (Radio254400.this.playlist.isSamePlaylist(playlist)) {
                    Radio254400.this.playlist = playlist;
                    Radio254400.this.audioService.playerType = 3;
                    Radio254400.this.audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio254400.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
                // An explicit track from the launching intent wins over the generic
                // autoPlayPending flag. Both are cleared after use so the request plays only once
                // per launch, even if the service reconnects later.
                if (Radio254400.this.autoPlayTrack >= 0) {
                    Radio254400.this.playTrack(Radio254400.this.autoPlayTrack);
                    Radio254400.this.autoPlayTrack = -1;
                    Radio254400.this.autoPlayPending = false;
                } else if (Radio254400.this.autoPlayPending) {
                    Radio254400.this.playTrack(0);
                    Radio254400.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio254400.this.serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Connection to AudioCacheService. On connect it selects the cache file first and then asks to
     * load the activity's own cache file. That order is kept so the load goes to the selected
     * cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio254400.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio254400.this.cacheBound = true;
            Radio254400.this.audioCacheService.selectCache("audio_cache.dat");
            Radio254400.this.audioCacheService.requestLoad("Radio254400_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio254400.this.cacheBound = false;
            // The loader depends on the cache service, so it is dropped when the service goes
            // away.
            Radio254400.this.trackInfoLoader = null;
        }
    };
    private CacheSyncTask cacheTask;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean timeBlinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Toggles the time label each tick between View.VISIBLE (0) and View.INVISIBLE (4), which
     * gives the paused blink. startBlinking and stopBlinking drive the ticker, and stopBlinking
     * restores VISIBLE, so the label never stays hidden after a stop.
     */
    private Blinker blinkTicker = new Blinker(new Runnable(){

        @Override
        public final void run() {
            if (Radio254400.this.timeCurrentView != null) {
                // When timeBlinkOn is true the label is made visible and the flag flips to false.
                // The next tick hides it again.
                int n = Radio254400.this.timeBlinkOn ? 0 : 4;
                Radio254400.this.timeCurrentView.setVisibility(n);
                Radio254400.this.timeBlinkOn = !Radio254400.this.timeBlinkOn;
            }
        }
    });
    /**
     * Display rotation captured in onCreate. It stays -1 if the default display is unavailable.
     */
    private int displayRotation = -1;
    /**
     * Track index requested through the AutoPlayTrack intent extra, or -1 for none. It is read
     * only on a fresh launch (a null bundle), so recreating the activity does not start playback
     * again.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so it is true only
     * between a configuration-change retain and the next pause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * refreshInProgress records that refresh progress was requested while the refresh menu item
     * did not exist yet. onCreateOptionsMenu then starts the progress once the item is created.
     * refreshNeeded decides whether the refresh item stays in the menu at all.
     */
    private boolean refreshInProgress;
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * These track-info fields back dialog 2. They are all written to the instance-state bundle and
     * restored in onCreate, so an open info dialog keeps its text and scroll position across
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isNewHtml to decide whether a live stream's metadata is fetched again. It is
     * saved and restored under the LastBad7Html key. It is volatile because it is read on the main
     * thread and can be written elsewhere.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    private CacheListener trackInfoLoader;
    /**
     * Once a second, copies the service position into the seek bar and the time label. It reposts
     * itself only while the service reports it is playing, so the loop ends by itself after a
     * pause or stop. A position of -1 means there is no position: the label shows 0:00 and the
     * seek bar is set to -1.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Radio254400.this.audioService != null) {
                if (Radio254400.this.seekBar == null) {
                    Radio254400.this.seekBar = (SeekBar) Radio254400.this.findViewById(R.id.seekbar);
                }
                if (Radio254400.this.seekBar != null) {
                    int n = Radio254400.this.audioService.getPosition();
                    if (n != -1) {
                        Radio254400.this.seekBar.setProgress(n);
                        Radio254400.this.setTimeText(TimeFormatter.format(n));
                    } else {
                        Radio254400.this.seekBar.setProgress(n);
                        Radio254400.this.setTimeText("0:00");
                    }
                    if (Radio254400.this.audioService.isPlaying()) {
                        // The repeat is posted on whichever view exists: the seek bar here, or the
                        // time label in the branch below.
                        Radio254400.this.seekBar.postDelayed(Radio254400.this.progressUpdater, 1000L);
                    }
                } else {
                    int n = Radio254400.this.audioService.getPosition();
                    if (n != -1) {
                        Radio254400.this.setTimeText(TimeFormatter.format(n));
                    } else {
                        Radio254400.this.setTimeText("0:00");
                    }
                    if (Radio254400.this.audioService.isPlaying()) {
                        Radio254400.this.timeCurrentView.postDelayed(Radio254400.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private Playlist playlist;

    static {
        // Runs once per class load, before any instance exists, so isParentReachable always finds
        // a helper.
        activityHelper = new MivorioActivity.ActivityHelper();
        initialized = true;
    }

    /**
     * Builds the share text. Title "Song", artist "A", album "B", year "1999" gives "Song (A, B,
     * 1999)". Album only gives "Song (B)", year only "Song (1999)", and no extra fields gives just
     * "Song". A shareable uri is appended after a space. An item without a title falls back to its
     * uri alone. A non-empty result is wrapped in the listening_to string; a null item gives an
     * empty string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String string2 = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String string3 = audioItem.artist;
                String string4 = audioItem.album;
                String string5 = audioItem.year;
                boolean bl = string3 != null && string3.length() > 0;
                boolean bl2 = string4 != null && string4.length() > 0;
                boolean bl3 = string5 != null && string5.length() > 0;
                if (bl || bl2 || bl3) {
                    String string6 = title + " (";
                    if (bl) {
                        string6 = string6 + string3;
                        if (bl2) {
                            string6 = string6 + ", " + string4;
                        }
                        if (bl3) {
                            string6 = string6 + ", " + string5;
                        }
                    } else if (!bl2) {
                        if (bl3) {
                            string6 = string6 + string5;
                        }
                    } else {
                        string6 = string6 + string4;
                        if (bl3) {
                            string6 = string6 + ", " + string5;
                        }
                    }
                    title = string6 + ")";
                }
                // The uri is appended only for a remote item. A local item titled "Song" with
                // album "B" ends as "Song (B)", while a remote one becomes "Song (B) " followed by
                // its uri.
                string2 = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    string2 = audioItem.uri;
                }
            }
        }
        // A null item, or one with neither title nor uri, leaves string2 empty, and the method
        // returns "" rather than a wrapped empty string. Callers use that empty result to fall
        // back to the app name.
        return string2.length() > 0 ? this.getString(R.string.listening_to, string2) : "";
    }

    /**
     * Second step of the set-as-sound chain. It runs after the write-settings check has passed, or
     * after the write-settings screen returns. Its first argument is the action code (1, 2 or 3)
     * and its second the playlist index. If storage permission is missing it asks for it, through
     * a rationale dialog when Android advises one, and onRequestPermissionsResult finishes the
     * job. Otherwise it calls setAsRingtone at once.
     */
    private void requestStorageAndSetRingtone(int n, int n2) {
        this.pendingPermissionRequest = n;
        this.pendingPermissionItem = n2;
        // A result other than 0 (PackageManager.PERMISSION_GRANTED) means write access to external
        // storage is not yet granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int n) {
                        switch (n) {
                            case -1: {
                                // The pending action code doubles as the permission request code,
                                // so onRequestPermissionsResult can tell ringtone, notification
                                // and alarm apart by requestCode alone. -1 is
                                // DialogInterface.BUTTON_POSITIVE. Any other button drops the
                                // pending request.
                                ActivityCompat.requestPermissions(Radio254400.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio254400.this.pendingPermissionRequest);
                                return;
                            }
                            default: {
                                Radio254400.this.pendingPermissionRequest = -1;
                                Radio254400.this.pendingPermissionItem = -1;
                                return;
                            }
                        }
                    }

                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio254400.this.pendingPermissionRequest = -1;
                        Radio254400.this.pendingPermissionItem = -1;
                    }

                });
            } else {
                // No rationale is needed, so the system prompt is shown straight away, with the
                // action code as request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, n);
            }
            return;
        }
        // Permission is already held. Action codes map to the ringtone type values accepted by
        // getRingtoneTypeName: 1 stays 1, 2 stays 2, and 3 becomes 4. Any other code does nothing,
        // and the pending fields are still cleared below.
        switch (n) {
            default: {
                break;
            }
            case 3: {
                n = 4;
                this.setAsRingtone(n2, n);
                break;
            }
            case 2: {
                n = 2;
                this.setAsRingtone(n2, n);
                break;
            }
            case 1: {
                this.setAsRingtone(n2, 1);
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The argument is the
     * maximum accepted age in milliseconds: onCreate passes 86400000 (24 hours) or 0, and
     * onRestart passes 86400000. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylistFromFile(long l) {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio254400.PlaylistManager.action.LOAD", null, this, Radio254400_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio254400_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        this.startService(intent);
    }

    /**
     * The same click listener serves both OK and Cancel, so each listener must branch on the
     * button value (-1 for OK). The cancel listener covers dismissal by back or outside touch,
     * where no button is reported.
     */
    private void showPermissionDialog(String string2, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(string2).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Called by the info tasks' callbacks once their data is ready. It clears the task state at
     * once, then posts to the handler, so the dialog work runs on the thread that created the
     * activity.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo2) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    // The progress dialog (id 3) is removed before the details dialog (id 2) is
                    // shown, so the two never stack. removeDialog also makes a later showDialog(3)
                    // build a fresh progress dialog.
                    Radio254400.this.removeDialog(3);
                    Radio254400.this.applyTrackInfo(audioItem, trackInfo2);
                    // Fresh info always opens scrolled to the top. Only a restored dialog uses a
                    // saved offset.
                    Radio254400.this.trackInfoScrollY = 0;
                    Radio254400.this.showingTrackInfo = true;
                    Radio254400.this.showDialog(2);
                    Radio254400.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    // Called by the track-info helpers Radio254400TrackInfoCallback and Radio254400BlankInfoRunnable
    void disconnectFromService() {
        // Drops the reference to the running info task and its item, so a later save does not
        // persist a stale GettingTrackInfo item.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
    }

    /**
     * Resets the saved scroll offset, so the next details dialog opens at the top.
     */
    void setTrackInfoImage() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Rebuilds the options menu, which runs onCreateOptionsMenu again and re-evaluates the share
     * and refresh items.
     */
    void showTrackInfo() {
        this.supportInvalidateOptionsMenu();
    }

    /**
     * Fills the dialog fields from stream metadata. TrackInfo2.empty() is compared by identity, so
     * only that shared instance counts as no data. With data, an item titled "Station" and a song
     * "Tune" give the title "Station", a blank line, then "Tune", plus a five-line block of
     * status, listener counts, peak, max and bitrate. Artist, album and year are always cleared,
     * which hides those sections in onPrepareDialog.
     */
    private void applyTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo2) {
        String string3;
        if (trackInfo2 != null && trackInfo2 != TrackInfo2.empty()) {
            String string2 = System.getProperty("line.separator");
            this.trackInfoTitle = trackInfo2.getSongTitle().length() > 0 ? audioItem.title + string2 + string2 + trackInfo2.getSongTitle() : audioItem.title;
            string3 = new StringBuilder()
                    .append(this.getString(trackInfo2.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(string2)
                    .append(this.getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners)).append(string2)
                    .append(this.getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners)).append(string2)
                    .append(this.getString(R.string.metadata_max_listeners, trackInfo2.maxListeners)).append(string2)
                    .append(this.getString(R.string.metadata_bitrate, trackInfo2.bitrate)).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            string3 = "";
        }
        this.trackInfoShoutcast = string3;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Shows pause and hides play (View.GONE is 8) only when the caller reports playing and the
     * service holds this activity's playlist. In every other case play shows and pause is hidden.
     * The buttons are looked up lazily, because they belong to the inflated control stub.
     */
    private void updatePlayPauseButtons(boolean bl) {
        boolean bl2 = bl && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(bl2 ? 8 : 0);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(bl2 ? 0 : 8);
        }
    }

    /**
     * Returns true for any non-null uri that differs from lastBadHtml. A null uri counts as not
     * new, so dialog 3 shows empty info for it instead of starting a fetch.
     */
    private boolean isNewHtml(String string2) {
        boolean bl = string2 != null && !string2.equals(this.lastBadHtml);
        return bl;
    }

    /**
     * Returns false when the cache service is not bound or the name is null or empty. Otherwise it
     * checks that the service's resolved path exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getPath(fileName)).exists();
    }

    /**
     * A single Toast is created lazily and reused, so each new message replaces the text of the
     * same toast. Null or empty messages are ignored.
     */
    private void showToast(String string2) {
        if (string2 != null && string2.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(string2);
                this.toast.show();
            }
        }
    }

    /**
     * First step for a sound action when the app may not write system settings. It opens the
     * system write-settings screen for this package with request code 50. onActivityResult picks
     * up the pending action from there and continues into requestStorageAndSetRingtone.
     */
    private void requestWriteSettingsAndSetRingtone(int n, int n2) {
        this.pendingPermissionRequest = n;
        this.pendingPermissionItem = n2;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int n) {
                switch (n) {
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
                        Radio254400.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio254400.this.pendingPermissionRequest = -1;
                        Radio254400.this.pendingPermissionItem = -1;
                        return;
                    }
                }
            }

        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio254400.this.pendingPermissionRequest = -1;
                Radio254400.this.pendingPermissionItem = -1;
            }

        });
    }

    /**
     * The mode is written to the activity's playlist and to the service's playlist, since the two
     * may be separate objects. It is also committed under PLAYLIST_MODE, which getPlaylistMode
     * reads first. commit writes synchronously, so a playlist built right after this sees the new
     * mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences sharedPreferences = this.getPreferences2();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through its own setter rather than by a direct
     * field write on its playlist. The value is persisted under REPEAT_MODE in the shared
     * preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getPreferences2();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The time label is looked up once and cached. Calls made before the control stub is inflated
     * are silently skipped.
     */
    private void setTimeText(String string2) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(string2);
        }
    }

    /**
     * An argument of -1 asks for the colour to come from the toolbar theme's text colour. If that
     * theme attribute is missing, itemColor keeps its previous value. textColor is then derived
     * from itemColor through the theme's tint. Play, pause and stop are tinted with SRC_IN, so
     * only the icon shapes take the colour, and the title and time text are recoloured too.
     */
    private void applyToolbarColors(int n) {
        if (n == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                n = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.itemColor = n;
            }
        } else {
            this.itemColor = n;
        }
        this.textColor = this.itemColor;
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.textColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), this.itemColor);
        }
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.itemColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.itemColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.itemColor);
        }
        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.itemColor);
        }
        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.itemColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in a fixed order, each with its own toast: external storage is mounted, a
     * playlist exists, the index is valid, the item is not a live stream, and the device has a
     * phone when type 1 (ringtone) is asked for. Only then is SetRingtoneService started with the
     * item, the playlist folder and the type. The type must be 1, 2 or 4, because
     * getRingtoneTypeName throws on other values in the error paths.
     */
    private void setAsRingtone(int n, int n2) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(n)) {
                    audioItem = this.playlist.getItem(n);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(n2)), 1).show();
                    } else if (!this.hasPhone() && n2 == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", n2);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(n2)), 1).show();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the bundle and the
     * Stopped-state check still see the latest title.
     */
    private void setTrackTitle(String string2) {
        this.statusText = string2;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(string2);
        }
    }

    /**
     * Moves the local cursor, then reads the item from the adapter rather than the playlist, so
     * recyclerView must already be set. Nothing is sent while the service is unbound. Otherwise
     * the service gets this playlist and is started with the play action and TRACK_INDEX.
     */
    private void playTrack(int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(n);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", n);
            this.startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi call setTrackTitle
            // again. That method only writes the now-playing text while this reference is null.
            this.trackTitleView = null;
            // When the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the UI. When it is bound, the UI is refreshed at once.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playlistConnection, 1);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * Maps the ringtone type values 1, 2 and 4 to their display strings. Any other value throws
     * IllegalArgumentException, so callers must pass a mapped type.
     */
    private String getRingtoneTypeName(int n) {
        String string2;
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 4: {
                string2 = this.getString(R.string.alarm_sound);
                break;
            }
            case 2: {
                string2 = this.getString(R.string.notification_sound);
                break;
            }
            case 1: {
                string2 = this.getString(R.string.ringtone);
            }
        }
        return string2;
    }

    /**
     * Always evaluates to "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources through the manager service. A template playlist with
     * shuffle from preferences, repeat off and the class name as id is placed in the shared slot.
     * The intent carries the four resource array ids and asks for the result to be saved to the
     * JSON file. The refresh spinner starts here and stops when PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio254400.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio254400_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio254400/radio_playlist_406724_260045_254400";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = this.getClass().getName();
        Radio254400_PlaylistManager.setSharedPlaylist(playlistExpander.build());
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", R.array.Radio254400_track_files);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio254400_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio254400_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio254400_track_types);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio254400_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, so scroll state and the
     * listener wiring are kept. It restores the list position saved by savePlaybackState. Then it
     * consumes any pending auto-play, but only starts it when the service is stopped, or paused on
     * a different playlist. A service playing something else, or paused on this list, is left
     * alone.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio254400));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            int n = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(n);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            boolean bl;
            if (this.autoPlayTrack >= 0) {
                bl = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or (paused and not the same
                // playlist). For example, a service paused on this same list is not restarted.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !bl) {
                    this.playTrack(this.autoPlayTrack);
                }
                // The explicit track request is cleared even when playback was not started, so it
                // never fires later by surprise.
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                bl = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !bl) {
                    this.playTrack(0);
                }
            } else {
                // No auto-play was requested, so there is nothing to clear. The return skips the
                // reset below, which is already false.
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A named preferences file shared across activities, holding PLAYLIST_MODE and REPEAT_MODE. By
     * contrast, getPreferences(0) is this activity's own file, holding the list position and
     * player state.
     */
    private SharedPreferences getPreferences2() {
        return this.getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", 0);
    }

    /**
     * The shuffle mode is resolved in order: the saved preference, the activity's playlist, the
     * service, then SEQUENTIAL. A stored value must be a ShuffleMode constant name, because
     * valueOf is applied to it directly.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = this.getPreferences2();
        if (sharedPreferences != null) {
            String savedMode = sharedPreferences.getString("PLAYLIST_MODE", null);
            if (savedMode != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1). refreshAdapter
     * scrolls back to this row. The playlist's player state and current index are stored with it.
     * Nothing is saved before onCreate has created the layout manager.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int n2 = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            int n3 = n2 == -1 ? 0 : n2;
            SharedPreferences sharedPreferences = this.getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", n3);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service is bound and holds a playlist the same as this one, whether it is
     * playing, paused or stopped. Many UI paths use it to decide if service broadcasts and
     * controls apply to this screen.
     */
    private boolean isPlaylistPlaying() {
        boolean bl = this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        return bl;
    }

    /**
     * Before API 23 there is no separate write-settings grant, so the check always passes.
     */
    private boolean canWriteSettings() {
        boolean bl = Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
        return bl;
    }

    /**
     * A missing TelephonyManager is treated as having a phone. Only a reported phone type of 0
     * (PHONE_TYPE_NONE) counts as no phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        boolean bl = telephonyManager == null || telephonyManager.getPhoneType() != 0;
        return bl;
    }

    /**
     * If the refresh menu item exists, its action view is expanded now and the deferred flag is
     * cleared. If not, refreshInProgress is set so onCreateOptionsMenu can start the progress once
     * the item exists.
     */
    private void showRefreshProgress() {
        boolean bl;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            bl = false;
        } else {
            bl = true;
        }
        this.refreshInProgress = bl;
    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * Safe to call while already blinking. Whether a second start restarts the ticker depends on
     * Blinker.
     */
    private void startBlinking() {
        if (this.blinkTicker != null) {
            this.blinkTicker.start();
        }
    }

    /**
     * Only acts when the time label has been found. The label is then forced to VISIBLE, so a stop
     * during the hidden half of the blink does not leave it invisible.
     */
    private void stopBlinking() {
        if (this.blinkTicker != null && this.timeCurrentView != null) {
            this.blinkTicker.stop();
            this.timeCurrentView.setVisibility(0);
        }
    }

    /**
     * Sets both the seek bar and the label to the start. It is used when the service reports
     * Stopped.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    // Hands the loaded playlist to the service, keeping the service's current track and state.
    private void syncPlaylistWithService(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // In both callers this.playlist is the same object as the argument. So the first
                // test asks whether the service's list matches the newly loaded one, and if it
                // does, no index carry-over is needed.
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    // The service is on a different playlist, so nothing is handed over and the
                    // service keeps its own list.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item the service is
                    // actually on. Otherwise the new list is searched for that item, first by item
                    // and then by uri. For example, a service whose current item is "b.mp3" at
                    // index 3 in its copy, but index 5 in the loaded list, ends with the loaded
                    // list's cursor at 5.
                    int n = servicePlaylist.getCurrentIndex();
                    if (n == -1 || !AudioItem.areSame(servicePlaylist.getItem(n), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            n = playlist.indexOf(audioItem);
                            if (n == -1) {
                                n = playlist.indexOf(audioItem.uri);
                            }
                        } else {
                            n = -1;
                        }
                    }
                    if (playlist.isValidIndex(n)) {
                        playlist.setCurrentIndex(n);
                    }
                }
                // The loaded list takes over the service's player state, so the UI shows paused or
                // playing correctly once it switches to this instance.
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Does nothing unless the bound service holds this playlist. With a track loaded, it writes
     * the title only if the title view cache was cleared, updates the time, and starts the
     * one-second progress loop if playing. With no track, it shows 0:00. The play and pause
     * buttons are updated in both cases.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int n = this.audioService.getPosition();
                String string2 = n != -1 ? TimeFormatter.format(n) : "0:00";
                this.setTimeText(string2);
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist is placed in the manager's shared slot before the service starts, because the
     * SAVE request itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio254400.PlaylistManager.action.SAVE", null, this, Radio254400_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio254400_playlist.json");
        Radio254400_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative positions are ignored. Any other row is played at once through playTrack.
     */
    @Override
    public final void onItemClick(int n) {
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        Radio254400.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id, so onContextItemSelected can recover the
     * index. The group id selects the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. The ringtone entry also needs a phone. An index with a null item still gets the sound
     * and share entries, under the generic header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            AudioItem audioItem = this.playlist.getItem(n);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasPhone()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio254400_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper, passing the "material" key unchanged.
        boolean bl = activityHelper.isReachable(this, "material");
        return bl;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsAndSetRingtone. If the grant now holds and an action is pending, the
     * chain resumes at the storage-permission step. Otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int n, int n2, Intent intent) {
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionItem != -1) {
                    this.requestStorageAndSetRingtone(this.pendingPermissionRequest, this.pendingPermissionItem);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar and the shuffle and repeat indicators. Previous and next go to the
     * service only when it holds this playlist. Otherwise they move the local cursor and redraw
     * the rows. The recyclerView field is used there without a check, so these controls assume
     * onCreate has run.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            RecyclerView.Adapter adapter;
            switch (view.getId()) {
                default: {
                    return;
                }
                case R.id.prev: {
                    if (this.isPlaylistPlaying()) {
                        this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
                case R.id.next: {
                    if (this.isPlaylistPlaying()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
                case R.id.indicator_shuffle: {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
                    // getPlaylistMode resolves, and shows a toast for the new state.
                    if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }
                case R.id.indicator_repeat: {
                    // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or a
                    // null mode counts as OFF, so the first tap gives ONE_TRACK.
                    Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        default: {
                            return;
                        }
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            return;
                        }
                    }
                    return;
                }
                case R.id.stop: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    return;
                }
                case R.id.pause: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    return;
                }
                case R.id.play: {
                    // Play hands this playlist to the service and resumes at the playlist's
                    // current index. With no playlist, index 0 is sent. Unlike playTrack, it never
                    // binds, so it does nothing until the service is connected.
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int n = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                        intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", n);
                        intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                        this.startService(intent);
                        Radio254400.getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Item id -1 means the entry has no row index, and it goes to the superclass. For the rest,
     * the group id picks the action and the item id is the playlist index. Cases that break out of
     * the switch (11 on success, 14 and 15) reach the common tail and return true. Every other
     * handled case returns true directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int n = menuItem.getItemId();
        if (n == -1) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem audioItem;
        Intent intent;
        switch (menuItem.getGroupId()) {
            case 6: {
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(n);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The chosen item is stored first, because onPrepareDialog(3) reads
                        // pendingTrackInfoItem to decide which fetch to start.
                        this.pendingTrackInfoItem = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            case 1: {
                // Each sound action first needs the system write-settings grant. Only once that
                // holds does it move on to storage permission. The action codes 1, 2 and 3 used
                // here are the same ones stored in pendingPermissionRequest.
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAndSetRingtone(1, n);
                    } else {
                        this.requestWriteSettingsAndSetRingtone(1, n);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAndSetRingtone(2, n);
                    } else {
                        this.requestWriteSettingsAndSetRingtone(2, n);
                    }
                }
                return true;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAndSetRingtone(3, n);
                    } else {
                        this.requestWriteSettingsAndSetRingtone(3, n);
                    }
                }
                return true;
            }
            case 4: {
                if (this.shareAllowed) {
                    intent = null;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(n);
                        if (audioItem != null) {
                            String text = this.buildListeningText(audioItem);
                            // An empty share text falls back to "listening to" with the app name,
                            // so the send intent always carries some text.
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppColors.getAppName(this, this.genreIconResId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            case 11: {
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(n);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two request codes are drawn, one for the play intent and one for the
                        // nested reload intent. PendingIntents that differ only in extras count as
                        // equal, so a shared code could make them overwrite each other.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", n);
                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX", Radio254400_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", title);
                        }
                        // The play request carries a PendingIntent for reloading the saved
                        // playlist, so the service can get the list back when the download
                        // finishes and autoplays.
                        Intent loadIntent = Radio254400_PlaylistManager.createLoadIntent(this, "Radio254400_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same
                            // request, with autoplay on, is sent as a DOWNLOAD intent that starts
                            // the cache service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        return true;
                    }
                }
                return true;
            }
            case 12: {
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(n);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A download without autoplay. It only applies to downloadable items that
                        // are not live streams.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                }
                return true;
            }
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    audioItem = this.playlist.getItem(n);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                this.playTrack(n);
                break;
            }
            case 16: {
                // Pause, and stop below, apply only when the chosen row is the current item of the
                // playlist the service is playing. A long press on any other row does nothing.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                return true;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean bl = false;
                    // Resets the saved position to 0. For the service's current item the player is
                    // reset too. For any other row it needs the cache service. The rows redraw
                    // only when something was reset.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(n), 0);
                        }
                        bl = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(n), 0);
                        bl = true;
                    }
                    if (bl) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(n);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFile(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                        this.startService(intent);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        Radio254400.getEventName();
        this.getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the control stub into music_controls, wires the play, pause and stop buttons, sets
     * up the list, restores saved state, and then picks how the playlist arrives. If the manager
     * is busy, the playlist comes from a broadcast. If the playlist is expandable, it comes from
     * the saved file. Otherwise it is built directly from resources.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio254400_activity_title);
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own resource. A
            // failed inflate hides the stub.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.genreIconResId == -1) {
            this.genreIconResId = AppColors.getThemeId(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            // trackInfoPending is true when the details dialog was open or an info fetch was
            // running. In either case the saved playlist is then loaded with a maximum age of 0
            // rather than 24 hours.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh start (null bundle). After
            // recreation it is set to -1, so a rotation never restarts playback.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved JSON. 86400000
        // ms is 24 hours. Otherwise the playlist is built synchronously from the four resource
        // arrays, with shuffle from preferences, repeat off and the class name as id, and shown at
        // once.
        if (!Radio254400_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio254400_track_types, R.array.Radio254400_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                this.loadPlaylistFromFile(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio254400/radio_playlist_406724_260045_254400";
                Playlist.PlaylistExpander withTracks = playlistExpander.withResources(this, R.array.Radio254400_track_files,
                        R.array.Radio254400_track_titles,
                        R.array.Radio254400_track_descriptions,
                        R.array.Radio254400_track_types);
                withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                withTracks.shuffleMode = this.getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshAdapter();
            }
        } else {
            // The manager is busy, so its result will come by broadcast. The flags are recomputed
            // only on a fresh start, because a restored bundle already holds them. A running
            // expansion resumes the refresh spinner.
            if (bundle == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio254400_track_types, R.array.Radio254400_track_files);
            }
            if (Radio254400_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume while
        // this screen is in front.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the control tint from the toolbar theme. onToolbarSwatchReady may recolour the
        // controls later.
        this.applyToolbarColors(-1);
    }

    /**
     * Id 2 builds the details dialog and keeps its inflated view in trackInfoView for
     * onPrepareDialog to fill. Both OK and cancel clear showingTrackInfo, so the dialog is not
     * reopened after recreation. Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int n) {
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int n) {
                        Radio254400.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio254400.this.showingTrackInfo = false;
                    }
                }).create();
            }
            // Id 3 leaves the switch and builds the indeterminate progress dialog below.
            case 3:
        }
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                // Cancelling the progress dialog stops the running info task. It also removes the
                // dialog, so the next request builds a fresh one that goes through onPrepareDialog
                // again.
                if (Radio254400.this.trackInfoTask != null) {
                    Radio254400.this.trackInfoTask.cancel(true);
                    Radio254400.this.trackInfoTask = null;
                    Radio254400.this.pendingTrackInfoItem = null;
                    Radio254400.this.removeDialog(3);
                }
            }

        });
        return progressDialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share sits in the toolbar with its own icon.
        // When share is off, the item is removed.
        if (this.shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist can be refreshed. A progress request
        // deferred by showRefreshProgress is carried out now that the item exists. Otherwise the
        // reference is dropped so no stale item gets expanded.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // An info task still running is cancelled, so its callback does not post dialog work to a
        // destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean bl;
        // goto_current_track only shows a toast. Refresh saves the list position and then expands
        // the playlist again. The repeat items act only when a playlist exists. The shuffle items
        // return false after acting, so the superclass also receives them.
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, 1).show();
                bl = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                Radio254400.getEventName();
                this.getActivityTitleForAnalytics();
                bl = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    bl = true;
                    break;
                }
                bl = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    bl = true;
                    break;
                }
                bl = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    bl = true;
                    break;
                }
                bl = false;
                break;
            }
            case R.id.share: {
                String text = "";
                // When the service has a track, the share text is its now-playing text unless that
                // equals no_track, plus the uri for remote items. Otherwise the playlist's current
                // item is formatted by buildListeningText. An empty result falls back to the app
                // name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildListeningText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppColors.getAppName(this, this.genreIconResId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                bl = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                bl = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                bl = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                bl = true;
                break;
            }
            default: {
                bl = false;
                break;
            }
        }
        if (!bl) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        // The list position and player state are saved on every pause, so refreshAdapter can
        // restore the scroll after the app returns.
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * For id 2, each of the five sections (title aside) shows its heading, divider and text only
     * when the field is non-empty, and is set to GONE (8) otherwise. For id 3, it starts the fetch
     * for pendingTrackInfoItem: metadata for live streams, asset data for bundled files, and
     * stream data for the rest.
     */
    @Override
    protected void onPrepareDialog(int n, Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title string instead of a
                    // blank line.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted rather than applied directly, so it runs after
                            // the new text has been laid out. The saved offset is only honoured
                            // when a description is shown.
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio254400.this.trackInfoScrollY);
                                }

                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if (n == 3) {
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                // A live stream whose uri is not lastBadHtml gets a fresh metadata fetch.
                // Otherwise empty info is shown at once, which still opens the dialog with the
                // item's title and description.
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        MetadataTask metadataTask = new MetadataTask(new Radio254400StreamInfoListener(this, audioItem));
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }
                this.pendingTrackInfoItem = audioItem;
                TrackInfoCallback listener = new Radio254400TrackInfoCallback(this, audioItem);
                // Bundled assets are opened relative to the playlist folder. Opening fails with
                // IOException when the path is missing, and then the task state is cleared and a
                // runnable is posted to present blank info.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Folder "F" and uri "a.mp3" give "F/a.mp3"; with no folder the uri is
                        // used as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException iOException) {
                        iOException.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio254400BlankInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No pending item means nothing to fetch. An error toast is posted and the progress
            // dialog stays until cancelled.
            if (this.handler != null) {
                this.handler.post(new Radio254400ErrorToastRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the action code from requestStorageAndSetRingtone. Codes 1, 2 and 3
     * become ringtone types 1, 2 and 4 when the first result is 0 (PERMISSION_GRANTED). A denial
     * or an empty result array does nothing, but the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int n, String[] arrstring, int[] arrn) {
        switch (n) {
            case 1: {
                if (arrn.length > 0 && arrn[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionItem, 1);
                }
                break;
            }
            case 2: {
                if (arrn.length > 0 && arrn[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionItem, 2);
                }
                break;
            }
            case 3: {
                if (arrn.length > 0 && arrn[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionItem, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, arrstring, arrn);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to a restart. If the manager's last status is EXPANDED,
        // the list is expanded again. If it is SAVED, the file is reloaded with the 24-hour limit.
        // Any other status leaves the playlist as it is.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio254400_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The in-flight item is saved only when set. onCreate treats its presence as an unfinished
        // info request.
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view, so a restored details dialog
        // reopens at the same position.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService with the START action and, separately, to the cache service. It
     * registers the three local receivers once each, guarded by null checks, because onStop
     * unregisters them and nulls them out. It ends with a UI refresh for the case where the
     * service is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app406724.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playlistConnection, 1);
        }
        if (!this.cacheBound) {
            // The bindService result is stored directly, so onStop calls unbindService only for a
            // bind that was accepted.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406724.Radio254400.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.Radio254400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.Radio254400.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.Radio254400.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.Radio254400.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (this.playlistExpandable && !Radio254400_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Both bind flags are cleared together, so the next onStart binds again from scratch.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playlistConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached title view and seek bar are dropped, so they are looked up again after the
        // next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * A first value of -1 means no background swatch, and the control bar keeps its colour. The
     * second value goes to applyToolbarColors, where -1 again means use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int n, int n2) {
        if (n != -1) {
            this.toolbarColor = n;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(n2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles each playlist item's cache record off the main thread. Pinned and downloaded
     * flags are corrected against the files on disk. With a service bound, it also sets the
     * current item to PLAYING, STREAMING or PAUSED and marks stale PLAYING or STREAMING records as
     * STOPPED. It returns whether anything changed, so onPostExecute redraws the rows only when
     * needed. The loops check isCancelled between items, and onStop cancels the task.
     */
    final class CacheSyncTask
    extends AsyncTask<Object, Object, Object> {
        /**
         * doInBackground and onPostExecute dereference this field, so it must be set before
         * execute is called.
         */
        Radio254400 activity;

        // Brings the cache states of the playlist's items in line with the files and the player.
        @Override
        protected final Object doInBackground(Object ... arrobject) {
            Playlist playlist = this.activity.playlist;
            boolean bl = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item is used as the
                    // current item, so no row here matches it.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    bl = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A pinned item loses its pin when caching is disabled or its file
                                // has gone. It keeps its pin otherwise.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.path))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        bl = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.path)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    bl = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items start downloading, skipping
                                // anything not downloadable or live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    bl = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                // The current item's record follows the service: streaming,
                                // playing, or paused. Any other service state leaves the record
                                // unchanged.
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                bl = true;
                            }
                        }
                    }
                } else {
                    int size = this.activity.playlist.size();
                    bl = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.path)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.path)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                bl = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            // Reports whether any record changed. With no playlist, or no cache service, it is
            // always false.
            return new Boolean(bl);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean b2 = (Boolean) object;
            // The rows are redrawn only when the task was not cancelled, something changed, and
            // the list view still exists.
            if (!this.isCancelled() && b2 && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both take the list from the
     * shared slot, reset repeat to OFF, apply shuffle from preferences, sync it with the service
     * and redraw. LOADED also saves the list again and refreshes the control bar. NOT_LOADED falls
     * back to expanding from resources. An ERROR broadcast with status ERROR_EXPANDING stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean bl = false;
            if ("net.mivorio.dev260045.app406724.Radio254400.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced: the service adopts the new list if it
                // has none, or if it held the list this activity showed until now.
                if (Radio254400.this.audioService != null && (Radio254400.this.audioService.getPlaylist() == null || Radio254400.this.audioService.getPlaylist().isSamePlaylist(Radio254400.this.playlist))) {
                    bl = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio254400.this.getPlaylistMode();
                Playlist playlist = Radio254400_PlaylistManager.getSharedPlaylist();
                if (playlist != null) {
                    Radio254400.this.playlist = playlist;
                    Radio254400.this.playlist.repeatMode = repeatMode;
                    Radio254400.this.playlist.shuffleMode = shuffleMode;
                    Radio254400.this.syncPlaylistWithService(Radio254400.this.playlist);
                    Radio254400.this.refreshAdapter();
                    Radio254400.this.savePlaylist();
                    if (bl) {
                        Radio254400.this.audioService.setPlaylist(Radio254400.this.playlist);
                        Radio254400.this.audioService.playerType = 3;
                    }
                    Radio254400.this.updatePlaybackUi();
                    // A service paused on this playlist resumes the blink, matching what
                    // onServiceConnected does.
                    if (Radio254400.this.audioService != null && Radio254400.this.isPlaylistPlaying() && Radio254400.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Radio254400.this.startBlinking();
                    }
                }
                return;
            }
            if ("net.mivorio.dev260045.app406724.Radio254400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio254400.this.expandPlaylist();
                return;
            }
            if ("net.mivorio.dev260045.app406724.Radio254400.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio254400.this.audioService != null && (Radio254400.this.audioService.getPlaylist() == null || Radio254400.this.audioService.getPlaylist().isSamePlaylist(Radio254400.this.playlist))) {
                    bl = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio254400.this.getPlaylistMode();
                Playlist playlist = Radio254400_PlaylistManager.getSharedPlaylist();
                if (playlist != null) {
                    Radio254400.this.playlist = playlist;
                    Radio254400.this.playlist.repeatMode = repeatMode;
                    Radio254400.this.playlist.shuffleMode = shuffleMode;
                    Radio254400.this.syncPlaylistWithService(Radio254400.this.playlist);
                    Radio254400.this.refreshAdapter();
                    if (bl) {
                        Radio254400.this.audioService.setPlaylist(Radio254400.this.playlist);
                        Radio254400.this.audioService.playerType = 3;
                    }
                }
                // The spinner is stopped even when the shared slot was empty, so a failed hand-off
                // does not leave it running.
                Radio254400.this.hideRefreshProgress();
                return;
            }
            // PLAYLIST_SAVED needs no handling. For ERROR, the STATUS extra must hold a
            // PlaylistStatus name, and only ERROR_EXPANDING changes the UI.
            if (!"net.mivorio.dev260045.app406724.Radio254400.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app406724.Radio254400.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio254400.this.hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the control bar. Every broadcast is ignored unless the
     * service holds this activity's playlist, so playback from another screen does not disturb
     * this one.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String string2 = intent.getAction();
            if (!Radio254400.this.isPlaylistPlaying()) {
                return;
            }
            if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(string2)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an AudioService.PlayerState name, because valueOf is
                // applied to it directly. Preparing shows the new title and pause. Stopped resets
                // progress and clears the title. Playing refreshes the bar. Paused shows play and
                // starts blinking. In every case the rows are redrawn afterwards.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing: {
                        if (Radio254400.this.audioService != null) {
                            Radio254400.this.setTrackTitle(Radio254400.this.audioService.getNowPlayingText());
                        }
                        Radio254400.this.updatePlayPauseButtons(true);
                        Radio254400.this.stopBlinking();
                        if (Radio254400.this.seekBar != null) {
                            Radio254400.this.seekBar.setProgress(0);
                        }
                        Radio254400.this.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Radio254400.this.resetProgress();
                        Radio254400.this.updatePlayPauseButtons(false);
                        Radio254400.this.stopBlinking();
                        // When stopped, the title is blanked unless it already shows no_track, so
                        // that placeholder stays in place.
                        if (Radio254400.this.statusText != null && !Radio254400.this.statusText.equals(Radio254400.this.getString(R.string.no_track))) {
                            Radio254400.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio254400.this.updatePlaybackUi();
                        Radio254400.this.updatePlayPauseButtons(true);
                        Radio254400.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Radio254400.this.updatePlayPauseButtons(false);
                        Radio254400.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = Radio254400.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(string2)) {
                int n;
                if (Radio254400.this.seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing. The label is updated even when the
                    // seek bar is not present.
                    n = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    Radio254400.this.seekBar.setProgress(n);
                    Radio254400.this.setTimeText(TimeFormatter.format(n));
                    return;
                }
                n = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                Radio254400.this.setTimeText(TimeFormatter.format(n));
                return;
            }
            if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(string2)) {
                String string3 = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A real text that arrives while the
                // player is stopped is blanked, unless the title currently shows no_track, which
                // matches the Stopped handling above.
                if (string3 != null && string3.length() != 0) {
                    if (Radio254400.this.audioService != null && Radio254400.this.audioService.getState() == AudioService.PlayerState.Stopped
                            && Radio254400.this.statusText != null
                            && !Radio254400.this.statusText.equals(Radio254400.this.getString(R.string.no_track))) {
                        string3 = "";
                    }
                } else {
                    string3 = Radio254400.this.getString(R.string.no_track);
                }
                Radio254400.this.setTrackTitle(string3);
                return;
            }
            // TRACK_CHANGED is not acted on here. An ERROR broadcast writes its message into the
            // title line, and a missing message leaves the title unchanged.
            if (!"net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(string2)
                    && "net.mivorio.dev260045.app406724.broadcast.ERROR".equals(string2)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio254400.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

}
