/*
 * Shows a radio playlist in a RecyclerView and lets the user play, pause, stop, share or set
 * tracks as sounds, while AudioService does the playback and AudioCacheService tracks downloads.
 * onStart binds both services and registers local broadcast receivers; onStop saves, unbinds and
 * unregisters them, so every service field and receiver is valid only between those two calls. The
 * playlist is either built at once from resource arrays or, when it is expandable, loaded or
 * expanded by Radio77550_PlaylistManager, whose results arrive as broadcasts and are read back
 * through getLoadedPlaylist. Setting a ringtone first checks write-settings access, then storage
 * permission, carrying the chosen group and track in pendingPermissionType and
 * pendingPermissionTrack through dialogs and system callbacks. Track details are fetched by
 * background tasks started when progress dialog 3 is prepared, and are then shown in info dialog
 * 2.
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
 * The activity is itself the click listener for the transport buttons and the adapter's item-click
 * and context-menu listener, which is why refreshTrackList passes this three times when it builds
 * the PlaylistAdapter.
 */
public class Radio77550 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultFlag = true;

    /**
     * Holds the toolbar swatch colour from onToolbarSwatchReady, which also paints the music
     * controls bar with it.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing so it can
     * be saved and restored, and the receivers compare it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;

    /**
     * Taken from the binder in audioConnection and cleared in onDestroy. It is null until the bind
     * completes, so every use is null-checked or guarded by isCurrentPlaylistPlaying.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * Set from bindService's return value in onStart. A failed bind therefore leaves it false, and
     * the next onStart tries again.
     */
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. While it is null, the download and delete menu actions
     * fall back to startService intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcasts only; the three receivers are registered with it in onStart and
     * unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Reconciles each playlist item's cache record with the cache settings, the files on disk and,
     * when the player is bound, its play state. It returns whether anything changed so that
     * onPostExecute can redraw the list. The activity field must be set before execute, because
     * doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio77550 activity;

        /**
         * Nothing is done when there is no playlist or no cache service. The settings are read
         * once here, so every item in one pass is judged against the same values.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist playlist = activity.playlist;
            boolean changesMade = false;

            if ((playlist != null) && (activity.audioCacheService != null)) {

                boolean shouldCache = CacheSettings.isCacheEnabled();
                boolean shouldDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // Play-state correction applies only when the service is playing this same
                    // playlist; otherwise items are compared against AudioItem.empty() rather than
                    // against the service's item.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentItem;
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so the cancel(true) in onStop ends
                    // a long pass between items rather than after the whole list.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Sync items that have finished downloading
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                // A pinned item keeps its flag only while caching is on and the
                                // file still exists on disk. For example, with caching on but the
                                // file deleted, the flag is cleared and the pass reports a change.
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if ((!shouldCache) || (!activity.isCachedFile(cacheItem.path))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changesMade = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((shouldCache) && (activity.isCachedFile(cacheItem.path))) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED item is fetched only if it is
                                // downloadable and is not a live stream, because a live stream has
                                // no file to download.
                                if (shouldDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A record that still says PLAYING or STREAMING is set to
                                    // STOPPED unless it is the item the service is on in this same
                                    // playlist.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        // The item is marked as playing but it shouldn't be
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changesMade = true;
                                    }
                                }
                            }
                            // This runs whether or not the item has been downloaded, so the item
                            // the service is on always gets STREAMING, PLAYING or PAUSED to match
                            // the player. A stopped player changes nothing here.
                            if (isCurrentPlaylist && isCurrentItem) {
                                // The item is marked as not playing but it should be
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changesMade = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changesMade = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound audio service there is no player state to match against, so
                    // only the pinning rules are applied and no downloads are started.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // Sync items that have finished downloading
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if ((!shouldCache) || (!activity.isCachedFile(cacheItem.path))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changesMade = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((shouldCache) && (activity.isCachedFile(cacheItem.path))) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }
                            }
                        }
                    }
                }


            }
            // The result is boxed so it can travel through the untyped AsyncTask to onPostExecute.
            return new Boolean(changesMade);
        }

        /**
         * After cancel, AsyncTask calls this instead of onPostExecute, so a cancelled pass never
         * touches the adapter.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changesMade = (Boolean) result;
            // The whole list is redrawn only when at least one record changed and the list view
            // still exists.
            if (!isCancelled() && changesMade && (activity.trackList != null)) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * A value of -1 means not yet set; onCreate fills it from AppColors.getThemeId. The share
     * actions use it to pick the app name when there is no track text.
     */
    int stationId = -1;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Cancelled and cleared in onStop so a pass never outlives the bound cache service.
     */
    private CacheSyncTask cacheTask;
    /**
     * A value of -1 means no ringtone request is in progress. These fields carry the context-menu
     * group (1 to 3) and the track index across the permission dialog, the system settings screen
     * and the permission callback, and every way out of that flow resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single reused toast, so a quick run of shuffle or repeat messages replaces the visible
     * text instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Starting colours, replaced by applyToolbarTheme once the toolbar theme resolves or a swatch
     * arrives.
     */
    private int textColor = -536870913;
    private int themedTextColor = -536870913;

    /**
     * serviceBinding becomes true when bindService is called, and serviceBound becomes true once
     * connected. onStart binds only when both are false, and onStop unbinds when either is true,
     * so a bind still in progress is also undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate which entries onCreateItemContextMenu adds, and onContextItemSelected
     * checks them again before acting; by default only sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread. Track-info results and error toasts are posted
     * through it so the dialog work runs there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Index from the AutoPlayTrack extra on a fresh launch. It is consumed by refreshTrackList or
     * onServiceConnected, whichever first has both a playlist and a bound service, and is then
     * reset to -1.
     */
    private int pendingTrackIndex = -1;

    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu applies it once
     * the refresh item is found.
     */
    private boolean refreshSpinning;

    /**
     * On each tick the time view takes the current blinkVisible value and the flag is then
     * flipped, so successive ticks alternately show and hide the elapsed time while playback is
     * paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar progressBar;
    private TextView titleView;
    private TextView timeView;

    /**
     * True while info dialog 2 is open. It is saved and restored across recreation and cleared by
     * the dialog's OK button and by cancel.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState reads it from the live
     * view, and onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of dialog 2. A null or empty value hides that section together with
     * its heading and divider line.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before showDialog(3), read by
     * onPrepareDialog to start the fetch, and cleared when the fetch ends or is cancelled; it is
     * also saved so a rotation mid-fetch can resume.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, cancelled when progress dialog 3 is cancelled or in onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * A live stream whose uri equals this value skips the metadata fetch and shows empty info at
     * once; the value is persisted across recreation.
     */
    volatile String lastBadUrl;

    /**
     * Replaced by the manager's playlist on load or expand broadcasts, or by the service's
     * instance on connect when both are the same playlist.
     */
    private Playlist playlist;
    /**
     * Keeps the refresh menu item; it is true whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Chooses between the manager's load and expand path and a fixed playlist built from
     * resources. It also gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are present. onCreate
     * clears it, and both autoplay paths clear it after use.
     */
    private boolean playFirstPending;

    private boolean retainingInstance;
    private CacheListener loadTask;


    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static MivorioActivity.ActivityHelper parentReachability = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is pinned to the action bar or removed entirely; the refresh item is kept
     * only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If startRefreshSpinner was called before the menu existed, refreshSpinning is true;
        // calling it now that the item exists expands the action view and clears the flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            // Cleared because the item is removed from the menu, so start and stop spinner calls
            // do nothing until the menu is rebuilt.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // The repeat choices need a playlist; without one handled stays false and the item
            // goes on to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // The scroll position is saved before the rebuild so that refreshTrackList can scroll
            // back to it when the expanded playlist arrives; expandPlaylist also starts the
            // spinner.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                eventName();
                getActivityTitleForAnalytics();
                break;
            // The text is chosen in order: the service's now-playing text (unless it is the
            // no_track placeholder) followed by the uri of a remote item, then the selected
            // playlist item through describeTrack, then the app name. For example, text "Evening
            // Show" on a remote item gives listening_to applied to "Evening Show", followed by a
            // space and the item's uri.
            case R.id.share:
                String message = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = describeTrack(currentItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppColors.getAppName(this, stationId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            // Stop is sent as the service's own stop action through startService rather than as a
            // direct method call, so the service handles it like any other command.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Anything this switch does not mark handled is offered to the superclass, and its answer
        // is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77550_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Produces "radio_event" by lowercasing the type label and adding a suffix.
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The order matters: the controls stub must be inflated before the buttons are looked up, the
     * list and layout manager must exist before any playlist is shown, and saved state must be
     * restored before choosing how to load the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77550_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) leaves the inflated root's own id in place.
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already cached, and each found button routes clicks to
        // onClick.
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

        // The layout must contain the recycler, since it is used here without a null check.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppColors.getThemeId(this);
        }

        boolean restoringTrackInfo;
        // A non-null trackInfoItem means a detail fetch was under way when the activity was
        // destroyed. restoringTrackInfo then becomes true, which later stops the saved playlist
        // from being loaded with the one-day age limit.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title view is updated at once so the bar shows the last status before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh launch; after recreation the index is -1,
            // so rotating the screen does not restart playback.
            pendingTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // When the manager is idle, an expandable playlist is loaded from saved JSON and a fixed
        // one is built from resources and shown at once. When the manager is busy, its broadcast
        // will deliver the playlist, so only the flags are recomputed on a fresh start.
        if (!Radio77550_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77550_track_types, R.array.Radio77550_track_files);
            if (playlistExpandable) {
                // The maximum age passed to loadPlaylist becomes 0 when the info dialog is showing
                // or being restored.
                needRefreshAction = true;
                // load saved playlist if less than 24 hours old
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio77550/radio_playlist_406724_260045_77550";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio77550_track_files, R.array.Radio77550_track_titles, R.array.Radio77550_track_descriptions, R.array.Radio77550_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the class name, the same id expandPlaylist gives the manager, and
                // repeat always starts OFF while shuffle comes from the saved preference.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // The service may not be bound yet; in that case autoplay waits for
                // onServiceConnected.
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // The chained assignment sets both flags from one check, so the refresh action
                // appears exactly when the playlist is expandable.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio77550_track_types, R.array.Radio77550_track_files);
            }
            // Start refresh spinner if we are currently expanding
            if (Radio77550_PlaylistManager.isExpanding(this)) {
                // Restores the spinner for an expand started before recreation;
                // startRefreshSpinner only records it when the menu is not built yet.
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add an AdView to the layout
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarTheme read the text colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Add an AdView to the layout
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Reloads the content ad into the same layout once the delayed load fires.
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // The running info task is cancelled and the references are dropped so that no result is
        // delivered to this destroyed instance.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A colour of -1 means reading the text colour from the toolbar theme; if that attribute does
     * not resolve, the previous textColor stays. themedTextColor is then derived from it, and
     * textColor is applied to the play, pause and stop icons and to the title and time text.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            textColor = color;
        }

        themedTextColor = textColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themedTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int toolbarTextSwatch) {
        // A swatch of -1 means none was found, so the controls bar keeps its background; a text
        // swatch of -1 likewise falls back to the theme colour in applyToolbarTheme.
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;

            // Fix bottom bar to match toolbar/app bar/theme colour
            LinearLayout controlsFrame = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsFrame != null) {
                controlsFrame.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(toolbarTextSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The keys must match those read in onCreate. The scroll offset is written only while the info
     * dialog is showing; otherwise onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this app. The result returns to onActivityResult under request code 50; negative, other
     * buttons and cancel all clear the pending fields.
     */
    private void requestWriteSettingsPermission(int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Sets the pending fields, then checks storage permission. Without it, the request code is the
     * menu group (1 to 3) on both paths, directly or through the rationale dialog, so that
     * onRequestPermissionsResult can map it back; with permission the sound is set at once and the
     * pending fields cleared.
     */
    private void setAsRingtoneWithPermission(int type, int trackIndex) {

        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        // When no rationale is needed the permission is requested directly with the group as the
        // request code; when one is needed the dialog below asks first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener saveClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType still holds the group here, so it serves
                                // as the request code.
                                ActivityCompat.requestPermissions(Radio77550.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener saveCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), saveClickListener, saveCancelListener);

            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type
                );

            }
        } else {
            // Menu groups 1, 2 and 3 map to ringtone types 1, 2 and 4
            switch (type) {
                // A group outside 1 to 3 sets nothing, but the pending fields are still cleared
                // below.
                case 1:
                    setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    setAsRingtone(trackIndex, 4);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The user may return from the settings screen without granting access, so
        // canWriteSettings is checked again. On success the storage-permission step runs with the
        // saved group and track; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    setAsRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both pending fields are reset after every result, including codes passed to super, so a
     * later request must start again from the context menu.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // The cases here must stay in step with the groups used in onCreateItemContextMenu and
        // onContextItemSelected. Group 3 becomes ringtone type 4, because ringtoneTypeName accepts
        // only 1, 2 and 4.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setAsRingtone(pendingPermissionTrack, 1);

                }
            }
            break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setAsRingtone(pendingPermissionTrack, 2);

                }
            }
            break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setAsRingtone(pendingPermissionTrack, 4);

                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;

    }

    /**
     * OK and Cancel share one click listener that tells them apart by which, while back or
     * touching outside reaches the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        Dialog d = builder.create();
        d.show();
    }

    /**
     * Empty or null messages are ignored; the single toast is created once and then only its text
     * changes.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Radio77550.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and phone hardware for ringtones (type 1). Only then does SetRingtoneService start
     * with the item, the playlist folder and the type; notification and alarm types pass on a
     * device with no phone.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio77550.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware() && (type == 1)) {
                        Toast.makeText(Radio77550.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setIntent = new Intent(Radio77550.this, SetRingtoneService.class);
                        setIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(Radio77550.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio77550.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio77550.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dialog 3 is the indeterminate progress shown while details load, and dialog 2 is the info
     * view. Cancelling dialog 3 stops the task, and removeDialog(3) discards the cached dialog so
     * the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                ProgressDialog pd1 = new ProgressDialog(Radio77550.this);
                pd1.setMessage(getString(R.string.getting_track_info));
                pd1.setIndeterminate(true);
                pd1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd1;
            case 2:
                // trackInfoView is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(Radio77550.this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio77550.this)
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
                        });
                return builder.create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog, even for a cached dialog. For dialog 2 it fills each section from
     * the trackInfo fields; for dialog 3 it starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView;
                    View heading;
                    View line;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing title shows the track_has_no_title string rather than an empty
                        // line.
                        String title = ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) ? getString(R.string.track_has_no_title) : trackInfoTitle;
                        textView.setText(title);
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream status and description follow one rule: a
                    // non-empty value shows its heading, divider and text, and an empty one sets
                    // all three to GONE.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; scrolling before layout would have no room to move.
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            case 3:
                // Live streams are queried with MetadataTask unless the uri matches lastBadUrl.
                // Other items use AssetInfoTask on an opened asset descriptor, or StreamInfoTask
                // on the uri. Each path records its task in currentTask so cancelling dialog 3 can
                // stop it.
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (item.type.isLiveStream()) {
                        // isNewBadUrl is also false for a null uri, so such an item shows empty
                        // info at once.
                        if (!isNewBadUrl(item.uri)) {
                            showTrackInfo(item, TrackInfo2.empty());
                        } else {
                            trackInfoItem = item;
                            MetadataTask task = new MetadataTask(new Radio77550StreamInfoListener(this, item));
                            currentTask = task;
                            task.execute(item.uri);
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback assetInfoCallback = new Radio77550TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(assetInfoCallback);
                            currentTask = task;
                            try {
                                String assetFileName = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Assets live under the playlist folder when one is set. For
                                // example, folder "music" and uri "a.mp3" open "music/a.mp3",
                                // while an empty folder opens "a.mp3".
                                if ((folder != null) && (!"".equals(folder))) {
                                    assetFileName = folder + "/" + assetFileName;
                                }
                                AssetFileDescriptor assetFD = getAssets().openFd(assetFileName);
                                task.execute(assetFD);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                // When the asset cannot be opened, the fetch state is cleared and
                                // blank info is posted, so the progress dialog does not stay open.
                                currentTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Radio77550BlankInfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(assetInfoCallback);
                            currentTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Reached when dialog 3 is shown without an item, for example after a cancel
                    // cleared it; an error toast is posted instead.
                    if (handler != null) {
                        handler.post(new Radio77550ErrorToastRunnable(this));
                    }
                }
                break;
        }
    }


    /**
     * The adapter is installed once and later only given the new playlist; the saved scroll
     * position is restored and pending autoplay is then applied. Without a list view it does
     * nothing at all.
     */
    private void refreshTrackList() {

        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            RecyclerView.Adapter podcastAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77550);
            trackList.setAdapter(podcastAdapter);
        } else {
            PlaylistAdapter podcastAdapter = (PlaylistAdapter) trackList.getAdapter();
            if (podcastAdapter != null) {
                podcastAdapter.setPlaylist(playlist);
            }
        }

        // Restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // listIndex is written by saveListPosition on pause and before a refresh; a missing value
        // scrolls to the top.
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        // Auto-play if requested
        if (playlist != null && audioService != null) {
            // The pending index is consumed even when playback is not started. For example, with
            // the service paused on this same playlist the paused track is kept and the index is
            // dropped.
            if (pendingTrackIndex >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play happens only if the service reports isStopped, or it is paused on a
                // different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(pendingTrackIndex);
                }

                pendingTrackIndex = -1;
            } else {
                if (!playFirstPending) {
                    return;
                }
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes from the adapter are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Shuffle and repeat are kept in this named file, separate from the getPreferences file that
     * holds the list position.
     */
    private SharedPreferences getPlaybackPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Priority: saved preference, then this playlist, then the service's mode, then
        // SEQUENTIAL. A saved name must be a ShuffleMode constant, because valueOf throws for any
        // other text.
        String savedMode = getPlaybackPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Updates this playlist and the service's playlist, which can be the same object, then saves
     * the name with a synchronous commit and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences playbackPrefs = getPlaybackPrefs();
        if (playbackPrefs != null) {
            SharedPreferences.Editor editor = playbackPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and to this playlist, saves it under REPEAT_MODE and shows
     * the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences playbackPrefs = getPlaybackPrefs();
        if (playbackPrefs != null) {
            SharedPreferences.Editor editor = playbackPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text still survives a state
        // save.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Selects the index and reads the item from the adapter, so trackList must exist. With a bound
     * service it hands over this playlist and sends the play action with TRACK_INDEX; for example,
     * index 2 puts 2 in the extra. titleView is cleared so updateNowPlaying writes the new title,
     * because that method sets the title only when the view is null.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter podcastAdapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = (podcastAdapter != null) ? (AudioItem) podcastAdapter.getItem(index) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // When not bound, binding with the same play intent lets onServiceConnected update the
            // display once the connection arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }


    /**
     * Each item id is the row position and each group id is the action, which is how
     * onContextItemSelected recovers both. Track info (group 6) is offered only for a non-null
     * item, and ringtone also needs phone hardware.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasPhoneHardware()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Play resumes at the playlist's current index (0 with no playlist). Previous and next go to
     * the service only when it is playing this playlist; otherwise only the local selection moves
     * and the list is redrawn.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF. With no playlist the mode
                // reads as OFF, so a tap always moves to ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
     * A position of -1 means the menu item didn't come from a track row. Groups 1 to 6 come from
     * onCreateItemContextMenu. Groups 11 to 19 are the dialog links noted on each case.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Rows put their position in the item id, so -1 marks an item from elsewhere and goes
        // straight to super.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 1:
                // The sound groups run only while their feature flag is on. Write-settings access
                // is checked first; storage permission follows inside setAsRingtoneWithPermission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String message = describeTrack(item);
                            // describeTrack returns "" for an item with neither title nor uri, and
                            // the app-name message is used in that case.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppColors.getAppName(this, stationId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(Radio77550.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio77550.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        // Setting trackInfoItem before showDialog(3) matters, because
                        // onPrepareDialog reads it to start the fetch.
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 11: // Download and autoplay dialog link
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isDownloadable() && (!item.type.isLiveStream())) {
                        // Builds a PendingIntent that plays this track (index, player type,
                        // playlist id, manager prefix and title) and carries a second
                        // PendingIntent that reloads the saved playlist. The download service
                        // fires it when the file is ready. Each PendingIntent gets its own
                        // RequestCodes.next() code, so one request does not overwrite the other.
                        int autoplayRequestCode = RequestCodes.next();
                        Playlist playlist1 = playlist;
                        String itemTitle = item.title;
                        Intent autoplayIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", position);
                        autoplayIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                        if (playlist1 != null) {
                            autoplayIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", playlist1.id);
                        }
                        autoplayIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX", Radio77550_PlaylistManager.getActionPrefix());
                        if ((itemTitle != null) && !itemTitle.isEmpty()) {
                            autoplayIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", itemTitle);
                        }
                        Intent loadPlaylistIntent = Radio77550_PlaylistManager.createLoadIntent(this, "Radio77550_playlist.json");
                        autoplayIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent autoplayPendingIntent = PendingIntent.getService(this, autoplayRequestCode, autoplayIntent, 0);
                        if (autoplayPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, autoplayPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                startService(downloadIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Download dialog link
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // A plain download with autoplay off, sent directly or by intent depending on
                    // whether the cache service is bound.
                    if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13: // Stop download dialog link
                // Cancelling needs the bound cache service; without it the action is ignored.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15: // Play dialog link
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause dialog link
                // Pause and stop act only when the service is on this playlist and the chosen row
                // is its current track, so a stale row menu cannot pause another track.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // Stop dialog link
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: // Reset dialog link
                if ((audioService != null) && (playlist != null)) {
                    boolean modified = false;
                    // Resetting the track being played also resets the player; any other track
                    // only has its stored progress set to 0, and that needs the cache service. The
                    // list is redrawn only if one of the two happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        modified = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Discard download dialog link
                if (playlist != null) {
                    // Removes the downloaded file directly or through a DELETE intent when the
                    // cache service is unbound.
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All broadcasts are ignored unless the service is on this playlist, so another
            // screen's player cannot change these controls.
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant, because valueOf throws for a
                // missing or unknown name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets progress to
                    // 0:00; Playing refreshes everything through updateNowPlaying; Paused shows
                    // play and starts blinking the time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        // On Stopped the title is blanked unless it already shows the no_track
                        // text. For example, "Song A" becomes "" while the no_track text is kept.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updateControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updateControls(false);
                        // Start blinking indicator
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the row indicators follow the
                // player.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The position sets both the seek bar, when present, and the formatted time
                    // text.
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track text. While the player is stopped, a real
                // title becomes blank unless the bar already shows no_track.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if (!"net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is excluded, so only ERROR broadcasts reach here, and their
                // message replaces the title.
                String message = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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

    /**
     * Only types 1, 2 and 4 have names; any other value throws. For example, type 4 returns the
     * alarm_sound string.
     */
    private String ringtoneTypeName(int type) {
        String name;
        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both adopt the manager's playlist, force repeat OFF and restore
         * shuffle from preferences. LOADED also saves it and refreshes now-playing, NOT_LOADED
         * triggers an expand, and EXPANDED or an expand error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent serviceIntent) {
            String action = serviceIntent.getAction();

            if ("net.mivorio.dev260045.app406724.Radio77550.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean isServiceConnected;
                boolean isServicePlaylist;
                if (audioService != null) {
                    // This is evaluated before playlist is replaced, so it checks whether the
                    // service holds no playlist or the old one; only then is the new playlist
                    // handed to it.
                    isServicePlaylist = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist);
                    isServiceConnected = true;
                } else {
                    isServiceConnected = false;
                    isServicePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio77550_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Moves the selection to the service's current track and hands the new
                    // playlist to the service before the list is redrawn.
                    setAsRingtoneListUpdate(playlist);

                    refreshTrackList();

                    // The loaded playlist is saved back to the same JSON file.
                    savePlaylist();

                    if (isServiceConnected && isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        // Start blinking indicator
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev260045.app406724.Radio77550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist (for example, older than the maximum age sent by
                // loadPlaylist) leads to a fresh expand.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406724.Radio77550.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isServiceConnected;
                boolean isServicePlaylist;
                if (audioService != null) {
                    isServicePlaylist = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist);
                    isServiceConnected = true;
                } else {
                    isServiceConnected = false;
                    isServicePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio77550_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setAsRingtoneListUpdate(playlist);
                    // There is no save here, because expandPlaylist already asked for
                    // SAVE_AFTER_EXPANDING.
                    refreshTrackList();

                    if (isServiceConnected && isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist came back, so a failed expand does not
                // leave it running.
                stopRefreshSpinner();
            } else if (!"net.mivorio.dev260045.app406724.Radio77550.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app406724.Radio77550.PlaylistManager.broadcast.ERROR".equals(action)) {
                // SAVED matches neither branch, and for ERROR only ERROR_EXPANDING has an effect,
                // stopping the spinner.
                String value = serviceIntent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus playListStatus = PlaylistStatus.valueOf(value);
                    switch (playListStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
        public void onReceive(Context context, Intent serviceIntent) {
        }
    }


    /**
     * Acts only when the service is on this playlist. The title is set only when titleView is
     * null, that is after playTrack or onStop cleared it, so text from broadcasts is not
     * overwritten. A position of -1 shows 0:00, and while playing the progress updater is
     * scheduled one second later.
     */
    private void updateNowPlaying() {

        if ((audioService != null) && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String time = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setTimeText(time);
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }

    }

    /**
     * The pause button is shown only when playing and the service is on this playlist; play and
     * pause always have opposite visibility.
     */
    private void updateControls(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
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

    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping restores the time view to visible, so a pause that ended mid-blink does not
        // leave it hidden; with no time view nothing is stopped.
        if ((blinker != null) && (timeView != null)) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Repeats every 1000 ms while the service reports playing and stops rescheduling once it does
     * not. A position of -1 sets the bar to -1 and the time to 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar == null) {
                    progressBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {
        // The binder is a ServiceBinder whose serviceRef yields the service. After updating the
        // display, playlists are reconciled: an empty service receives this playlist, and a
        // service on the same playlist has its instance adopted here and in the adapter, so both
        // share one index and state.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            // When the activity is killed and re-launched, continue blinking the player state icon
            if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                // Resumes blinking after the activity was recreated while the player was paused.
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Update existing playlist
                        PlaylistAdapter podcastAdapter = (PlaylistAdapter) trackList.getAdapter();
                        if (podcastAdapter != null) {
                            podcastAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A requested track index wins over playFirstPending; both are cleared once either
                // has been played.
                if (pendingTrackIndex >= 0) {
                    playTrack(pendingTrackIndex);
                    pendingTrackIndex = -1;
                    playFirstPending = false;
                    return;
                }
                if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; onStart will bind again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // selectCache is called before requestLoad, so this screen's cache file loads into the
            // selected cache.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio77550_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * The format is "Title (Album, Artist, Year) URI", with absent parts and their commas left
     * out, wrapped in listening_to. For example, title "Song", artist "Band", year "1999" gives
     * "Song (Band, 1999)" followed by the URI. Without a title, only the URI is used; with neither,
     * "" is returned.
     */
    private String describeTrack(AudioItem item) {
        String message = "";

        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                message = trackTitle;

            } else if (item.uri != null && item.uri.length() > 0) {
                message = item.uri;
            }
        }
        // The wrapper is applied only to non-empty text, so callers can test for length 0 and fall
        // back to the app name.
        if (message.length() > 0) {
            message = getString(R.string.listening_to, message);
        }

        return message;
    }

    /**
     * Clears the fetch state at once and does the dialog work on the handler's thread. Stream info
     * turns into a title followed by two line breaks and the song title, plus a status block of
     * online or offline, listeners, peak, maximum and bitrate. Artist, album and year are blanked
     * so their sections hide.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo2 trackInfo) {
        currentTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses the progress dialog and discards it, so the next request builds a
                    // new one.
                    removeDialog(3);

                    String trackTitle;
                    String description;
                    // Matching by identity with TrackInfo2.empty() treats that shared object as no
                    // info, which gives just the track title and an empty status block.
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackTitle = track.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            trackTitle = track.title;
                        }
                        description = getString((trackInfo.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);

                    } else {
                        trackTitle = track.title;
                        description = "";
                    }
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadUrl(track.uri);
                }
            });
        }
    }

    // Called by the track-info helpers Radio77550TrackInfoCallback and Radio77550BlankInfoRunnable
    void cancelShowTrackTimer() {
        // Clears the same two references that showTrackInfo clears, without showing a dialog.
        currentTask = null;
        trackInfoItem = null;
    }

    void displayTrackInfoTextViewDelayed() {
        // The next info dialog then opens scrolled to the top.
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        // Rebuilds the options menu, which runs onCreateOptionsMenu again.
        supportInvalidateOptionsMenu();
    }

    /**
     * False for a null url or one equal to lastBadUrl. For example, when lastBadUrl holds a
     * stream's uri, that stream gets no new metadata request.
     */
    private boolean isNewBadUrl(String url) {
        return (url != null) && (!url.equals(lastBadUrl));
    }

    private boolean isCachedFile(String path) {
        // The stored path is resolved by the cache service and checked on disk; an empty or null
        // path, or no bound cache service, counts as not cached.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * When the service's playlist neither matches the current one nor is the same playlist as the
     * new one, nothing changes. Otherwise the track the service is on is found in the new
     * playlist, first by its index, then by item, then by uri, and is selected there. For example,
     * a track the service had at index 3 that is now at index 5 selects 5. The player state is
     * copied and the new playlist is given to the service.
     */
    private void setAsRingtoneListUpdate(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

    private boolean canWriteSettings() {
        // Before Android M write-settings access comes with installation, so the answer is always
        // true there.
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(Radio77550.this);
        }

        return canWriteSettings;
    }

    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE rules out
        // ringtones.
        boolean hasPhoneHardware = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasPhoneHardware;
    }


    private void startRefreshSpinner() {
        // With no menu item yet, the request is remembered in refreshSpinning for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved, with NO_POSITION turned into 0. The player
            // state and current track are saved alongside it when there is a playlist.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself reaches the manager through
        // setLoadedPlaylist, which must be called before the service starts.
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77550.PlaylistManager.action.SAVE", null, this, Radio77550_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77550_playlist.json");
        Radio77550_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Seeds the manager with a playlist carrying this screen's path, modes and id, and passes
        // the resource array ids to expand from. It asks for a save afterwards and starts the
        // spinner, which the EXPANDED or error broadcast stops.
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77550.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77550_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio77550/radio_playlist_406724_260045_77550";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio77550_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77550_track_files);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77550_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77550_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77550_track_types);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77550_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The maximum age is in milliseconds; the manager answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77550.PlaylistManager.action.LOAD", null, this, Radio77550_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77550_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * This is true whenever the service holds a playlist that isSamePlaylist this activity's playlist,
     * whether the player is playing, paused or stopped. Every broadcast handler and transport
     * button uses it to decide whether the service's state belongs to this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77550_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent audioStartIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.START", null, this, AudioService.class);
            audioStartIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
            bindService(audioStartIntent, audioConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.Radio77550.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77550.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77550.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && (!Radio77550_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        titleView = null;
        progressBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


}
