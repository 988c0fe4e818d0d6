/*
 * Drives the audio service under Robolectric by starting it with action intents, moving the main
 * looper's clock and checking the state names and error messages it broadcasts locally, together
 * with the playlist's current index and the service's playing flags. setUp gives every media
 * source a 1000 ms length and a 10 ms preparation, routes the state and error broadcasts into the
 * lists states and errors, and obtains the service through ServiceHost. Tests call send or
 * playWaitingFor and then run, in that order: send only pumps the host, while preparation and
 * completion happen only when run moves the clock. Most tests use playlist(), a three-track list
 * of stream, asset and file.
 */
package net.mivorio.dev260045.app406724;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * P prefixes every action, extra and broadcast name built here, so each string must match the
     * service's own names exactly or the intent is ignored and the receiver hears nothing.
     */
    private static final String P = "net.mivorio.dev260045.app406724.";
    private static final String ID = P + "Radio77508";
    private static final String STREAM = "http://localhost:8000/radio77508";
    private static final String FILE = "http://localhost:8000/radio77508.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver appends to these lists in the order it receives broadcasts, and JUnit makes a
     * new instance per test, so each test starts with both lists empty.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private ServiceHost host;
    private AudioService service;

    @Before
    public void setUp() {
        // Every track, the asset's file descriptor included, lasts 1 s and prepares in 10 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        host = new ServiceHost(app);
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // An intent filter rejects any intent carrying a category it does not list, so broadcasts
        // sent with CATEGORY_DEFAULT only get through because it is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Error broadcasts are told apart by their action's suffix; every other action the
                // filter lets through is a state change, whose extra holds a name such as
                // "Playing".
                if (intent.getAction().endsWith("ERROR"))
                    errors.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
                else
                    states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }, filter);
        // Fetched after the receiver is registered, so any broadcast the service sends from here
        // on lands in the lists.
        service = host.get(AudioService.class);
    }

    static Playlist playlist(String id) {
        // Parallel arrays give one track per index: 0 is the live stream, 1 the asset silence.wav,
        // 2 the downloadable file. The titles are what getNowPlayingText and error messages are
        // expected to show, and the descriptions are empty.
        return new Playlist.PlaylistExpander(id, "Radio77508/radio_playlist_406724_260045_77508").expand(
                new String[] {STREAM, "silence.wav", FILE}, new String[] {"Live", "Silence", "Download"},
                new String[] {"", "", ""}, new String[] {"stream", "asset", "file"}).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
        // An index of -1 leaves TRACK_INDEX out, so PAUSE, NEXT, PREVIOUS and STOP act on whatever
        // the service already holds.
        if (index >= 0)
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        app.startService(intent.putExtra(P + "extra.PLAYER_TYPE", 3));
        // Delivers the start command before returning but does not move the clock, so a track that
        // needs preparing is still only "Preparing" afterwards.
        host.pump();
    }

    private void run(long millis) {
        // Runs everything due within the given time. 20 ms covers the 10 ms preparation; 1100 ms
        // covers a whole track, 10 ms of preparation plus 1000 ms of play, with room to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // A PLAY for a list the service doesn't hold, left waiting for its manager to hand it on
    private void playWaitingFor(String id) {
        // Nothing in this test listens for the test.LOAD broadcast, so the service keeps waiting
        // until the test delivers the list some other way.
        app.startService(new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.PLAYER_TYPE", 3)
                .putExtra(P + "extra.PLAYLIST_ID", id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getBroadcast(app, 1, new Intent("test.LOAD"), 0)));
        host.pump();
    }

    @Test
    public void playsPausesSkipsAndStopsThroughIntents() {
        Playlist list = playlist(ID);
        service.setPlaylist(list);
        send("PLAY", 0);
        run(20);
        assertTrue(service.isStreaming());
        send("PAUSE", -1);
        // Resuming after PAUSE goes straight to "Playing" with no "Preparing", which the expected
        // list below relies on: the fourth entry is "Playing".
        send("PLAY", 0);
        send("NEXT", -1);
        run(20);
        assertEquals(1, list.getCurrentIndex());
        // Index 1 is the asset, which is expected not to count as streaming, unlike index 0.
        assertFalse(service.isStreaming());
        send("PREVIOUS", -1);
        run(20);
        assertEquals(0, list.getCurrentIndex());
        send("STOP", -1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing",
                "Preparing", "Playing", "Stopped"), states);
        assertEquals(AudioService.PlayerState.Stopped, list.playerState);
        // Once stopped, the position reads -1 rather than the last playing position.
        assertEquals(-1, service.getPosition());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void aDownloadedFileIsPlayedFromTheCache() {
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(FILE, "/sdcard/audio/radio77508.mp3");
        AudioCacheService.registerCache("audio_cache.dat", cache);
        host.get(AudioCacheService.class).selectCache("audio_cache.dat");
        // Gives the cached local path its own media info, since that path, not FILE, is the source
        // the player is expected to open.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/audio/radio77508.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 10));
        service.setPlaylist(playlist(ID));
        send("PLAY", 2);
        run(20);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        Playlist list = playlist(ID);
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        service.setPlaylist(list);
        send("PLAY", 2);
        // With ONE_TRACK the end of track 2 at about 1010 ms restarts the same track, so the index
        // stays 2 and a second "Preparing" is broadcast.
        run(1100);
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(2, states.stream().filter("Preparing"::equals).count());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        run(1100);
        // ALL_TRACKS wraps from the last index, 2, back to 0.
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        run(1100);
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Under OFF the first run moves from track 1 to 2, and the second reaches the end of the
        // last track, where playback stops and the index stays 2.
        run(1100);
        run(1100);
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void playForAPlaylistNotHeldWaitsForItsManagerToLoadIt() throws Exception {
        // Saves the list under ID to the file the load intent names, while the service holds a
        // list with another id, so the PLAY must wait for the manager to load it.
        new Playlist.PlaylistLoader(playlist(ID)).save(app, "Radio77508_playlist.json");
        service.setPlaylist(playlist(P + "Radio77522"));
        Intent load = Radio77508_PlaylistManager.createLoadIntent(app, "Radio77508_playlist.json");
        app.startService(new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYER_TYPE", 3)
                .putExtra(P + "extra.PLAYLIST_ID", ID)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        // waitFor polls for up to 5000 ms because the load runs through the manager service rather
        // than on the test's thread.
        assertTrue(host.waitFor(() -> service.isPlaying(), 5000));
        assertEquals(ID, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Silence", service.getNowPlayingText());
    }

    @Test
    public void aWaitingPlayWithNoTrackStartsAShorterListAtItsFirstTrack() {
        Playlist held = playlist(P + "Radio77522");
        // Index 2 lies past the end of the one-track list delivered below, yet the test expects
        // playback to start at index 0.
        held.setCurrentIndex(2);
        service.setPlaylist(held);
        playWaitingFor(ID);
        AudioService.onPlaylistLoaded(new Playlist.PlaylistExpander(ID, "Radio77508/radio_playlist_406724_260045_77508")
                .expand(new String[] {STREAM}, new String[] {"Live"}, new String[] {""}, new String[] {"stream"}).build());
        assertTrue(host.waitFor(() -> service.isPlaying(), 5000));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aWaitingPlayStartsTheListAnExpandBuilds() {
        String id = P + "Radio77530", extra = P + "PlaylistManager.extra.";
        playWaitingFor(id);
        // What the screen's expandPlaylist does: an empty list of its id, then EXPAND with its track arrays
        Radio77530_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander(id, "Radio77530/radio_playlist_406724_260045_77530").build());
        Robolectric.buildIntentService(Radio77530_PlaylistManager.class, new Intent(P + "Radio77530.PlaylistManager.action.EXPAND")
                .putExtra(extra + "FILES_RES_ID", R.array.Radio77530_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Radio77530_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Radio77530_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Radio77530_track_types)).create().handleIntent();
        assertTrue(host.waitFor(() -> service.isPlaying(), 5000));
        assertEquals("Radio 77530 live", service.getNowPlayingText());
    }

    @Test
    public void aMediaErrorIsBroadcastAndStops() {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 10);
        // The error fires 500 ms into playback, so run(600) covers the 10 ms preparation and the
        // failure point, giving exactly one error after "Playing".
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), failing);
        service.setPlaylist(playlist(ID));
        send("PLAY", 0);
        run(600);
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states);
        assertEquals(1, errors.size());
        // The message is expected to name the failing track's title, "Live" for index 0.
        assertTrue(errors.get(0).contains("Live"));
    }
}
