/*
 * Drives a radio station list screen: it shows a playlist in a RecyclerView, plays entries through
 * a bound AudioService, tracks downloads through a bound AudioCacheService, and offers per-track
 * context actions such as track info, share and set-as-ringtone. The playlist arrives in one of
 * two ways. It is either built directly from resource arrays in onCreate, or it comes from
 * Radio167882_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents, hands the list
 * over through its static shared-playlist slot and answers with local broadcasts. onStart binds
 * both services and registers three broadcast receivers, and onStop undoes each of these.
 * Auto-play requests wait in autoPlayTrack and autoPlayPending until both the playlist and the
 * service are present; whichever of onServiceConnected or refreshTrackList finds both first
 * consumes them. The track info dialog and its progress dialog keep their content in fields that
 * are saved with the instance state.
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
 * The activity itself is the click listener for the play, pause and stop buttons. refreshTrackList
 * also passes it to PlaylistAdapter as both the item click and the context menu listener, so row
 * taps arrive in onItemClick and row menus in onCreateItemContextMenu.
 */
public class Radio167882 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static final String PLAYLIST_FILENAME = "Radio167882_playlist.json";
    /**
     * Request code given to startActivityForResult for the system write-settings screen and
     * matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * 86,400,000 ms is 24 hours. onRestart passes it as the maximum age when reloading a saved
     * playlist; onCreate passes the same value as a literal.
     */
    private static final int RELOAD_MILLISECS = 86400000;
    private static boolean enabledByDefault = true;
    /**
     * Static, so one helper serves every instance; isParentReachable asks it about the "material"
     * theme.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it keeps its value across
     * onStop; most callers null-check it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set true in onStart right after bindService is called rather than on connection, which keeps
     * a second onStart from binding again; onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * trackInfoScrollY through trackInfoDescription hold the track info dialog's content between
     * fillTrackInfo and onPrepareDialog. Each is written to and read back from the saved instance
     * state, so the dialog can be redrawn after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the track info menu choice until the
     * fetch ends, and is saved as GettingTrackInfo so a recreated activity knows a fetch was
     * underway.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a stream uri by hasNewTrackInfo; volatile makes a write from any thread
     * visible to the next reader.
     */
    volatile String lastTrackInfoHtml;
    /**
     * True when the resource arrays describe a playlist that needs expanding. Such playlists are
     * loaded, expanded and saved through Radio167882_PlaylistManager, while others are built in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started as soon as both the playlist and the service are ready;
     * onCreate sets it false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * refreshSpinning records that the refresh spinner should run once the menu item exists;
     * refreshNeeded decides whether the refresh item stays in the menu at all.
     */
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    /**
     * True while the track info dialog (dialog 2) is meant to be on screen; its OK and cancel
     * handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheListener cacheCallback;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Stays -1 until onCreate resolves it through AppColors.getThemeId; the share fallback passes
     * it to AppColors.getAppName.
     */
    int appNameResId = -1;
    /**
     * pendingRequestCode and pendingTrackIndex carry a set-as request across the asynchronous
     * permission and settings screens, and -1 means nothing is pending. Request codes 1, 2 and 3
     * are the ringtone, notification and alarm menu entries.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused for every later message.
     */
    private Toast toast = null;
    /**
     * tintColor and toolbarTint start from a fixed default and are recomputed by
     * applyToolbarColor, which onCreate calls.
     */
    private int tintColor = -536870913;
    private int toolbarTint = -536870913;
    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop. serviceStarting
     * marks a bind request still in flight, so onStart does not issue a second one, and onStop
     * unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Each flag gates both adding the matching context menu entry in onCreateItemContextMenu and
     * acting on it in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is shown or removed.
     */
    private boolean shareEnabled = true;
    /**
     * Blink phase: when true the next blinker tick shows the time view, when false it hides it,
     * and each tick flips it.
     */
    private boolean trackTitleBlink = false;
    /**
     * Created with no looper argument, so it posts to the thread that built the activity; dialog
     * changes are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, read only on a fresh
     * start. -1 means none, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. On connect it reconciles this activity's playlist with the one
     * the service already holds, then applies any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder is cast to ServiceBinder, and its serviceRef yields the AudioService
            // instance.
            Radio167882.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio167882.this.serviceBound = true;
            hasTimeDisplay();
            Radio167882.this.updatePlaybackUi();
            // A service that is paused on this playlist gets the blinking time display at once,
            // instead of waiting for the next Paused broadcast.
            if (Radio167882.this.audioService != null && Radio167882.this.isPlaylistPlaying()
                    && Radio167882.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Radio167882.this.startBlinking();
            }
            // Three cases. If the service already has this playlist, its instance is adopted. If
            // the service has no playlist or an empty one, ours is handed over. If the service has
            // a different non-empty playlist, it is left alone.
            if (Radio167882.this.playlist != null && Radio167882.this.audioService != null) {
                final Playlist servicePlaylist = Radio167882.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio167882.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means index and state changes made by
                        // the service are also seen here and by the adapter.
                        Radio167882.this.playlist = servicePlaylist;
                        Radio167882.this.audioService.playerType = 3;
                        // isCacheEnabled() returns false, so the service's auto-play is switched
                        // off.
                        Radio167882.this.audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        final PlaylistAdapter audioListAdapter = (PlaylistAdapter) Radio167882.this.recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio167882.this.audioService.setPlaylist(Radio167882.this.playlist);
                    Radio167882.this.audioService.playerType = 3;
                    Radio167882.this.audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // An explicit track takes precedence over autoPlayPending, and both are cleared so
                // the request fires once. Example: launched with AutoPlayTrack 2, the service
                // connects, playTrack(2) runs, and autoPlayTrack goes back to -1.
                if (Radio167882.this.autoPlayTrack >= 0) {
                    Radio167882.this.playTrack(Radio167882.this.autoPlayTrack);
                    Radio167882.this.autoPlayTrack = -1;
                    Radio167882.this.autoPlayPending = false;
                    return;
                }
                if (Radio167882.this.autoPlayPending) {
                    Radio167882.this.playTrack(0);
                    Radio167882.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the bound flag drops here; audioService keeps its last value.
            Radio167882.this.serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; once connected it selects and loads the cache files named
     * here.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Radio167882.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio167882.this.cacheBound = true;
            Radio167882.this.cacheService.selectCache("audio_cache.dat");
            Radio167882.this.cacheService.requestLoad("Radio167882_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Also drops cacheCallback, tying its lifetime to the connection.
            Radio167882.this.cacheBound = false;
            Radio167882.this.cacheCallback = null;
            isCacheEnabled();
        }
    };

    // Toggles the time display on and off while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Ticks that come before the time view is found do nothing.
            if (Radio167882.this.currentTimeView != null) {
                if (Radio167882.this.trackTitleBlink) {
                    // Visibility 0 is VISIBLE and 4 is INVISIBLE. INVISIBLE keeps the view's
                    // space, so the layout does not jump while blinking.
                    Radio167882.this.currentTimeView.setVisibility(0);
                } else {
                    Radio167882.this.currentTimeView.setVisibility(4);
                }
                Radio167882.this.trackTitleBlink = !Radio167882.this.trackTitleBlink;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time once, then reposts itself every 1000 ms while the
     * service reports playing, so it stops on its own when playback stops. A position of -1 is
     * shown as 0:00.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (Radio167882.this.audioService != null) {
                // Looked up lazily because onStop drops the cached seek bar.
                if (Radio167882.this.seekBar == null) {
                    Radio167882.this.seekBar = (SeekBar) Radio167882.this.findViewById(R.id.seekbar);
                }
                if (Radio167882.this.seekBar != null) {
                    final int position = Radio167882.this.audioService.getPosition();
                    if (position != -1) {
                        Radio167882.this.seekBar.setProgress(position);
                        Radio167882.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio167882.this.seekBar.setProgress(position);
                        Radio167882.this.setCurrentTimeText("0:00");
                    }
                    if (Radio167882.this.audioService.isPlaying()) {
                        Radio167882.this.seekBar.postDelayed(Radio167882.this.progressTicker, 1000L);
                    }
                    return;
                }
                // Without a seek bar, only the time text is refreshed, and the repost is scheduled
                // on the time view instead.
                hasTimeDisplay();
                final int position = Radio167882.this.audioService.getPosition();
                if (position != -1) {
                    Radio167882.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Radio167882.this.setCurrentTimeText("0:00");
                }
                if (Radio167882.this.audioService.isPlaying()) {
                    Radio167882.this.currentTimeView.postDelayed(Radio167882.this.progressTicker, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title Song, artist A, album B and year 1999
     * give "Song (A, B, 1999)". Only album and year give "Song (B, 1999)", only a year gives "Song
     * (1999)", and no details give "Song". For URL items the uri is appended after a space. An
     * item with no title shows just its uri. A null item, or one with neither title nor uri, gives
     * an empty string, not a listening_to text.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                if (audioItem.isRemote()) {
                    s = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    s = title;
                }
            } else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        return s.length() > 0 ? this.getString(R.string.listening_to, s) : "";
    }

    /**
     * Records the pending request so an asynchronous permission answer can resume it. If
     * WRITE_EXTERNAL_STORAGE is already granted, the sound is set at once. Otherwise the
     * permission is requested, first showing an explanation dialog when the system suggests a
     * rationale.
     */
    private void requestSetAsPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE. The negative button shares
                            // this listener and lands in default, which drops the pending request.
                            case -1: {
                                ActivityCompat.requestPermissions(Radio167882.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio167882.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Radio167882.this.pendingRequestCode = -1;
                                Radio167882.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio167882.this.pendingRequestCode = -1;
                        Radio167882.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the permission is requested directly with the pending
            // code; the answer comes back to onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
            return;
        }
        // The permission is already granted, so the request runs now. Menu codes map to sound
        // types 1, 2 and 4. For example, code 3 from the alarm entry becomes type 4, which
        // getSoundTypeName names as the alarm sound.
        switch (pendingRequestCode) {
            case 1: {
                this.setTrackAsSound(pendingTrackIndex, 1);
                break;
            }
            case 2: {
                this.setTrackAsSound(pendingTrackIndex, 2);
                break;
            }
            case 3: {
                this.setTrackAsSound(pendingTrackIndex, 4);
                break;
            }
            default:
                break;
        }
        // Cleared after the immediate path too, so a later permission result cannot reuse a stale
        // index.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks Radio167882_PlaylistManager to load the saved playlist file, passing maxAgeMillis
     * through. onCreate passes one day or 0, and onRestart passes RELOAD_MILLISECS. The outcome
     * comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio167882.PlaylistManager.action.LOAD", null, this, Radio167882_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing with back runs only the cancel listener.
     */
    private void showPermissionDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Ends the info fetch and swaps the progress dialog (3) for the track info dialog (2). The
     * work is posted to handler, which belongs to the thread that created the activity, so the
     * dialog calls happen there after the current call returns. The scroll offset is reset so the
     * new content opens at the top.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 stationInfo) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio167882.this.removeDialog(3);
                    Radio167882.this.fillTrackInfo(audioItem, stationInfo);
                    Radio167882.this.trackInfoScrollY = 0;
                    Radio167882.this.showingTrackInfo = true;
                    Radio167882.this.showDialog(2);
                    Radio167882.this.hasNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    // Called by the track-info helpers TrackInfoLoadedCallback and TrackInfoFallbackRunnable
    void stopTrackInfoProgress() {
        // With both cleared, onSaveInstanceState no longer stores GettingTrackInfo, so a recreated
        // activity does not treat the fetch as running.
        this.pendingTask = null;
        this.pendingTrackItem = null;
    }

    /**
     * Only resets the saved scroll offset, so the next info dialog opens at the top.
     */
    void buildTrackInfoText() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, which may be
     * separate objects. It then stores the enum name under PLAYLIST_MODE, where getPlayOrder reads
     * it back with valueOf. The toast shows only for a non-empty message; the options menu passes
     * null to stay silent.
     */
    private void setPlayOrder(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        final Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Same pattern as setPlayOrder, for the repeat mode. The service is told through
     * setRepeatMode, the local playlist field is set directly, and the enum name is stored under
     * REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Fills the track info fields for a live stream, or for an item whose metadata could not be
     * read. TrackInfo2.empty() is compared by reference, so only that exact instance counts as
     * having no data. With station data the title becomes the item title, a blank line, then the
     * current song title. The Shoutcast section lists status, current and unique listeners, peak,
     * maximum and bitrate on five lines. Artist, album and year are always cleared, so
     * onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(final AudioItem audioItem, final TrackInfo2 stationInfo) {
        final String shoutcastText;
        if (stationInfo != null && stationInfo != TrackInfo2.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (stationInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + stationInfo.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            shoutcastText = new StringBuilder()
                    .append(this.getString(stationInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(stationInfo.currentListeners), Integer.valueOf(stationInfo.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(stationInfo.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(stationInfo.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(stationInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Pause replaces play only when playing is true and the service is on this playlist.
     * Visibility 8 is GONE, so only one of the two takes the slot. Example: playing is true but
     * the service plays another list, so play stays visible and pause is gone.
     */
    private void updatePlayButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
                return;
            }
            this.pauseButton.setVisibility(8);
        }
    }

    private static boolean hasSeekBar() {
        return false;
    }

    /**
     * True only for a non-null uri that differs from lastTrackInfoHtml. onPrepareDialog uses it to
     * choose between fetching station data and showing empty info.
     */
    private boolean hasNewTrackInfo(final String s) {
        return s != null && !s.equals(this.lastTrackInfoHtml);
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise the cache
     * service resolves the name to a path, which is checked on disk.
     */
    private boolean cacheFileExists(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getPath(fileName)).exists();
    }

    /**
     * Stores the pending request, then explains why the system write-settings screen is needed. OK
     * opens that screen for this package with REQUEST_WRITE_SETTINGS, and onActivityResult checks
     * again before continuing into requestSetAsPermission. Any other choice, or a cancel, clears
     * the pending request.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
                        Radio167882.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    }
                    default: {
                        Radio167882.this.pendingRequestCode = -1;
                        Radio167882.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio167882.this.pendingRequestCode = -1;
                Radio167882.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Empty or null text shows nothing. One Toast instance is reused and given the new text before
     * each show.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. The service's list may
     * not match the activity's current list yet be the same playlist as the new one. In that case
     * the service's current index is carried over; if that index no longer points at the service's
     * current item, the item is searched for in the new list, first as an item and then by uri.
     * The player state is copied across, and the service then gets the new list. If the service's
     * list is a different playlist, the method returns early without a handover.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 4, but after a reload its current item sits
                    // at index 6 of the new list. The item search finds 6, and the new list's
                    // current index becomes 6. If nothing is found the index stays -1, and
                    // isValidIndex keeps it from being set.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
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
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    /**
     * A color of -1 means derive it: the toolbar theme's text color is read and becomes tintColor,
     * or tintColor keeps its old value if the theme attribute does not resolve. toolbarTint then
     * starts as tintColor and is adjusted by ThemeUtils.getTintColor when the theme resolves. The
     * buttons get an SRC_IN filter, which repaints their opaque pixels in the tint, and the title
     * and time texts take it as their text color.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.tintColor = color;
            }
        } else {
            this.tintColor = color;
        }
        this.toolbarTint = this.tintColor;
        final int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), this.tintColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.tintColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and, for ringtones (type 1), that the device
     * has phone service. A long toast names the first failure. On success, SetRingtoneService gets
     * the item, the playlist folder and the type, and its answer arrives as a RINGTONE_SET or
     * ERROR broadcast. Example: on a device reporting no phone type, a ringtone request stops with
     * unable_to_set_ringtone_on_wifi, while a notification sound (type 2) proceeds.
     */
    private void setTrackAsSound(final int trackIndex, final int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasPhoneService() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Finds the time view lazily; if the layout has no such view, the text is dropped.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static boolean hasNowPlayingText() {
        return true;
    }

    /**
     * Moves the local cursor first. Then, only when the adapter has an item at index and a service
     * reference exists, it hands over the playlist, switches off auto-play and sends the play
     * action with TRACK_INDEX; startService keeps the service running apart from the binding.
     * trackTitleView is dropped because updatePlaybackUi fills the title only when that view is
     * null, so the now-playing text gets refreshed.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter audioListAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((audioListAdapter != null ? (AudioItem) audioListAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            // Not bound, for example after onStop: bind again and let onServiceConnected refresh
            // the screen.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.audioConnection, 1);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    /**
     * statusText is kept even when the view is missing, so onSaveInstanceState can restore the
     * title later.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Maps sound types 1, 2 and 4 to display names. Any other type throws
     * IllegalArgumentException, so menu code 3 must be mapped to 4 before it reaches here.
     */
    private String getSoundTypeName(final int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * Repeat mode applied to every playlist that arrives through a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A template playlist
     * carries the path, load mode, stored shuffle order, repeat OFF and the class name as id. It
     * is put into the manager's shared slot before the EXPAND intent is sent, so it is in place
     * when the manager handles the request. SAVE_AFTER_EXPANDING asks the manager to store the
     * result in PLAYLIST_FILENAME, after which PLAYLIST_EXPANDED reaches PlaylistManagerReceiver.
     * The refresh spinner starts here and stops on that broadcast or on an expansion error.
     */
    private void reloadPlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio167882.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio167882_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio167882/radio_playlist_406724_260045_167882";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio167882_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", R.array.Radio167882_track_files);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio167882_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio167882_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio167882_track_types);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshAction();
    }

    /**
     * Shows the current playlist, creating the adapter the first time and swapping its playlist
     * later, then scrolls to the row saved by savePlaybackPrefs. Auto-play runs only when both the
     * playlist and the service are present; otherwise the flags are left for onServiceConnected.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio167882));
        } else {
            final PlaylistAdapter audioListAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // A pending request starts playback only when the service is stopped, or paused on
                // a different playlist, so it never interrupts something already playing. Example:
                // autoPlayTrack is 3 and the service is playing this list; nothing starts, yet
                // autoPlayTrack is still cleared.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat settings live in a preferences file opened by name, so any code opening
     * the same name sees them.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", 0);
    }

    /**
     * Order of precedence: the stored PLAYLIST_MODE, then the local playlist's mode, then the
     * service's, then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored text is
     * not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final String storedMode = audioPreferences.getString("PLAYLIST_MODE", null);
            if (storedMode != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
            }
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Writes activity-private preferences. It stores the first fully visible row, which
     * refreshTrackList scrolls back to, and, when a playlist exists, its player state name and
     * current index. A list with no fully visible row gives -1, which is stored as 0. Nothing is
     * written before the layout manager exists.
     */
    private void savePlaybackPrefs() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this activity's playlist, whatever its play state; most UI
     * updates and broadcasts are gated on it.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Forces the time view back to visible, so a stop during the hidden phase does not leave it
     * blank.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * From API 23, writing system settings needs a grant from the user; earlier versions have no
     * such check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * False only when a TelephonyManager exists and reports phone type 0 (PHONE_TYPE_NONE); a
     * missing manager counts as having phone service.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Starts the refresh spinner by expanding the refresh item's action view. Before the menu
     * exists, the request is remembered in refreshSpinning. onCreateOptionsMenu checks that flag
     * to call this method again, and it survives recreation as StartProgressWhenActionReady.
     */
    void updateRefreshAction() {
        boolean refreshSpinning;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
        this.refreshSpinning = refreshSpinning;
    }

    /**
     * Sets the seek bar to 0 and the time text to 0:00, looking up the seek bar first if it is not
     * cached.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Collapses the spinner and clears any deferred start.
     */
    private void stopRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Refreshes the controls only when the service is on this playlist. The title is fetched only
     * when trackTitleView is null, which is the case after onStop or playTrack. With a track, the
     * elapsed time is shown and progressTicker is scheduled while playing; with none, the time
     * shows 0:00.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressTicker, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }
            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Puts the current playlist into the manager's shared slot, then asks the manager to save it
     * to PLAYLIST_FILENAME. The slot is filled first, so the manager finds the list when it
     * handles SAVE.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio167882.PlaylistManager.action.SAVE", null, this, Radio167882_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio167882_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Negative positions are ignored; any other position plays that track.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Item ids carry the playlist index and group ids the action: 6 is track info, 1 ringtone, 2
     * notification, 3 alarm and 4 share, and onContextItemSelected decodes them. The ringtone
     * entry also needs phone service. An index with no item gets a generic header and no info
     * entry; an invalid index gets no entries.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasPhoneService()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio167882_activity_title);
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
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. canWriteSettings decides the outcome, not
     * resultCode. If the grant exists and a request is pending, it continues into the storage
     * permission step; otherwise the request is dropped. Other request codes only reach super.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestSetAsPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar. Play, pause and stop go to the service through startService with
     * its action names. The shuffle and repeat indicators change and store their modes and
     * announce them with a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play starts at the playlist's current index, or at 0 when there is no
                    // playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent whenever a service reference exists, even when the
                // service is on another playlist.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service when it is on this playlist. Otherwise only the
                // local cursor moves and the list is redrawn, with no playback.
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle: SEQUENTIAL becomes SHUFFLE, and anything else becomes SEQUENTIAL.
                if (this.getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlayOrder(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: with
                // ONE_TRACK set, a tap selects ALL_TRACKS and toasts repeating_all_songs.
                final Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Decodes entries by group id, with the item id as the playlist index. Group 6 stores the item
     * and shows progress dialog 3, whose onPrepareDialog starts the info fetch. Groups 1 to 3 need
     * the write-settings grant, then the storage permission, before setTrackAsSound runs. Group 4
     * shares the item's text. Groups 11 to 19 drive downloads, playback and cached progress. An
     * item id of -1, or an unknown group, goes to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean changed = false;
                menuGroups:
                switch (groupId) {
                    case 1:
                        // Without the system settings grant, the user is sent to the settings
                        // screen first, and requestSetAsPermission follows from onActivityResult.
                        if (this.ringtoneAllowed) {
                            if (this.canWriteSettings()) {
                                this.requestSetAsPermission(1, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        // A disabled entry breaks out of the outer switch and still reports true
                        // at the end.
                        break;
                    case 2:
                        if (this.notificationAllowed) {
                            if (this.canWriteSettings()) {
                                this.requestSetAsPermission(2, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmAllowed) {
                            if (this.canWriteSettings()) {
                                this.requestSetAsPermission(3, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareAllowed) {
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    // An item with neither title nor uri gives empty text, which
                                    // falls back to the app name in listening_to.
                                    final String nowPlayingText = this.buildNowPlayingText(item);
                                    final String text = nowPlayingText.length() == 0
                                            ? this.getString(R.string.listening_to, AppColors.getAppName(this, this.appNameResId))
                                            : nowPlayingText;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Group 11 downloads a non-live item and then plays it.
                                        // The play request is packed into a PendingIntent. It
                                        // carries the track index, playlist id, manager action
                                        // prefix, optional title and a nested PendingIntent that
                                        // reloads the playlist file. Each PendingIntent gets its
                                        // own RequestCodes.next() value, because extras alone do
                                        // not make PendingIntents distinct. The bound cache
                                        // service takes the request directly; otherwise a DOWNLOAD
                                        // intent with AUTOPLAY true starts the cache service.
                                        final int requestCode = RequestCodes.next();
                                        final Playlist currentPlaylist = this.playlist;
                                        final String title = item.title;
                                        final Intent playIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX", Radio167882_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", title);
                                        }
                                        final Intent loadIntent = Radio167882_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        // A null PendingIntent ends with an error toast.
                                        if (service != null) {
                                            if (this.cacheService != null) {
                                                this.cacheService.download(item.uri, false, true, service);
                                                // This break leaves only the inner switch and falls
                                                // through to the shared return true below it.
                                                break;
                                            }
                                            final Intent downloadIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", item.uri);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", service);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                // break menuGroups leaves the outer switch and reaches the final
                                // return true.
                                break menuGroups;
                            // Group 12 downloads without playing, either through the bound service
                            // or through a DOWNLOAD intent with AUTOPLAY false.
                            case 12:
                                if (this.playlist != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.downloadFile(item.uri);
                                            return true;
                                        }
                                        final Intent downloadIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Group 13 cancels a running download and needs the bound cache
                            // service.
                            case 13:
                                if (this.playlist != null && this.cacheService != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        this.cacheService.cancelDownload(item.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Groups 14 and 15 both just play the track.
                            case 14:
                            case 15:
                                this.playTrack(itemId);
                                break;
                            // Pause and stop (groups 16 and 17) act only when the service is on
                            // this playlist and the item is its current track, so a menu opened on
                            // another row does nothing.
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            // Group 18 clears saved progress. On the current track, the service
                            // also resets playback. On another track, only the cache entry is set
                            // to 0, which needs the bound cache service. The list redraws when
                            // anything changed.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.resetPlayback();
                                        if (this.cacheService != null) {
                                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            // Group 19 deletes the cached file, either through the bound service
                            // or through a DELETE intent.
                            case 19:
                                if (this.playlist != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteFile(item.uri);
                                            return true;
                                        }
                                        final Intent deleteIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", item.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingTrackItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the views and restores state, then decides how the playlist arrives. If the manager
     * is idle, an expandable playlist is loaded from its saved file, while a plain one is built
     * from the resource arrays and shown at once. If the manager is busy, the activity waits for
     * its broadcast.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio167882_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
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
        // Fixed size tells RecyclerView that adapter changes do not alter the list's own size, so
        // it can skip relaying out the list itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppColors.getThemeId(this);
        }
        boolean showingTrackInfo;
        if (bundle != null) {
            // The local copy is also set when a fetch was underway. Either an open info dialog or
            // a pending fetch therefore makes the load below ask for a maximum age of 0 instead of
            // one day. Example: rotating while the info dialog shows loads with 0L.
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastTrackInfoHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A restored title is shown at once, before the service reconnects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // The spinner and refresh flags come back too, so onCreateOptionsMenu can restart a
            // spinner that was running before recreation.
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // Read only on a fresh start, so recreation after a rotation does not play the track
            // again.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // With the manager idle, this activity starts the work itself.
        if (!Radio167882_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio167882_track_types, R.array.Radio167882_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                this.loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio167882/radio_playlist_406724_260045_167882";
                final Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Radio167882_track_files, R.array.Radio167882_track_titles, R.array.Radio167882_track_descriptions, R.array.Radio167882_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getPlayOrder();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = this.getClass().getName();
                // A non-expandable playlist is complete from the resource arrays, so it is built
                // here and shown without the manager.
                this.playlist = tracksBuilder.build();
                this.refreshTrackList();
            }
        } else {
            // Manager busy: a fresh start recomputes whether the playlist is expandable, a
            // recreated activity keeps the restored flags, and an expansion in progress shows the
            // spinner.
            if (bundle == null) {
                this.refreshNeeded = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio167882_track_types, R.array.Radio167882_track_files));
            }
            if (Radio167882_PlaylistManager.isExpanding(this)) {
                this.updateRefreshAction();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume while
        // this screen is in front.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColor derive the tint from the toolbar theme.
        this.applyToolbarColor(-1);
    }

    /**
     * Creates the managed dialogs: 2 is the track info dialog, and 3 is the indeterminate progress
     * shown while info loads. Their content is filled in onPrepareDialog, which the framework runs
     * before each showing.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Closing the info dialog clears the flag, so onPrepareDialog and
                        // onSaveInstanceState stop treating it as visible.
                        Radio167882.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio167882.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling tears down only when a task exists; removeDialog drops the
                        // managed instance so it is not kept for reuse or restoration.
                        if (Radio167882.this.pendingTask != null) {
                            Radio167882.this.pendingTask.cancel(true);
                            Radio167882.this.pendingTask = null;
                            Radio167882.this.pendingTrackItem = null;
                            Radio167882.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * 2 is SHOW_AS_ACTION_ALWAYS for the share item. The refresh item stays only when
     * refreshNeeded is true, and a spinner requested before the menu existed starts now. Otherwise
     * refreshItem is cleared, so updateRefreshAction defers.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.updateRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch, allowing interruption, and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle choices leave handled false, so after the mode is stored the item also reaches
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.savePlaybackPrefs();
                this.reloadPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String s = "";
                // The share text prefers the service's now-playing text unless it is the no_track
                // placeholder, adding the uri for remote items; otherwise it uses the local
                // current item. Example: text Song X on a remote stream with uri u gives
                // listening_to(Song X), then a space and u. With neither source, it falls back to
                // the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                final String text = s.length() == 0
                        ? this.getString(R.string.listening_to, AppColors.getAppName(this, this.appNameResId)) : s;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the scroll position and play state on every pause, and clears retainingInstance, which
     * onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackPrefs();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each section shows its heading, line and text only when the matching field is
     * non-empty; otherwise all three are GONE (8). The title falls back to track_has_no_title. For
     * dialog 3, it starts the info fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after the new text is laid out; the
                        // offset is restored only when a description exists.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio167882.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // Three fetch paths. A live stream gets MetadataTask for station data when
            // hasNewTrackInfo allows it, and empty info at once otherwise. An asset gets
            // AssetInfoTask on its file descriptor. Anything else gets StreamInfoTask on its uri.
            // Results come back through listener objects that hold this activity and the item.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.hasNewTrackInfo(item.uri)) {
                        this.pendingTrackItem = item;
                        final MetadataTask.ResultListener stationListener = new TrackInfoResultListener(this, item);
                        final MetadataTask stationTask = new MetadataTask(stationListener);
                        this.pendingTask = stationTask;
                        stationTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingTrackItem = item;
                final TrackInfoCallback trackListener = new TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(trackListener);
                    this.pendingTask = assetTask;
                    try {
                        final String uri = item.uri;
                        final String audioFolder = this.playlist != null ? this.playlist.folder : null;
                        // Assets sit under the playlist folder when one is set: folder music with
                        // uri a.mp3 opens music/a.mp3, and an empty folder opens a.mp3.
                        final String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new TrackInfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }
                final StreamInfoTask streamTask = new StreamInfoTask(trackListener);
                this.pendingTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed with a failure toast, posted so
            // that it runs after showDialog returns.
            if (this.handler != null) {
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grantResults[0] of 0 is PERMISSION_GRANTED, and an empty array, as for an interrupted
     * request, counts as denied. The pending request is cleared whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed, and the manager's status decides how. EXPANDED
     * triggers another expansion, SAVED a reload with a one-day maximum age, and any other status
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio167882_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.reloadPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(RELOAD_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match those read in onCreate. The scroll offset is read from the live dialog only
     * while it shows; otherwise TrackInfoScrollY is not written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastTrackInfoHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with its START action and auto-create flag 1, unless a bind is already
     * done or underway. It also binds AudioCacheService and registers three local receivers, each
     * only when not already held. With a service reference left from earlier, updatePlaybackUi
     * refreshes the controls now; on a first start, onServiceConnected does that.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            final Intent intent = new Intent("net.mivorio.dev260045.app406724.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, 1);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
            this.cacheBound = true;
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("net.mivorio.dev260045.app406724.Radio167882.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("net.mivorio.dev260045.app406724.Radio167882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("net.mivorio.dev260045.app406724.Radio167882.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("net.mivorio.dev260045.app406724.Radio167882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("net.mivorio.dev260045.app406724.Radio167882.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        this.updatePlaybackUi();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services and unregisters the receivers.
     * Dropping the cached title and seek bar views makes the next updatePlaybackUi fetch the
     * now-playing text again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio167882_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAction();
    }

    /**
     * A toolbar color of -1 means no swatch, so the controls keep their background. The text
     * color, which may also be -1, goes to applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to manager broadcasts. LOADED and EXPANDED adopt the shared playlist with the default
     * repeat mode and the stored shuffle, sync the service and redraw the list, which may start
     * auto-play. LOADED also saves the file and refreshes the play controls, while EXPANDED stops
     * the spinner. NOT_LOADED falls back to expanding from resources. An ERROR carrying
     * ERROR_EXPANDING stops the spinner, and SAVED needs nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean loaded = "net.mivorio.dev260045.app406724.Radio167882.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = false;
            if (loaded) {
                // Decided before this.playlist is replaced, so the test compares the service's
                // list with the previous local one.
                if (Radio167882.this.audioService != null
                        && (Radio167882.this.audioService.getPlaylist() == null || Radio167882.this.audioService.getPlaylist().isSamePlaylist(Radio167882.this.playlist))) {
                    updateService = true;
                }
                final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Radio167882.this.getPlayOrder();
                final Playlist sharedPlaylist = Radio167882_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Radio167882.this.playlist = sharedPlaylist;
                    Radio167882.this.playlist.repeatMode = repeatMode;
                    Radio167882.this.playlist.shuffleMode = shuffleMode;
                    Radio167882.this.syncServicePlaylist(Radio167882.this.playlist);
                    Radio167882.this.refreshTrackList();
                    Radio167882.this.savePlaylistFile();
                    if (updateService) {
                        Radio167882.this.audioService.setPlaylist(Radio167882.this.playlist);
                        Radio167882.this.audioService.playerType = 3;
                    }
                    hasSeekBar();
                    hasTimeDisplay();
                    Radio167882.this.updatePlaybackUi();
                    if (Radio167882.this.audioService != null && Radio167882.this.isPlaylistPlaying()
                            && Radio167882.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Radio167882.this.startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            // No saved file could be used, so the playlist is rebuilt from resources.
            if ("net.mivorio.dev260045.app406724.Radio167882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio167882.this.reloadPlaylist();
                return;
            }
            if ("net.mivorio.dev260045.app406724.Radio167882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio167882.this.audioService != null
                        && (Radio167882.this.audioService.getPlaylist() == null || Radio167882.this.audioService.getPlaylist().isSamePlaylist(Radio167882.this.playlist))) {
                    updateService = true;
                }
                final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Radio167882.this.getPlayOrder();
                final Playlist sharedPlaylist = Radio167882_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Radio167882.this.playlist = sharedPlaylist;
                    Radio167882.this.playlist.repeatMode = repeatMode;
                    Radio167882.this.playlist.shuffleMode = shuffleMode;
                    Radio167882.this.syncServicePlaylist(Radio167882.this.playlist);
                    Radio167882.this.refreshTrackList();
                    if (updateService) {
                        Radio167882.this.audioService.setPlaylist(Radio167882.this.playlist);
                        Radio167882.this.audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                Radio167882.this.stopRefreshAction();
                return;
            }
            if (!"net.mivorio.dev260045.app406724.Radio167882.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app406724.Radio167882.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio167882.this.stopRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates, and ignores all of them while the service is
     * on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio167882.this.isPlaylistPlaying()) {
                return;
            }
            if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title, the pause button and a zero time. Stopped resets
                // progress and clears the title unless it already shows no_track. Playing restarts
                // the ticker through updatePlaybackUi. Paused shows play and starts blinking. The
                // list redraws after any state, so the rows reflect it.
                switch (AudioService.PlayerState.valueOf(stringExtra)) {
                    case Preparing:
                        if (Radio167882.this.audioService != null) {
                            Radio167882.this.setTrackTitle(Radio167882.this.audioService.getNowPlayingText());
                        }
                        Radio167882.this.updatePlayButtons(true);
                        Radio167882.this.stopBlinking();
                        if (Radio167882.this.seekBar != null) {
                            Radio167882.this.seekBar.setProgress(0);
                        }
                        Radio167882.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Radio167882.this.resetProgress();
                        Radio167882.this.updatePlayButtons(false);
                        Radio167882.this.stopBlinking();
                        if (Radio167882.this.statusText != null
                                && !Radio167882.this.statusText.equals(Radio167882.this.getString(R.string.no_track))) {
                            Radio167882.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        hasSeekBar();
                        hasTimeDisplay();
                        Radio167882.this.updatePlaybackUi();
                        Radio167882.this.updatePlayButtons(true);
                        Radio167882.this.stopBlinking();
                        break;
                    case Paused:
                        Radio167882.this.updatePlayButtons(false);
                        Radio167882.this.startBlinking();
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = Radio167882.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // SEEK_POSITION defaults to 0; the time text follows it whether or not a seek bar
            // exists.
            if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio167882.this.seekBar != null) {
                    final int position = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    Radio167882.this.seekBar.setProgress(position);
                    Radio167882.this.setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                hasTimeDisplay();
                final int position = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                Radio167882.this.setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
                // Empty text becomes no_track. Non-empty text is blanked when the service is
                // stopped and the title shows something other than no_track. Example: after a
                // stop, a NOW_PLAYING_TEXT_CHANGED carrying Song X leaves the title empty.
                String text = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Radio167882.this.audioService != null && Radio167882.this.audioService.getState() == AudioService.PlayerState.Stopped
                            && Radio167882.this.statusText != null
                            && !Radio167882.this.statusText.equals(Radio167882.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio167882.this.getString(R.string.no_track);
                }
                Radio167882.this.setTrackTitle(text);
                return;
            }
            // Only ERROR sets anything here: its message, when present, replaces the title, and
            // TRACK_CHANGED is filtered out.
            if (!"net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio167882.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache entry of every playlist item with the files on
     * disk and with the player. receiver must be assigned before execute, since doInBackground
     * dereferences it. The returned Boolean says whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio167882 receiver;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.receiver.playlist;
            boolean changed = false;
            if (playlist != null && this.receiver.cacheService != null) {
                // storageAvailable and downloadAllowed are read once for the whole pass.
                final boolean storageAvailable = CacheSettings.isCacheEnabled();
                final boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (this.receiver.audioService != null) {
                    final boolean samePlaylist = this.receiver.playlist.isSamePlaylist(this.receiver.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // and samePlaylist keeps the current-item step from running.
                    final AudioItem currentItem = samePlaylist ? this.receiver.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.receiver.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each round, so the cancel in onStop ends it
                    // between items.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.receiver.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            // Only entries the cache reports as downloaded go through the pin and
                            // state checks.
                            if (this.receiver.cacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = this.receiver.cacheService.getItem(uri);
                                // A pinned entry loses its flag when storage is off or its file is
                                // gone. An unpinned DOWNLOADED entry gains the flag when its file
                                // exists, and drops back to NONE when it does not.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && this.receiver.cacheFileExists(cacheItem.path))) {
                                        this.receiver.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.receiver.cacheFileExists(cacheItem.path)) {
                                        this.receiver.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.receiver.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when auto-download is on and
                                // the item is downloadable and not live. A PLAYING or STREAMING
                                // state left on any item that is not the service's current one
                                // becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.receiver.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.receiver.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state it is left
                            // untouched.
                            if (samePlaylist && isCurrent) {
                                final AudioCacheService service;
                                final CacheItem.CacheState newState;
                                if (this.receiver.audioService.isPlaying()) {
                                    if (this.receiver.audioService.isStreaming()) {
                                        service = this.receiver.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.receiver.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.receiver.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.receiver.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the pin and file checks run.
                    final int count = this.receiver.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.receiver.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.receiver.cacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = this.receiver.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && this.receiver.cacheFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    this.receiver.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.receiver.cacheFileExists(cacheItem.path)) {
                                        this.receiver.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.receiver.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.receiver.playlist != null) {
                final AudioCacheService service = this.receiver.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.receiver.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.receiver.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
