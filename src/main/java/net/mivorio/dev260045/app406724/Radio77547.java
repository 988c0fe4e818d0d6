/*
 * Drives a radio playlist screen: it lists tracks in a RecyclerView, binds to AudioService for
 * playback and AudioCacheService for downloads, and keeps its controls, time text and list in step
 * with both through local broadcasts. A playlist comes either from Radio77547_PlaylistManager,
 * whose load and expand results arrive at PlaylistManagerReceiver, or straight from array
 * resources, and it is handed to the service through syncServicePlaylist or setPlaylist. onStart
 * binds both services and registers three receivers, and onStop saves, unbinds and unregisters
 * them, so broadcast-driven updates run between those calls. Context menu and options actions
 * cover sounds set through permission flows, sharing, cache actions and a track info dialog filled
 * by background tasks.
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
 * The activity is its own click, item-click and context-menu listener, so the buttons and the
 * PlaylistAdapter call back into onClick, onItemClick and onCreateItemContextMenu in this class.
 */
public class Radio77547 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Fetched in onCreate. onStart and onStop register and unregister every receiver through it,
     * so it must be set before the first onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Null while unregistered. onStart creates and registers it only when it is null, and onStop
     * unregisters and nulls it, so a repeated onStart never registers a second copy.
     */
    private PlaylistManagerReceiver playlistManagerReceiver = null;
    /**
     * Turns playlist manager results into UI and service updates. A loaded or expanded playlist
     * replaces the field playlist, a missing saved playlist triggers an expand, and an expand
     * error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app406724.Radio77547.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is computed before the field playlist is replaced. It is true when
                // the service holds no playlist or holds the same playlist as this activity, and
                // only then is the service forced onto the new copy below.
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                        wasPlaying = true;
                }

                // Repeat is reset to OFF on every load, while shuffle is read back through
                // getPlaylistMode, so a stored shuffle choice survives a reload.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands its result over statically rather than in the intent. When it
                // holds no playlist, this broadcast changes nothing on screen or in the service.
                Playlist managerPlaylist = Radio77547_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // We've got the playlist. Update the service.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Right after a load, the adopted playlist is written back through the
                    // manager's SAVE action with the shuffle and repeat modes just applied.
                    savePlaylist();

                    if (wasPlaying) {
                        // Use the playlist in the playlist manager because we may have made changes.
                        audioService.setPlaylist(playlist);
                        // Each place in this activity that hands the service a playlist also sets
                        // playerType to 3, and the PLAYER_TYPE extras it sends carry 3 as well.
                        audioService.playerType = 3;
                    }

                    // Update buttons, time and track title.
                    syncPlayerUi();

                    // A paused service on this playlist keeps the time text blinking, the same as
                    // the Paused case in AudioServiceReceiver does.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (progressBlinker != null) progressBlinker.start();
                    }
                }
            } else if ("net.mivorio.dev260045.app406724.Radio77547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is rebuilt from the array
                // resources; the result comes back later as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406724.Radio77547.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED, but without savePlaylist, because
                // expandPlaylist already asks the manager to save after expanding, and without
                // syncing the player controls.
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                        wasPlaying = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist managerPlaylist = Radio77547_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // We've got the playlist. Update the service.
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (wasPlaying) {
                        // Use the playlist in the playlist manager because we may have made changes.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not the manager returned a playlist, so the spinner that
                // expandPlaylist started ends once the expand reports back.
                stopRefreshProgress();
            } else if ("net.mivorio.dev260045.app406724.Radio77547.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app406724.Radio77547.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for a name that matches no constant.
                String statusText = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    // Only an expand error needs handling, because the refresh spinner runs only
                    // while an expand is in progress; save and load errors leave the screen as it
                    // was.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver = null;
    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver = null;
    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service holds this
     * activity's playlist; broadcasts arriving while it holds any other playlist return at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying())
                return;

            if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name an AudioService.PlayerState constant; valueOf throws
                // when the extra is missing or unknown.
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = null;
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state) {
                    // Playing stops the blink and forces the time visible, since the blinker may
                    // have left the view INVISIBLE partway through a cycle.
                    case Playing:
                    {
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Preparing: {
                        // Switched tracks. Update the current description.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A new track starts at zero, so the seek bar and time text are reset
                        // before any POSITION_CHANGED broadcast for it arrives.
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }

                    // Paused shows the play button and starts the time text blinking; the Playing,
                    // Preparing and Stopped cases stop the blink again.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) progressBlinker.start();
                        break;
                    }

                    case Stopped: {
                        // seekBar is nulled in onStop; looked up again here and in progressUpdater.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // If the description isn't "No track", clear out the
                        // now playing text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Every state change redraws the whole list so each row can reflect the new player
                // state. recycler is set in onCreate and is dereferenced here without a check.
                adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as position 0. The seek bar is updated only
                    // when it is attached; the time text is updated either way.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string. Otherwise a stopped service
                // blanks the title unless it currently shows no_track or nothing, matching the
                // Stopped case above.
                if (text == null || text.length() == 0) text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action)) {
                // A service error replaces the track title with its message; a null message leaves
                // the current title in place.
                String error = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    private static boolean defaultEnabled = true;
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

    /**
     * Contents of the track info dialog: showTrackInfo fills these fields, onPrepareDialog copies
     * them into the views, and onSaveInstanceState and onCreate carry them across recreation.
     * trackInfoScrollY is the dialog's vertical scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 means not yet read; onCreate fills it from AppColors.
     */
    int accentColor = -1;

    /**
     * pendingPermissionRequest holds a request code (1 ringtone, 2 notification, 3 alarm) and
     * pendingRingtoneType holds the playlist position of the chosen track. Both stay set while a
     * permission dialog or the settings screen is open; -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;

    /**
     * The track whose info the progress dialog is fetching. It is set before
     * showDialog(PROGRESS_DIALOG), cleared when the info arrives or the dialog is cancelled, and
     * saved in the instance state.
     */
    AudioItem pendingTrack;

    /**
     * The background task behind the progress dialog; it is cancelled when that dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask activeTask;

    /**
     * Compared against track URIs by isNewHtml; a live stream whose URI equals it skips the
     * metadata fetch and shows empty info. It is saved and restored with the instance state, and
     * volatile makes each write visible to any thread reading it.
     */
    volatile String lastBadHtml;

    /**
     * Stays null until playerConnection connects and is cleared again in onDestroy, so callers
     * check it before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    /**
     * Playlist position that another activity asked to play, read from the AutoPlayTrack extra; -1
     * means none. It is consumed by onServiceConnected or refreshAdapter, whichever first finds
     * both the service and the playlist ready.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private boolean cacheBound;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding marks a bindService
     * call in flight so that onStart does not bind a second time. onStop unbinds when either flag
     * is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track arrays describe a playlist the manager can expand; it gates saving in
     * onStop, reloading in onRestart, and is kept in the instance state.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * refreshProgressActive remembers a spinner request made before the options menu exists;
     * needRefreshAction decides whether the refresh item stays in the menu at all.
     */
    private boolean refreshProgressActive;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private android.view.View trackInfoView;

    /**
     * Gates for the context menu: the ringtone, notification, alarm and share entries are added,
     * and acted on, only while their flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareAvailable = true;

    /**
     * Blink phase for progressBlinker, flipped on each tick that finds a time view.
     */
    private boolean progressVisible = false;
    private final android.os.Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int rotation = -1;

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under the StatusText key and compared with no_track to decide whether a stop blanks the
     * title.
     */
    String statusText;
    private TextView trackTitleView;
    private CacheListener cacheHelper;
    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheTask preparationTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Created on the first showToast call and then reused, with only its text replaced on later
     * calls.
     */
    private Toast toast = null;

    /**
     * Builds share text for a track. Title "T" with album "A", artist "B", year "Y" gives "T (A,
     * B, Y)"; artist and year only give "T (B, Y)"; no metadata gives "T". A shareable track then
     * gets " " plus its URI. A track without a title falls back to its URI. A non-empty result is
     * passed through the listening_to string; an empty one is returned as "".
     */
    private String describeTrack(AudioItem track) {
        String description = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String trackString = title;

                if (hasAlbum || hasArtist || hasYear) {
                    trackString += " (";
                    if (hasAlbum) {
                        trackString += album;

                        if (hasArtist) {
                            trackString += ", " + artist;
                        }

                        if (hasYear) {
                            trackString += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            trackString += artist;

                            if (hasYear) {
                                trackString += ", " + year;
                            }
                        } else if (hasYear) {
                            trackString += year;
                        }
                    }
                    trackString += ")";
                }

                // isRemote decides whether the URI is appended. Example: title "T" with no
                // metadata on a remote track with URI "u" gives "T u" before the listening_to
                // wrapping.
                if (track.isRemote()) {
                    if (trackString.length() > 0) {
                        trackString += " ";
                    }

                    trackString += track.uri;
                }
                description = trackString;
            } else {
                // With no title the URI alone is the description; no title and no URI leave the
                // description empty, so "" is returned.
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    description = track.uri;
                }
            }
        }
        return description.length() == 0 ? "" : getString(R.string.listening_to, description);
    }

    /**
     * The result depends only on whether the service holds the same playlist as this activity, so
     * it stays true while paused or stopped on it; it is false when either the service or the
     * playlist is null.
     */
    private boolean isPlaylistPlaying() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (playlist.isSamePlaylist(servicePlaylist))
                result = true;
        }

        return result;
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service is on
     * this playlist, play in every other case. Each button is looked up if it is not yet cached,
     * and a missing button is skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean activePlaylist;

        if (playing && isPlaylistPlaying()) {
            activePlaylist = true;
        } else {
            activePlaylist = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (activePlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (activePlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the controls from the service's live state and does nothing unless the service is
     * bound and on this playlist. The title is refetched only when trackTitleView is null, which
     * playTrack and onStop force. While playing, progressUpdater is scheduled one second out to
     * keep the time moving.
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                // A position of -1 means the service has no position to report, and it shows as
                // 0:00.
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Points the service at the new playlist, keeping the service's current track when both playlists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the field playlist to newPlaylist first, so matches(playlist)
        // compares the service's copy with the new one. A service without a playlist just takes
        // the new one; a different playlist makes the method return without touching the service;
        // the same playlist with changed contents is moved onto the track the service holds.
        // Example: the service plays item B at its index 4, and B sits at index 6 in the new list,
        // so the new list moves to 6 before setPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // This is the track that the service is playing.
                    int servicePos = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only when the item there is the
                    // item the service reports as current; otherwise the new list is searched,
                    // first by item and then by URI, and -1 is used when the service has no
                    // current item.
                    if (servicePos == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePos), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            // Try to find the track in the new playlist.
                            servicePos = newPlaylist.indexOf(track);
                            if (servicePos == -1) {
                                servicePos = newPlaylist.indexOf(track.uri);
                            }
                        } else {
                            servicePos = -1;
                        }
                    }

                    // Move the new playlist to that track.
                    if (newPlaylist.isValidIndex(servicePos)) {
                        newPlaylist.setCurrentIndex(servicePos);
                    }
                }

                // The new playlist inherits the service's player state, which savePlaybackState
                // later stores by name.
                newPlaylist.playerState = audioService.getState();
            }

            // Play the updated playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The SAVE intent carries only the file name, so the playlist itself reaches the manager
     * through setCurrentPlaylist, which must run before the service start.
     */
    private void savePlaylist() {
        Intent svc = new Intent("net.mivorio.dev260045.app406724.Radio77547.PlaylistManager.action.SAVE", null,
                this, Radio77547_PlaylistManager.class);
        svc.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio77547_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }

    /**
     * True for any non-null value that differs from lastBadHtml; null is never counted as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Resolves a cache path to a file through the bound cache service; it is false when the
     * service is not bound or the path is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Creates the adapter on the first call, with this activity as all its listeners, and
     * afterwards only swaps its playlist. It then scrolls to the row savePlaybackState stored, and
     * finally starts any requested auto-play once both playlist and service are available.
     */
    private void refreshAdapter() {
        if (recycler == null)
            return;

        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this,
                    this, playlist, R.layout.audio_list_row_radio77547);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // Restore the scroll position.
        if (settings != null) {
            // Defaults to the top row when no position was saved.
            int listIndex = settings.getInt(PREF_LISTPOSITION_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // See if we need to start playing a track.
        if (playlist != null) {
            if (audioService != null) {
                // A requested track plays only if the service is stopped or paused on another
                // playlist, so playback already running or paused on this playlist continues; the
                // request is dropped either way.
                if (autoPlayTrack >= 0) {
                    // We were asked to play a specific track by another activity.

                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playlistMatches = (playlist.isSamePlaylist(servicePlaylist));

                    // Is the service stopped, or paused on a different playlist?
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                        // Start the player service. It will automatically play the track.
                        playTrack(autoPlayTrack);
                    }

                    // Reset the auto play track.
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playlistMatches = (playlist.isSamePlaylist(servicePlaylist));

                    // Is the service stopped, or paused on a different playlist?
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                        // Start the player service. It will automatically play the track.
                        playTrack(0);
                    }
                } else {
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Checks storage, playlist, track and device before handing the work to SetRingtoneService,
     * showing a toast and returning at the first failure. The storage and live-stream toasts name
     * the sound type through ringtoneTypeName.
     */
    private void setRingtone(int position, int type) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem track = null;
            if (playlist.isValidIndex(position)) {
                track = playlist.getItem(position);
            }

            if (track != null) {
                if (track.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // A ringtone needs telephony; notification and alarm sounds are still allowed on
                // devices without it.
                if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The service receives the track, the playlist folder and the RingtoneManager
                // type; its outcome is broadcast back as RINGTONE_SET or ERROR.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", track);
                intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String ringtoneTypeName(int type) {
        int resId = 0;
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
     * A named preferences file, unlike getPreferences, which is tied to this activity class. The
     * shuffle and repeat modes live here, while the list position lives in getPreferences.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolution order: the stored preference, then this playlist's mode, then the service's, then
     * SEQUENTIAL. Example: with nothing stored, no playlist and no service, the result is
     * SEQUENTIAL. A stored name matching no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String modeName = getPlayerPreferences().getString(PREF_PLAYLIST_MODE, null);
        if (modeName != null) {
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Writes the mode to both this playlist and the service's copy, which can be separate objects,
     * then persists it with commit, which writes synchronously, so getPlaylistMode reads the new
     * value at once.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Unlike shuffle, repeat reaches the service through its setRepeatMode method rather than by
     * setting a field on the service's playlist; the mode is then stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Null or empty text shows nothing and does not create the toast.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Counts the device as having a phone unless TelephonyManager reports PHONE_TYPE_NONE; a
     * missing TelephonyManager also counts as having one.
     */
    private boolean hasCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Looks the time view up only when it is not cached; without the view the text is dropped.
     */
    private void setTimeText(String timeText) {

        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * The text goes into statusText before the view is touched, so the saved state and the Stopped
     * checks see it even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * tint -1 means derive the color from the toolbar theme's text color; any other value is used
     * as given. tintColor is then recomputed from the theme and toolbarTint, and toolbarTint
     * colors the play, pause and stop icons and the title and time text. With -1 and no resolvable
     * toolbar theme, the previous toolbarTint is kept.
     */
    private void applyToolbarTint(int tint) {
        if (tint == -1) {
            int theme = ThemeUtils.resolveAttribute(this,
                    R.attr.toolbar_theme);
            if (theme != 0) {
                tint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                toolbarTint = tint;
            }
        } else {
            toolbarTint = tint;
        }

        tintColor = toolbarTint;

        int theme = ThemeUtils.resolveAttribute(this,
                R.attr.toolbar_theme);

        if (theme != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), toolbarTint);
        }

        ImageView iv;

        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(toolbarTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(toolbarTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarTint);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarTint);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(toolbarTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument;
     * dismissing the dialog without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message, android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface.OnCancelListener cancellistener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancellistener);

        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Defaults used until applyToolbarTint replaces them.
     */
    private int tintColor = 0xdfffffff;
    private int toolbarTint = 0xdfffffff;

    /**
     * On connect, the service's playlist wins when it is the same playlist and not empty, so this
     * activity shows the live copy; a null or empty service playlist is replaced by this one; a
     * different non-empty playlist keeps playing untouched. Pending auto-play requests then run,
     * since playTrack needs the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            syncPlayerUi();

            if (audioService != null && isPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                if (progressBlinker != null) progressBlinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The playlist in the service is the same as ours. Use the service's copy.
                        playlist = servicePlaylist;

                        // Update the service.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Make sure the adapter points at the current playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    // We were asked to play a specific track by another activity.
                    // Play the requested track and clear the autoPlayTrack field.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Start the player service. It will automatically play the track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last value until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * On connect, selects the shared cache file and asks the service to load this activity's cache
     * index into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache(CACHE_FILENAME);
            audioCacheService.requestLoad(CACHE_INDEX_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Seeds the manager with a playlist built from the expander settings (path, stored shuffle,
     * repeat OFF, class name as id), then asks it to expand the four track arrays and save the
     * result to PLAYLIST_FILENAME. The outcome returns to PlaylistManagerReceiver as
     * PLAYLIST_EXPANDED or ERROR, which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent svc = new Intent("net.mivorio.dev260045.app406724.Radio77547.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio77547_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio77547/radio_playlist_406724_260045_77547";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;

        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Playlist newPlaylist = expander.build();
        Radio77547_PlaylistManager.setCurrentPlaylist(newPlaylist);

        svc.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77547_track_files);
        svc.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77547_track_titles);
        svc.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77547_track_descriptions);
        svc.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77547_track_types);

        svc.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        svc.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);
        startRefreshProgress();
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME, passing the oldest acceptable age in
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long milliseconds) {
        Intent svc = new Intent("net.mivorio.dev260045.app406724.Radio77547.PlaylistManager.action.LOAD", null,
                this, Radio77547_PlaylistManager.class);
        svc.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        svc.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
        startService(svc);
    }

    /**
     * Moves the playlist to position, reads the item from the adapter, and when both the item and
     * the service exist, hands the playlist over and starts the service's play action with
     * TRACK_INDEX. recycler must already be set. Without an item or a service nothing plays,
     * though the playlist index has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Get the AudioItem at position.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem track = null;

        if (adapter != null) {
            track = (AudioItem) adapter.getItem(position);
        }

        if (track != null && audioService != null) {
            // Tell the audioService to use the updated playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent svc = new Intent(audioService.getPlayAction(), null,
                    Radio77547.this,
                    audioService.getClass());
            svc.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", position);
            startService(svc);
            // Nulling the title view makes the next syncPlayerUi look it up again and refresh its
            // text from the service.
            trackTitleView = null;
            // The same play intent binds the service when it is not yet bound; otherwise the
            // controls are synced at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerUi();
            }
        }
    }

    /**
     * type is a request code from 1 to 3 and index a playlist position, both parked in the pending
     * fields first. Without storage permission it asks for it, through an explanation dialog when
     * the system says one is due, and the answer arrives in onRequestPermissionsResult under
     * request code type. With permission it sets the sound at once and clears the pending fields.
     */
    private void applySoundWithPermission(final int type, final int index) {
        pendingPermissionRequest = type;
        pendingRingtoneType = index;

        // Check for permission to write to external storage.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission to access external storage.
            // Do we need to display a dialog explaining why we're asking
            // for the permission?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display a dialog and ask for permission.
                android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        switch (which) {
                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                                // Do nothing
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;

                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                // Handle the permission request result in
                                // onRequestPermissionsResult();
                                ActivityCompat.requestPermissions(Radio77547.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            default:
                                // Do nothing
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                android.content.DialogInterface.OnCancelListener cancellistener = new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancellistener);
            } else {
                // No explanation is required.  Just request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We already have permission to access external storage.
            int ringtoneType = 0;
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other value matches no
            // case, so nothing is set, yet the pending fields are still cleared.
            switch (type) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(pendingRingtoneType, ringtoneType);
                    break;

                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(pendingRingtoneType, ringtoneType);
                    break;

                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(pendingRingtoneType, ringtoneType);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Before the options menu exists refreshMenuItem is null, so the request is only remembered in
     * refreshProgressActive; onCreateOptionsMenu calls back here once the item exists.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        } else {
            refreshProgressActive = true;
        }
    }

    /**
     * Clears the remembered request even when there is no menu item to collapse.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
    }

    /**
     * Parks type and index as applySoundWithPermission does, then offers to open the system
     * write-settings screen for this package. The return lands in onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS, which resumes the request if the permission is now granted;
     * declining or cancelling clears the pending fields.
     */
    private void showWriteSettingsDialog(final int type, final int index) {
        pendingPermissionRequest = type;
        pendingRingtoneType = index;

        android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                switch (which) {
                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                        // Do nothing
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;

                    case android.content.DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    default:
                        // Do nothing
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        android.content.DialogInterface.OnCancelListener cancellistener = new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(android.content.DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancellistener);
    }

    /**
     * Before API 23 there is no per-app write-settings check to make, so the result stays true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = android.provider.Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Refreshes the seek bar and time every second while the service plays, reposting itself on
     * the view it updated; once playback stops it is simply not reposted. A position of -1 shows
     * 0:00. The seek bar is looked up again when onStop has cleared it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) seekBar.postDelayed(this, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Each tick flips the time view's visibility: with progressVisible starting false, the first
     * tick hides the time and the next one shows it. A tick without a time view changes nothing,
     * not even the phase.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (progressVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * itemId is the playlist position that onCreateItemContextMenu stored in each entry, and the
     * group id picks the action: 1 to 4 set sounds or share, 6 opens track info, 11 to 19 act on
     * the cache and player. Item id -1 and unknown groups go to the superclass; every handled
     * group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        Playlist currentPlaylist;

        switch (item.getGroupId()) {
            // Sound entries check write-settings access first and storage permission second; the
            // REQUEST_CODE constant passed along doubles as the sound type code.
            case 1: {
                // Set as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(REQUEST_CODE_READ_EXTERNAL_STORAGE_RINGTONE, itemId);
                    } else {
                        showWriteSettingsDialog(REQUEST_CODE_READ_EXTERNAL_STORAGE_RINGTONE, itemId);
                    }
                }
                break;
            }

            case 2: {
                // Set as notification sound.
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(REQUEST_CODE_READ_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                    } else {
                        showWriteSettingsDialog(REQUEST_CODE_READ_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                    }
                }
                break;
            }

            case 3: {
                // Set as alarm sound.
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(REQUEST_CODE_READ_EXTERNAL_STORAGE_ALARM, itemId);
                    } else {
                        showWriteSettingsDialog(REQUEST_CODE_READ_EXTERNAL_STORAGE_ALARM, itemId);
                    }
                }
                break;
            }

            case 4: {
                // Send track description to other apps.
                if (shareEnabled) {
                    // Builds the same describeTrack text as the share menu item and falls back to
                    // the app name when that text is empty.
                    String trackDescription = "";
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            trackDescription = describeTrack(trackItem);
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            //region Cache item context menu options
            case 11: {
                // Download and play.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);

                    // Only downloadable, non-live tracks are handled. The cache service receives a
                    // PendingIntent that plays the track at itemId through AudioService, which
                    // itself carries a second PendingIntent for reloading the playlist from
                    // PLAYLIST_FILENAME.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        PendingIntent playIntent = null;
                        // Each of the two PendingIntents gets its own request code from
                        // RequestCodes.next().
                        int requestCode = RequestCodes.next();

                        currentPlaylist = playlist;
                        String title = track.title;

                        // Prepare the intent for playing the selected track.
                        Intent action = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY", null,
                                Radio77547.this, AudioService.class);
                        action.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", itemId);
                        action.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            action.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        action.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX", Radio77547_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            action.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", title);

                        // Prepare the intent for the audio service to use to
                        // load the playlist.
                        Intent loadIntent = Radio77547_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);

                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);

                        action.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        playIntent = PendingIntent.getService(this, requestCode, action, 0);

                        if (playIntent != null) {
                            // A bound cache service takes the request directly; otherwise the
                            // DOWNLOAD action starts the service with the same URI and the play
                            // PendingIntent as its autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, playIntent);
                            } else {
                                intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", track.uri);
                                intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (track.isDownloadable() && !track.type.isLiveStream()) {
                            // Plain download without autoplay, again direct when the cache service
                            // is bound and through the DOWNLOAD action when it is not.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(track.uri);
                            } else {
                                intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", track.uri);
                                intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case 13: {
                // Stop download/playback
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the selected row.
            case 14:
            case 15: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: {
                // 16: Pause
                if (audioService != null && playlist != null) {
                    // Pause and stop reach the service only when its playlist is this one and its
                    // current index is the selected row, so an entry on another row cannot
                    // interrupt playback.
                    boolean affectsService = false;
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        affectsService = playlist.isCurrentIndex(itemId);
                    }

                    if (affectsService) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent svc = new Intent(audioService.getPauseAction(), null,
                                Radio77547.this,
                                audioService.getClass());
                        startService(svc);
                    }
                }
                break;
            }

            case 17: {
                // Stop playback
                if (audioService != null && playlist != null) {
                    boolean affectsService = false;
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        affectsService = playlist.isCurrentIndex(itemId);
                    }

                    if (affectsService) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent svc = new Intent(audioService.getStopAction(), null,
                                Radio77547.this,
                                audioService.getClass());
                        startService(svc);
                    }
                }
                break;
            }

            case 18: {
                // Reset playback progress
                if (audioService != null && playlist != null) {
                    // The service's current track also has its playback reset; any track's stored
                    // progress drops to 0 when the cache service is bound, and the list is redrawn
                    // only when something was reset.
                    boolean isPlaying = false;
                    boolean serviceNeedsRefresh = false;
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        isPlaying = playlist.isCurrentIndex(itemId);
                    }

                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        serviceNeedsRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        serviceNeedsRefresh = true;
                    }

                    if (serviceNeedsRefresh) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                // Delete
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        // Deletion goes direct to a bound cache service, otherwise through the
                        // DELETE action with the track URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(track.uri);
                        } else {
                            intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            //endregion

            case 6: {
                // Track info
                if (playlist != null) {
                    // Both branches park the track and open the progress dialog; onPrepareDialog
                    // then picks the fetch method by track type.
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (trackItem.type.isLiveStream()) {
                            pendingTrack = trackItem;
                            showDialog(PROGRESS_DIALOG);
                        } else {
                            pendingTrack = trackItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                }

                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Every entry carries position as its item id so onContextItemSelected knows the row, and its
     * group id names the action. An invalid position adds no entries at all, and the ringtone
     * entry also requires a phone, matching setRingtone's own check.
     */
    @Override
    public void onCreateItemContextMenu(android.view.ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Add the menu item with group id = 6 so we can tell it
                    // apart from the other items.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasCellularPhone()) {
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
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other tap plays that row.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play pushes this activity's playlist to the service and asks it to play the
            // playlist's current index, or index 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Tell the service to update its playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }

                    // Start the player service. It will automatically play the track.
                    Intent svc = new Intent(audioService.getPlayAction(), null,
                            Radio77547.this,
                            audioService.getClass());
                    svc.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", trackIndex);
                    svc.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                    startService(svc);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getPauseAction(), null,
                            Radio77547.this,
                            audioService.getClass());
                    startService(svc);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null,
                            Radio77547.this,
                            audioService.getClass());
                    startService(svc);
                }
            } else {
                // When the service holds this playlist the step goes to the service; otherwise
                // only the local cursor moves and the list is redrawn, with nothing played.
                if (viewId == R.id.prev) {
                    if (isPlaylistPlaying()) {
                        Intent svc = new Intent(audioService.getPrevAction(), null,
                                Radio77547.this,
                                audioService.getClass());
                        startService(svc);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (viewId == R.id.next) {
                    if (isPlaylistPlaying()) {
                        Intent svc = new Intent(audioService.getNextAction(), null,
                                Radio77547.this,
                                audioService.getClass());
                        startService(svc);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (viewId == R.id.indicator_shuffle) {
                    // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                    // counts as on and switches back to SEQUENTIAL.
                    Playlist.ShuffleMode mode = getPlaylistMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
                    } else {
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (viewId == R.id.indicator_repeat) {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
                    // when there is no playlist or it has no mode.
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    if (playlist != null && playlist.repeatMode != null) {
                        mode = playlist.repeatMode;
                    }

                    switch (mode) {
                        case OFF:
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(mode, getString(R.string.repeating_current_song));
                            break;

                        case ALL_TRACKS:
                            mode = Playlist.RepeatMode.OFF;
                            setRepeatMode(mode, getString(R.string.repeat_is_off));
                            break;

                        case ONE_TRACK:
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(mode, getString(R.string.repeating_all_songs));
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and player state on every pause, so refreshAdapter can restore
        // the scroll after any return.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row plus the playlist's player state name and current index
     * in this activity's preferences; nothing is written without a layout manager. When a playlist
     * exists, its playerState must be non-null, because name() is called on it.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example on an empty list, which is stored as row 0.
            if (listIndex == -1) listIndex = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREF_LISTPOSITION_INDEX, listIndex);
                    if (playlist != null) {
                        // Save the state.
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The framework calls this while recreating the activity for a configuration change;
        // onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        // Reads the player type, binds AudioService and AudioCacheService if not already bound,
        // registers the three receivers, and syncs the controls. Each registration runs only when
        // its receiver is null, the state onStop leaves behind.
        super.onStart();


        streamType = PodcastPreferences.getPlayerType(this);
        // Bind to the AudioService.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The START action and PLAYER_TYPE 3 travel on the binding intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent svc = new Intent("net.mivorio.dev260045.app406724.audio.action.START", null,
                    Radio77547.this,
                    AudioService.class);
            svc.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
            bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is tried again on the next
            // onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            android.content.IntentFilter intentFilter = new android.content.IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            android.content.IntentFilter intentFilter = new android.content.IntentFilter("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            android.content.IntentFilter intentFilter = new android.content.IntentFilter("net.mivorio.dev260045.app406724.Radio77547.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.Radio77547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.Radio77547.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.Radio77547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app406724.Radio77547.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        syncPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist.
        // If a save is already running, don't start another save.
        if (playlistExpandable) {
            if (!Radio77547_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) makes isCancelled true, which ends PlaylistCacheTask's loops early and
        // skips its list refresh.
        if (preparationTask != null) {
            preparationTask.cancel(true);
            preparationTask = null;
        }

        // Unbind from the service.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The title view and seek bar are dropped; setTrackTitle, the Stopped case and
        // progressUpdater look them up again when needed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Dialog ids for showDialog and onCreateDialog; they share numbers with the request codes
     * below, which are used in separate calls and never compared with them.
     */
    static private final int TRACK_INFO_DIALOG = 2;
    static private final int PROGRESS_DIALOG = 3;
    static private final int REQUEST_CODE_READ_EXTERNAL_STORAGE_ALARM = 3;
    private static final int REQUEST_CODE_READ_EXTERNAL_STORAGE_NOTIFICATION = 2;
    /**
     * The request codes 1, 2 and 3 double as sound types in applySoundWithPermission's switch, so
     * they must keep these values.
     */
    private static final int REQUEST_CODE_READ_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Key in getPreferences for the first fully visible list row.
     */
    static String PREF_LISTPOSITION_INDEX = "listIndex";

    /**
     * Keys in the named player preferences returned by getPlayerPreferences.
     */
    public static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    public static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * cacheConnection selects CACHE_FILENAME first and then loads this index into it.
     */
    public static final String CACHE_INDEX_FILENAME = "Radio77547_cache.dat";
    public static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The file the manager loads from, saves to and expands into for this activity.
     */
    public static final String PLAYLIST_FILENAME = "Radio77547_playlist.json";

    //region Class lifecycle stuff
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the broadcast manager, controls and list, restores saved state, reads the
        // auto-play request, and then either asks the manager for a playlist or builds one from
        // resources. The rest of the class relies on recycler and layoutManager existing after
        // this.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the Toolbar title.
        setToolbarTitle(R.string.Radio77547_activity_title);

        //region Layout the controls
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);

        if (vs != null) {
            // Inflate the radio controls.
            int layoutId = R.layout.radio_controls;
            // The stub is replaced by radio_controls; setInflatedId(NO_ID) keeps the inflated
            // layout's own id instead of assigning a new one.
            vs.setLayoutResource(layoutId);
            vs.setInflatedId(View.NO_ID);
            View inflated = vs.inflate();

            if (inflated == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Get the button references.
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
        //endregion

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // recycler must exist in audio_main, since the line above and later code dereference it
        // without a check.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Restore instance state (if present).
        if (accentColor == -1) {
            accentColor = AppColors.getThemeId(this);
        }
        boolean showTrackInfoNow = false;
        boolean startingPendingTrack = false;
        // Restores the track info dialog, the pending info fetch, the status text and the refresh
        // and expandability flags written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING);
            showTrackInfoNow = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

            pendingTrack = savedInstanceState.getParcelable(TRACK_INFO_PENDING);

            if (pendingTrack != null) startingPendingTrack = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(AUDIO_WIDGET_STATUS);
            if (statusText != null)
                setTrackTitle(statusText);

            refreshProgressActive = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        //region Process the Intent extras
        Intent intent = getIntent();

        if (intent != null) {
            // Only a fresh start honors AutoPlayTrack, so a recreated activity does not restart
            // the requested track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        //endregion

        // See if the Playlist Manager is busy.
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded and a fixed one is built from
        // the arrays at once. When it is busy, its pending result will arrive by broadcast, so
        // only the expandable flag and the spinner are prepared here.
        if (!Radio77547_PlaylistManager.isLoadingOrExpanding(this)) {
            // The Playlist Manager isn't loading or expanding so we can try to
            // get a list right now.
            boolean canLoadPlaylist = Playlist.isExpandable(this,
                    R.array.Radio77547_track_types,
                    R.array.Radio77547_track_files);
            playlistExpandable = canLoadPlaylist;

            if (canLoadPlaylist) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; the age drops to 0 while the track info dialog is shown
                // or its fetch is pending.
                long maxAge = 86400000;
                if (showingTrackInfo || showTrackInfoNow || startingPendingTrack)
                    maxAge = 0;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist comes straight from the four arrays and needs no
                // manager round trip, so the adapter is filled immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio77547/radio_playlist_406724_260045_77547";
                expander = expander.withResources(this,
                        R.array.Radio77547_track_files,
                        R.array.Radio77547_track_titles,
                        R.array.Radio77547_track_descriptions,
                        R.array.Radio77547_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;

                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // The Playlist Manager is busy; work out whether the playlist is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio77547_track_types,
                        R.array.Radio77547_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio77547_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys then adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Remember the current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyToolbarTint to derive the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyToolbarTint(-1);
    }
    //endregion

    @Override
    protected void onRestart() {
        super.onRestart();

        // An expandable playlist is refreshed according to the manager's last stored status:
        // EXPANDED triggers a new expand and SAVED a load accepting a copy up to 24 hours old; any
        // other status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio77547_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 86400000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon when sharing is available and
        // removed otherwise.
        if (shareAvailable) {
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

        // The refresh item is kept only when needRefreshAction is set; a spinner requested before
        // the menu existed starts now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result false also hands the item to the superclass. The shuffle entries set it after
        // handling, so the superclass sees them too; the repeat entries do so only when there is
        // no playlist.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                result = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction());
                    svc.setClass(Radio77547.this, audioService.getClass());
                    startService(svc);
                }
                break;
            }

            case R.id.refresh: {
                // The list position is saved first, because the expanded result runs
                // refreshAdapter, which scrolls to the saved row.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.share: {
                // Get the currently playing track or the current playlist track
                // and share it with other apps.
                String trackDescription = "";
                // The service's now-playing text wins unless it is the no_track placeholder, and a
                // remote current item adds its URI. Example: text "Song" with a remote item "u"
                // gives listening_to of "Song", a space, then "u". Without a service track the
                // playlist's current item is described, and an empty result falls back to the app
                // name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeTrack already wraps a non-empty text in listening_to.
                    trackDescription = describeTrack(playlist.getCurrentItem());
                }

                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            default: {
                result = false;
                break;
            }
        }

        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: onCreateDialog builds each one once, and onPrepareDialog fills it on
        // every showDialog. Both ways of closing track info clear showingTrackInfo, so a later
        // recreation does not reopen it.
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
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

            case PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog builds
                // a fresh one; with no active task, cancelling only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingTrack = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    //region public void onPrepareDialog(int id, Dialog dialog)
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For TRACK_INFO_DIALOG it copies the trackInfo fields into the views, showing each
        // section's heading, divider and text only when its value is non-empty. For
        // PROGRESS_DIALOG it starts the background fetch for pendingTrack, choosing the task by
        // track type.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                View v;
                v = trackInfoView;
                tv = (TextView) v.findViewById(R.id.title_text);
                if (tv != null) {
                    String title = "";

                    // A missing title shows the track_has_no_title text rather than an empty
                    // field.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }

                    tv.setText(title);
                }

                View artistHeader = v.findViewById(R.id.artist_heading);
                View artistLine = v.findViewById(R.id.artist_line);
                TextView artistText = (TextView) v.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeader = v.findViewById(R.id.album_heading);
                View albumLine = v.findViewById(R.id.album_line);
                TextView albumText = (TextView) v.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeader = v.findViewById(R.id.year_heading);
                View yearLine = v.findViewById(R.id.year_line);
                TextView yearText = (TextView) v.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader = v.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = v.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) v.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeader = v.findViewById(R.id.description_heading);
                View descriptionLine = v.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) v.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when trackInfoScrollY can
                        // take effect on the filled text.
                        final ScrollView scrollView = (ScrollView) v.findViewById(R.id.scrollview);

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
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            // pendingTrack has the AudioItem (may be null)

            final AudioItem trackItem = pendingTrack;
            if (trackItem != null) {

                if (trackItem.type.isLiveStream()) {
                    // Live streams are queried only when their URI differs from lastBadHtml; a
                    // match shows the dialog with TrackInfo2.empty() without any fetch.
                    if (isNewHtml(trackItem.uri)) {
                        pendingTrack = trackItem;
                        MetadataTask.ResultListener callback = new TrackInfoResultListener3(this, trackItem);

                        MetadataTask task = new MetadataTask(callback);
                        activeTask = task;
                        task.execute(trackItem.uri);
                    } else {
                        showTrackInfo(trackItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrack = trackItem;

                    TrackInfoCallback callback = new TrackInfoLoadedCallback6(this, trackItem);

                    // Assets are opened with the playlist folder as a prefix when one is set:
                    // folder "radio" and URI "a.mp3" give "radio/a.mp3". When opening fails, the
                    // fetch state is cleared and TrackInfoFallbackTask2 is posted for the track
                    // instead.
                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        activeTask = task;
                        try {
                            String filename = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            AssetFileDescriptor assetDescriptor = getAssets().openFd(filename);
                            AssetFileDescriptor[] assetDescriptorArray = {assetDescriptor};
                            task.execute(assetDescriptorArray);
                        } catch (IOException e) {
                            e.printStackTrace();
                            activeTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new TrackInfoFallbackTask2(this, trackItem));
                            }
                        }
                    } else {
                        // Any other track is read from its URI by StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        activeTask = task;
                        task.execute(trackItem.uri);
                    }
                }
            } else {
                // With no pending track, TrackInfoErrorTask is posted instead of starting a fetch.
                if (handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }
    //endregion

    final class PlaylistCacheTask
            extends AsyncTask<Void, CacheItem, Boolean> {

        /**
         * Must be set before execute, because doInBackground reaches the playlist and both
         * services through it.
         */
        Radio77547 activity;

        /**
         * Reconciles each playlist item's cache entry with the cache settings and the player,
         * returning true when any entry changed so onPostExecute redraws the list. Nothing is
         * checked without a playlist and a bound cache service.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;

            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                // Walk through the playlist. For each cached item, check that
                // its cached file is still there and update its cache state.

                boolean keepFiles = false;
                boolean cacheAhead = false;

                //region Cache and playlist preparation
                keepFiles = CacheSettings.isCacheEnabled();
                cacheAhead = CacheSettings.isAutoDownloadEnabled();
                //endregion

                if (activity.audioService != null) {
                    // When the service holds another playlist, AudioItem.empty() stands in for the
                    // current item, and playlistMatches being false keeps every row from being
                    // treated as current.
                    boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (playlistMatches) currentItem = activity.audioService.getCurrentItem();
                    else currentItem = AudioItem.empty();

                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; ++i) {
                        // Checked on every item so cancel(true) from onStop ends the walk early.
                        if (isCancelled() == true)
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String testUri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(testUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(testUri);
                                // Pinned entries lose the pin when keeping is off or the file is
                                // gone; unpinned DOWNLOADED entries are pinned when the file is
                                // kept and present, else dropped to NONE. Example: caching
                                // disabled and a pinned entry whose file exists: the pin is
                                // cleared and result becomes true.
                                if (cacheItem.pinned) {
                                    // Clear the keep flag when the cached file is no longer usable.
                                    if (!(keepFiles && activity.cachedFileExists(cacheItem.path))) {
                                        activity.audioCacheService.setItemFlag(testUri, false);
                                        result = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        if (keepFiles && activity.cachedFileExists(cacheItem.path)) {
                                            activity.audioCacheService.setItemFlag(testUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(testUri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded when cache-ahead is on; an entry
                                // still marked PLAYING or STREAMING that is not the service's
                                // current item is marked STOPPED.
                                if (cacheAhead && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistMatches || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(testUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The service's current item gets the live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves its
                            // entry as it is.
                            if (playlistMatches && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(
                                                testUri,
                                                CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(
                                                testUri,
                                                CacheItem.CacheState.PLAYING);
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                            testUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the pin and DOWNLOADED checks run; play-state
                    // labels are left alone.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled() == true)
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String testUri = item.uri;
                            if (activity.audioCacheService.isDownloaded(testUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(testUri);
                                if (cacheItem.pinned) {
                                    // Clear the keep flag when the cached file is no longer usable.
                                    if (!(keepFiles && activity.cachedFileExists(cacheItem.path))) {
                                        activity.audioCacheService.setItemFlag(testUri, false);
                                        result = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        if (keepFiles && activity.cachedFileExists(cacheItem.path)) {
                                            activity.audioCacheService.setItemFlag(testUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(testUri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    if (activity.audioCacheService == null) {

                    }
                }
            }

            return (new Boolean(result));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && result.booleanValue() == true) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    //region Startup/shutdown

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout that onCreate filled.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch keeps its result from reaching a destroyed activity; the service
        // reference is dropped as well.
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }

        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        // Saves the pending fetch, lastBadHtml, the dialog contents and scroll, the refresh flags
        // and the status text under the keys that onCreate reads back. The scroll offset is
        // written only while the dialog shows with its view, so otherwise onCreate falls back to
        // 0.
        super.onSaveInstanceState(saveState);

        if (pendingTrack != null) {
            saveState.putParcelable(TRACK_INFO_PENDING, pendingTrack);
        }

        saveState.putString(LAST_BAD_HTML, lastBadHtml);

        // Save the track info dialog state.
        saveState.putBoolean(TRACK_INFO_SHOWING, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View mainView = trackInfoView;
            if (mainView != null) {
                View scrollView = mainView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    saveState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        saveState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        saveState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        saveState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        saveState.putString(TRACK_INFO_YEAR, trackInfoYear);
        saveState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        saveState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Save the refresh action state and related stuff.
        saveState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshProgressActive);
        saveState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        saveState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        saveState.putString(AUDIO_WIDGET_STATUS, statusText);
    }
    //endregion

    //region onRequestPermissionsResult
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code tells which sound was asked for, and pendingRingtoneType holds the row;
        // a denial or an empty result sets nothing. The pending fields are cleared in every case,
        // including codes handed to the superclass.
        switch (requestCode) {
            case REQUEST_CODE_READ_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_READ_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_READ_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }
    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen, a granted permission resumes the parked request
        // through applySoundWithPermission, which then checks storage permission; a refusal clears
        // both pending fields.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                        applySoundWithPermission(pendingPermissionRequest, pendingRingtoneType);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingRingtoneType = -1;
                }
                break;
            }

            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //region Track info dialog
    // Called by the track-info helpers TrackInfoResultListener3, TrackInfoLoadedCallback6 and
    // TrackInfoFallbackTask2
    static void onTrackInfoReady(Radio77547 r, AudioItem item, TrackInfo2 info) {
        // Static entry points let the helper classes act on a given activity instance, here by
        // showing the fetched info.
        r.showTrackInfo(item, info);
    }

    static void clearPendingTrack(Radio77547 r) {
        // Ends the fetch without showing anything, so a later PROGRESS_DIALOG starts from no
        // pending track.
        r.activeTask = null;
        r.pendingTrack = null;
    }

    static void resetTrackInfoScroll(Radio77547 r) {
        r.trackInfoScrollY = 0;
    }

    static void refreshOptionsMenu(Radio77547 r) {
        // Makes the support action bar call onCreateOptionsMenu again, which re-reads
        // needRefreshAction and refreshProgressActive.
        r.supportInvalidateOptionsMenu();
    }

    /**
     * Clears the fetch state at once, then on the main thread closes the progress dialog, composes
     * the dialog fields and shows TRACK_INFO_DIALOG. Album, artist and year stay empty on this
     * path, so onPrepareDialog hides those sections.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        activeTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);

                    String title = "";
                    String album = "";
                    String artist = "";
                    String year = "";
                    String shoutcast = "";
                    String description = "";

                    // Only a real TrackInfo2 adds the song title and status lines; the empty
                    // instance is recognized by identity. Example: title "Station" and song "Song"
                    // give "Station", two line separators, then "Song".
                    if (info != null && info != TrackInfo2.empty()) {
                        String lfString = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + lfString + lfString
                                    + info.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        // The status block lists online or offline, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, one per line, each
                        // through its format string.
                        shoutcast = getString(info.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lfString +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) + lfString +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lfString +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lfString +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        title = item.title;
                    }

                    if (item != null) description = item.description;

                    trackInfoTitle = title;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }
    //endregion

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

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 leaves the controls' background unchanged; textColor goes to
        // applyToolbarTint, where -1 means derive the tint from the theme.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTint(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77547_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getEventName() {
        // Always builds "radio_event": "Radio" lowercased, then "_" and "event".
        StringBuilder sb = new StringBuilder();

        sb.append("Radio".toLowerCase());
        sb.append("_");
        sb.append("event");

        return sb.toString();
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a key changed on one side only loses
     * that value on the next restore.
     */
    static String TRACK_INFO_SHOWING = "ShowingTrackInfo";
    static String TRACK_INFO_PENDING = "GettingTrackInfo";
    static String TRACK_INFO_TITLE = "TrackInfoTitle";
    static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    static String TRACK_INFO_YEAR = "TrackInfoYear";
    static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    static String AUDIO_WIDGET_STATUS = "StatusText";
    private static String LAST_BAD_HTML = "LastBad7Html";

    @Override
    public String[] getParentClassNamesArray() {
        // Read from the activity_000_classes array resource on each call.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
