/*
 * Plays one Playlist at a time with a single MediaPlayer. Commands arrive as started intents and
 * go through onStartCommand; play(index) releases the old player, picks a data source from the
 * track type and prepares it asynchronously, and onPrepared, onCompletion and onError move the
 * state on. State is only assigned in setState, which updates the playlist, broadcasts the state,
 * runs the position ticker and rebuilds or removes the foreground notification. A PLAY for a
 * playlist not held is parked in pendingPlaylistId until a manager calls onPlaylistLoaded or
 * onPlaylistExpanded, which hand the playlist over on the main thread.
 */
package net.mivorio.dev260045.app406724;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays one Playlist at a time with MediaPlayer: a stream URL, an asset under the playlist folder,
 * or the copy AudioCacheService holds of a downloadable file. Started for commands, bound for
 * queries; reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared; Paused is reached only from Playing
     * through a PAUSE command.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "net.mivorio.dev260045.app406724.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 77000;
    private static final long POSITION_INTERVAL_MS = 1000L;

    /** The running instance, for the managers' worker threads (onPlaylistLoaded/Expanded). */
    private static volatile AudioService instance;

    /**
     * Echoed in state broadcasts and in the notification's play action; each command may overwrite
     * it with its EXTRA_PLAYER_TYPE.
     */
    public int playerType = 3;

    /**
     * Main-looper handler: deliverPlaylist posts here so its hand-over runs on the main thread,
     * and the position ticker repeats on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private AudioItem playerItem;
    /**
     * True when the player reads the item's uri directly, not an asset or a cached copy.
     */
    private boolean streaming;
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private boolean autoPlay;
    private boolean foreground;

    // A PLAY for a playlist the service does not hold waits here for onPlaylistLoaded/Expanded.
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // audioCacheService stays null until this connection completes; until then play treats
            // every downloadable track as not cached and streams it.
            if (binder instanceof ServiceBinder)
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker reposts itself only while Playing, so any other state ends the loop;
            // setState also removes it and reposts it on Playing.
            if (state == PlayerState.Playing) {
                Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStreaming() {
        return streaming && player != null;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean hasTrack() {
        return getCurrentItem() != null;
    }

    public int getPosition() {
        // Gives -1 when nothing is loaded or the player is still Preparing, since the position is
        // read only in Playing or Paused.
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused))
            return player.getCurrentPosition();
        return -1;
    }

    public String getNowPlayingText() {
        // Uses the item loaded in the player and falls back to the playlist's current item when
        // nothing is loaded.
        AudioItem item = playerItem != null ? playerItem : getCurrentItem();
        return item != null && item.title != null ? item.title : "";
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Releases the player; the current track starts again from 0 when next played. */
    public void resetPlayback() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    public static void onPlaylistLoaded(Playlist p) {
        deliverPlaylist(p);
    }

    public static void onPlaylistExpanded(Playlist p) {
        deliverPlaylist(p);
    }

    // Any thread: hands the playlist to the main thread, where a waiting PLAY takes it.
    private static void deliverPlaylist(final Playlist p) {
        // instance is read once; if the service is destroyed before the posted runnable runs, the
        // instance == service check drops the delivery.
        final AudioService service = instance;
        if (service == null || p == null)
            return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only a playlist whose id matches the waiting PLAY is taken; any other delivery,
                // or one arriving after STOP cleared the pending id, is ignored, and an index the
                // playlist lacks falls back to track 0.
                if (instance == service && service.pendingPlaylistId != null && service.pendingPlaylistId.equals(p.id)) {
                    service.pendingPlaylistId = null;
                    service.playlist = p;
                    service.play(p.isValidIndex(service.pendingTrackIndex) ? service.pendingTrackIndex : 0);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26; older versions show the notification
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // instance is set last, once broadcastManager is ready for what deliverPlaylist triggers.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first so deliveries from now on are dropped, then every pending ticker and
        // hand-over runnable is removed.
        instance = null;
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with a null intent or a command without an action does nothing;
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        String action = intent != null ? intent.getAction() : null;
        if (action == null)
            return START_NOT_STICKY;
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            onPlayCommand(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE is ignored unless Playing, so a track still Preparing cannot be paused.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            // STOP also drops a PLAY still waiting for its playlist, so a later delivery does not
            // start playback.
            pendingPlaylistId = null;
            releasePlayer();
            setState(PlayerState.Stopped);
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // NEXT uses the same advance call as onCompletion; which index it lands on is up
                // to the playlist.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    private void onPlayCommand(Intent intent) {
        // Without an index extra the current index is used, or 0 when no playlist is held.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // An id other than the held playlist's, or any id when none is held, means the playlist
        // must be loaded first.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Not our playlist: ask its manager to load it and wait for onPlaylistLoaded.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    // After a successful send the command ends here; playback starts only when
                    // deliverPlaylist sees the matching id.
                    loadIntent.send();
                    return;
                } catch (PendingIntent.CanceledException e) {
                    // reported below
                }
            }
            // Without a load intent, or when it was cancelled, the wait is abandoned and an error
            // is broadcast.
            pendingPlaylistId = null;
            sendError("Unable to load the playlist " + playlistId);
            return;
        }
        pendingPlaylistId = null;
        if (playlist == null)
            return;
        // An out-of-range index plays the first track instead.
        if (!playlist.isValidIndex(index))
            index = 0;
        AudioItem item = playlist.getItem(index);
        // isSameAs compares uris, so picking the loaded track, even at another index with the same
        // uri, only moves the current index instead of restarting it.
        if (player != null && item != null && item.isSameAs(playerItem)) {
            // The loaded track: resume it when paused, leave it running otherwise.
            playlist.setCurrentIndex(index);
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        play(index);
    }

    /** Starts track {@code index} of the playlist from the beginning. */
    private void play(int index) {
        // The old player is released before the item is looked up, so an invalid index ends
        // Stopped with nothing loaded.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            setState(PlayerState.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        playerItem = item;
        // Track and text broadcasts go out before preparation starts, so listeners learn of the
        // new track even if it then fails.
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent text = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(text);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist's folder; for example folder radio and
                // uri a.mp3 open radio/a.mp3, while an empty folder opens a.mp3 as is.
                String name = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(name);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer allows closing the descriptor as soon as setDataSource returns.
                    afd.close();
                }
            } else if (item.isDownloadable() && audioCacheService != null && audioCacheService.isCached(item.uri)) {
                // Only a downloadable item with a cached copy plays from the file path; every
                // other item, including an uncached file, is played from its uri as a stream.
                player.setDataSource(audioCacheService.getPath(item.uri));
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError continues the work, and the
            // state stays Preparing until then.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail("Unable to play " + getNowPlayingText() + ": " + e.getMessage());
            return;
        }
        setState(PlayerState.Preparing);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has since been replaced are ignored by comparing it with
        // the current player.
        if (mp != player)
            return;
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player || playlist == null)
            return;
        int index = playlist.getCurrentIndex();
        Playlist.RepeatMode repeat = playlist.repeatMode;
        // ONE_TRACK replays the same index; with repeat off and sequential order the last track
        // stops playback; every other case advances. For example, in a 5-track list at index 4
        // with no repeat and SEQUENTIAL order playback stops, while with ALL_TRACKS the playlist's
        // advance picks the next index.
        if (repeat == Playlist.RepeatMode.ONE_TRACK) {
            play(index);
        } else if (repeat != Playlist.RepeatMode.ALL_TRACKS && getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                && index >= playlist.size() - 1) {
            // Repeat off: the list ends after its last track.
            releasePlayer();
            setState(PlayerState.Stopped);
        } else {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player)
            fail("Unable to play " + getNowPlayingText() + " (error " + what + ", " + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Common path for setup and playback errors: release, Stopped (which leaves the foreground),
     * then the error broadcast.
     */
    private void fail(String message) {
        releasePlayer();
        setState(PlayerState.Stopped);
        sendError(message);
    }

    private void sendError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        playerItem = null;
        streaming = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        // Removing before reposting keeps a single ticker running even when Playing is set twice
        // in a row.
        handler.removeCallbacks(positionTicker);
        if (newState == PlayerState.Playing)
            handler.post(positionTicker);
        updateNotification();
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    // Foreground while a track is loaded; the notification follows the state.
    private void updateNotification() {
        if (state == PlayerState.Stopped) {
            if (foreground) {
                stopForeground(true);
                foreground = false;
            }
            // Nothing left to do once the clients unbind.
            stopSelf();
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.previous), commandIntent(ACTION_PREVIOUS));
        // While Paused the middle action is PLAY with the current index, which onPlayCommand turns
        // into a resume of the loaded track; otherwise it is PAUSE.
        if (state == PlayerState.Paused) {
            Intent play = new Intent(ACTION_PLAY, null, this, AudioService.class);
            play.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
            play.putExtra(EXTRA_PLAYER_TYPE, playerType);
            // Extras do not tell PendingIntents apart, so FLAG_UPDATE_CURRENT is needed for an
            // earlier PLAY PendingIntent to take the new index extra.
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.play),
                    PendingIntent.getService(this, 0, play, PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.pause), commandIntent(ACTION_PAUSE));
        }
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.next), commandIntent(ACTION_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), commandIntent(ACTION_STOP));
        if (playlist != null && playlist.id != null) {
            // The playlist id is the class name of the radio screen that owns it.
            Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, 0));
        }
        // Calling startForeground on each update both enters the foreground and replaces the
        // notification shown.
        startForeground(NOTIFICATION_ID, builder.build());
        foreground = true;
    }

    private PendingIntent commandIntent(String action) {
        // Command intents differ only by action, which keeps their PendingIntents apart under the
        // shared request code 0.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
    }
}
