/*
 * Runs a radio playlist screen: a RecyclerView of tracks plus play, pause and stop controls that
 * drive a bound AudioService by sending it action intents, while a bound AudioCacheService handles
 * downloads, progress and deletions. The playlist is either built straight from resource arrays or
 * loaded and expanded by Radio77524_PlaylistManager, which hands the result back through its
 * static current-playlist slot and announces it with a local broadcast. Playback state returns
 * through local broadcasts, plus a once-a-second position poll while the service plays. Per-track
 * context menu actions fetch track info into dialogs, share text, set a ringtone after permission
 * flows, or manage cached files. Service bindings and receivers are set up in onStart and released
 * in onStop, and dialog, status and refresh state is kept in the instance-state bundle.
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
 * Registers itself as the click listener of the play, pause and stop buttons in onCreate and
 * passes itself as the first three arguments of the PlaylistAdapter it creates in refreshAdapter;
 * row taps then arrive in onItemClick and row context menus in onCreateItemContextMenu, whose
 * group ids onContextItemSelected later dispatches on.
 */
public class Radio77524 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Both are created in onCreate; layoutManager also supplies the first fully visible row that
     * savePlaybackPosition stores under listIndex and that refreshAdapter scrolls back to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows. It is replaced whole when the playlist manager reports a load or
     * an expand, and on service connection it may be swapped for the service's own instance of the
     * same playlist, so later index and mode changes made here act on the object the service
     * plays.
     */
    private Playlist playlist;

    /**
     * Each receiver field is null while unregistered; onStart registers a receiver only when its
     * field is null and onStop unregisters and nulls it, so repeated starts never register the
     * same receiver twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the request kind while a permission flow runs: 1 ringtone, 2 notification, 3 alarm,
     * matching the context menu group ids, and -1 for none. The same value doubles as the storage
     * permission request code, so onRequestPermissionsResult can tell the kinds apart, while
     * pendingTrackIndex keeps the row position alongside it.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled from the binder's serviceRef, which can yield null, so the code checks it before use,
     * directly or through isPlayingThisPlaylist. The reference is kept after unbinding in onStop
     * and only cleared in onDestroy.
     */
    private AudioService audioService;
    /**
     * Obtained once in onCreate; all three receivers are registered and unregistered through it,
     * so they only see broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set when the cache binding connects; every cache action falls back to sending an intent to
     * AudioCacheService while it is still null.
     */
    private AudioCacheService cacheService;
    /**
     * Takes the result of bindService in onStart, so it is already true once the bind request is
     * accepted, before onServiceConnected runs; onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    private CacheListener cacheListener;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * One reused Toast, so repeated mode toggles replace the visible text instead of queueing a
     * new toast each time.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    
    /**
     * Vertical scroll offset of the track info dialog: captured in onSaveInstanceState while the
     * dialog shows, applied after layout in onPrepareDialog, and reset to 0 whenever new info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * Values shown by track info dialog 2. setTrackInfo fills them, onPrepareDialog reads them,
     * and they travel through the instance-state bundle so the dialog can be filled again after
     * recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Item whose track info dialog 3 is fetching. It is saved as a parcelable so it is still known
     * after recreation, and cleared when results arrive, when the fetch fails or when it is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask loadTask;
    /**
     * URL that isNewHtml compares against: a live stream whose URL equals it skips the metadata
     * fetch and shows empty info. Being volatile, a write made on another thread is visible to the
     * main thread; it is also kept across recreation in the bundle.
     */
    volatile String lastBadHtml;
    
    /**
     * Content view of dialog 2, inflated in onCreateDialog; null until that dialog is first
     * created.
     */
    private View trackInfoView;
    
    /**
     * True from the moment dialog 2 is shown until it is dismissed with OK or cancelled;
     * onPrepareDialog only fills the dialog while it is true, and onCreate uses it to force an
     * immediate playlist reload.
     */
    boolean showingTrackInfo;

    /**
     * controlColor colours the control icons and texts and keeps this default when applyThemeColor
     * cannot resolve a toolbar theme; tintColor is derived from it and the toolbar theme in
     * applyThemeColor.
     */
    private int controlColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * serviceBound is true only between onServiceConnected and unbinding or disconnection;
     * bindPending marks a bindService call still waiting for its connection, so onStart and
     * playTrack do not bind twice and onStop still unbinds a request that never connected.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * The toolbar refresh item, or null before the menu exists or when the menu has no refresh
     * item; showRefreshProgress records that progress must start once the item is created.
     */
    private MenuItem refreshMenuItem;
    private boolean showRefreshProgress;

    /**
     * True when the resource arrays describe a playlist the manager must expand; it decides
     * whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both playlist and service are ready;
     * refreshAdapter and onServiceConnected clear it after acting.
     */
    private boolean autoPlayOnLoad;
    /**
     * Track position from the launching intent's AutoPlayTrack extra, -1 for none; consumed by
     * whichever of refreshAdapter or onServiceConnected first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Each flag gates both the entry added in onCreateItemContextMenu and the matching action in
     * onContextItemSelected, so turning one off removes the entry and ignores the action.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private ImageButton pauseButton;
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable and survives
     * recreation in the bundle.
     */
    private boolean needRefreshAction;
    private boolean configChanging;
    /**
     * Visibility the blinker applies on its next run; each run flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posting to it moves work from background
     * callbacks onto the UI thread.
     */
    private final Handler handler = new Handler();
    private TextView trackTitleView;
    /**
     * -1 until onCreate resolves it through AppColors; it is passed to AppColors.getAppName for
     * the fallback share text.
     */
    int themeIndex = -1;
    /**
     * Last text given to setTrackTitle, saved so the status line survives recreation and compared
     * with no_track when playback stops.
     */
    private String statusText;
    private int lastRotation = -1;
    private int toolbarColor;

    private static boolean enabledByDefault = true;
    /**
     * Static, so all instances share it; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Binding to AudioService. On connect it refreshes the controls, reconciles the playlist with
     * the one the service holds and then honours any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder only holds a reference to the service; if that reference is empty,
            // audioService stays null and the null checks below skip the playlist work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service paused on this playlist should show a blinking time, so the blinker
            // resumes when the screen reconnects.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Three cases: the service already holds this same non-empty playlist, so its instance
            // is adopted along with its index and state; the service has no tracks, so it is given
            // this playlist; or it holds a different non-empty playlist, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's copy of this playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 3 is the value this class sets whenever it hands the service
                        // a playlist.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter still shows the activity's old instance, so it is pointed at
                        // the service's copy to show the service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A specific track from the launching intent wins over autoPlayOnLoad; the return
                // keeps the first track from also being played.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                    return;
                }

                if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // As soon as the service is reachable it selects the cache data file and asks for this
            // screen's cache file to be loaded.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.requestLoad("Radio77524_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheListener = null;
        }
    };

    // Toggles the time display while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the time view between visible and invisible; nothing happens until
            // the view has been looked up.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the playback position once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself every 1000 ms only while the service reports playing, so a pause or
            // stop ends the loop on its next run. A position of -1 is shown as 0:00.
            if (audioService != null) {
                if (seekBar == null) {
                    // onStop drops the seek bar reference, so it is looked up again here.
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio77524.this.progressUpdater, 1000L);
                    }

                    return;
                }

                // Without a seek bar only the time text is updated, and the repost goes through
                // the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio77524.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The item id is the row position passed to menu.add in onCreateItemContextMenu and the group
     * id picks the action; id -1 names no row and goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                case 1:
                   // With write-settings access the request goes straight to the storage
                   // permission step; otherwise the user is sent through the system settings
                   // screen first and onActivityResult resumes it. The notification and alarm
                   // groups below follow the same path.
                   if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, id);
                        }
                        else {
                            requestWriteSettingsPermission(1, id);
                        }

                        return true;
                    }

                    // With the flag off, the break still ends at the return true after the switch,
                    // so the selection counts as handled.
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, id);
                        }
                        else {
                            requestWriteSettingsPermission(2, id);
                        }
                        return true;
                    }

                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, id);
                        }
                        else {
                            requestWriteSettingsPermission(3, id);
                        }

                        return true;
                    }

                    break;
                case 4:
                    if (shareAllowed) {
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String contentToShare = describeTrack(audioItem);
                                // An item with neither title nor URI gives an empty string, and a
                                // listening_to text with the app name is shared instead.
                                String subject = (contentToShare.length() == 0) ? getString(R.string.listening_to, AppColors.getAppName(this, themeIndex)) : contentToShare;
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, subject);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // Only a built intent is started; after either error toast the case breaks
                        // to the return true after the switch.
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                            return true;
                        }
                    }

                    break;
                case 6:
                    // Stores the item and shows loading dialog 3; the fetch itself starts in
                    // onPrepareDialog, which reads pendingItem.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }

                    // Reported as handled even when there is no playlist or item.
                    return true;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Only downloadable, non-live items can be downloaded; anything else
                        // breaks to the return true after the switch.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // PendingIntents are matched without their extras, and flag 0 returns
                            // an existing match unchanged, so a fresh request code keeps this
                            // track's PLAY intent from being merged with one made earlier for
                            // another track.
                            int reqCode = RequestCodes.next();

                            // Setup starting after download
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // The PLAY intent carries the track index, player type 3, the playlist
                            // id when known, the manager prefix, the title when non-empty, and a
                            // PendingIntent wrapping the manager's load intent for this playlist
                            // file.
                            Intent startIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY", null, this, AudioService.class);
                            startIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", id);
                            startIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                startIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            startIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX", Radio77524_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                startIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio77524_PlaylistManager.createLoadIntent(this, "Radio77524_playlist.json");
                            startIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // Start playback once the download completes.
                            PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, startIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service takes the PendingIntent directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY set carries it to
                                // AudioCacheService.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                return true;
                            }

                            // Reached only when PendingIntent.getService returns null.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }

                    break;
                case 12:
                    // Download current item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Same bound or unbound split as the download-and-play case, but the
                            // intent asks for no autoplay.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                                return true;
                            }

                            Intent intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }

                    break;
                case 13:
                    // Cancel download of current item
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }

                    break;
                // Both groups simply play the row, exactly like a tap in onItemClick.
                case 14:
                case 15:
                    playTrack(id);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop apply only when the service holds this playlist and the row
                    // is its current track, so a menu opened on another row cannot affect the
                    // running track.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent_1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent_1);
                        return true;
                    }

                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent_1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent_1);
                        return true;
                    }

                    break;
                case 18: {
                    // Restarts a track's progress: for the service's current track of this
                    // playlist, playback is reset and the cached progress zeroed; for any other
                    // row only the cached progress is zeroed, which needs a bound cache service.
                    // Rows are redrawn only when something changed.
                    boolean changed_2 = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(id), 0);
                            }

                            changed_2 = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(id), 0);
                            changed_2 = true;
                        }

                        if (changed_2) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }

                    break;
                }
                // Deletes the cached file, through the bound service when available and otherwise
                // through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                                return true;
                            }

                            Intent intent_1 = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent_1.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                            startService(intent_1);
                            return true;
                        }
                    }

                    break;
                // Unknown group ids are left to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }

            // Reached by any break above, so a known group always reports the selection as
            // handled.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the share text. For example, title "T", album "A" and year "Y" with no artist give "T
     * (A, Y)". A web URI is appended after a space. Without a title, the URI alone is used, or ""
     * when it is null or empty. A non-empty result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String contentToShare = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                // Check for album, artist, etc.
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parts join with a comma inside one pair of parentheses, so artist "B" alone
                // gives "T (B)" and year "Y" alone gives "T (Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += audioItem.uri;
                }

                contentToShare = title;
            }
            else {
                contentToShare = audioItem.uri == null ? "" : (audioItem.uri.length() > 0 ? audioItem.uri : "");
            }
        }

        // Callers treat the empty result as no track and share the app name instead.
        String subject = contentToShare.length() > 0 ? getString(R.string.listening_to, contentToShare) : "";
        return subject;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77524_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the key "material" to the shared helper.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Second step of the ringtone flow, reached once write-settings access exists. It stores the
     * request, then runs it at once when storage writing is granted, or asks for that permission,
     * first showing a rationale dialog when the system suggests one. type must be 1, 2 or 3; other
     * values set nothing.
     */
    private void setRingtoneWithPermission(int type, int id) {
        pendingType = type;
        pendingTrackIndex = id;

        // Check for permission to write to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType still equals type here unless another request
                                // replaced it while the dialog was open; it becomes the request
                                // code onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Radio77524.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing clears the stored request, so a later
                                // grant cannot act on it.
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                // No rationale needed, so the permission is requested directly with the type as
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Permissions are allowed, run task
            switch (type) {
                case 1:
                    setItemAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsRingtone(id, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step of the ringtone flow when write-settings access is missing. It stores the request
     * and asks for confirmation; OK opens the system write-settings screen for this package with
     * request code 50, and onActivityResult resumes from the stored fields, while cancel or
     * dismiss drops them.
     */
    private void requestWriteSettingsPermission(int type, int id) {
        pendingType = type;
        pendingTrackIndex = id;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for ringtones only, that the device has a phone radio;
     * each failure shows its own toast. Otherwise the item, the playlist folder and the type go to
     * SetRingtoneService.
     */
    private void setItemAsRingtone(int index, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, the state in which storage can be
        // read and written.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range index becomes null and is reported like an unreadable item.
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Asks the manager to load the saved playlist file with maxAge, in milliseconds, as its age
     * limit; callers pass 86400000, one day, or 0. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77524.PlaylistManager.action.LOAD", null, this, Radio77524_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77524_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager: a playlist built from
     * this screen's path, modes and id is placed in the manager's static slot, and the intent
     * names the four resource arrays and asks for a save afterwards. Refresh progress shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77524.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77524_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio77524/radio_playlist_406724_260045_77524";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Keeps the current shuffle order, while repeat always starts OFF.
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the playlist id, the same id the direct build in onCreate uses.
        expander.id = getClass().getName();
        Radio77524_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77524_track_files);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77524_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77524_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77524_track_types);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77524_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * The playlist reaches the manager through its static slot, since the intent carries only the
     * file name; the slot is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77524.PlaylistManager.action.SAVE", null, this, Radio77524_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77524_playlist.json");
        Radio77524_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; a dismissal
     * goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Entry point for the track-info helpers once a fetch finishes. The task fields are cleared at
     * once, and the dialog work is posted to the main-thread handler, so it can be called from any
     * thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        loadTask = null;
        pendingItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removes the loading dialog and fills the fields before dialog 2 is shown, so
                // onPrepareDialog reads the new values with the scroll reset to the top.
                removeDialog(3);
                setTrackInfo(item, trackInfo);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                Radio77524.this.showDialog(2);

                String url = item.uri;
                isNewHtml(url);
            }
        });
    }

    /**
     * Without info, or when trackInfo is the very object TrackInfo2.empty() returns, only the item
     * title is used and the stream text is empty. Otherwise a song title joins the item title
     * after a blank line, so "Radio One" and "Song" give "Radio One", two line breaks, "Song", and
     * the stream text lists status, listeners, peak, maximum and bitrate on separate lines.
     * Artist, album and year are always cleared, so their sections are hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String metadata = "";
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            String title = trackInfo.getSongTitle();
            if (title.length() > 0) {
                title = item.title + newline + newline + trackInfo.getSongTitle();
            }
            else {
                title = item.title;
            }

            trackTitle = title;
            // online is an integer; any non-zero value counts as online.
            String status = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            metadata = status + newline
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        else {
            trackTitle = item.title;
        }

        trackShoutcast = metadata;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Applies the shuffle mode to both the activity's and the service's playlist, which can be
     * different objects, persists it under PLAYLIST_MODE and shows the message if one is given;
     * the menu items pass null for no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            android.content.SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // commit writes synchronously, so the value is stored when this returns.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for repeat, except that the service gets the mode through
     * setRepeatMode and the value is stored under REPEAT_MODE.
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
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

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
     * True only for a non-null URL that differs from lastBadHtml; null gives false.
     */
    private boolean isNewHtml(String url) {
        boolean newHtml = false;
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                newHtml = true;
            }
        }

        return newHtml;
    }

    /**
     * Pause shows only while the service plays this playlist; in every other case play shows, so
     * controls never offer pause for another screen's playback.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * color -1 means none was given: the toolbar theme's text colour is used, and controlColor
     * keeps its old value when that theme attribute cannot be resolved. Any other value is used as
     * is. The colour tints the play, pause and stop icons with SRC_IN, which keeps only their
     * shape, and colours the title and time texts.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                controlColor = color;
            }
        }
        else {
            controlColor = color;
        }

        // tintColor starts as controlColor and is replaced by the theme's tint when the toolbar
        // theme resolves.
        tintColor = controlColor;
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), controlColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looks the view up on first use and keeps it for later calls and for the blinker.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text is still saved with the
     * instance state.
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
     * Moves the playlist cursor to index, then, only when the adapter has an item there and the
     * service is known, hands the playlist to the service and sends PLAY with the index;
     * startService keeps the service running apart from the binding.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // With no service reference nothing is sent, but the playlist cursor has already moved.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi set the title from the
            // service's now-playing text again, since it only does so while the view is null.
            trackTitleView = null;
            // When the binding is gone the PLAY intent is reused to bind; onServiceConnected then
            // refreshes the UI, so the direct update is skipped.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, restores the saved scroll
     * row, then handles auto-play once both playlist and service are known.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77524));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // listIndex is the first fully visible row saved by savePlaybackPosition; 0 when
            // nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as isStopped() or (isPaused() and another playlist): a service paused on
                // this same playlist stays paused, while one paused on another playlist is taken
                // over.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }

                // The request is consumed even when it did not play, so it cannot fire later.
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayOnLoad) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            // Also reached after the autoPlayTrack branch, so both requests end together.
            autoPlayOnLoad = false;
        }
    }

    /**
     * Mode preferences live in a shared file named after AudioActivity, apart from this activity's
     * own getPreferences file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", 0);
    }

    /**
     * Sources in order: this playlist's mode, then the service's, then SEQUENTIAL when neither
     * object exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode mode = null;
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

    /**
     * Stores the first fully visible row under listIndex and, when a playlist exists, its player
     * state name and current index under playerState and currentTrack, all in one synchronous
     * commit.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Shared guard for the playback UI: true only when the service exists and holds the same
     * playlist as this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install, so no runtime check is
     * needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, a device without a voice
     * radio, rules ringtones out.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * showRefreshProgress so onCreateOptionsMenu starts it once the item is created.
     */
    private void startRefreshProgress() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        else {
            // The menu isn't ready yet, so start once it is
            startWhenReady = true;
        }

        showRefreshProgress = startWhenReady;
    }

    /**
     * Also cancels any deferred start, so a menu created later shows no progress.
     */
    void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        showRefreshProgress = false;
    }

    // Called by the track-info helpers TrackInfoLoadedCallback4 and TrackInfoFallbackTask
    void refreshTrackInfoDisplay() {
        // Only resets the scroll position the track info dialog will apply.
        trackInfoScrollY = 0;
    }

    /**
     * Makes the framework rebuild the options menu through onCreateOptionsMenu.
     */
    void notifyTrackInfoChanged() {
        supportInvalidateOptionsMenu();
    }

    /**
     * Does nothing unless the service holds this playlist. With a track loaded it sets the title
     * when no title view is cached, shows the position and starts the one-second poll while
     * playing; without one the time reads 0:00. The buttons follow isPlaying in both cases.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Makes the given playlist the service's playlist, keeping the service's current track
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Both call sites have just assigned loadedPlaylist to playlist, so the matches check
        // compares the service's list with the newly loaded one. When they neither match nor are
        // the same playlist, the service keeps its own list and this returns early. Otherwise the
        // loaded list takes the service's current track position and player state before it
        // replaces the service's list.
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (!audioServicePlaylist.matches((Object) playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the item is searched in the loaded list, first as an
                    // item and then by URI; a current item with URI "u" found at row 2 makes 2 the
                    // new index. When nothing is found the index stays -1 and the loaded list's
                    // index is left unchanged.
                    int playlistTrackIndex = audioServicePlaylist.getCurrentIndex();
                    if (playlistTrackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(playlistTrackIndex), audioService.getCurrentItem())) {
                        // Locate the item in the playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistTrackIndex = loadedPlaylist.indexOf(currentItem);
                            if (playlistTrackIndex == -1) {
                                // Get index from URI
                                playlistTrackIndex = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            playlistTrackIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(playlistTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(playlistTrackIndex);
                    }
                }

                // Copies the service state so the loaded list reports the same playing or paused
                // state.
                loadedPlaylist.playerState = audioService.getState();
            }

            // With no service playlist the loaded list is set without copying any index or state.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Request code 50 comes back from the write-settings screen. When access now exists the stored
     * request moves on to the storage permission step; otherwise it is dropped. Only the current
     * setting decides, not the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop always go to the service; previous and next go to it only while it
     * plays this playlist, and otherwise just move this playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands this playlist to the service and starts at the playlist's
                    // current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // isPlayingThisPlaylist guarantees audioService is non-null here.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it back to
                // SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaybackOrder();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
                // counts as OFF.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
            }
        }
    }

    /**
     * Sets up the controls and the list, restores saved dialog and status state, then gets the
     * playlist: built from resources when it needs no expansion, requested from the manager
     * otherwise, or awaited through broadcasts when the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Radio77524_activity_title);

        // Inflate controls
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            controlStub.setInflatedId(-1);
            View controlView = controlStub.inflate();
            // When inflation yields no view the stub is hidden.
            if (controlView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // The buttons exist only after the stub above is inflated, so these lookups must follow
        // it.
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

        // Create recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Ensure fixed size
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the track info dialog was showing or a fetch was pending; either case
        // makes the load below ignore the saved file's age.
        boolean showingLastBad = false;
        if (themeIndex == -1) {
            themeIndex = AppColors.getThemeId(this);
        }

        if (savedInstanceState != null) {
            showingLastBad = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingLastBad;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a fetch was interrupted by recreation.
            showingLastBad |= (pendingItem != null ? true : false);

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores a deferred refresh-progress request, so progress reappears once the menu is
            // rebuilt.
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh launch; after recreation it is ignored, so a
            // rotation does not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnLoad = false;

        // Use the PlaylistManager to expand the playlist.  If it's already running, then we'll get notified when it's done.
        if (!Radio77524_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the type and file resource arrays; when true the manager loads the
            // saved playlist file, and a failed load falls back to expansion.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77524_track_types, R.array.Radio77524_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is one day; 0 is passed when the dialog state above was restored.
                long maxAge = 86400000L;
                if (showingTrackInfo || showingLastBad) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            }
            else {
                // Simply build the playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio77524/radio_playlist_406724_260045_77524";
                // Builds the playlist right away from the four resource arrays with the same path,
                // modes and id as expandPlaylist, so refreshAdapter can show it at once.
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio77524_track_files,
                        R.array.Radio77524_track_titles,
                        R.array.Radio77524_track_descriptions,
                        R.array.Radio77524_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getPlaybackOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();

                refreshAdapter();
            }
        }
        else {
            // The manager is already working and its broadcast will deliver the playlist; on a
            // fresh launch the expandable flags still need computing, while after recreation they
            // came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio77524_track_types, R.array.Radio77524_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show progress while the playlist is being expanded
            if (Radio77524_PlaylistManager.isExpanding(this)) {
                // Only an expansion shows refresh progress; a load in progress does not.
                startRefreshProgress();
            }
        }

        // This ensures the volume changes affect the audio player.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load content ads.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's text colour.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate loading dialog; onPrepareDialog
     * sets the content of both each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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

                break;
            }
            case 3: {
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                // When a task is running, cancelling stops it, allowing its thread to be
                // interrupted, and removes the dialog so the next showDialog(3) builds a fresh
                // one.
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel loading the track info
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = loadingDialog;
                break;
            }
            default:
                return super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share is pinned as an action when enabled; refresh is kept only when the playlist needs it,
     * and a deferred progress request starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch and drops the item and service references.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items that leave handled false, such as the shuffle items or a repeat item without a
     * playlist, are also passed to the superclass; the result is true unless the superclass
     * declines.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll row and playlist state before re-expanding, since refreshAdapter
            // scrolls the rebuilt list back to the saved row.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            // Share text comes from the service when it has a track, even one from another
            // playlist; otherwise from this playlist's current item through describeTrack.
            case R.id.share:
                String currentTrackText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String titleToShare = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (titleToShare != null && titleToShare.length() > 0 && !titleToShare.equals(getString(R.string.no_track))) {
                        currentTrackText = getString(R.string.listening_to, titleToShare);
                    }

                    AudioItem item_1 = audioService.getCurrentItem();
                    // A remote item's URI is appended after a space, as describeTrack does.
                    if (item_1 != null && item_1.isRemote()) {
                        if (currentTrackText.length() > 0) {
                            currentTrackText += " ";
                        }

                        currentTrackText += item_1.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item_2 = playlist.getCurrentItem();
                        currentTrackText = describeTrack(item_2);
                    }
                }

                // With nothing to share, the app name is shared instead.
                String textToShare = (currentTrackText.length() == 0) ? getString(R.string.listening_to, AppColors.getAppName(this, themeIndex)) : currentTrackText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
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
     * Saves the list position and playlist state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();
        configChanging = false;
    }

    /**
     * For dialog 2 it fills the five sections from the stored fields; for dialog 3 it starts the
     * fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        boolean hasValue3;

        switch (id) {
            case 2:
                // Skipped when the dialog is not meant to show or its view has not been inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                // Title
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = (trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // hasValue3 is true when the field is null or empty, so that branch hides the
                // heading, divider and text. The album, year, stream and description sections
                // below repeat this.
                hasValue3 = (trackArtist == null || trackArtist.length() == 0);
                if (!hasValue3) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                hasValue3 = (trackAlbum == null || trackAlbum.length() == 0);
                if (!hasValue3) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                hasValue3 = (trackYear == null || trackYear.length() == 0);
                if (!hasValue3) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                hasValue3 = (trackShoutcast == null || trackShoutcast.length() == 0);
                if (!hasValue3) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                hasValue3 = (trackDescription == null || trackDescription.length() == 0);
                if (!hasValue3) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out and the
                            // scroll range is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: {
                // Live streams are fetched as stream metadata, assets through their file
                // descriptor, and anything else by URI; loadTask holds whichever task runs so
                // cancelling the dialog can stop it.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose URL equals lastBadHtml skips the fetch and shows the
                        // dialog with empty info.
                        if (isNewHtml(item.uri)) {
                            this.pendingItem = item;
                            MetadataTask.ResultListener streamListener = new MetadataResultListener(this, item);

                            MetadataTask streamTask = new MetadataTask(streamListener);
                            loadTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }

                        return;
                    }

                    this.pendingItem = item;
                    TrackInfoCallback fileListener = new TrackInfoLoadedCallback4(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                        loadTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Folder "Radio" and uri "a.mp3" give "Radio/a.mp3"; a null or empty
                            // folder leaves the uri as the path.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, which the catch handles.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            // Clears the fetch state and posts TrackInfoFallbackTask for the item
                            // instead.
                            e.printStackTrace();
                            loadTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackTask(this, item));
                            }
                        }

                        return;
                    }

                    StreamInfoTask fileTask = new StreamInfoTask(fileListener);
                    loadTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                    return;
                }

                // With no pending item the progress dialog is removed and a failure toast shown. This
                // is posted so it runs after the current prepare call returns.
                if (handler != null) {
                    handler.post(new TrackInfoFailedTask(this));
                }

                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the pendingType values used when asking for storage permission;
     * a grant applies the stored row with the matching RingtoneManager type, and a denial sets
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The stored request is cleared for every request code, granted or not.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only an expandable playlist is refreshed on return: expanded again when the manager status
     * is EXPANDED, or reloaded when it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = net.mivorio.dev260045.app406724.Radio77524_PlaylistManager.getStatus(this);
            if (playlistStatus == net.mivorio.dev260045.app406724.PlaylistStatus.EXPANDED) {
                // Run playlist manager immediately to expand.
                expandPlaylist();
            }
            else if (playlistStatus == net.mivorio.dev260045.app406724.PlaylistStatus.SAVED) {
                // Reload the playlist if it is older than a day
                loadPlaylist(86400000L);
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
     * Marks a configuration-change teardown; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match the reads in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AudioItem item = pendingItem;
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is written only while the dialog shows; otherwise onCreate falls back
        // to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the three local receivers and refreshes the controls; onStop
     * undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamingMode = PodcastPreferences.getPlayerType(this);

        // bindPending stops a second bind while the first is still connecting.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            // The bind intent carries the START action and player type 3.
            Intent intent = new Intent("net.mivorio.dev260045.app406724.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound records whether the bind request was accepted.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter lists five service broadcasts; AudioServiceReceiver acts on state, position,
        // now-playing text and errors.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app406724.Radio77524.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app406724.Radio77524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app406724.Radio77524.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev260045.app406724.Radio77524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev260045.app406724.Radio77524.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Refreshes the controls at once when the service reference survived an earlier start; on
        // a first start it is still null and onServiceConnected does it.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache task, unbinds
     * both services, unregisters the receivers and drops cached views, so the next onStart begins
     * from a clean state.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio77524_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still pending, since bindService was already called for it.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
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

        // These views are looked up again on next use.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        // -1 means no swatch colour; the controls background then stays as it is.
        if (swatchColor != -1) {
            // Set toolbar bounding area color
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Don't call parent class
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int pos) {
        // Negative positions are ignored.
        if (pos >= 0) {
            playTrack(pos);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds one entry per allowed action, each in its own group with the row position as item id;
     * onContextItemSelected reads both back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // Track info is offered only when the row has an item; otherwise a generic
                    // header is used.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Ringtone
                if (ringtoneAllowed && isPhoneAvailable()) {
                    // Ringtone also needs a phone radio, the same check setItemAsRingtone repeats.
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                // Notification
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                // Alarm
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                // Share
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Turns service broadcasts into UI updates.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist, so another
            // screen's playback never changes these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action)) {
                // Service is being signaled its state has changed
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);
                // The STATE extra must be an exact PlayerState name; Enum.valueOf throws for an
                // unknown name and for null.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Every state but Paused stops the blinker and forces the time visible, since
                    // blinking may have left it hidden.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    // Preparing shows the pause button at once and resets the position to 0:00
                    // while the new track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Paused leaves the time text as it is and starts blinking it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    // Stopped resets the seek bar and time, and clears the status unless it
                    // already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the status text unless it already shows "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    default:
                        break;
                }

                // Update anything else.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action)) {
                // Playhead position was reported.
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeText);
                }
                else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeText);
                }
            }
            else if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The "now playing" text has changed.
                String title = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, real text is replaced
                // by an empty status unless the status already shows no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped) {
                        // Once stopped, keep the status text cleared
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }

                setTrackTitle(title);
            }
            else if ("net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action)) {
                // The service has reported an error
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
                // An error message replaces the status line; a missing message changes nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's results: loaded and expanded both install the manager's current
         * playlist with repeat reset to OFF and shuffle kept, NOT_LOADED starts an expansion, and
         * among error statuses only ERROR_EXPANDING stops the progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406724.Radio77524.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist was loaded - make sure we're using the playlist that was loaded
                boolean shouldMirrorAudioService = false;
                // Computed before playlist is replaced, while it still names the old list: the
                // service is mirrored when it has no playlist or holds the old one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    shouldMirrorAudioService = true;
                }

                // By default, loaded playlist always has repeat set to OFF
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                // Read before the replacement, so the previous playlist's shuffle mode carries
                // over.
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio77524_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already hand the list to the service; the mirror
                    // step below also does so when the service held the old list.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // The load result is saved straight back through the manager.
                    savePlaylist();
                    if (shouldMirrorAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Resumes blinking when the service is paused on this list.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app406724.Radio77524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist couldn't be loaded - expand it now
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app406724.Radio77524.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the load path but without a save, since the expand request already asked
                // the manager to save.
                boolean shouldMirrorAudioService = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    shouldMirrorAudioService = true;
                }

                // By default, loaded playlist always has repeat set to OFF
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio77524_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    if (shouldMirrorAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress stops even when no playlist came back.
                stopRefreshProgress();
            }
            else if (!"net.mivorio.dev260045.app406724.Radio77524.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app406724.Radio77524.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A present STATUS extra must be a PlaylistStatus name; a missing one is ignored,
                // and PLAYLIST_SAVED needs no handling at all.
                String statusStr = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Brings the cache states of the playlist's items up to date
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services are checked; doInBackground reads its fields
         * directly.
         */
        Radio77524 activity;

        /**
         * Reconciles cache records with files on disk and with playback. A downloaded pinned item
         * whose file is missing gets its flag cleared; a DOWNLOADED item is set to NONE when its
         * file is missing and flagged when present. With caching disabled every file counts as
         * missing. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean setting = CacheSettings.isCacheEnabled();
                boolean preload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // current item, so no row counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.isDownloaded(key)) {
                                CacheItem item = activity.cacheService.getItem(key);
                                if (item.pinned) {
                                    boolean exists = false;
                                    if (setting && activity.cacheService != null && item.path != null && item.path.length() > 0) {
                                        String filename = activity.cacheService.getPath(item.path);
                                        File file = new File(filename);
                                        exists = file.exists();
                                    }

                                    if (!exists) {
                                        activity.cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (setting && activity.cacheService != null && item.path != null && item.path.length() > 0) {
                                        String filename = activity.cacheService.getPath(item.path);
                                        File file = new File(filename);
                                        exists = file.exists();
                                    }

                                    if (!exists) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        activity.cacheService.setItemFlag(key, true);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // With auto-download on, a QUEUED, downloadable, non-live item is
                                // downloaded now.
                                if (preload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.cacheService.downloadFile(audioItem.uri);
                                        }
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record on any row that is not the
                                    // service's current item of this playlist is set to STOPPED.
                                    if (!samePlaylist || !isCurrent) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused, whether or not it is downloaded.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; continue skips the change flag
                    // for a pinned item whose file exists and for records in any other state.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (activity.cacheService.isDownloaded(key)) {
                                CacheItem item = activity.cacheService.getItem(key);
                                if (item.pinned) {
                                    boolean exists = false;
                                    if (setting && activity.cacheService != null && item.path != null && item.path.length() > 0) {
                                        String filename = activity.cacheService.getPath(item.path);
                                        File file = new File(filename);
                                        exists = file.exists();
                                    }

                                    if (!exists) {
                                        activity.cacheService.setItemFlag(key, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (setting && activity.cacheService != null && item.path != null && item.path.length() > 0) {
                                        String filename = activity.cacheService.getPath(item.path);
                                        File file = new File(filename);
                                        exists = file.exists();
                                    }

                                    if (!exists) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        activity.cacheService.setItemFlag(key, true);
                                    }
                                }
                                else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            // Boxed because the task is untyped; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // The adapter is redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
