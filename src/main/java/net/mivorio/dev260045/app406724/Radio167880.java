/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * mostly by sending it start intents built from the service's own action strings. The playlist is
 * built either straight from string-array resources or, when those resources are expandable, by
 * the Radio167880_PlaylistManager service, whose LOADED, EXPANDED and ERROR broadcasts reach
 * PlaylistManagerReceiver and replace the playlist field. onStart binds the audio and cache
 * services and registers three local receivers, and onStop undoes all of it, so those service and
 * receiver fields are live only between the two calls. Playback broadcasts update the title, time
 * text, seek bar and play/pause buttons, while per-item context actions cover track info dialogs,
 * sharing, caching and ringtones behind runtime permission checks.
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
 * Acts as its own click listener for the play, pause and stop buttons wired in onCreate, and as
 * the item-click and context-menu listener that each PlaylistAdapter it creates receives, so list
 * taps and long presses come back into this class.
 */
public class Radio167880 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable is its
     * only use here.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem; // refreshes the playlist
    private boolean retainingInstance; // true if onRetainCustomNonConfigurationInstance has been called

    /**
     * Set when startRefreshProgress runs before onCreateOptionsMenu has found the refresh item;
     * onCreateOptionsMenu replays the progress once the item exists, and the flag is saved in the
     * bundle so the request survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set to true whenever the
     * playlist is found to be expandable, because only then can a refresh re-run the expansion.
     */
    private boolean needRefreshAction;

    /**
     * Cancelled and cleared in onStop, which also makes the running task's loops and onPostExecute
     * stop early through isCancelled.
     */
    private CacheSyncTask cacheTask;

    // synchronizes the cache state of the playlist items with the cache service
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and two services the task reads; doInBackground dereferences
         * it with no null check, so it has to be set before execute is called.
         */
        Radio167880 activity;

        /**
         * Runs on a worker thread and returns Boolean true when it changed any cache entry, which
         * onPostExecute uses to decide whether the list must be redrawn. The first loop, taken
         * when the audio service is bound, also fixes PLAYING, STREAMING and PAUSED states against
         * what the service is doing; the second loop, without the service, only checks pinned and
         * downloaded files.
         */
        @Override
        protected final Object doInBackground(Object[] objArr) {
            // Both the playlist and the cache service are needed; if either is missing the task
            // reports no change, so no redraw follows.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
                return new Boolean(false);
            }
            // Settings are read once per run, so a change made while the task is running takes
            // effect on the next run only.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            // Despite the variable name, this holds the auto-download setting; when it is true,
            // queued items below are handed to downloadFile.
            boolean remove_pending_downloads = CacheSettings.isAutoDownloadEnabled();
            boolean nRet = false;
            // A non-null placeholder so isSameAs has something to compare with when the service is
            // playing a different playlist; it is replaced only when the service holds this
            // playlist.
            AudioItem currentItem = AudioItem.empty();
            boolean is_play_list = false;
            if (activity.audioService != null) {
                // True only when the service's playlist is this one; only then is the service's
                // current item meaningful for marking the current row.
                is_play_list = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                if (is_play_list) {
                    currentItem = activity.audioService.getCurrentItem();
                }
                // The size is read once before looping, and the cancellation check lets onStop end
                // a long scan early.
                for (int i = 0, items = activity.playlist.size(); i < items && !isCancelled(); ++i) {
                    AudioItem run = activity.playlist.getItem(i);
                    if (run == null)
                        continue;
                    final String szKey = run.uri;
                    boolean current_track = run.isSameAs(currentItem);
                    // handle cache state
                    if (activity.audioCacheService.isDownloaded(szKey)) {
                        CacheItem item = activity.audioCacheService.getItem(szKey);
                        // A pinned entry loses its pin when its file is gone. When caching is
                        // disabled file_exists stays false, so for example every pinned entry is
                        // unpinned once the cache setting is switched off.
                        if (item.pinned) {
                            boolean file_exists = false;
                            if (cacheEnabled) {
                                file_exists = false;
                                if (activity.audioCacheService != null && item.path != null && item.path.length() > 0) {
                                    File file = new File(activity.audioCacheService.getPath(item.path));
                                    file_exists = file.exists();
                                }
                            }
                            if (!file_exists) {
                                activity.audioCacheService.setItemFlag(szKey, false);
                                nRet = true;
                            }
                        }
                        else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            // An unpinned DOWNLOADED entry is pinned when its file exists, and
                            // otherwise reset to NONE; both outcomes count as a change, so a
                            // DOWNLOADED unpinned entry always triggers a redraw.
                            boolean file_exists = false;
                            if (cacheEnabled) {
                                file_exists = false;
                                if (activity.audioCacheService != null && item.path != null && item.path.length() > 0) {
                                    File file = new File(activity.audioCacheService.getPath(item.path));
                                    file_exists = file.exists();
                                }
                            }
                            if (file_exists) {
                                activity.audioCacheService.setItemFlag(szKey, true);
                            }
                            else {
                                // reset cache state
                                activity.audioCacheService.setItemStatus(szKey, CacheItem.CacheState.NONE);
                            }
                            nRet = true;
                        }
                        // Read from the CacheItem fetched at the start of this iteration, before
                        // the flag or status updates above were made.
                        CacheItem.CacheState state = item.state;
                        // With auto-download on, a QUEUED entry that is downloadable and not a
                        // live stream is passed to downloadFile again; this branch does not set
                        // nRet.
                        if (remove_pending_downloads && state == CacheItem.CacheState.QUEUED) {
                            // remove items on playlist which are in download queue
                            if (run.isDownloadable() && !run.type.isLiveStream()) {
                                activity.audioCacheService.downloadFile(run.uri);
                            }
                        }
                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            // reset cache state if service not playing this item
                            if (!is_play_list || !current_track) {
                                // A row left in PLAYING or STREAMING while the service is on
                                // another playlist or another track is moved to STOPPED so the
                                // list no longer shows it as active.
                                activity.audioCacheService.setItemStatus(szKey, CacheItem.CacheState.STOPPED);
                                nRet = true;
                            }
                        }
                    }
                    // For the service's current track the status mirrors the service: STREAMING or
                    // PLAYING while playing, PAUSED while paused. When the service is neither
                    // playing nor paused, the entry is left unchanged.
                    if (is_play_list && current_track) {
                        // set cache state for current track based on playing/paused state
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemStatus(szKey, CacheItem.CacheState.STREAMING);
                            }
                            else {
                                activity.audioCacheService.setItemStatus(szKey, CacheItem.CacheState.PLAYING);
                            }
                            nRet = true;
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(szKey, CacheItem.CacheState.PAUSED);
                            nRet = true;
                        }
                    }
                }
            }
            else {
                // Without a bound audio service nothing can be playing from this activity's point
                // of view, so only the pinned and downloaded checks are repeated.
                for (int i = 0, items = activity.playlist.size(); i < items && !isCancelled(); ++i) {
                    AudioItem run = activity.playlist.getItem(i);
                    if (run == null)
                        continue;
                    final String szKey = run.uri;
                    // handle cache state
                    if (activity.audioCacheService.isDownloaded(szKey)) {
                        CacheItem item = activity.audioCacheService.getItem(szKey);
                        if (item.pinned) {
                            boolean file_exists = false;
                            if (cacheEnabled) {
                                file_exists = false;
                                if (activity.audioCacheService != null && item.path != null && item.path.length() > 0) {
                                    File file = new File(activity.audioCacheService.getPath(item.path));
                                    file_exists = file.exists();
                                }
                            }
                            if (!file_exists) {
                                activity.audioCacheService.setItemFlag(szKey, false);
                                nRet = true;
                            }
                        }
                        else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean file_exists = false;
                            if (cacheEnabled) {
                                file_exists = false;
                                if (activity.audioCacheService != null && item.path != null && item.path.length() > 0) {
                                    File file = new File(activity.audioCacheService.getPath(item.path));
                                    file_exists = file.exists();
                                }
                            }
                            if (file_exists) {
                                activity.audioCacheService.setItemFlag(szKey, true);
                            }
                            else {
                                // reset cache state
                                activity.audioCacheService.setItemStatus(szKey, CacheItem.CacheState.NONE);
                            }
                            nRet = true;
                        }
                        // won't be playing so no need to reset for anything playing/streaming
                    }
                }

            }

            // True when at least one entry was flagged, unflagged or had its status changed during
            // the scan.
            return new Boolean(nRet);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the whole list only when the scan changed something
         * and the task was not cancelled; a missing RecyclerView or adapter skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            boolean flag = ((Boolean) obj).booleanValue();
            if (!isCancelled()) {
                if (flag) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                    }
                }
            }
        }

    }

    /**
     * Builds "radio_event" by lower-casing "Radio" and appending "_event"; callers in this class
     * do not use the returned value.
     */
    private static String getEventName() {
        StringBuilder stringbuilder = new StringBuilder();
        String szActivityName = "Radio".toLowerCase();
        return stringbuilder.append(szActivityName).append("_event").toString();
    }

    /**
     * Returns a constant false; the callers here discard the result.
     */
    private static boolean isCasting() {
        return false;
    }

    /**
     * Returns a constant true; the callers here discard the result.
     */
    private static boolean hasTimeDisplay() {
        return true;
    }

    /**
     * Returns a constant true; the one call here discards the result.
     */
    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * returns false, so every setAutoPlay(isAutoCacheEnabled()) call switches it off.
     */
    private static boolean isAutoCacheEnabled() {
        return false;
    }

    /**
     * Applied to every playlist that PlaylistManagerReceiver installs after a load or an
     * expansion, replacing whatever repeat mode that playlist carried.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio167880_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the fixed key "material".
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Created in onCreate; all three receivers below are registered and unregistered through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Non-null only between registration in onStart and unregistration in onStop, which is how
     * onStart avoids registering the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a resource array rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Only the write-settings request code is handled here. Returning from that screen with
     * permission granted resumes the ringtone request stored by requestWriteSettingsPermission,
     * provided both pending values are set; without permission the pending values are cleared.
     * Every result, handled or not, is also passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case REQUEST_CODE_EDIT_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                        setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                    break;
                }
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * The request code passed to startActivityForResult for the system write-settings screen,
     * matched in onActivityResult.
     */
    private static final int REQUEST_CODE_EDIT_SETTINGS = 50;

    /**
     * Holds the ringtone type (1 ringtone, 2 notification, 3 alarm) of a request waiting on a
     * permission; -1 means none is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the list position of the item waiting to become a ringtone, not
     * a ringtone type; -1 means none.
     */
    private int pendingRingtoneType = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same layout slot that onCreate fills.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cached lookup of the title view. It is reset to null in playTrack and onStop, and
     * refreshPlaybackUi sets the title from the service only while it is null, so clearing it
     * forces one title refresh.
     */
    private TextView trackTitleView;
    /**
     * The last title text written by setTrackTitle; it is saved in the bundle and written back in
     * onCreate so the title survives recreation.
     */
    private String statusText;

    /**
     * -1 means no accent has been chosen yet; onCreate then fills it from AppColors.getThemeId.
     */
    int accentColor = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    private View trackInfoView;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener pendingInfoLoader;

    private int toolbarColor;
    /**
     * -1 XOR 0x20000000 clears bit 29 of 0xFFFFFFFF, giving 0xDFFFFFFF; applyThemeColor overwrites
     * it with the toolbar text color when the theme provides one.
     */
    private int themeColor = -1 ^ 0x20000000;
    private int tintColor = -1 ^ 0x20000000;

    /**
     * A single Toast is reused by showToast so that a new message replaces the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Created during construction on the UI thread, so the runnables posted to it by the
     * track-info code run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Shared with the blinker runnable, which shows the time when this is true and hides it
     * otherwise, then flips it.
     */
    private boolean blinkVisible = false;

    // toggles the visibility of the current time while paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // updates the seek bar and current time once a second while playing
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
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                    return;
                }
                // Its result is not used; the time view path below runs whatever it returns.
                hasTimeDisplay();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(positionUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Adds nothing to the base behaviour.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons and the shuffle and repeat indicators by view id; unknown ids
     * are ignored.
     */
    @Override
    public void onClick(View widget) {
        if (widget == null)
            return;

        final int id = widget.getId();
        switch (id) {
            case R.id.play:
                if (audioService == null)
                    break;

                // Play hands the whole local playlist to the service, marks player type 3 and
                // starts at the playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                startService(startIntent);

                // Both results are discarded.
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop only send the service's own action; they do nothing while the service
            // is unbound.
            case R.id.pause:
                if (audioService == null)
                    break;
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                break;

            case R.id.stop:
                if (audioService == null)
                    break;

                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                break;

            case R.id.prev:
                // When the service is playing this playlist it moves tracks itself; otherwise only
                // the local cursor moves and the list is redrawn, without starting playback. With
                // no playlist the user gets an error toast.
                if (isPlayingThisPlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on,
            // so the next tap switches to SEQUENTIAL.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // A missing playlist or repeat mode counts as OFF, so the first tap then selects
                // ONE_TRACK. The cycle is OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                final Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                break;

            default:
                break;
        }
    }

    /**
     * The menu item id carries the list position and the group id carries the action, as set up by
     * onCreateItemContextMenu. An id of -1 and unknown groups go to super. Most cases return true
     * directly; only the cases that break reach the lines after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);

        final int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Stores the item and shows the progress dialog; onPrepareDialog for that dialog is
            // what actually starts the info fetch.
            case 6: // get track/item info
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        gettingTrackItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case 1: // ringtone
                // With write-settings permission the ringtone is set through the
                // storage-permission step; without it the user is first asked to open the system
                // settings page. The position and type travel through the pending fields until a
                // result comes back.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);

                        return true;
                    }

                    requestWriteSettingsPermission(1, position);

                    return true;
                }
                return true;

            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);

                        return true;
                    }

                    requestWriteSettingsPermission(2, position);

                    return true;
                }
                return true;

            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);

                        return true;
                    }

                    requestWriteSettingsPermission(3, position);

                    return true;
                }
                return true;

            case 4: // share
                // Builds share text from the item; when buildNowPlayingText gives an empty string,
                // the text falls back to listening_to with the app name, e.g. an item with no
                // title and no uri.
                if (this.shareEnabled) {
                    String textToShare = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String sharetext = buildNowPlayingText(item);
                            if (sharetext.length() == 0) {
                                sharetext = getString(R.string.listening_to, AppColors.getAppName(this, this.accentColor));
                            }
                            textToShare = sharetext;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (textToShare != null) {
                        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        startActivity(sendIntent);
                        return true;
                    }
                }
                return true;

            // Cache and play: a PLAY intent for this track is wrapped in a PendingIntent and given
            // to the cache service as its autoplay intent. The intent also carries a PendingIntent
            // that reloads the saved playlist file. Live streams and non-downloadable items are
            // skipped.
            case 11: // cache and play
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // create a command intent to play the track once it is cached
                        final int requestCode = RequestCodes.next();
                        final Playlist pl = playlist;
                        final String szTitle = item.title;
                        final Intent cmdIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY", null, Radio167880.this, AudioService.class);
                        cmdIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", position);
                        cmdIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                        if (pl != null)
                            cmdIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", pl.id);
                        cmdIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX", Radio167880_PlaylistManager.getActionPrefix());
                        if (szTitle != null && !szTitle.isEmpty())
                            cmdIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", szTitle);
                        final Intent updateIntent = Radio167880_PlaylistManager.createLoadIntent(Radio167880.this, "Radio167880_playlist.json");
                        cmdIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio167880.this, RequestCodes.next(), updateIntent, 0));
                        final PendingIntent piPlay = PendingIntent.getService(this, requestCode, cmdIntent, 0);
                        if (piPlay != null) {
                            // Uses the bound cache service when there is one; otherwise the same
                            // download is requested by starting the cache service with the URI,
                            // the autoplay flag and the PendingIntent as extras.
                            if (audioCacheService != null)
                                audioCacheService.download(item.uri, false, true, piPlay);
                            else {
                                final Intent startIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", item.uri);
                                startIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
                                startIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", piPlay);
                                startService(startIntent);
                            }
                            // Breaks instead of returning, so a successful cache-and-play falls
                            // through to the lines after the switch.
                            break;
                        }
                        else {
                            Toast.makeText(Radio167880.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                return true;

            // Same two delivery paths as cache-and-play, but with autoplay false and no
            // PendingIntent, so the file is only downloaded.
            case 12: // background download
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.downloadFile(item.uri);
                        else {
                            final Intent startIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", item.uri);
                            startIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                        return true;
                    }
                }
                return true;

            case 13: // remove from cache
                // Removal needs the bound cache service; without it this case does nothing and
                // still consumes the menu event.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.deleteFile(item.uri);
                        return true;
                    }
                }
                return true;

            case 14:
            case 15: // play
                // Groups 14 and 15 both play the item at this position; the break leads to the
                // lines after the switch.
                playTrack(position);
                break;

            case 16: // pause
                // Pause and stop act only when the service is on this playlist and this row is its
                // current track; auto-play is switched off first so the service does not continue
                // to another track.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio167880.this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                return true;

            case 17: // stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio167880.this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                return true;

            // For the current track, auto-play is switched off and playback reset before the cache
            // progress is zeroed; for other rows only the progress is zeroed, and only with the
            // cache service bound. The list is redrawn only when one of these paths ran.
            case 18: // delete
                boolean fRefreshNeeded = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // change track if possible
                        audioService.resetPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(position), 0); // update cache state
                        fRefreshNeeded = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            fRefreshNeeded = true;
                        }
                    }
                    if (fRefreshNeeded) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            case 19: // delete cache item
                // Deletes the cached file through the bound service, or by starting the cache
                // service with a DELETE action when it is not bound.
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteFile(item.uri);
                        else {
                            final Intent startIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", item.uri);
                            startService(startIntent);
                        }
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Reached only through the successful cache-and-play path and through groups 14 and 15;
        // both values are fetched and not used.
        final String szEventName = getEventName();
        final String szActivityTitle = getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        // Both values are fetched and not used.
        final String szEventName = getEventName();
        final String szActivityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Uses the list position as every item id so onContextItemSelected can find the row again. An
     * invalid index adds no items. The ringtone, notification and alarm entries depend on fields
     * that are initialised false and not set elsewhere in this class, so here only track info
     * (when the item exists) and share are added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // track/item info
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones are offered only on devices with telephony; setRingtoneFromItem repeats
            // this check.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);

        }
    }

    /**
     * Dialog ids for showDialog; onCreateDialog builds and onPrepareDialog fills each one.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Both buttons get the same listener, which tells them apart by the which argument; cancelling
     * through back or outside taps goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs a special grant that Settings.System.canWrite
        // reports; earlier versions allow it without asking.
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * Stores the request before showing the dialog so onActivityResult can resume it after the
     * user returns from the settings page; declining or cancelling clears both pending values.
     */
    private void requestWriteSettingsPermission(final int typeRequest, final int position) {
        pendingRequestCode = typeRequest;
        pendingRingtoneType = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Points the settings screen at this application's own package
                                // entry.
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
                                startActivityForResult(intent, REQUEST_CODE_EDIT_SETTINGS); // need to wait for user to return from permission page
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
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * The second step of setting a sound: storage permission is checked next. When it is missing,
     * the request is sent with the ringtone type as the request code, after a rationale dialog if
     * the system recommends one, and onRequestPermissionsResult continues. When granted, type 1, 2
     * or 3 maps to RingtoneManager's ringtone, notification or alarm type, and the pending values
     * are cleared.
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int position) {
        pendingRequestCode = ringtoneType;
        pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode was set to ringtoneType at the start
                                        // of this method, so the request code matches the direct
                                        // call below.
                                        ActivityCompat.requestPermissions(Radio167880.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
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
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);

            return;
        }

        switch (ringtoneType) {
            case 1:
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; onReceive
     * only compares the action string and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String szAction = intent.getAction();
            if (!"net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(szAction)) {
                "net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(szAction);
            }
        }

    }

    /**
     * Checks in order that external storage is mounted, that the position is valid, that the item
     * is not a live stream and, for ringtones, that the device has telephony. When all pass,
     * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
     * type. Every failure except the no-telephony case ends in one error toast at the bottom.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        String error = null;
        if (!(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))) {
            error = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
        } else {
            if (playlist != null) {
                boolean valid = playlist.isValidIndex(position);
                AudioItem item = valid ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // The no-telephony case shows its own message and returns, skipping the
                        // shared error toast.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent svcIntent = new Intent(this, SetRingtoneService.class);
                        svcIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", item);
                        svcIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svcIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(svcIntent);
                        return;
                    }
                } else {
                    error = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                error = getString(R.string.error_no_playlist);
            }
        }

        // Reached only with error set, because the success path and the telephony case both return
        // early.
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps RingtoneManager types to display names: TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
     * TYPE_ALARM (4). Any other value, including 3, throws IllegalArgumentException, so callers
     * must pass RingtoneManager constants rather than the 1-3 menu codes.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    // audio-specific class extras

    private TextView timeCurrentView;
    /**
     * Looked up lazily and reset to null in onStop, so each start looks the view up again.
     */
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Set in onServiceConnected and set to null in onDestroy; onServiceDisconnected leaves it as
     * it is.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop, so onStart and playTrack do not bind a second time
     * before the connection callback arrives.
     */
    private boolean serviceBindPending = false;

    /**
     * The activity's playlist; onServiceConnected may replace it with the service's own instance
     * so both share the same index and state.
     */
    private Playlist playlist;

    /**
     * These three are initialised false and not assigned elsewhere in this class, so the ringtone,
     * notification and alarm menu items are not added and their handlers return without acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Keeps the share item pinned to the toolbar in onCreateOptionsMenu; when false the item is
     * removed.
     */
    private boolean shareMenuEnabled = true;

    /**
     * A URL equal to this value counts as not new in isNewUrl, so no metadata fetch is started for
     * it and blank info is shown. It is restored from and saved to the bundle under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True while the track info dialog is showing; it is saved in the bundle so onPrepareDialog
     * refills the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and reapplied
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched; while non-null it is saved as a parcelable so a
     * recreated progress dialog can restart the fetch.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info task; cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * True when the playlist comes from the manager service rather than straight from resources;
     * it controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both the playlist and the service are ready; onCreate sets
     * it false.
     */
    private boolean autoPlayPending;

    /**
     * A track index from the launching intent, played once the playlist and service are ready and
     * then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * returns the listening_to string for a non-empty text; a null item, or one with no title and
     * no url, gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                StringBuilder details = new StringBuilder();
                if (hasArtist) {
                    details.append(item.artist);
                }
                if (hasAlbum) {
                    if (details.length() > 0) {
                        details.append(", ");
                    }
                    details.append(item.album);
                }
                if (hasYear) {
                    if (details.length() > 0) {
                        details.append(", ");
                    }
                    details.append(item.year);
                }
                // Example: title "Song", artist "A", album "B" and no year give "Song (A, B)". For
                // a remote item the uri is appended after a space.
                if (details.length() > 0) {
                    title = title + " (" + details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the uri alone is used; an empty uri leaves the text empty, which
                // the return turns into "".
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxAge in milliseconds;
     * onCreate and onRestart pass 86400000, which is 24 hours. PlaylistManagerReceiver handles the
     * LOADED and NOT_LOADED broadcasts that follow.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio167880.PlaylistManager.action.LOAD", null,
                this, Radio167880_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio167880_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from the info tasks' callbacks, so the dialog work is posted to the UI thread. The
     * task and item fields are cleared first so that cancelling or saving state no longer refers
     * to the finished fetch. The progress dialog is removed before the info dialog is shown; the
     * isNewUrl result is discarded.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    // Called by the track-info helpers Radio167880TrackInfoCallback and Radio167880BlankInfoRunnable
    void setTrackInfoFlags() {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /**
     * Only resets the saved scroll offset to 0.
     */
    void copyTrackInfoToClipboard() {
        trackInfoScrollY = 0;
    }

    /**
     * Only invalidates the options menu so it is rebuilt.
     */
    void destroyDialog() {
        supportInvalidateOptionsMenu();
    }

    /**
     * Applies the mode to the local playlist and, separately, to the service's playlist object,
     * since they may be different instances. The mode name is stored under PLAYLIST_MODE, which
     * getShuffleMode reads when neither exists. A null or empty message shows no toast, which is
     * how the options menu uses it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the saved mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its own setter, while the local playlist field is written
     * directly; the name is stored under REPEAT_MODE. The options menu passes null for a silent
     * change.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the fields that onPrepareDialog shows. With real info the title becomes the item
     * title, two line separators and the stream's song title, and the stream section lists status,
     * current and unique listeners, peak, maximum and bitrate on separate lines. Artist, album and
     * year are always cleared, so those sections stay hidden; the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // TrackInfo2.empty() is compared by identity and counts as no info. status != 0 is
        // shown as online.
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The pause button is shown only while playing and while the service holds this playlist;
     * otherwise play is shown, so exactly one of the two is visible when both views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null URL is never new; any other URL is new unless it equals lastBadHtml.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Resolves the cache-relative name through the cache service; false when the service is
     * unbound or the name is null or empty.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Empty and null messages are ignored; the shared Toast is created on first use and then only
     * has its text replaced.
     */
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

    // hands the playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. When the service has no
        // playlist, it simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // Compared with the activity's current playlist field, not with newPlaylist. When
                // they match, the index work is skipped and only the player state is copied.
                if (!serviceList.matches((Object) playlist)) {
                    // when the service holds a playlist that isSamePlaylist does not match, the service
                    // keeps it and nothing is handed over.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        // The service keeps its own playlist, and newPlaylist gets neither the
                        // service's index nor its state.
                        return;
                    }
                    // The service's index is kept only if its item there is the service's current
                    // item; otherwise newPlaylist is searched, first by item and then by uri.
                    // Example: the service index is 2 but item 2 differs from the current item,
                    // the current item is found at 4 in newPlaylist, so index 4 becomes current;
                    // if neither search finds it, the index is left unset.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currItem = audioService.getCurrentItem();
                        if (currItem != null) {
                            index = newPlaylist.indexOf(currItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state so that the play/pause
                // rendering matches what is actually playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A color of -1 means using the toolbar theme's text color; if the theme attribute is missing,
     * themeColor keeps its previous value. tintColor is derived from themeColor, but only
     * themeColor is applied to the play, pause and stop icons and to the title and time text.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        tintColor = themeColor;
        int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeRes), themeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looks the view up on first use and silently does nothing if the layout has no time view.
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
     * The local index moves even when nothing can play. Playback starts only when the adapter has
     * an item at this position and the service is bound; auto-play is switched off so the service
     * plays just the chosen track.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached view makes refreshPlaybackUi take the title from the service for
            // the new track.
            trackTitleView = null;
            // If the service was not yet bound, the PLAY intent is also used to bind it, and
            // onServiceConnected refreshes the UI instead of this method.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Stores the text even when the view is missing, so it can be saved in the bundle and shown
     * again after recreation.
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
     * Registers an empty playlist description with the manager, then sends the ids of the four
     * track resource arrays for it to expand, with saving afterwards. The refresh progress starts
     * here and stops when PlaylistManagerReceiver sees EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio167880.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio167880_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio167880/radio_playlist_406724_260045_167880";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // Must run before startService, because the description is handed over through this static
        // field rather than through the intent.
        Radio167880_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio167880_track_files);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio167880_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio167880_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio167880_track_types);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio167880_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and otherwise only swaps its playlist, then scrolls to the
     * row saved by saveListState. When the service is bound it also performs any pending
     * auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio167880));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack 2 with the service stopped plays track 2. Because && binds
            // tighter than ||, a paused service starts it only when paused on another playlist.
            // autoPlayTrack is reset to -1 whether or not it played.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // Returns before autoPlayPending is touched, since nothing was requested.
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", 0);
    }

    /**
     * Priority is the local playlist, then the service, then the saved PLAYLIST_MODE name, then
     * SEQUENTIAL. The first check always passes because the local starts null. A saved name that
     * is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            SharedPreferences preferences = getAudioPreferences();
            String saved = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
            shuffleMode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row under listIndex, using 0 when none is fully visible, for
     * refreshAdapter to scroll back to; with a playlist it also saves the player state name and
     * current track.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound and holds this playlist, judged by isSamePlaylist;
        // most playback broadcasts and UI updates are gated on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void stopBlinking() {
        // The time view is forced visible after stopping so that a blink cycle cannot leave it
        // hidden.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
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
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item known, its action view is expanded now; otherwise the request is
     * recorded for onCreateOptionsMenu to replay.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Collapses the action view and drops any request still waiting for the menu.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Works only while the service plays this playlist. With a track loaded, it sets the title
     * only when the title view is not cached, shows the position (0:00 for -1) and starts the
     * one-second updater if playing; without a track it shows 0:00. The play/pause buttons are
     * updated in both cases.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(positionUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE request, as
     * in expandPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio167880.PlaylistManager.action.SAVE", null,
                this, Radio167880_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio167880_playlist.json");
        Radio167880_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio167880_activity_title);
        // Inflates the radio controls into the stub; an inflated id of -1 (View.NO_ID) lets the
        // inflated layout keep its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only the unset value -1 is replaced, so an accent chosen earlier is kept.
        if (accentColor == -1) {
            accentColor = AppColors.getThemeId(this);
        }
        boolean restoringTrackInfo;
        // A pending info fetch counts as restoring track info too, which makes the playlist load
        // below use a max age of 0 instead of 24 hours.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The launch intent's AutoPlayTrack is taken only on a fresh start, so recreation does
            // not start the track again.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is requested from it; otherwise the
        // playlist is built directly from the four resource arrays and shown at once.
        if (!Radio167880_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio167880_track_types,
                    R.array.Radio167880_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio167880/radio_playlist_406724_260045_167880";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio167880_track_files,
                        R.array.Radio167880_track_titles,
                        R.array.Radio167880_track_descriptions,
                        R.array.Radio167880_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // A load is already running, so no new request is made; the expandable flag is
            // recomputed only on a fresh start, because a restored bundle already carries it.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio167880_track_types,
                        R.array.Radio167880_track_files);
            }
            if (Radio167880_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Colors the controls from the toolbar theme until onToolbarSwatchReady supplies a text
        // color.
        applyThemeColor(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it each time;
     * both of its exits clear showingTrackInfo. Cancelling the progress dialog cancels a running
     * fetch and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Share is pinned to the toolbar or removed. The refresh item is kept only when a refresh is
     * possible, and a progress request that came earlier is replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled so that its callback no longer posts into this destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat items need a playlist and otherwise go to super. The shuffle items change the mode
     * but report unhandled, so super also receives them. goto_current_track only shows the
     * no-current-track toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, so
                // refreshAdapter can scroll back to it afterwards.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // Share text comes from the service when it has a track: the now-playing text
                // unless it is the no_track string, plus the uri for remote items. Otherwise it
                // comes from the playlist's current item, and empty text falls back to
                // listening_to with the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String textToShare = text.length() == 0
                        ? getString(R.string.listening_to, AppColors.getAppName(this, accentColor)) : text;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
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
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        // The list position and player state are saved each time the activity leaves the
        // foreground.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs each time a dialog is shown. For track info, each of the five sections is shown only
     * when its text is non-empty; the scroll restore is posted because the view has not been laid
     * out yet. For the progress dialog, this is where the fetch starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the previous scroll position
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use MetadataTask unless their URL equals lastBadHtml, in which case
            // blank info is shown at once. Assets are read through an asset file descriptor, and
            // every other item uses StreamInfoTask. Each task is stored so that cancelling the
            // dialog can stop it.
            final AudioItem item = this.gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        this.gettingTrackItem = item;
                        MetadataTask.ResultListener listener = new Radio167880StreamInfoListener(this, item);
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.gettingTrackItem = item;
                TrackInfoCallback listener = new Radio167880TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // An empty or null folder uses the uri alone; e.g. folder "tracks" and uri
                        // "a.mp3" open "tracks/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio167880BlankInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Without an item, such as a progress dialog restored with no saved item, an error
            // toast is posted instead.
            if (handler != null) {
                handler.post(new Radio167880ErrorToastRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type from setRingtoneWithPermission, and
     * pendingRingtoneType holds the list position. Codes 1 and 2 pass the same values as
     * RingtoneManager types, and 3 becomes 4 (TYPE_ALARM). A denied request does nothing, and the
     * pending values are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart: EXPANDED status re-runs the
        // expansion, SAVED reloads the file with a 24-hour max age, and any other status leaves
        // the current list in place.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio167880_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded before super is called; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is saved only while a fetch is pending, and onCreate treats its presence as
        // restoring track info.
        if (gettingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view at save time, so the restored dialog
        // opens where the user left it.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once, guarded by both bind flags, and the cache service once. Each
     * local receiver is registered only if its field is null, which onStop resets. The final
     * refresh updates the controls only when a bound service is playing this playlist.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("net.mivorio.dev260045.app406724.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound)
            audioCacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.Radio167880.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio167880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio167880.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio167880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio167880.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving. The info-sync task
        // is cancelled before the services it uses are unbound.
        if (playlistExpandable && !Radio167880_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A pending bind is also unbound, since bindService already registered the connection even
        // if onServiceConnected has not been called yet.
        if (serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A background of -1 means no swatch color, so the controls keep their background; the text
     * color is always applied to the icons and text.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED install the manager's current playlist
     * with the default repeat mode and the current shuffle mode. PLAYLIST_SAVED needs no action,
     * and NOT_LOADED starts an expansion because no saved file existed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev260045.app406724.Radio167880.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // hand the loaded playlist to the service if it has none or is playing the current one
                final boolean changePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // set repeat/shuffle modes for new playlist
                final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlist2 = Radio167880_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Only the loaded path saves the playlist again here; the expansion request
                    // already asked the manager to save after expanding.
                    savePlaylist();
                    if (changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCasting();
                    hasTimeDisplay();
                    refreshPlaybackUi();
                    // A paused service on this playlist makes the time text blink straight away,
                    // as it would after a Paused broadcast.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                    isAutoCacheEnabled();
                }
                return;
            }
            if ("net.mivorio.dev260045.app406724.Radio167880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no playlist was saved, so create a new one
                expandPlaylist();
                return;
            }
            if ("net.mivorio.dev260045.app406724.Radio167880.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // the playlist has been expanded. Put it in the adapter for display
                final boolean changePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // set repeat/shuffle modes for new playlist
                final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlist2 = Radio167880_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAutoCacheEnabled();
                }
                // Progress stops even when the manager returned no playlist.
                stopRefreshProgress();
                return;
            }
            // The condition holds only for the ERROR action; its STATUS extra names a
            // PlaylistStatus, and only ERROR_EXPANDING changes anything, by stopping the refresh
            // progress.
            if (!"net.mivorio.dev260045.app406724.Radio167880.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app406724.Radio167880.PlaylistManager.broadcast.ERROR".equals(action)) {
                // some error has occurred in the playlist manager
                final String szItem = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
                if (szItem != null) {
                    switch (PlaylistStatus.valueOf(szItem)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;

                        default:
                            return;
                    }
                }
            }
        }

    }

    /**
     * On connect it refreshes the controls, starts blinking if this playlist is paused, reconciles
     * the local and service playlists and then performs any auto-play that was waiting for the
     * service. Disconnecting only clears serviceBound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            hasTimeDisplay();
            refreshPlaybackUi();

            // Resumes the paused-state blink that would otherwise only start on the next Paused
            // broadcast.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                // start blinking current time
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                // see if service player has updated playlist and replace this one if so
                final Playlist serviceList = audioService.getPlaylist();
                // a non-empty service list that isSamePlaylist matches replaces the local one, so the
                // index and state come from the service.
                if (serviceList != null && serviceList.size() != 0) {
                    // only replace the playlist if it's the same one
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Adopting the service's instance means later index and state changes made
                        // by the service are seen directly by this activity and its adapter.
                        playlist = serviceList;
                        audioService.playerType = 3;
                        // isAutoCacheEnabled returns false, so auto-play is switched off on the
                        // service.
                        audioService.setAutoPlay(isAutoCacheEnabled());
                        isAutoCacheEnabled();
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                } else {
                    // send playlist to service for playback
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAutoCacheEnabled());
                }
                isAutoCacheEnabled();
                // A track from the launch intent takes precedence over the generic auto-play of
                // track 0, and both requests are cleared once either runs.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }

    };

    /**
     * The shared cache file is selected before the load of this activity's own cache file is
     * requested, which appears to be the order the service needs. Disconnecting clears the bound
     * flag and the pending info loader.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            audioCacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio167880_cache.dat");
            isAutoCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            pendingInfoLoader = null;
            isAutoCacheEnabled();
        }

    };

    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoCacheEnabled();
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this playlist. State changes update the
     * title, buttons, seek bar and blinking and then redraw the list. Position changes move the
     * bar and the time text, now-playing text updates the title, and an error message replaces it;
     * TRACK_CHANGED causes no update.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String szAction = intent.getAction();

            // only handle broadcasts from service if playing this playlist
            if (!isPlayingThisPlaylist())
                return;

            if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(szAction)) {
                final String state = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlayerState constant name; valueOf throws for a
                // missing or unknown name.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // On Stopped the title is cleared unless it already shows the no-track
                        // text, so a stopped player keeps that text but drops an old track title.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        isCasting();
                        hasTimeDisplay();
                        // refreshPlaybackUi restarts the one-second position updater, and
                        // stopBlinking makes sure the time is visible again after a pause.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // notify recycler view that play and pause icons may need to be updated
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // With no seek bar, only the time text is updated; a missing position extra counts as
            // 0.
            if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(szAction)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }
                hasTimeDisplay();
                final int position = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(position));
                return;
            }
            if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(szAction)) {
                showsNowPlayingText();
                String text = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string. Text that arrives while the
                // service is stopped is blanked unless the title currently shows no-track,
                // matching the Stopped handling above.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(szAction)
                    && "net.mivorio.dev260045.app406724.broadcast.ERROR".equals(szAction)) {
                final String szError = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
                if (szError != null)
                    setTrackTitle(szError);
            }
        }
    }

}
