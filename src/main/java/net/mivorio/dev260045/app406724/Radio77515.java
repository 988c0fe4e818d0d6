/*
 * Runs the screen that lists one radio playlist and plays it through a bound AudioService, with
 * downloads handled by a bound AudioCacheService. The playlist is either built directly from
 * resource arrays or loaded and expanded by the Radio77515_PlaylistManager service, whose results
 * come back as local broadcasts to PlaylistManagerReceiver and replace the shared playlist field.
 * onStart binds both services and registers the three receivers, and onStop undoes all of it, so
 * every service call first checks that audioService or cacheService is non-null. Playback state
 * from the service arrives through AudioServiceReceiver and drives the title, time, seek bar and
 * play/pause buttons. Row context menus start ringtone setting (after permission checks), sharing,
 * downloads and a track-info dialog filled by background tasks.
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

/**
 * Acts as the click listener for the play, pause and stop buttons and as both listeners that
 * PlaylistAdapter calls for row clicks and row context menus, which is why refreshPlaylistView
 * passes this three times when it creates the adapter.
 */
public class Radio77515 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Static so every instance shares one helper; only isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();

    /**
     * Background colour handed to onToolbarSwatchReady, applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it under "StatusText"; the receivers compare it with
     * R.string.no_track to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder's serviceRef in playbackConnection; null until the first connection
     * and again after onDestroy, so every caller checks it before use.
     */
    private AudioService audioService;
    private Radio77515.AudioServiceReceiver audioServiceReceiver;
    /**
     * Set in cacheConnection; hasCachedFile, CacheSyncTask and the download menu actions fall back
     * to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private Radio77515.SetRingtoneReceiver ringtoneReceiver;
    private Radio77515.PlaylistManagerReceiver playlistReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener loadTask;

    private LocalBroadcastManager broadcastManager;

    private Radio77515.CacheSyncTask cacheTask;

    private View trackInfoView;

    /**
     * Vertical scroll of the track-info dialog's ScrollView, saved only while that dialog is
     * showing and restored by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Title shown in the track-info dialog (id 2); showTrackInfo fills these seven fields and
     * onPrepareDialog turns each empty one into hidden rows.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched for the progress dialog (id 3); onPrepareDialog reads
     * it to choose the fetch task, and it is saved as "GettingTrackInfo" so a recreated activity
     * resumes the fetch.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * URL compared against by isNewBadUrl; volatile because it may be read from the fetch
     * callbacks' threads as well as the UI thread.
     */
    volatile String lastBadUrl;
    /**
     * True when the track resources require the playlist manager to expand them; then the playlist
     * is loaded asynchronously, saved on stop and reloaded on restart instead of being built
     * inline.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once the playlist and the service are both available; consumed
     * by playbackConnection or refreshPlaylistView.
     */
    private boolean autoPlayPending;
    /**
     * Set when the instance is retained across a configuration change, reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track-info dialog is open; both of its close paths reset it, and it is saved
     * so onCreate knows the dialog will be restored.
     */
    boolean showingTrackInfo;
    protected LinearLayoutManager layoutManager;
    private SeekBar progressBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Ringtone request waiting on a permission: pendingType is the context-menu group (1 ringtone,
     * 2 notification, 3 alarm) and doubles as the permission request code, pendingIndex the
     * playlist row; -1 in either means nothing is pending.
     */
    private int pendingType;
    private int pendingIndex;

    /**
     * The playlist this screen shows; replaced wholesale by the manager broadcasts and shared with
     * the audio service through setPlaylist.
     */
    private Playlist playlist;
    /**
     * Theme index used for the app name in share text; -1 until onCreate resolves it.
     */
    int themeIndex;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode;
    /**
     * Single Toast reused by showToast so successive feedback messages update one toast.
     */
    private Toast toast;
    /**
     * Colour for control icons and texts; applyControlColors derives it from the toolbar theme
     * when given -1.
     */
    private int textColor;
    /**
     * Tint derived from textColor through the toolbar's themed context.
     */
    private int tintColor;

    private static final int PROGRESS_POLL_INTERVAL = 1000; // 1 second

    /**
     * serviceBound is true after onServiceConnected; serviceBinding is true from bindService until
     * onStop, so onStart and playTrack never bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag gates both the matching context-menu entry in onCreateItemContextMenu and its
     * handler in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Visibility the blink runnable applies next; it flips after every run.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, so posted runnables (showTrackInfo,
     * error toasts) run on the UI thread even when the fetch callbacks do not.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Track index from the "AutoPlayTrack" launch extra, read only on fresh creation; -1 means
     * none, and it is reset to -1 as soon as it is played.
     */
    private int autoPlayTrack = -1;
    /**
     * Refresh menu item, non-null only while the menu shows it; the spinner animates it as an
     * expanded action view.
     */
    private MenuItem refreshItem;

    /**
     * Remembers that the spinner should start once the menu exists, because startRefreshAnimation
     * may run before onCreateOptionsMenu; saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the menu; true only for expandable playlists.
     */
    private boolean needRefresh;
    protected RecyclerView recyclerView;

    /**
     * Connection to AudioService; once connected it refreshes the controls, reconciles the
     * service's playlist with this screen's and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio77515.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            Radio77515.this.serviceBound = true;
            Radio77515.this.updatePlaybackUi();
            // A service already paused on this playlist must not show the blinking time.
            if(Radio77515.this.audioService != null && Radio77515.this.isPlayingPlaylist() && Radio77515.this.audioService.getState() == AudioService.PlayerState.Paused) {
                if(Radio77515.this.blinkTimer != null) {
                    Radio77515.this.blinkTimer.stop();
                }
            }

            // An empty service gets this playlist; a service holding the same playlist wins, so
            // this screen adopts the service's instance (with its current index and state) and the
            // adapter is pointed at it. A different non-empty playlist is left playing untouched.
            if(Radio77515.this.playlist != null && Radio77515.this.audioService != null) {
                Playlist audioPlaylist = Radio77515.this.audioService.getPlaylist();
                if(audioPlaylist == null || audioPlaylist.size() == 0) {
                    Radio77515.this.audioService.setPlaylist(Radio77515.this.playlist);
                    Radio77515.this.audioService.playerType = 3;
                    Radio77515.this.audioService.setAutoPlay(false);
                } else if(Radio77515.this.playlist.isSamePlaylist(audioPlaylist)) {
                    Radio77515.this.playlist = audioPlaylist;
                    Radio77515.this.audioService.playerType = 3;
                    Radio77515.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)Radio77515.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // Explicit auto-play track takes precedence over the generic request for track 0,
                // and both are consumed so a later reconnect does not restart playback.
                if(Radio77515.this.autoPlayTrack >= 0) {
                    Radio77515.this.playTrack(Radio77515.this.autoPlayTrack);
                    Radio77515.this.autoPlayTrack = -1;
                    Radio77515.this.autoPlayPending = false;
                } else if(Radio77515.this.autoPlayPending) {
                    Radio77515.this.playTrack(0);
                    Radio77515.this.autoPlayPending = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio77515.this.serviceBound = false;

        }
    };
    /**
     * Connection to AudioCacheService; after binding it selects the cache file and asks the
     * service to load this screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio77515.this.cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            Radio77515.this.cacheBound = true;
            Radio77515.this.cacheService.selectCache("audio_cache.dat");
            Radio77515.this.cacheService.requestLoad("Radio77515_cache.dat");

        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio77515.this.cacheBound = false;
            Radio77515.this.loadTask = null;

        }
    };
    /**
     * Each run flips the current-time text between visible and invisible; blinkVisible holds the
     * state to apply next, so two runs return it to where it started.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if(Radio77515.this.currentTimeView != null) {
                Radio77515.this.currentTimeView.setVisibility(Radio77515.this.blinkVisible?View.VISIBLE:View.INVISIBLE);
                Radio77515.this.blinkVisible = !Radio77515.this.blinkVisible;
            }
        }
    });


    /**
     * Polls the service position once per PROGRESS_POLL_INTERVAL and reschedules itself only while
     * the service reports playing, so a pause or stop ends the loop without explicit removal.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Radio77515.this.audioService != null) {
                // The seek bar is looked up lazily and its reference is dropped in onStop; without
                // one, only the time text is updated and the next run is posted on the time view
                // instead.
                if(Radio77515.this.progressBar == null) {
                    Radio77515.this.progressBar = (SeekBar)Radio77515.this.findViewById(R.id.seekbar);
                }
                if(Radio77515.this.progressBar != null) {
                    int position = Radio77515.this.audioService.getPosition();
                    // A position of -1 means none is known: the bar is set to -1 and the text
                    // shows "0:00" instead of a formatted time.
                    if(position != -1) {
                        Radio77515.this.progressBar.setProgress(position);
                        Radio77515.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio77515.this.progressBar.setProgress(position);
                        Radio77515.this.setCurrentTimeText("0:00");
                    }

                    if(Radio77515.this.audioService.isPlaying()) {
                        Radio77515.this.progressBar.postDelayed(Radio77515.this.progressUpdater, PROGRESS_POLL_INTERVAL);
                    }
                } else {
                    int position = Radio77515.this.audioService.getPosition();
                    if(position != -1) {
                        Radio77515.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio77515.this.setCurrentTimeText("0:00");
                    }

                    if(Radio77515.this.audioService.isPlaying()) {
                        Radio77515.this.currentTimeView.postDelayed(Radio77515.this.progressUpdater, PROGRESS_POLL_INTERVAL);
                    }
                }

            }

        }
    };


    public Radio77515() {
        // -1 marks no pending ringtone request; streamMode starts as STREAM until onStart reads
        // the preference.
        this.pendingType = -1;
        this.pendingIndex = -1;
        this.streamMode = PlayerType.STREAM;
        this.toast = null;
        this.textColor = -536870913;
        this.tintColor = -536870913;
        // -1 makes onCreate pick AppColors.getThemeId.
        this.themeIndex = -1;
    }

    /**
     * Builds the share text. Example: title "Song", artist "Band", no album, year "1999" gives
     * "Song (Band, 1999)". With isRemote the URL follows after a space. Without a title the
     * URL alone is used. A non-empty result is wrapped in R.string.listening_to; an empty one
     * stays empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String playlistText = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                StringBuilder trackInfo1 = (new StringBuilder()).append(title);
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are joined with ", " in the fixed order artist, album, year, skipping
                // absent ones: album "A" and year "2001" alone give "Song (A, 2001)".
                if(hasArtist || hasAlbum || hasYear) {
                    trackInfo1.append(" (");
                    if(hasArtist) {
                        trackInfo1.append(artist);
                        if(hasAlbum) {
                            trackInfo1.append(", ").append(album);
                        }

                        if(hasYear) {
                            trackInfo1.append(", ").append(year);
                        }
                    } else if(hasAlbum) {
                        trackInfo1.append(album);
                        if(hasYear) {
                            trackInfo1.append(", ").append(year);
                        }
                    } else if(hasYear) {
                        trackInfo1.append(year);
                    }

                    trackInfo1.append(")");
                }

                if(item.isRemote()) {
                    if(trackInfo1.length() > 0) {
                        trackInfo1.append(" ");
                    }

                    trackInfo1.append(item.uri);
                }

                playlistText = trackInfo1.toString();
            } else {
                title = item.uri;
                if(title != null && title.length() > 0) {
                    playlistText = item.uri;
                }
            }
        }

        return playlistText.length() > 0 ? this.getString(R.string.listening_to, new Object[]{playlistText}) : "";
    }

    /**
     * Records the request, then needs WRITE_EXTERNAL_STORAGE (0 is
     * PackageManager.PERMISSION_GRANTED). Without it, it shows a rationale or requests the
     * permission with ringtoneType as request code, so onRequestPermissionsResult can finish the
     * job; with it, it acts at once and clears the pending pair.
     */
    private void setRingtoneWithPermission(int ringtoneType, int playlistIndex) {
        this.pendingType = ringtoneType;
        this.pendingIndex = playlistIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog attaches this same listener to both buttons, so which
                        // tells them apart: -1 (BUTTON_POSITIVE) requests the permission, -2
                        // (BUTTON_NEGATIVE) or anything else drops the pending request.
                        switch(which) {
                            case -2:
                                Radio77515.this.pendingType = -1;
                                Radio77515.this.pendingIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Radio77515.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio77515.this.pendingType);
                                break;
                            default:
                                Radio77515.this.pendingType = -1;
                                Radio77515.this.pendingIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio77515.this.pendingType = -1;
                        Radio77515.this.pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Menu group 3 (alarm) maps to ringtone type 4, the value ringtoneTypeName and
            // SetRingtoneService expect for alarms; groups 1 and 2 pass through unchanged.
            switch(ringtoneType) {
                case 1:
                    this.setRingtoneFromItem(playlistIndex, 1);
                    break;
                case 2:
                    this.setRingtoneFromItem(playlistIndex, 2);
                    break;
                case 3:
                    this.setRingtoneFromItem(playlistIndex, 4);
            }

            this.pendingType = -1;
            this.pendingIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON playlist, passing the
     * maximum acceptable age; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the
     * latter triggering expandPlaylist. Callers pass 0 or 86400000 ms (24 × 60 × 60 × 1000, one
     * day).
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("net.mivorio.dev260045.app406724.Radio77515.PlaylistManager.action.LOAD", (Uri)null, this, Radio77515_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77515_playlist.json");
        playlistIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(playlistIntent);
    }

    /**
     * The same listener serves OK and Cancel, so callers must switch on which; the cancel listener
     * covers back-press and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onYes, DialogInterface.OnCancelListener onCancel) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onYes).setNegativeButton(android.R.string.cancel, onYes).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Final step of a track-info fetch: clears the pending fetch, then on the UI thread closes the
     * progress dialog, fills the track-info fields and opens dialog 2, whose rows onPrepareDialog
     * fills from those fields.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String statusText;
                    Radio77515.this.removeDialog(3);
                    // Only a real result adds detail; TrackInfo2.empty() is compared by reference
                    // and treated like null. A song title is appended after a blank line, e.g.
                    // item "Radio One" with song "Tune" gives "Radio One", newline, newline,
                    // "Tune".
                    if(info != null && info != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        if(info.getSongTitle().length() > 0) {
                            Radio77515.this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            Radio77515.this.trackInfoTitle = item.title;
                        }

                        // Status text is five lines: online/offline (any non-zero online counts as
                        // online), current and unique listeners, peak, maximum and bitrate, each
                        // joined with the platform line separator.
                        String status = Radio77515.this.getString(info.online != 0? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = Radio77515.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)});
                        String peakListeners = Radio77515.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)});
                        String maxListeners = Radio77515.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)});
                        String bitrate = Radio77515.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                        statusText = (new StringBuilder()).append(status).append(separator).append(currentListeners).append(separator).append(peakListeners).append(separator).append(maxListeners).append(separator).append(bitrate).toString();
                    } else {
                        Radio77515.this.trackInfoTitle = item.title;
                        statusText = "";
                    }

                    Radio77515.this.trackInfoShoutcast = statusText;
                    // Stream results carry no artist, album or year, so these are emptied and
                    // their dialog rows hidden; the scroll resets for the new content.
                    Radio77515.this.trackInfoArtist = "";
                    Radio77515.this.trackInfoAlbum = "";
                    Radio77515.this.trackInfoYear = "";
                    Radio77515.this.trackInfoDescription = item.description;
                    Radio77515.this.trackInfoScrollY = 0;
                    Radio77515.this.showingTrackInfo = true;
                    Radio77515.this.showDialog(2);
                    Radio77515.this.isNewBadUrl(item.uri);
                }
            });
        }

    }

    // Called by the track-info helpers Radio77515StreamInfoListener, Radio77515TrackInfoCallback and Radio77515BlankInfoRunnable
    static void onTrackInfoReady(Radio77515 r, AudioItem item, TrackInfo2 info) {
        r.showTrackInfo(item, info);
    }

    /**
     * Drops a pending info fetch without showing any result.
     */
    static void clearPendingTrack(Radio77515 r) {
        r.pendingTask = null;
        r.pendingItem = null;
    }

    static void resetTrackInfoScroll(Radio77515 r) {
        r.trackInfoScrollY = 0;
    }

    static void refreshOptionsMenu(Radio77515 r) {
        r.supportInvalidateOptionsMenu();
    }

    /**
     * True for any non-null URL except the one stored in lastBadUrl; while that field is null,
     * every non-null URL counts as new. onPrepareDialog uses it to decide whether to fetch
     * live-stream metadata.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Needs a bound cache service and a non-empty key; resolves the key to a path through the
     * service and checks the file exists, so a cleared or deleted file reads as not cached.
     */
    private boolean hasCachedFile(String key) {
        return this.cacheService != null && key != null && key.length() > 0 && new File(this.cacheService.getPath(key)).exists();
    }

    /**
     * Used when the app may not write system settings: records the request and offers to open the
     * system "modify system settings" screen for this package with request code 50.
     * onActivityResult then re-checks the grant and resumes through setRingtoneWithPermission.
     */
    private void showWriteSettingsRationale(int ringtoneType, int playlistIndex) {
        this.pendingType = ringtoneType;
        this.pendingIndex = playlistIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Radio77515.this.pendingType = -1;
                        Radio77515.this.pendingIndex = -1;
                        break;
                    case -1:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        Uri uri = Uri.parse("package:net.mivorio.dev260045.app406724");
                        settingsIntent.setData(uri);
                        Radio77515.this.startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        Radio77515.this.pendingType = -1;
                        Radio77515.this.pendingIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio77515.this.pendingType = -1;
                Radio77515.this.pendingIndex = -1;
            }
        });
    }

    /**
     * Empty or null messages are ignored; the toast is created once with empty text and
     * LENGTH_SHORT (0), then only its text changes.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * textColor -1 means derive from the toolbar theme attribute; if that attribute is missing the
     * field keeps its previous value. The tint is computed from the final text colour, and SRC_IN
     * filters recolour the play, pause and stop icons while keeping their shapes.
     */
    private void applyControlColors(int textColor) {
        int textColor1 = textColor;
        if(textColor == -1) {
            int swatch = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if(swatch != 0) {
                Context textColor2 = ThemeUtils.getThemedContext(this, swatch);
                textColor1 = ThemeUtils.getTextColor(textColor2);
                this.textColor = textColor1;
            }
        } else {
            this.textColor = textColor1;
        }

        this.tintColor = this.textColor;
        int swatch1 = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if(swatch1 != 0) {
            Context toolbar = ThemeUtils.getThemedContext(this, swatch1);
            this.tintColor = ThemeUtils.getTintColor(toolbar, this.textColor);
        }

        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textFilter = (TextView)this.findViewById(R.id.track_title);
        if(textFilter != null) {
            textFilter.setTextColor(this.textColor);
        }

        textFilter = (TextView)this.findViewById(R.id.time_current);
        if(textFilter != null) {
            textFilter.setTextColor(this.textColor);
        }

        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if(stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and a phone radio for type 1. Only then SetRingtoneService is started with the
     * item, the playlist folder and the type; every failure shows a long toast (1 is LENGTH_LONG).
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if(this.playlist != null) {
                if(this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        String toastText1 = this.getString(R.string.unable_to_set_live_stream, new Object[]{this.ringtoneTypeName(ringtoneType)});
                        Toast.makeText(this, toastText1, 1).show();
                    } else if(!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            // ringtoneType must be 1, 2 or 4 here, because ringtoneTypeName throws for any other
            // value.
            String toastText = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.ringtoneTypeName(ringtoneType)});
            Toast.makeText(this, toastText, 1).show();
        }

    }

    /**
     * statusText is stored first so it survives even when the view is not found; the view
     * reference is cached until onStop or playTrack clears it.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(this.statusText);
        }

    }

    private void setCurrentTimeText(String currentTime) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }

    }

    /**
     * Moves the playlist's current index, then hands the whole playlist to the service and starts
     * it with a play intent carrying TRACK_INDEX. startService keeps playback running after this
     * activity unbinds. The item is read through the adapter, so nothing happens before an adapter
     * exists.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent loadTrackIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            loadTrackIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", trackIndex);
            this.startService(loadTrackIntent);
            // Dropping the title view reference makes updatePlaybackUi fetch the new now-playing
            // text, since it only sets the title when the reference is null.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.serviceBinding = true;
                // Flag 1 is BIND_AUTO_CREATE; when the binding completes, playbackConnection
                // refreshes the controls.
                this.bindService(loadTrackIntent, this.playbackConnection, 1);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    // The configured shuffle mode; the fallbacks only apply when none is configured.
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = this.getPlaylistPreferences();
        String modeName = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if(modeName != null) {
            // A stored name that is not a ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if(mode == null) {
            if(this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if(this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Registers an empty skeleton playlist (path, modes and class-name id, matching the one
     * onCreate builds inline) as the manager's current playlist, then asks the manager to expand
     * the four resource arrays into it and save the result. The spinner started here stops on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev260045.app406724.Radio77515.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio77515_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio77515/radio_playlist_406724_260045_77515";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        String playlistId = this.getClass().getName();
        expander.id = playlistId;
        Playlist newPlaylist = expander.build();
        Radio77515_PlaylistManager.setCurrentPlaylist(newPlaylist);
        expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77515_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77515_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77515_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77515_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77515_playlist.json");
        expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    /**
     * First call creates the adapter with this activity as item-click and context-menu listener;
     * later calls only swap its playlist. The list then scrolls to the "listIndex" row saved by
     * savePlaybackState, and pending auto-play is attempted.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView != null) {
            PlaylistAdapter playlistAdapter = null;
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio77515));
            } else {
                playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if(this.playlist != null && this.audioService != null) {
                boolean isSamePlaylist = false;
                if(this.autoPlayTrack >= 0) {
                    isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // && binds tighter than ||, so playback starts when the service is stopped, or
                    // when it is paused on a different playlist; a service paused on this same
                    // playlist keeps its position.
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else if(this.autoPlayPending) {
                    isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                        this.playTrack(0);
                    }
                } else {
                    // Nothing pending: return before clearing, leaving both auto-play fields as
                    // they are.
                    return;
                }

                this.autoPlayPending = false;
            }
        }

    }

    /**
     * Preferences shared under the AudioActivity name, holding PLAYLIST_MODE and REPEAT_MODE;
     * separate from getPreferences(0), the per-activity private file holding listIndex,
     * playerState and currentTrack.
     */
    private SharedPreferences getPlaylistPreferences() {
        return this.getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", 0);
    }

    private void savePlaybackState() {
        if(this.layoutManager != null) {
            // -1 (no row fully visible, e.g. an empty list) is stored as 0 so refreshPlaylistView
            // always gets a valid scroll target.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1) {
                position = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // pauses further.
                    editor.commit();
                }
            }
        }

    }

    /**
     * True only when both the service and a playlist exist and the service holds this screen's
     * playlist; gates the broadcast receiver, prev/next routing and the pause button.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null?this.playlist.isSamePlaylist(this.audioService.getPlaylist()):false;
    }

    /**
     * From API 23 the user must grant "modify system settings" explicitly; earlier versions grant
     * it with the manifest permission, so the check always passes there.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            boolean canWriteSettings = true;
            return canWriteSettings;
        }
    }

    /**
     * A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE (0), as on
     * Wi-Fi-only devices, means no phone radio.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        boolean hasPhoneService = telephonyManager == null || telephonyManager.getPhoneType() != 0;
        return hasPhoneService;
    }

    /**
     * Before the menu exists the request is only remembered in refreshSpinning;
     * onCreateOptionsMenu calls back here once refreshItem is set, which then clears the flag.
     */
    private void startRefreshAnimation() {
        if(this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }

    }

    private void stopRefreshAnimation() {
        if(this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * Does nothing unless the service plays this playlist. With a track loaded it refreshes the
     * title (only when the view reference was dropped), shows the position and starts the progress
     * poller if playing; then it picks play or pause.
     */
    private void updatePlaybackUi() {
        if(this.audioService != null && this.isPlayingPlaylist()) {
            String nowPlaying;
            int position;
            if(this.audioService.hasTrack()) {
                if(this.trackTitleView == null) {
                    nowPlaying = this.audioService.getNowPlayingText();
                    this.setTrackTitle(nowPlaying);
                }

                position = this.audioService.getPosition();
                nowPlaying = position != -1?TimeFormatter.format(position):"0:00";
                this.setCurrentTimeText(nowPlaying);
                if(this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, PROGRESS_POLL_INTERVAL);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            boolean isPlaying = this.audioService.isPlaying();
            this.updatePlayPauseButtons(isPlaying);
        }

    }

    /**
     * The manager saves whatever playlist is registered as current, so this one is registered
     * before the SAVE request; the PLAYLIST_SAVED reply changes nothing here.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app406724.Radio77515.PlaylistManager.action.SAVE", null, this, Radio77515_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77515_playlist.json");
        Radio77515_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected in it.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match this screen's, the new playlist is
                // only handed over if it is the same playlist by identity; otherwise the method
                // returns and the service keeps what it plays.
                if(!servicePlaylist.matches((Object)this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only if it still points at the service's
                    // current item; otherwise that item is looked up in the new playlist, first as
                    // an item and then by URI. E.g. service index 4 holding another item leads to
                    // a search, and a miss leaves -1, which is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's player state, so the list shows the
                // correct playing or paused marker after the swap.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions (RecyclerView.NO_POSITION is -1) come from rows no longer bound and
        // are ignored.
        if(position >= 0) {
            this.playTrack(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected switches on the group and reads the position back from the item id.
     * Entries appear only for a valid row and when their flag allows it.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone entries also need a phone radio, the same rule setRingtoneFromItem
            // enforces.
            if(this.ringtoneAllowed && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String result = "";
        result = this.getString(R.string.Radio77515_activity_title);
        return result;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String result = "Radio";
        return result;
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
        // Parent reachability is decided by the shared helper for the "material" variant.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes from showWriteSettingsRationale; a grant resumes the stored ringtone
        // request, a refusal discards it.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingType != -1 && this.pendingIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts it at the playlist's current index (0
     * without a playlist). Pause and stop are forwarded to the service. Prev and next go through
     * the service only when it plays this playlist; otherwise they just move the local selection
     * and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    int trackIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    if(this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if(viewId == R.id.prev) {
                if(this.isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPrevAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if(viewId == R.id.next) {
                if(this.isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if(viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
                // toggles between the two.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF when no
                // playlist or mode is set.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // Item id -1 is not a row position, so the item came from another menu and goes to the
        // superclass.
        if(position == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            // Ringtone actions first need permission to write system settings, then
            // setRingtoneWithPermission checks storage permission; without the first, the
            // rationale dialog records the request instead.
            case 1:
                if(this.ringtoneAllowed) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, position);
                    } else {
                        this.showWriteSettingsRationale(1, position);
                    }
                }
                break;
            case 2:
                if(this.notificationAllowed) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, position);
                    } else {
                        this.showWriteSettingsRationale(2, position);
                    }
                }
                break;
            case 3:
                if(this.alarmAllowed) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, position);
                    } else {
                        this.showWriteSettingsRationale(3, position);
                    }
                }
                break;
            case 4:
                // Share text comes from buildNowPlayingText; an item with neither title nor URI
                // falls back to "listening to" plus the app name.
                if(this.shareAllowed) {
                    Intent shareIntent = null;
                    if(this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(position);
                        if(item1 != null) {
                            String nowPlayingText = this.buildNowPlayingText(item1);
                            if(nowPlayingText.length() == 0) {
                                nowPlayingText = this.getString(R.string.listening_to, new Object[]{AppColors.getAppName(this, this.themeIndex)});
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Opens the progress dialog only; onPrepareDialog reads pendingItem and starts the
            // fetch, which ends in showTrackInfo.
            case 6:
                if(this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(position);
                    if(trackItem != null) {
                        trackItem.type.isLiveStream();
                        this.pendingItem = trackItem;
                        this.showDialog(3);
                    }
                }
                break;
            // Download-then-play for non-stream items: the play intent becomes a PendingIntent the
            // cache service fires after the download, and it carries another PendingIntent that
            // reloads this playlist. Each PendingIntent gets its own RequestCodes.next() value so
            // the system does not treat them as one.
            case 11:
                if(this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(position);
                    if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String trackTitle = trackItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY", (Uri)null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX", Radio77515_PlaylistManager.getActionPrefix());
                        if(trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", trackTitle);
                        }

                        Intent reloadPlaylistIntent = Radio77515_PlaylistManager.createLoadIntent(this, "Radio77515_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), reloadPlaylistIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent nothing can start playback after the download,
                        // so the action stops with an error toast.
                        if(pendingPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            return true;
                        }

                        if(this.cacheService != null) {
                            this.cacheService.download(trackItem.uri, false, true, pendingPlay);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", pendingPlay);
                            this.startService(cacheIntent);
                        }

                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
            // Download only, with AUTOPLAY false when falling back to the intent path.
            case 12:
                if(this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(position);
                    if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if(this.cacheService != null) {
                            this.cacheService.downloadFile(trackItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one the selection does nothing.
                if(this.playlist != null && this.cacheService != null) {
                    AudioItem trackItem = this.playlist.getItem(position);
                    if(trackItem != null) {
                        this.cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(position);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the service's current track in this
            // playlist, so another row's menu cannot halt unrelated playback.
            case 16:
                if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            // Resets a track's saved progress to 0; when it is the current track, playback is
            // reset first. The rows are redrawn only when something changed.
            case 18:
                if(this.audioService != null && this.playlist != null) {
                    boolean cachedDataChanged = false;
                    boolean wasPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    if(wasPlaying) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPlayback();
                        if(this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                        }

                        cachedDataChanged = true;
                    } else if(this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                        cachedDataChanged = true;
                    }

                    if(cachedDataChanged) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if(this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(position);
                    if(trackItem != null) {
                        if(this.cacheService != null) {
                            this.cacheService.deleteFile(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", trackItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass; every handled group returns true even when its
            // guard skipped the action.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
     * gets its layout manager before any adapter, saved state is restored before deciding how to
     * load the playlist, and colours are applied last once all controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio77515_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With -1 (View.NO_ID) the inflated layout keeps the id declared in its own layout
            // file.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if(inflated == null) {
                // 8 is View.GONE, hiding the stub when nothing was inflated.
                stub.setVisibility(8);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, letting it skip relayout when items change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.themeIndex == -1) {
            this.themeIndex = AppColors.getThemeId(this);
        }

        boolean restoringTrackInfo = false;
        // Restores the track-info and refresh-spinner state written by onSaveInstanceState; a
        // pending item means a fetch was cut short, so the dialog counts as being restored.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = this.getIntent();
        if(startIntent != null) {
            // Auto-play is read only on fresh creation, so a recreation after rotation does not
            // restart playback.
            this.autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // While the manager is already loading, this instance waits for its broadcast instead of
        // starting a second load.
        boolean isLoading = Radio77515_PlaylistManager.isLoading(this);
        if(!isLoading) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio77515_track_types, R.array.Radio77515_track_files);
            if(this.playlistExpandable) {
                this.needRefresh = true;
                long maxAge = 0L;
                // A load with max age 0 is requested while a track-info dialog is open or being
                // restored; otherwise a saved playlist up to one day old (86400000 ms) is
                // accepted.
                if(!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAge = 86400000L;
                }

                this.loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored shuffle mode and the class name as id, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio77515/radio_playlist_406724_260045_77515";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio77515_track_files, R.array.Radio77515_track_titles, R.array.Radio77515_track_descriptions, R.array.Radio77515_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                String playlistId = this.getClass().getName();
                resourceExpander.id = playlistId;
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // On recreation the restored flags are kept; only a fresh start recomputes them. The
            // spinner resumes if the manager is expanding.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio77515_track_types, R.array.Radio77515_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            boolean isExpanding = Radio77515_PlaylistManager.isExpanding(this);
            if(isExpanding) {
                this.startRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        WindowManager wm = (WindowManager)this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            this.rotation = display.getRotation();
        }

        // -1 asks applyControlColors to take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        this.applyControlColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the indeterminate progress shown while
     * fetching; both are managed dialogs, so their content is refreshed in onPrepareDialog on
     * every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo so the dialog is not reopened
                        // after recreation.
                        Radio77515.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio77515.this.showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            case 3:
                dialog = new ProgressDialog(this);
                String getTrackInfo = this.getString(R.string.getting_track_info);
                ((ProgressDialog)dialog).setMessage(getTrackInfo);
                ((ProgressDialog)dialog).setIndeterminate(true);
                DialogInterface.OnCancelListener cancel2 = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch so its callback cannot
                        // open the info dialog afterwards.
                        if(Radio77515.this.pendingTask != null) {
                            Radio77515.this.pendingTask.cancel(true);
                            Radio77515.this.pendingTask = null;
                            Radio77515.this.pendingItem = null;
                            Radio77515.this.removeDialog(3);
                        }
                    }
                };
                ((ProgressDialog)dialog).setOnCancelListener(cancel2);
                return dialog;
            default:
                dialog = super.onCreateDialog(id);
                return dialog;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is shown as an always-visible action (2 is SHOW_AS_ACTION_ALWAYS) with its own
        // icon, or removed entirely.
        if(this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed is started now that refreshItem is set.
        if(this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.refreshSpinning) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch keeps its callback from posting into a destroyed activity; dropping
        // audioService stops later calls from reaching the service.
        if(this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            // Saves the scroll position and playback state before expanding, so the refreshed list
            // comes back at the same row.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
                    handled = true;
                }
                break;
            case R.id.share:
                String nowPlayingText = "";
                // Prefers the service's now-playing text unless it is the no-track placeholder;
                // for a remote item its URI follows after a space. E.g. title "Song" on a remote
                // item gives "listening to Song" plus " " and the URI. Without a service track,
                // the playlist's current item is used.
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, new Object[]{trackTitle});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }

                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    nowPlayingText = this.buildNowPlayingText(currentItem);
                }

                // Empty text always falls back to naming the app, so a share is never sent blank.
                if(nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, new Object[]{AppColors.getAppName(this, this.themeIndex)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopItem = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(stopItem);
                }

                handled = true;
                break;
        }

        if(!handled) {
            if(super.onOptionsItemSelected(item)) {
                handled = true;
            } else {
                handled = false;
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are saved on every pause, the last point guaranteed
        // to run before the process may be killed.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of artist, album, year, status and description has a heading, a divider and a text;
        // all three are shown when the text is non-empty and set to GONE otherwise, so results
        // from showTrackInfo hide artist, album and year.
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollview != null) {
                            // Scrolling is posted so it runs after the ScrollView has laid out the
                            // new text; an immediate scrollTo would clamp to the old content
                            // height.
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, Radio77515.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Chooses the fetch by item kind: a live stream gets a metadata fetch when its URL
            // passes isNewBadUrl and empty info otherwise; an asset is read from its file
            // descriptor; anything else goes through StreamInfoTask. Each callback ends in
            // showTrackInfo.
            AudioItem item = this.pendingItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(this.isNewBadUrl(item.uri)) {
                        this.pendingItem = item;
                        MetadataTask.ResultListener metadataCallback = new Radio77515StreamInfoListener(this, item);
                        MetadataTask metadataTask = new MetadataTask(metadataCallback);
                        this.pendingTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                this.pendingItem = item;
                TrackInfoCallback callback = new Radio77515TrackInfoCallback(this, item);
                if(item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.pendingTask = assetTask;

                    try {
                        // Assets live under the playlist folder when one is set: folder "radio"
                        // and URI "a.mp3" open "radio/a.mp3".
                        String assetPath = item.uri;
                        String playlistFolder = this.playlist != null ? this.playlist.folder : null;
                        if(playlistFolder != null && !"".equals(playlistFolder)) {
                            assetPath = playlistFolder + "/" + assetPath;
                        }

                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Radio77515BlankInfoRunnable(this, item));
                        }
                    }
                    return;
                }

                StreamInfoTask task = new StreamInfoTask(callback);
                this.pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // Dialog 3 without a pending item, for example after recreation, is reported through
            // Radio77515ErrorToastRunnable.
            if(this.handler != null) {
                this.handler.post(new Radio77515ErrorToastRunnable(this));
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group stored as pendingType (1 to 3); group 3 again maps to
        // ringtone type 4, and only the first result needs to be granted (0).
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared whatever the outcome, including unknown request codes.
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists re-sync on restart: a playlist left expanded is expanded
        // again, and a saved one is reloaded if under a day old.
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77515_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being carried across a configuration change; onPause resets
        // it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // Scroll is read from the live dialog only while it is shown; otherwise the key is omitted
        // and onCreate's default of 0 applies.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // These keys are the ones onCreate reads back, so renaming one on either side loses that
        // state.
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is re-read each start in case it changed while the activity
        // was stopped.
        this.streamMode = PodcastPreferences.getPlayerType(this);
        // Binding happens once per start; serviceBinding prevents a second bind while the first is
        // still in progress. 1 is BIND_AUTO_CREATE, so binding also creates the service.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.START", (Uri)null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.playbackConnection, 1);
        }

        if(!this.cacheBound) {
            // bindService's return value only says the bind was accepted; onServiceConnected sets
            // the flag again once the service is actually connected.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }

        IntentFilter filter;
        // The receivers are registered on LocalBroadcastManager, so only in-process broadcasts
        // reach them; each field stays non-null while registered, which is what onStop checks.
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio77515.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Radio77515.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev260045.app406724.Radio77515.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77515.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77515.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Radio77515.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Brings the controls up to date in case the service was already bound and playing.
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving it.
        if(this.playlistExpandable && !Radio77515_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A completed or pending binding is unbound, and the binding flags reset with it.
        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropped view references are looked up again on next use; a null trackTitleView also
        // makes updatePlaybackUi reload the now-playing title.
        this.trackTitleView = null;
        this.progressBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the controls bar unchanged; the text colour is always passed
        // on, where -1 again means derive from the theme.
        if(backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Only types 1, 2 and 4 are valid; any other value throws IllegalArgumentException instead of
     * returning a label.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        switch(ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(resId);
    }

    /**
     * Applies the mode to this playlist and, separately, to the service's current playlist, which
     * may be another instance, then stores it as PLAYLIST_MODE for getShuffleMode. Menu items pass
     * null feedback and stay silent; the shuffle button passes a message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String feedback) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist audioPlaylist = null;
        if(this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        }

        if(audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = this.getPlaylistPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(feedback != null && feedback.length() > 0) {
            this.showToast(feedback);
        }

    }

    /**
     * The service is told through setRepeatMode, this playlist is updated directly, and
     * REPEAT_MODE is stored; PlaylistManagerReceiver still resets loaded or expanded playlists to
     * OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = this.getPlaylistPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(feedback != null && feedback.length() > 0) {
            this.showToast(feedback);
        }

    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible; pause shows only when the service is playing
        // this playlist, not some other one.
        boolean showPause = isPlaying && this.isPlayingPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Background reconciliation of cache states with files on disk and with the service's
     * playback. The result says whether any row changed, and onPostExecute redraws the list unless
     * the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio77515 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needUpdateView = false;
            if(this.activity.playlist != null && this.activity.cacheService != null) {
                boolean enableCache = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean playingTrack = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playingTrack ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();

                    for(int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            // When the service plays another playlist, currentItem is
                            // AudioItem.empty(), so no row counts as current.
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if(this.activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // A pinned item loses its pin when caching is off or its file is
                                // gone; an unpinned DOWNLOADED item is pinned when its file
                                // exists, otherwise reset to NONE.
                                if(cacheItem.pinned) {
                                    if(!(enableCache && this.activity.hasCachedFile(cacheItem.path))) {
                                        this.activity.cacheService.setItemFlag(url, false);
                                        needUpdateView = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(enableCache && this.activity.hasCachedFile(cacheItem.path)) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    needUpdateView = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only when auto-download is on and
                                // the item is downloadable and not a live stream. Rows still
                                // marked PLAYING or STREAMING that are no longer the service's
                                // current track are set to STOPPED.
                                if(autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingTrack || !isCurrentItem)) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    needUpdateView = true;
                                }
                            }

                            // The current track's row mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; in any other state the row is
                            // left as it is.
                            if(playingTrack && isCurrentItem) {
                                CacheItem.CacheState playState;
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    playState = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.cacheService.setItemStatus(url, playState);
                                needUpdateView = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the pin and downloaded states are
                    // reconciled; playback states are left alone.
                    int size = this.activity.playlist.size();

                    for(int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            if(this.activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if(cacheItem.pinned) {
                                    if(enableCache && this.activity.hasCachedFile(cacheItem.path)) {
                                        continue;
                                    }

                                    this.activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(enableCache && this.activity.hasCachedFile(cacheItem.path)) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                needUpdateView = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return new Boolean(needUpdateView);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The flag comes from doInBackground; a redraw after cancellation is skipped so a stopped
         * activity is not touched.
         */
        @Override
        protected final void onPostExecute(Object flag) {
            Boolean needUpdateView = (Boolean)flag;
            if(!this.isCancelled() && needUpdateView && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Handles the playlist manager's replies: LOADED and EXPANDED install the new playlist,
     * NOT_LOADED starts an expansion, and ERROR stops the spinner only for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("net.mivorio.dev260045.app406724.Radio77515.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean attachToService = false;
                // Decided before this.playlist is replaced, so it compares the service's playlist
                // with the previous one: an empty service or one already on this playlist adopts
                // the new instance.
                if(Radio77515.this.audioService != null && (Radio77515.this.audioService.getPlaylist() == null || Radio77515.this.audioService.getPlaylist().isSamePlaylist(Radio77515.this.playlist))) {
                    attachToService = true;
                }

                // Loaded playlists always start with repeat OFF and the stored shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio77515.this.getShuffleMode();
                Playlist loadedPlaylist = Radio77515_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Radio77515.this.playlist = loadedPlaylist;
                    Radio77515.this.playlist.repeatMode = repeatMode;
                    Radio77515.this.playlist.shuffleMode = shuffleMode;
                    Radio77515.this.syncPlaylistWithService(Radio77515.this.playlist);
                    Radio77515.this.refreshPlaylistView();
                    // The loaded playlist is written straight back, so the saved copy reflects the
                    // reapplied modes and synced index.
                    Radio77515.this.savePlaylist();
                    if(attachToService) {
                        Radio77515.this.audioService.setPlaylist(Radio77515.this.playlist);
                        Radio77515.this.audioService.playerType = 3;
                    }

                    Radio77515.this.updatePlaybackUi();
                    if(Radio77515.this.audioService != null && Radio77515.this.isPlayingPlaylist() && Radio77515.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        if(Radio77515.this.blinkTimer != null) {
                            Radio77515.this.blinkTimer.stop();
                        }
                    }
                }
            } else if("net.mivorio.dev260045.app406724.Radio77515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio77515.this.expandPlaylist();
            } else if("net.mivorio.dev260045.app406724.Radio77515.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same attach rule as for a loaded playlist; no save follows because the expand
                // request asked the manager to save after expanding.
                boolean attachToService = false;
                if(Radio77515.this.audioService != null && (Radio77515.this.audioService.getPlaylist() == null || Radio77515.this.audioService.getPlaylist().isSamePlaylist(Radio77515.this.playlist))) {
                    attachToService = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio77515.this.getShuffleMode();
                Playlist expandedPlaylist = Radio77515_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    Radio77515.this.playlist = expandedPlaylist;
                    Radio77515.this.playlist.repeatMode = repeatMode;
                    Radio77515.this.playlist.shuffleMode = shuffleMode;
                    Radio77515.this.syncPlaylistWithService(Radio77515.this.playlist);
                    Radio77515.this.refreshPlaylistView();
                    if(attachToService) {
                        Radio77515.this.audioService.setPlaylist(Radio77515.this.playlist);
                        Radio77515.this.audioService.playerType = 3;
                    }
                }

                Radio77515.this.stopRefreshAnimation();
            } else if("net.mivorio.dev260045.app406724.Radio77515.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("net.mivorio.dev260045.app406724.Radio77515.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
                if(statusExtra != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus constant.
                    switch(PlaylistStatus.valueOf(statusExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio77515.this.stopRefreshAnimation();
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reflects service broadcasts in the controls, but only while the service plays this playlist;
     * broadcasts about other playlists are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Radio77515.this.isPlayingPlaylist()) {
                if("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action)) {
                    String stateExtra = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);
                    // Preparing and Playing show the pause button and the blinking time; Stopped
                    // resets the bar and time to zero and shows play; Paused shows play and stops
                    // the blinking. Every state change redraws the rows so their play markers
                    // update.
                    switch(AudioService.PlayerState.valueOf(stateExtra)) {
                        case Preparing:
                            if(Radio77515.this.audioService != null) {
                                Radio77515.this.setTrackTitle(Radio77515.this.audioService.getNowPlayingText());
                            }

                            Radio77515.this.updatePlayPauseButtons(true);
                            if(Radio77515.this.blinkTimer != null && Radio77515.this.currentTimeView != null) {
                                Radio77515.this.blinkTimer.start();
                                Radio77515.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(Radio77515.this.progressBar != null) {
                                Radio77515.this.progressBar.setProgress(0);
                            }

                            Radio77515.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if(Radio77515.this.progressBar == null) {
                                Radio77515.this.progressBar = (SeekBar)Radio77515.this.findViewById(R.id.seekbar);
                            }

                            if(Radio77515.this.progressBar != null) {
                                Radio77515.this.progressBar.setProgress(0);
                            }

                            Radio77515.this.setCurrentTimeText("0:00");
                            Radio77515.this.updatePlayPauseButtons(false);
                            if(Radio77515.this.blinkTimer != null && Radio77515.this.currentTimeView != null) {
                                Radio77515.this.blinkTimer.start();
                                Radio77515.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked on stop unless it already shows the no-track
                            // placeholder.
                            if(Radio77515.this.statusText != null && !Radio77515.this.statusText.equals(Radio77515.this.getString(R.string.no_track))) {
                                Radio77515.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Radio77515.this.updatePlaybackUi();
                            Radio77515.this.updatePlayPauseButtons(true);
                            if(Radio77515.this.blinkTimer != null && Radio77515.this.currentTimeView != null) {
                                Radio77515.this.blinkTimer.start();
                                Radio77515.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Radio77515.this.updatePlayPauseButtons(false);
                            if(Radio77515.this.blinkTimer != null) {
                                Radio77515.this.blinkTimer.stop();
                            }
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = Radio77515.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Radio77515.this.progressBar != null) {
                        int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                        Radio77515.this.progressBar.setProgress(seekPosition);
                        Radio77515.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                        Radio77515.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track placeholder; while stopped with a real
                    // title, incoming text is blanked so a stopped player shows nothing. E.g.
                    // state Stopped, statusText "Song", new text "Next" gives "".
                    if(nowPlayingText != null && nowPlayingText.length() != 0) {
                        if(Radio77515.this.audioService != null && Radio77515.this.audioService.getState() == AudioService.PlayerState.Stopped && Radio77515.this.statusText != null && !Radio77515.this.statusText.equals(Radio77515.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Radio77515.this.getString(R.string.no_track);
                    }

                    Radio77515.this.setTrackTitle(nowPlayingText);
                } else if(!"net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action) && "net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Radio77515.this.setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }
}
