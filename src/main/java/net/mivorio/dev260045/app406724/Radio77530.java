/*
 * Runs a radio playlist screen: a RecyclerView of tracks, play, pause and stop controls, a seek
 * bar and a time label, kept in step with a bound AudioService and AudioCacheService. onStart
 * binds both services and registers three LocalBroadcastManager receivers; onStop unbinds and
 * unregisters them, so player updates arrive only while the activity is started. The playlist is
 * either built at once from resource arrays or loaded and expanded by the
 * Radio77530_PlaylistManager service, which hands it back through a static slot and announces the
 * result by broadcast. Whenever the activity plays, it pushes its own Playlist object to the
 * service and sets playerType to 3. Track info is fetched by background tasks behind managed
 * dialogs 2 and 3. Setting a ringtone runs a permission flow that keeps the request in
 * pendingRingtoneType and pendingItemId until it is done or dropped.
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
 * Serves as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so all user actions meet the shared state fields below on the main
 * thread.
 */
public class Radio77530 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Set when playerConnection connects and cleared only in onDestroy; nearly every method
     * null-checks it before using the service.
     */
    private AudioService audioService;
    /**
     * True once playerConnection reports a connection and false again after onServiceDisconnected
     * or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call in onStart and playTrack and cleared only in onStop.
     * onStart binds only when both flags are false, so a bind that is still pending is not
     * repeated; onStop unbinds if either flag is set.
     */
    private boolean serviceStarting = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    private TextView currentTimeView;
    private int toolbarColor;
    /**
     * Records a refresh-animation request made while no refresh menu item exists yet;
     * onCreateOptionsMenu starts the animation once the item has been found. Saved and restored
     * across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * The last text given to setTitleText. The receivers compare it with the no_track string to
     * decide whether a stopped player should blank the label; it is saved so onCreate can put the
     * label back.
     */
    private String statusText;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * carried through saved state.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * When true and the service is bound, the first track is played once and the flag is cleared,
     * either in onServiceConnected or at the end of refreshList.
     */
    private boolean refreshPending;
    /**
     * Set while the framework retains a non-configuration instance and reset in every onPause.
     */
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Cached track-title label. playTrack and onStop set it to null, and updateNowPlaying writes
     * the now-playing title only while it is null, so each reset makes the next update write the
     * title again.
     */
    private TextView titleView;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener bgLoader;

    /**
     * Feature switches for the context menu: ringtone, notification and alarm entries start
     * disabled, share entries start enabled. Both onCreateItemContextMenu and
     * onContextItemSelected check them, so a disabled group is neither offered nor acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private SetRingtoneReceiver ringtoneReceiver;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the track-info dialog. onSaveInstanceState reads it from the dialog's
     * ScrollView and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * True while the track-info dialog (id 2) is showing; cleared by its OK button or by
     * cancelling, and saved so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The running info fetch. Cancelling the progress dialog, onDestroy and showTrackInfo all
     * cancel it or drop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The track whose info is being fetched. It is saved as a Parcelable, and a non-null value in
     * saved state makes onCreate treat info as still needed.
     */
    AudioItem trackInfoItem;
    /**
     * A stream URI that isNewBadHtml compares against. A live stream whose URI equals it gets
     * empty info instead of a new metadata fetch. It is saved and restored with the instance
     * state.
     */
    volatile String lastBadHtml;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) held across the permission dialogs and
     * the system settings screen; -1 means no request is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position of the pending ringtone request; -1 means none. Both pending fields are
     * set and cleared together.
     */
    private int pendingItemId = -1;
    /**
     * Whether the playlist comes from the manager service (load, expand, save) rather than a
     * static build. onStop and onRestart check it, and it is carried through saved state.
     */
    private boolean playlistExpandable;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Flipped on every blinker tick to alternate the time label between visible and invisible.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created on the main thread, so runnables posted from track-info callbacks run where dialogs
     * and views may be changed.
     */
    private final Handler handler = new Handler();

    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity is
     * reachable.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Display rotation recorded in onCreate; -1 until a display is found.
     */
    private int lastRotation = -1;

    // Audio cache
    private CacheSyncTask cacheTask;
    /**
     * Filled in by cacheConnection. Context-menu actions use it directly when present and
     * otherwise send intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * Holds the value bindService returned in onStart, so onStop unbinds only a connection that
     * was accepted.
     */
    private boolean cacheBound;
    /**
     * Taken from the launching intent's AutoPlayTrack extra only when there is no saved state, so
     * a recreated activity does not start the track again. onServiceConnected or refreshList plays
     * it once and sets it back to -1.
     */
    private int autoPlayTrack = -1; // Treated as no auto-play if less than 0

    /**
     * Theme id resolved once in onCreate; share text uses it to look up the app name.
     */
    int themeId = -1;
    /**
     * Control tint. applyToolbarColor replaces it with the theme text color or a swatch color and
     * applies it to the buttons and labels.
     */
    private int currentColor = 0xdfffffff;
    /**
     * currentColor tinted through the toolbar theme when that attribute resolves; otherwise it
     * equals currentColor.
     */
    private int themedColor = 0xdfffffff;
    private static boolean firstRun = true;

    /**
     * Class that extends AsyncTask and determines if any audio is downloaded,
     * and if there's already a current request (playing or queued) then take
     * appropriate action.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, cacheService, audioService and recyclerView this task
         * reads. doInBackground dereferences it without a null check, so it must be assigned
         * before execute is called.
         */
        Radio77530 radio;

        /**
         * Walks every playlist track on a worker thread and reconciles the cache records with the
         * files on disk and the player's state, returning Boolean true if any record changed so
         * onPostExecute knows to redraw. With a bound audio service it also resets stale PLAYING
         * or STREAMING marks and writes the current track's live state; without one it checks file
         * existence only.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            // Both the playlist and the bound cache service are needed; without either, the task
            // returns false and touches nothing.
            if ((radio.playlist != null) && (radio.cacheService != null)) {
                boolean allowCaching = CacheSettings.isCacheEnabled();
                boolean allowDownloads = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem;
                String filePath;
                CacheItem item;
                boolean canDownload;

                changed = false;

                // Run through the tracks, and check cache status
                if (radio.audioService != null) {
                    // The current item counts only when the service is playing this playlist;
                    // otherwise comparisons are made against AudioItem.empty().
                    boolean playlistActive = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());

                    currentItem = playlistActive ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int len = radio.playlist.size();

                    for (int trackNum = 0; trackNum < len; trackNum++) {
                        // Checked once per track so that cancel(true) from onStop ends the walk
                        // early; changes already written to the cache service stay.
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem track = radio.playlist.getItem(trackNum);

                        if (track != null) {
                            filePath = track.uri;
                            boolean isCurrentItem = track.isSameAs(currentItem);

                            // Pinned and state checks apply only to records the cache service
                            // reports as downloaded; the current-track update further down runs
                            // for every non-null track.
                            if (radio.cacheService.isDownloaded(filePath)) {
                                item = radio.cacheService.getItem(filePath);

                                // A pinned record whose file is gone, or any pinned record while
                                // caching is disabled, loses its pin. Example: with allowCaching
                                // false, cached stays false, so setItemFlag(false) runs even if
                                // the file exists.
                                if (item.pinned) {
                                    // File was requested for download
                                    boolean cached = false;

                                    // Check if file still exists
                                    if (allowCaching) {
                                        if ((radio.cacheService != null) && (item.path != null)
                                                && (item.path.length() > 0)) {
                                            File file = new File(radio.cacheService.getPath(item.path));

                                            cached = file.exists();
                                        }
                                    }

                                    if (!cached) {
                                        radio.cacheService.setItemFlag(filePath, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // File was preloaded
                                    boolean cached = false;

                                    // Check if file still exists
                                    if (allowCaching) {
                                        if ((radio.cacheService != null) && (item.path != null)
                                                && (item.path.length() > 0)) {
                                            File file = new File(radio.cacheService.getPath(item.path));

                                            cached = file.exists();
                                        }
                                    }

                                    if (cached) {
                                        radio.cacheService.setItemFlag(filePath, true);
                                    } else {
                                        radio.cacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Get current state
                                CacheItem.CacheState state = item.state;
                                // Downloads start only for QUEUED records and only while
                                // auto-download is enabled.
                                canDownload = (allowDownloads && (state == CacheItem.CacheState.QUEUED));

                                if (canDownload) {
                                    // Live streams and items that are not downloadable are never
                                    // scheduled, even when queued.
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        // Schedule download
                                        radio.cacheService.downloadFile(track.uri);
                                    }

                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {

                                    // If it's not the current track, then reset the state.
                                    if (!playlistActive || !isCurrentItem) {
                                        radio.cacheService.setItemStatus(filePath, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Runs after the reset above and regardless of download state, so the
                            // current track always ends with the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change while
                            // stopped.
                            if (playlistActive && isCurrentItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setItemStatus(filePath, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setItemStatus(filePath, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setItemStatus(filePath, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without the audio service only file checks are made; QUEUED records are not
                    // downloaded and play states are not touched.
                    int len = radio.playlist.size();

                    for (int trackNum = 0; trackNum < len; trackNum++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem track = radio.playlist.getItem(trackNum);

                        if (track != null) {
                            filePath = track.uri;
                            if (radio.cacheService.isDownloaded(filePath)) {
                                item = radio.cacheService.getItem(filePath);

                                // Check if file still there
                                boolean cached = false;

                                // A pinned record with its file present is skipped without
                                // counting a change; otherwise the pin is cleared and changed is
                                // set after the branch.
                                if (item.pinned) {
                                    // File was requested for download

                                    // Check if file still exists
                                    if (allowCaching) {
                                        if ((radio.cacheService != null) && (item.path != null)
                                                && (item.path.length() > 0)) {
                                            File file = new File(radio.cacheService.getPath(item.path));

                                            cached = file.exists();
                                        }
                                    }

                                    if (cached) {
                                        continue;
                                    }

                                    radio.cacheService.setItemFlag(filePath, false);

                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // File was preloaded

                                    // Check if file still exists
                                    if (allowCaching) {
                                        if ((radio.cacheService != null) && (item.path != null)
                                                && (item.path.length() > 0)) {
                                            File file = new File(radio.cacheService.getPath(item.path));

                                            cached = file.exists();
                                        }
                                    }

                                    if (cached) {
                                        radio.cacheService.setItemFlag(filePath, true);
                                    } else {
                                        radio.cacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                    }

                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }

            } else {
                // Without a playlist or cache service there is nothing to reconcile, so the list
                // is not redrawn.
                changed = false;

                if (radio.playlist != null) {
                    // Cache service not started yet.
                    AudioCacheService service = radio.cacheService;
                }
            }

            // Boxed so it can pass through AsyncTask's Object result; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread. It redraws every row because the pass does not record which
         * tracks changed, and it does nothing if the task was cancelled or found no change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!this.isCancelled() && changed) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * AsyncTask calls this instead of onPostExecute after a cancel, so a cancelled pass never
         * redraws the list.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Reacts to the audio service's local broadcasts while the activity is started; onStart
     * registers it and onStop unregisters it. Each action updates the title, buttons, progress or
     * clock.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts that don't belong to this playlist
            if (!isPlaylistActive()) {
                return;
            }

            // The STATE extra must name an AudioService.PlayerState constant. Enum.valueOf
            // throws on an unknown name and on null.
            if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // A new track is loading: show its now-playing text, show the pause button
                    // (the playlist is active here), steady the clock and zero the progress.
                    case Preparing: {
                        if (audioService != null) {
                            String text = Radio77530.this.audioService.getNowPlayingText();

                            Radio77530.this.setTitleText(text);
                        }
                        Radio77530.this.updatePlayButtons(true);

                        Radio77530.this.stopBlinking();

                        // Reset progress text
                        if (Radio77530.this.seekBar != null) {
                            Radio77530.this.seekBar.setProgress(0);
                        }
                        Radio77530.this.setTimeText("0:00");
                    }
                    break;

                    // Stopped: zero the progress, show play, steady the clock, and blank the title
                    // unless it already reads no_track.
                    case Stopped: {
                        // Clear progress text
                        Radio77530.this.resetProgress();

                        Radio77530.this.updatePlayButtons(false);

                        Radio77530.this.stopBlinking();

                        if (Radio77530.this.statusText != null) {
                            String noTrack = getString(R.string.no_track);

                            if (!Radio77530.this.statusText.equals(noTrack)) {
                                Radio77530.this.setTitleText("");
                            }
                        }
                    }
                    break;

                    // updateNowPlaying also starts the once-a-second progress updater.
                    case Playing: {
                        Radio77530.this.updateNowPlaying();

                        Radio77530.this.updatePlayButtons(true);

                        Radio77530.this.stopBlinking();
                    }
                    break;

                    // Paused: show play and make the clock blink until the next state change.
                    case Paused: {
                        Radio77530.this.updatePlayButtons(false);

                        // Blink clock
                        Radio77530.this.startBlinking();
                    }
                    break;

                    default:
                        break;
                }

                // After any state change every row is redrawn so row indicators follow the player.
                // recyclerView is set in onCreate and must not be null here.
                RecyclerView.Adapter adapter = Radio77530.this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action)) {
                // onStop sets seekBar to null, so after a restart the bar may be missing; the time
                // label is still updated. A missing extra counts as position 0.
                if (Radio77530.this.seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);

                    Radio77530.this.seekBar.setProgress(position);
                    String timeStr = TimeFormatter.format(position);

                    Radio77530.this.setTimeText(timeStr);
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    String timeStr = TimeFormatter.format(position);

                    Radio77530.this.setTimeText(timeStr);
                }

            } else if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows no_track.
                if ((text == null) || (text.length() == 0)) {
                    text = Radio77530.this.getString(R.string.no_track);
                } else {

                    // Check if we're stopped, and if the text is not "no track"
                    if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                        if (Radio77530.this.statusText != null) {
                            String noTrack = getString(R.string.no_track);

                            if (!Radio77530.this.statusText.equals(noTrack)) {
                                // We are stopped, so clear the text before updating the label
                                text = "";
                            }
                        }
                    }
                }

                Radio77530.this.setTitleText(text);

            } else if ("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here

            } else if ("net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    Radio77530.this.setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's set and error actions; neither branch changes activity
     * state.
     */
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
     * Handles results from Radio77530_PlaylistManager. The manager passes the playlist through its
     * static getLoadedPlaylist and setLoadedPlaylist rather than through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app406724.Radio77530.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist was loaded
                boolean playlistActive = ((Radio77530.this.audioService != null)
                        && ((Radio77530.this.audioService.getPlaylist() == null) ||
                        Radio77530.this.audioService.getPlaylist().isSamePlaylist(Radio77530.this.playlist)));
                // Every loaded playlist gets repeat OFF, and takes its shuffle mode from the
                // playlist being replaced or from the service. getShuffleMode is called before the
                // swap, so the old mode carries over.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Taken from the manager's static slot rather than the intent. A null result
                // leaves the current playlist and display as they are.
                Playlist recoveredPlaylist = Radio77530_PlaylistManager.getLoadedPlaylist();

                if (recoveredPlaylist != null) {
                    Radio77530.this.playlist = recoveredPlaylist;
                    Radio77530.this.playlist.repeatMode = repeatMode;
                    Radio77530.this.playlist.shuffleMode = shuffleMode;

                    // The new list first takes the service's current index and state, then is
                    // redrawn (which may also auto-play), then written back through the manager so
                    // the cached copy keeps the current track.
                    Radio77530.this.updateServicePlaylist(Radio77530.this.playlist);

                    Radio77530.this.refreshList();

                    Radio77530.this.savePlaylist();

                    // The service receives the new object only if it was idle or already on this
                    // playlist; a service playing another list keeps it.
                    if (playlistActive) {
                        Radio77530.this.audioService.setPlaylist(Radio77530.this.playlist);
                        Radio77530.this.audioService.playerType = 3;
                    }

                    // Update buttons
                    Radio77530.this.updateNowPlaying();

                    // Blink the clock while paused
                    if (Radio77530.this.audioService != null) {
                        if (Radio77530.this.isPlaylistActive()) {
                            if (Radio77530.this.audioService.getState() == AudioService.PlayerState.Paused) {
                                Radio77530.this.startBlinking();
                            }
                        }
                    }
                }

            } else if ("net.mivorio.dev260045.app406724.Radio77530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No cached copy was usable, so a fresh expansion is requested.
                Radio77530.this.expandPlaylist();

            } else if ("net.mivorio.dev260045.app406724.Radio77530.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist was expanded
                boolean playlistActive = ((Radio77530.this.audioService != null)
                        && ((Radio77530.this.audioService.getPlaylist() == null) ||
                        Radio77530.this.audioService.getPlaylist().isSamePlaylist(Radio77530.this.playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist recoveredPlaylist = Radio77530_PlaylistManager.getLoadedPlaylist();

                if (recoveredPlaylist != null) {
                    Radio77530.this.playlist = recoveredPlaylist;
                    Radio77530.this.playlist.repeatMode = repeatMode;
                    Radio77530.this.playlist.shuffleMode = shuffleMode;

                    Radio77530.this.updateServicePlaylist(Radio77530.this.playlist);

                    // Update the display
                    Radio77530.this.refreshList();

                    if (playlistActive) {
                        Radio77530.this.audioService.setPlaylist(Radio77530.this.playlist);
                        Radio77530.this.audioService.playerType = 3;
                    }
                }

                Radio77530.this.stopRefreshAnimation();

            } else if ("net.mivorio.dev260045.app406724.Radio77530.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here

            } else if ("net.mivorio.dev260045.app406724.Radio77530.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, since valueOf throws on
                // unknown names. Only an expansion error stops the refresh animation; saving and
                // loading errors are ignored.
                String stringState = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");

                if (stringState != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringState);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            Radio77530.this.stopRefreshAnimation();
                        }
                        break;

                        case ERROR_SAVING: {
                        }
                        break;

                        case ERROR_LOADING: {
                        }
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
     * Once the audio service connects, reconcile playlists with it, refresh the controls, and
     * start any play request that was waiting for the connection.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder audioServiceBinder = (ServiceBinder) service;

            // Takes the service from the binder's reference; the result may be null, which the
            // checks below allow for.
            Radio77530.this.audioService = (AudioService) audioServiceBinder.serviceRef.get();
            Radio77530.this.serviceBound = true;

            // Update buttons
            Radio77530.this.updateNowPlaying();

            // Blink the clock while paused
            if (Radio77530.this.audioService != null && Radio77530.this.isPlaylistActive()
                    && Radio77530.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Radio77530.this.startBlinking();
            }

            // If the service already holds a non-empty copy of the same playlist, the activity
            // adopts that object; if the service has none or an empty one, it receives the
            // activity's. A service busy with a different non-empty playlist is left alone until
            // the user plays something here.
            if (Radio77530.this.playlist != null && Radio77530.this.audioService != null) {
                Playlist list = Radio77530.this.audioService.getPlaylist();

                if ((list != null) && (list.size() != 0)) {
                    if (Radio77530.this.playlist.isSamePlaylist(list)) {
                        // Activate playlist
                        Radio77530.this.playlist = list;
                        Radio77530.this.audioService.playerType = 3;
                        Radio77530.this.audioService.setAutoPlay(false);

                        // Restore the UI
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio77530.this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(list);
                        }
                    }
                } else {
                    // Give the service this activity's playlist
                    Radio77530.this.audioService.setPlaylist(Radio77530.this.playlist);
                    Radio77530.this.audioService.playerType = 3;
                    Radio77530.this.audioService.setAutoPlay(false);
                }

                // A track requested by the launching intent wins over refreshPending; both are
                // cleared so nothing plays twice.
                if (Radio77530.this.autoPlayTrack >= 0) {
                    // Play the track requested by the intent
                    Radio77530.this.playTrack(Radio77530.this.autoPlayTrack);
                    Radio77530.this.autoPlayTrack = -1;
                    Radio77530.this.refreshPending = false;
                    return;
                }

                // Plays the first track once, when a refresh asked for playback before the service
                // was bound.
                if (Radio77530.this.refreshPending) {
                    Radio77530.this.playTrack(0);
                    Radio77530.this.refreshPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio77530.this.serviceBound = false;
        }
    };

    /**
     * On connection selects the cache store first and then asks it to load this activity's cache
     * file; requestLoad works on the cache chosen by selectCache, so the order matters.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder cacheServiceBinder = (ServiceBinder) service;

            Radio77530.this.cacheService = (AudioCacheService) cacheServiceBinder.serviceRef.get();
            Radio77530.this.cacheBound = true;

            Radio77530.this.cacheService.selectCache("audio_cache.dat");

            Radio77530.this.cacheService.requestLoad("Radio77530_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio77530.this.bgLoader = null;
        }
    };

    // Toggles the visibility of the time display while blinking
    private Blinker progressBlinker = new Blinker(new Runnable() {
        // Each tick applies the current flag and then flips it. Starting from false, the first
        // tick hides the label and the second shows it. Ticks do nothing until the label has been
        // looked up.
        @Override
        public final void run() {
            if (Radio77530.this.currentTimeView != null) {
                if (Radio77530.this.timeBlinkVisible) {
                    Radio77530.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio77530.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio77530.this.timeBlinkVisible = !Radio77530.this.timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position once per second and writes it to the seek bar and time label. It
     * reposts itself only while the service is playing, so a pause or stop ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // Looked up again here because onStop sets seekBar to null.
                if (Radio77530.this.seekBar == null) {
                    Radio77530.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                // Follow seek bar state
                if (Radio77530.this.seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none; the bar is still set to that
                    // value and the label shows "0:00".
                    if (position != -1) {
                        Radio77530.this.seekBar.setProgress(position);
                        String timeStr = TimeFormatter.format(position);

                        Radio77530.this.setTimeText(timeStr);
                    } else {
                        Radio77530.this.seekBar.setProgress(position);
                        String timeStr = "0:00";

                        Radio77530.this.setTimeText(timeStr);
                    }

                    // Only run this if player is running.
                    if (audioService.isPlaying()) {
                        Radio77530.this.seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        String timeStr = TimeFormatter.format(position);

                        Radio77530.this.setTimeText(timeStr);
                    } else {
                        String timeStr = "0:00";

                        Radio77530.this.setTimeText(timeStr);
                    }

                    // Only run this if player is running.
                    if (audioService.isPlaying()) {
                        // Without a seek bar the next tick is posted on the time label instead.
                        Radio77530.this.currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Let the base class do its think
        super.onBackPressed();
    }

    /**
     * Builds the screen, then decides where the playlist comes from: an async load when it is
     * expandable, a static build otherwise, or just the refresh state when the manager is already
     * busy. The track that should auto-play is taken from the intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean infoNeeded;
        ViewStub audioStub;

        // Must be set before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77530_activity_title);

        // Inflate controls into ViewStub placeholder
        audioStub = (ViewStub) findViewById(R.id.music_controls);

        if (audioStub != null) {
            audioStub.setLayoutResource(R.layout.radio_controls);
            audioStub.setInflatedId(-1);

            // Inflate the selected stub layout
            View preparedView = audioStub.inflate();

            // A null inflated view leaves the stub hidden, so no empty control bar is shown.
            if (preparedView == null) {
                // Hide place holder
                audioStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not cached, then given this activity as its click
        // listener; missing buttons are skipped.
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

        // The layout must contain the recycler view; it is used without a null check here and
        // throughout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppColors.getThemeId(this);
        }

        // Restore state
        if (savedInstanceState != null) {
            // infoNeeded is true when the info dialog was showing or a fetch was in progress at
            // save time. Either case forces a fresh playlist load below.
            infoNeeded = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = infoNeeded;
            // These keys must match the ones written in onSaveInstanceState exactly, or the values
            // come back null or false.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                infoNeeded = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the status label back right away instead of waiting for the service.
            if (statusText != null) {
                Radio77530.this.setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            infoNeeded = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // Reading the auto-play extra only on first creation keeps rotation or other
            // recreation from starting the track again.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        this.refreshPending = false;

        // While the manager is idle the playlist is requested or built here. While it is busy, a
        // result broadcast will arrive later, so only the flags and the animation are set.
        if (!Radio77530_PlaylistManager.isLoading(this)) {
            int trackTypesId = R.array.Radio77530_track_types;
            int filesId = R.array.Radio77530_track_files;

            this.playlistExpandable = Playlist.isExpandable(this, trackTypesId, filesId);

            if (this.playlistExpandable) {
                // Fetch still pending, so add a refresh animation to the action bar
                this.needRefreshAction = true;

                // Load playlist from cache: allow a copy up to 24 hours old, or force a reload
                // when track info is being restored
                this.loadPlaylistService(!showingTrackInfo && !infoNeeded ? 86400000L : 0L);

            } else {
                // Static, no refresh needed
                // Build static list
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.path = "Radio77530/radio_playlist_406724_260045_77530";

                builder = builder.withResources(this, R.array.Radio77530_track_files, R.array.Radio77530_track_titles,
                        R.array.Radio77530_track_descriptions, R.array.Radio77530_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is used as the id, the same id expandPlaylist uses, so both ways
                // of building give the playlist the same id.
                builder.id = getClass().getName();

                this.playlist = builder.build();

                // Creates the adapter for the new list; auto-play waits for the service connection
                // because audioService is not set yet.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                int trackTypesId = R.array.Radio77530_track_types;
                int filesId = R.array.Radio77530_track_files;

                // The assignment sets both flags to the same value, and only on first creation;
                // otherwise the restored values stand.
                this.playlistExpandable = this.needRefreshAction = Playlist.isExpandable(this, trackTypesId, filesId);
            }

            // Show the refresh animation while the playlist is being expanded
            if (Radio77530_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Initialize the last known rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Init themed controls
        applyToolbarColor(-1);
    }

    /**
     * Creates the managed dialogs: 2 is the track-info dialog and 3 is an indeterminate progress
     * dialog shown while info is fetched. Both are created once and reused; onPrepareDialog fills
     * them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Radio77530.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Radio77530.this.showingTrackInfo = false;
                    }
                }).create();

            case 3: {
                // Progress dialog while the track info is fetched
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the running fetch, clears the pending item and removes dialog 3
                // so the next request builds a fresh one; with no task running, nothing else
                // happens.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (Radio77530.this.trackInfoTask != null) {
                            Radio77530.this.trackInfoTask.cancel(true);
                            Radio77530.this.trackInfoTask = null;
                            Radio77530.this.trackInfoItem = null;
                            Radio77530.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2, fills the five sections from the track fields: a section with text is shown,
     * an empty or null one has its heading, divider and text set to GONE. For dialog 3, starts the
     * fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string instead of a
                    // blank.
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                // Artist section; album, year and shoutcast follow the same show-or-hide pattern.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // Description comes last; the saved scroll position is restored only when the
                // description is shown. The scroll is posted so it runs after the dialog has been
                // laid out.
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio77530.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
                return;
            }
        } else if (id == 3) {
            // Chooses the fetch by item kind: live streams get metadata unless their URI equals
            // lastBadHtml, assets are read from an AssetFileDescriptor, and anything else is read
            // as a stream from its URI. A null pending item leads to an error toast instead.
            AudioItem item = this.trackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live stream: fetch the stream metadata unless this page was already known to be bad
                    if (isNewBadHtml(item.uri)) {
                        this.trackInfoItem = item;
                        Radio77530StreamInfoListener callback = new Radio77530StreamInfoListener(this, item);
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // TrackInfo2.empty() makes setTrackInfo show only the item's title and
                    // description.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                this.trackInfoItem = item;
                Radio77530TrackInfoCallback callback = new Radio77530TrackInfoCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Joins the playlist folder and file name. Example: folder "radio" and
                        // file "a.mp3" give "radio/a.mp3"; a null or empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio77530BlankInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                StreamInfoTask task = new StreamInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            if (handler != null) {
                handler.post(new Radio77530ErrorToastRunnable(this));
            }
        }
    }

    /**
     * Pins the share item as an action with an icon, or removes it when sharing is off. The
     * refresh item is kept only when needRefreshAction is set, and any animation that was waiting
     * for the item starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = this.getMenuInflater();

        mi.inflate(R.menu.radio_list_options_menu, menu);

        // Add icon
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Runs the animation request that was recorded before the menu existed.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Creates the adapter on first use and afterwards hands it the current playlist, scrolls to
     * the saved list position, then carries out any pending auto-play or refresh playback.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this,
                    this, Radio77530.this.playlist, R.layout.audio_list_row_radio77530);
            Radio77530.this.recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Activity-private preferences; savePosition writes listIndex to the same store.
        SharedPreferences appSettings = this.getPreferences(Context.MODE_PRIVATE);

        if (appSettings != null) {
            int index = appSettings.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        // Perform auto-start (if any) at the end, so that the last-played will be restored
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playlistActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                // Playback is never interrupted: the track starts only if the player is stopped,
                // or paused on another playlist. Example: the service playing another list is
                // neither, so nothing starts, yet autoPlayTrack is still cleared below.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistActive)) {
                    this.playTrack(this.autoPlayTrack);
                }

                // Clear this to ensure that only once will the track auto-start
                this.autoPlayTrack = -1;

            } else {
                // Returns without clearing anything when there is no refresh request.
                if (!this.refreshPending) {
                    return;
                }

                boolean playlistActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistActive)) {
                    this.playTrack(0);
                }
            }

            this.refreshPending = false;
        }
    }

    /**
     * Set shuffle mode on current playlist
     * This has effect on next track selection. It will not impact the list ordering.
     *
     * @param shuffleMode - shuffle mode to use
     * @param msg         - toast message, or null for no toast
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // Update UI now
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        // Update service
        Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Save state
        SharedPreferences sharedPrefs = this.getPlaylistPrefs();

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                // Stored by enum name in the shared playlist store; commit writes to disk before
                // returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            this.showToast(msg);
        }
    }

    /**
     * Set repeat mode on current playlist
     *
     * @param repeatMode - repeat mode to use
     * @param msg        - toast message, or null for no toast
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // Set on service
        if (this.audioService != null) {
            // The service receives the mode through its setter, while shuffle mode is written
            // straight into the service's playlist.
            this.audioService.setRepeatMode(repeatMode);
        }

        // Update UI
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        // Save state
        SharedPreferences sharedPrefs = this.getPlaylistPrefs();

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                // Saved by enum name next to PLAYLIST_MODE in the same store.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            this.showToast(msg);
        }
    }

    /**
     * Null or empty messages are ignored. One Toast is created on first use and reused afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is retaining an instance; onPause clears the mark.
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the info-dialog state, track fields, refresh flags, expandability and status text
     * under the keys onCreate reads. Scroll position is read from the dialog only while it is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save current state
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on each start, so a preference change takes effect without recreating the
        // activity.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Each step is guarded by its field, so a start without a stop between does not bind or
        // register twice.
        if (!this.serviceBound && !serviceStarting) {
            serviceStarting = true;

            // Bind to the audio service
            Intent intent = new Intent("net.mivorio.dev260045.app406724.audio.action.START", null,
                    this, AudioService.class);

            // The same player type value that every push of the playlist assigns to the service's
            // playerType.
            intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);

            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // A false result means no connection was made, and onStop will not unbind it.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");

            filter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");

            filter.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.Radio77530.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("net.mivorio.dev260045.app406724.Radio77530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77530.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77530.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();

            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Update the display even if the service isn't bound
        this.updateNowPlaying();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and current track on every pause, so they are kept even if the
        // activity is then killed.
        this.savePosition();

        // Reset flag
        this.retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds both services, unregisters all receivers and drops the cached views so they are
     * looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Radio77530_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        // Stop cache task
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // serviceStarting is included so that a bind still waiting for its connection is also
        // released.
        if (this.serviceBound || this.serviceStarting) {
            // Unbind from service
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        // Stop listening
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Forces setTitleText and the progress code to look the views up again after a restart.
        this.titleView = null;
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Kill track info task
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) Radio77530.this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int success, int color) {
        // A success value other than -1 is used as the background color of the control bar; the
        // color argument then sets the control tint.
        if (success != -1) {
            toolbarColor = success;

            // Update controls now
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(color);
    }

    /**
     * -1 means "use the toolbar theme's text color"; any other value is used as given. If the
     * theme attribute does not resolve, currentColor keeps its last value. The tint is applied to
     * play, pause, stop, the title and the time label.
     */
    private void applyToolbarColor(int success) {
        if (success == -1) {
            int playTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (playTheme != 0) {
                success = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, playTheme));
                currentColor = success;
            }
        } else {
            currentColor = success;
        }
        themedColor = currentColor;

        int barTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

        if (barTheme != 0) {
            themedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, barTheme), currentColor);
        }

        // Themed controls
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView choiceText = (TextView) findViewById(R.id.track_title);
        if (choiceText != null) {
            choiceText.setTextColor(currentColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(currentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings uses for the system write-settings screen.
        // If permission is now granted the held request is retried; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingItemId != -1) {
                    // Retry action using pending values, now that we have permissions
                    this.checkWritePermissionThenSet(this.pendingRingtoneType, this.pendingItemId);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // checkWritePermissionThenSet uses the ringtone type as the request code, so 1, 2 and 3
        // map to ringtone, notification and alarm. The pending fields are cleared after every
        // result, granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRingtoneType = -1;
        this.pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, a playlist left EXPANDED by the manager is expanded again, and a SAVED one is
        // reloaded from the cached file if it is no more than a day old.
        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio77530_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                // Load playlist from cache, allowing a copy up to 24 hours old
                this.loadPlaylistService(86400000L);
            }
        }
    }

    /**
     * Start playing a new track.
     * If the audio service isn't bound, then bind to it.
     *
     * @param position to play in list
     */
    private void playTrack(int position) {
        // The index is set even if nothing plays, so the list highlights the chosen row.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        // Plays only when the adapter returns an item and the service is bound. startService keeps
        // the service running beyond this binding, and TRACK_INDEX tells it which track to start.
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);

                Intent intent = new Intent(this.audioService.getPlayAction(),
                        null, this, this.audioService.getClass());

                intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", position);

                this.startService(intent);

                // Makes updateNowPlaying write the new track's title.
                this.titleView = null;

                // If the connection has dropped, the service is bound again and onServiceConnected
                // refreshes the display.
                if (!this.serviceBound) {
                    // Bind to it now
                    this.serviceStarting = true;
                    this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                    return;
                }

                this.updateNowPlaying();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play starts at the playlist's current index (0 when there is no playlist) after
            // handing the service this playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;

                    Intent intent = new Intent(this.audioService.getPlayAction(),
                            null, this, this.audioService.getClass());

                    // Set extra for track selection, so service plays current item.
                    int trackIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;

                    intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);

                    // Actually start player
                    this.startService(intent);

                    Radio77530.getEventName();
                    this.getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass());

                    this.startService(intent);
                }

            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());

                    // Actually stop player
                    this.startService(intent);
                }

            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves the track itself; otherwise only
                // the local current index moves and the rows are redrawn.
                if (this.isPlaylistActive()) {
                    Intent intent = new Intent(this.audioService.getPrevAction(),
                            null, this, this.audioService.getClass());

                    this.startService(intent);

                } else if (this.playlist != null) {
                    this.playlist.previous();

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (this.isPlaylistActive()) {
                    Intent intent = new Intent(this.audioService.getNextAction(),
                            null, this, this.audioService.getClass());

                    this.startService(intent);

                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                Playlist.ShuffleMode currentMode = this.getShuffleMode();

                // Toggles SEQUENTIAL and SHUFFLE; any other mode becomes SEQUENTIAL.
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Toggle repeat mode
                Playlist.RepeatMode currentMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a null playlist counts as
                // OFF, and any other mode is left unchanged.
                switch (currentMode) {
                    default:
                        break;

                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The menu item id is the playlist position and the group id picks the action: 6 track info, 1
     * to 3 sound settings, 4 share, and 11 to 19 playback and cache actions in the nested switch.
     * Apart from the nested default, which defers to the superclass, every path for a real item
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId != -1) {
            int groupId = item.getGroupId();

            if (groupId != 6) {
                groups:
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                // The group number also serves as the ringtone type for
                                // checkWritePermissionThenSet, and later as the permission request
                                // code.
                                checkWritePermissionThenSet(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;

                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                checkWritePermissionThenSet(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;

                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                checkWritePermissionThenSet(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;

                    case 4:
                        if (shareEnabled) {
                            Intent shareIntent = null;

                            if (this.playlist != null) {
                                AudioItem trackItem = this.playlist.getItem(itemId);

                                if (trackItem != null) {
                                    // describeItem gives "" when there is nothing to say, in which
                                    // case the app name fills the listening_to string.
                                    String message = describeItem(trackItem);
                                    String text = message.length() == 0
                                            ? getString(R.string.listening_to, AppColors.getAppName(this, themeId))
                                            : message;

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;

                    default:
                        switch (groupId) {
                            case 11:
                                // Download the track, then play it
                                if (this.playlist != null) {
                                    AudioItem trackItem = this.playlist.getItem(itemId);

                                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        // Each PendingIntent gets its own request code from
                                        // RequestCodes so the play and load intents are not merged
                                        // with other pending intents.
                                        int requestCode = RequestCodes.next();
                                        Playlist list = this.playlist;
                                        String title = trackItem.title;

                                        Intent playIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                                        if (list != null) {
                                            playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID",
                                                    list.id);
                                        }
                                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio77530_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", title);
                                        }

                                        // The manager's load intent travels inside the play intent
                                        // as a PendingIntent, along with the playlist id and
                                        // action prefix.
                                        Intent loadIntent = Radio77530_PlaylistManager.createLoadIntent(this,
                                                "Radio77530_playlist.json");
                                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

                                        if (pendingPlay != null) {
                                            // A bound cache service downloads directly and fires
                                            // pendingPlay when done; otherwise a DOWNLOAD intent
                                            // carries the same play request to AudioCacheService.
                                            if (cacheService != null) {
                                                cacheService.download(trackItem.uri, false, true, pendingPlay);
                                                break;
                                            }

                                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI",
                                                    trackItem.uri);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT",
                                                    pendingPlay);
                                            startService(downloadIntent);
                                            break;
                                        }

                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;

                            case 12:
                                // Download the track
                                if (this.playlist != null) {
                                    AudioItem trackItem = this.playlist.getItem(itemId);

                                    // Downloads without playing; live streams and items that
                                    // cannot be downloaded are ignored.
                                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.downloadFile(trackItem.uri);
                                            return true;
                                        }

                                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI",
                                                trackItem.uri);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;

                            case 13:
                                // Cancelling needs the bound cache service; there is no intent
                                // fallback.
                                if (this.playlist != null && cacheService != null) {
                                    AudioItem trackItem = this.playlist.getItem(itemId);

                                    if (trackItem != null) {
                                        cacheService.cancelDownload(trackItem.uri);
                                        return true;
                                    }
                                }
                                break groups;

                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;

                            case 16:
                                // Pause the current track
                                if (audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass()));
                                    return true;
                                }
                                break groups;

                            case 17:
                                // Stop the current track
                                if (audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                                    return true;
                                }
                                break groups;

                            case 18:
                                if (audioService != null && this.playlist != null) {
                                    boolean changed = false;

                                    // For the current track, playback is reset and its saved
                                    // progress set to 0; for any other track only the cached
                                    // progress is set to 0, which needs the cache service.
                                    if (this.playlist.isSamePlaylist(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.resetPlayback();
                                        if (cacheService != null) {
                                            cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (cacheService != null) {
                                        cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                        changed = true;
                                    }

                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;

                            case 19:
                                // Delete the cached file
                                if (this.playlist != null) {
                                    AudioItem trackItem = this.playlist.getItem(itemId);

                                    if (trackItem != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteFile(trackItem.uri);
                                            return true;
                                        }

                                        Intent deleteIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI",
                                                trackItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;

                            default:
                                return super.onContextItemSelected(item);
                        }

                        Radio77530.getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                }

            } else if (this.playlist != null) {
                // Track info
                AudioItem trackItem = this.playlist.getItem(itemId);

                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    trackInfoItem = trackItem;
                    showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Save the playlist here, so the current track and position are saved
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77530.PlaylistManager.action.SAVE", null,
                Radio77530.this, Radio77530_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77530_playlist.json");

        // The intent carries only a file name, so the playlist must be in the manager's static
        // slot before the service starts.
        Radio77530_PlaylistManager.setLoadedPlaylist(this.playlist);

        this.startService(intent);
    }

    /**
     * Refresh playlist asynchronously. This request is handled by the playlist manager service.
     */
    private void expandPlaylist() {
        // Built without withResources, unlike the static list in onCreate. The track arrays are
        // passed as resource ids, and SAVE_AFTER_EXPANDING asks for the result to be saved.
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77530.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio77530_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = "Radio77530/radio_playlist_406724_260045_77530";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        // The manager fills this freshly built playlist from the resource ids below.
        Radio77530_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77530_track_files);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77530_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77530_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77530_track_types);

        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77530_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);

        // Runs now or, if the menu is not created yet, once the refresh item exists.
        this.startRefreshAnimation();
    }

    /**
     * Load playlist from disk cache; the manager expands it if it's older than maxAge.
     */
    private void loadPlaylistService(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77530.PlaylistManager.action.LOAD", null,
                Radio77530.this, Radio77530_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77530_playlist.json");
        // Age limit in milliseconds; 0 makes any cached copy too old.
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        this.startService(intent);
    }

    /**
     * Bring the service's playlist in line with the given playlist.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service's playlist already matches, only the player state is copied. A
                // different playlist causes an early return, so the service keeps its own.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Recovers the current track: if the service's index is -1 or points to an
                    // item other than the one it plays, the playing item is searched for in the
                    // new list, first as an item and then by URI. Example: service index 4 but the
                    // track now sits at 2, so the index becomes 2; an index that is still invalid
                    // is not applied.
                    int savedIndex = servicePlaylist.getCurrentIndex();

                    if ((savedIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(savedIndex),
                            this.audioService.getCurrentItem())) {
                        // The service's index no longer matches, so recompute it from the current item
                        AudioItem currentItem = this.audioService.getCurrentItem();

                        if (currentItem != null) {
                            savedIndex = newPlaylist.indexOf(currentItem);

                            if (savedIndex == -1) {
                                savedIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            savedIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(savedIndex)) {
                        newPlaylist.setCurrentIndex(savedIndex);
                    }
                }

                // Ensure that the UI matches the service
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Start playing new item
        if (position < 0) {
            return;
        }

        this.playTrack(position);

        Radio77530.getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids and item ids here must match what onContextItemSelected expects: group 6 track
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share, with the position as item id.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a telephony device.
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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
     * Determine if this device is a phone.
     *
     * @return true unless the telephony service reports no phone type
     */
    private boolean isPhone() {
        boolean isPhone = true;
        TelephonyManager telephony = (TelephonyManager)
                this.getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony service still counts as a phone; only PHONE_TYPE_NONE returns false.
        if (telephony != null) {
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = false;
            }
        }

        return isPhone;
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs user approval; earlier versions have no
        // runtime check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Start the refresh animation.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            // Expanding the refresh item's action view shows the animation; the pending request is
            // cleared because it has been met.
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            // Track the start request, so it can be started once the menu item exists
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Stop the refresh animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        // Also drops a request that was waiting for the menu.
        this.startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share, refresh and stop are handled here. The shuffle items change the mode but report not
     * handled, so the superclass also sees them. Repeat items count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();

        if (id == R.id.goto_current_track) {
            // Always shows the no_current_track message without changing anything.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;

        } else if (id == R.id.share) {
            String message = "";

            // With a track loaded in the service, the message uses its now-playing text (unless
            // that reads no_track) plus the URI of a remote item. Otherwise it describes the
            // playlist's own current item.
            if (this.audioService != null &&
                    (this.audioService.hasTrack())) {
                String playlistTitle = this.audioService.getNowPlayingText();
                if ((playlistTitle != null) &&
                        (playlistTitle.length() > 0) &&
                        !playlistTitle.equals(this.getString(R.string.no_track))) {

                    message = this.getString(R.string.listening_to, playlistTitle);
                }

                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }

                        message = message + currentItem.uri;
                    }
                }

            } else {

                if ((this.playlist != null) &&
                        (this.playlist.getCurrentIndex() != -1)) {

                    AudioItem currentItem = this.playlist.getCurrentItem();

                    message = describeItem(currentItem);
                }
            }

            // Fall back on the app name if there's nothing to describe
            String defaultText = AppColors.getAppName(this, themeId);

            // Falls back to "listening to" with the app name when nothing was described.
            message = (message.length() == 0) ? this.getString(R.string.listening_to, defaultText) : message;

            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);

            startActivity(shareIntent);

            handled = true;

        } else if (id == R.id.refresh) {
            // Save current known position
            this.savePosition();

            // Reload playlist
            this.expandPlaylist();

            Radio77530.getEventName();
            this.getActivityTitleForAnalytics();

            handled = true;

        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(),
                        null, this, this.audioService.getClass());

                // Actually stop player
                this.startService(intent);
            }
            handled = true;

        } else if (id == R.id.shuffle_mode_off) {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;

        } else if (id == R.id.shuffle_mode_on) {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;

        } else if (id == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }

        } else {
            handled = false;
        }

        // Anything not handled here returns the superclass's answer.
        if (!handled) {
            boolean superHandled = super.onOptionsItemSelected(item);

            if (superHandled) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Save the list position and the playlist's player state and current track.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, so 0 is stored; refreshList scrolls back to this
            // position.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences appSettings = this.getPreferences(Context.MODE_PRIVATE);

            if (appSettings != null) {
                SharedPreferences.Editor editor = appSettings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (this.playlist != null) {
                        // Stores the player state by enum name and the current track index next to
                        // the list position.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this activity.
     */
    private boolean isPlaylistActive() {
        return (this.audioService != null) && (this.playlist != null) &&
                (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    private static String getEventName() {
        // Always returns "radio_event".
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * Takes the playlist's mode first, then the service's, and otherwise SEQUENTIAL; a null mode
     * stored in the playlist is returned as it is.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Look in the playlist first, then the service
        Playlist.ShuffleMode shuffleMode = null;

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
     * Get a "listening to" description of the item: its title with album/artist/year,
     * or its URL if it has no title
     *
     * @param item selected item
     * @return item description
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Form album/album+artist/album+artist+year
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";

                    if (hasAlbum) {
                        title = title + album;

                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }

                    } else if (hasArtist) {
                        title = title + artist;

                        if (hasYear) {
                            title = title + ", " + year;
                        }

                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                description = title;

                if (item.isRemote()) {
                    // Add URL
                    if (description.length() > 0) {
                        description = description + " ";
                    }

                    description = description + item.uri;
                }

            } else {
                // Without a title the URI alone describes the item; with neither, the result stays
                // "".
                String url = item.uri;

                if ((url != null) && (url.length() > 0)) {
                    description = item.uri;
                }
            }
        }

        // Only a non-empty description is wrapped in the listening_to string, so callers can test
        // for "".
        if (description.length() > 0) {
            description = this.getString(R.string.listening_to, description);
        }

        return description;
    }

    /**
     * A named store shared by the shuffle and repeat settings, separate from the activity-private
     * preferences.
     */
    private SharedPreferences getPlaylistPrefs() {
        final String PLAYLIST_STORE = "net.mivorio.dev260045.app406724.AudioActivity";

        return this.getSharedPreferences(PLAYLIST_STORE, Context.MODE_PRIVATE);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Update the now playing text at the bottom
     */
    private void updateNowPlaying() {
        // Works only when the service plays this playlist. The title is written only when
        // titleView is null, that is after a start or a new track.
        if (this.audioService != null && this.isPlaylistActive()) {
            if (this.audioService.hasTrack()) {
                if (Radio77530.this.titleView == null) {
                    String title = this.audioService.getNowPlayingText();

                    Radio77530.this.setTitleText(title);
                }

                int seekPosition = this.audioService.getPosition();
                String timeStr = (seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00";

                this.setTimeText(timeStr);

                // Start time updater
                if (this.audioService.isPlaying() && Radio77530.this.currentTimeView != null) {
                    // Starts the once-a-second updater only while playing and once the time label
                    // has been found.
                    Radio77530.this.currentTimeView.postDelayed(Radio77530.this.progressUpdater, 1000L);
                }

            } else {
                this.setTimeText("0:00");
            }

            // Update player buttons
            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Pause is shown only while playing this playlist; if the service plays another list, play
        // stays visible.
        boolean showPause = playing && isPlaylistActive();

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

    private void startBlinking() {
        // Starts the blinker that alternates the time label's visibility.
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void stopBlinking() {
        // Stops the blinker and forces the label visible, so it never stays hidden; both need the
        // label to have been looked up.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Looked up again because onStop sets seekBar to null; the label falls back to "0:00".
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * True for a non-null value that differs from lastBadHtml; null returns false.
     */
    private boolean isNewBadHtml(String html) {
        boolean newHtml = false;

        if (html != null) {
            if (!html.equals(this.lastBadHtml)) {
                newHtml = true;
            }
        }

        return newHtml;
    }

    /**
     * The same click listener handles OK and Cancel and tells them apart by the button id; back or
     * an outside tap goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Keeps the request, then asks the user to open the system write-settings screen for this
     * package with request code 50. Cancel, back or any other button drops the request.
     */
    private void requestWriteSettings(final int type, final int itemId) {
        // Track the request, so it can be retried in onActivityResult()
        this.pendingRingtoneType = type;
        this.pendingItemId = itemId;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int btn) {
                switch (btn) {
                    default:
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // Cancel
                        Radio77530.this.pendingRingtoneType = -1;
                        Radio77530.this.pendingItemId = -1;
                    }
                    break;

                    case DialogInterface.BUTTON_POSITIVE: {
                        // Launch write settings permission request
                        Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        requestIntent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
                        Radio77530.this.startActivityForResult(requestIntent, 50);
                    }
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                Radio77530.this.pendingRingtoneType = -1;
                Radio77530.this.pendingItemId = -1;
            }
        };

        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Keeps the request, then makes sure external storage can be written. If permission is
     * missing, it requests it (after an explanation when the platform advises one), with the type
     * as request code so onRequestPermissionsResult can finish the job. If permission is held, it
     * sets the sound at once and clears the request.
     */
    private void checkWritePermissionThenSet(final int type, final int itemId) {
        this.pendingRingtoneType = type;
        this.pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (showRationale) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int btn) {
                        switch (btn) {
                            default: {
                                // Cancel
                                Radio77530.this.pendingRingtoneType = -1;
                                Radio77530.this.pendingItemId = -1;
                            }
                            break;

                            case DialogInterface.BUTTON_POSITIVE: {
                                // Passes the stored type as the request code, matching the 1, 2
                                // and 3 cases in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio77530.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Radio77530.this.pendingRingtoneType);
                            }
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        Radio77530.this.pendingRingtoneType = -1;
                        Radio77530.this.pendingItemId = -1;
                    }
                };

                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        listener, cancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {
            // Maps 1, 2 and 3 to RingtoneManager's ringtone, notification and alarm types; other
            // values do nothing but still clear the request.
            switch (type) {
                case 1: {
                    // Ringtone
                    this.setRingtone(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case 2: {
                    // Notification sound
                    this.setRingtone(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case 3: {
                    // Alarm sound
                    this.setRingtone(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

                default:
                    break;
            }

            this.pendingRingtoneType = -1;
            this.pendingItemId = -1;
        }
    }

    /**
     * Accepts only RingtoneManager's three types and throws IllegalArgumentException for any other
     * value, so callers must pass one of them.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Clears the pending fetch at once and posts the UI work to the main thread: remove the
     * progress dialog, fill the info fields, reset the scroll and show the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        // Kill progress dialog
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio77530.this.removeDialog(3);
                    Radio77530.this.setTrackInfo(item, result);
                    Radio77530.this.trackInfoScrollY = 0;
                    Radio77530.this.showingTrackInfo = true;
                    Radio77530.this.showDialog(2);
                    Radio77530.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Called by the track-info helpers Radio77530StreamInfoListener, Radio77530TrackInfoCallback and Radio77530BlankInfoRunnable
    static void onTrackInfoReady(Radio77530 r, AudioItem item, TrackInfo2 info) {
        r.showTrackInfo(item, info);
    }

    /**
     * Drops the running task and the pending item without showing anything.
     */
    static void clearPendingTrack(Radio77530 r) {
        r.trackInfoTask = null;
        r.trackInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio77530 r) {
        r.trackInfoScrollY = 0;
    }

    static void refreshOptionsMenu(Radio77530 r) {
        // Rebuilds the options menu, which checks needRefreshAction and any waiting animation
        // request again.
        r.supportInvalidateOptionsMenu();
    }

    private void setTrackInfo(AudioItem item, TrackInfo2 result) {
        String trackShoutcast;

        // Compared by identity with TrackInfo2.empty(); that instance means no metadata.
        if ((result != null) && (result != TrackInfo2.empty())) {
            String lineSeparator = System.getProperty("line.separator");

            // A non-empty song title is placed below the item title after two line separators;
            // otherwise only the item title is used.
            Radio77530.this.trackTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                    : item.title;

            // Builds five lines: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate.
            trackShoutcast = new StringBuilder()
                    .append(getString(result.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            Radio77530.this.trackTitle = item.title;
            trackShoutcast = "";
        }

        Radio77530.this.trackShoutcast = trackShoutcast;
        // Artist, album and year are always set empty, so onPrepareDialog hides those sections;
        // the description comes from the item.
        Radio77530.this.trackArtist = "";
        Radio77530.this.trackAlbum = "";
        Radio77530.this.trackYear = "";
        Radio77530.this.trackDescription = item.description;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, the device is a phone. Each failure shows its
     * own toast; on success SetRingtoneService gets the item, folder and type.
     */
    private void setRingtone(int itemId, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;

                if (this.playlist.isValidIndex(itemId)) {
                    item = this.playlist.getItem(itemId);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Do not allow setting the ringtone on non-telephony devices
                    if (!this.isPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start service
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", type);

                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                this.getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTitleText(String title) {
        // statusText is updated even if the label cannot be found, so saved state and the
        // receivers' checks still see the latest text.
        this.statusText = title;

        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void setTimeText(String time) {
        // Looked up lazily and cached; text is dropped while the label is missing.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio77530_activity_title);
    }

    @Override
    protected void setContentView() {
        // Every view looked up in this class must exist in the audio_main layout or in the
        // controls inflated into its stub.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the names of the possible parent activities from a string-array resource.
        final int RES_ID = R.array.activity_000_classes;

        return this.getResources().getStringArray(RES_ID);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
