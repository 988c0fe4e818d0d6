/*
 * Runs the playlist manager service's requests one at a time and checks the local broadcasts and
 * stored status each one produces. handle builds the IntentService, handles a single intent,
 * destroys the service and idles the main looper, so broadcasts reach the receiver registered in
 * listen, which records every intent in order. The main test follows a first start and a later
 * start: loading a missing file fails with NOT_FOUND, an EXPAND from resource arrays saves the
 * list, and a load within a day's max age gives a FRESH list equal to the expanded one. The
 * manager's current playlist is set through a static setter, so tests set or clear it explicitly.
 */
package net.mivorio.dev260045.app406724;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Radio77508PlaylistManagerTest {
    /**
     * Broadcast and action names carry this station's prefix, while the extras use the shared
     * EXTRA prefix, so the two must not be mixed up.
     */
    private static final String PREFIX = "net.mivorio.dev260045.app406724.Radio77508.PlaylistManager.";
    private static final String EXTRA = "net.mivorio.dev260045.app406724.PlaylistManager.extra.";
    private static final String FILE = "Radio77508_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    /** Runs one request through the manager as the IntentService's worker would, then delivers its broadcasts. */
    private void handle(Intent intent) {
        Robolectric.buildIntentService(Radio77508_PlaylistManager.class, intent).create().handleIntent().destroy();
        // Local broadcasts are delivered through the main looper, so without idle() the receiver
        // would not yet have recorded them when the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastBroadcast() {
        // Strips PREFIX to leave, for example, "broadcast.PLAYLIST_SAVED"; it throws if nothing
        // has been broadcast yet.
        return broadcasts.get(broadcasts.size() - 1).getAction().substring(PREFIX.length());
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // Broadcasts sent with CATEGORY_DEFAULT would fail to match a filter that does not list
        // that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void missingPlaylistIsExpandedSavedAndThenLoaded() {
        handle(Radio77508_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastBroadcast());
        // broadcasts.get(0) is the single broadcast sent so far, PLAYLIST_NOT_LOADED, whose status
        // extra names the reason.
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Radio77508_PlaylistManager.readStatus(app));

        // What the screen does on PLAYLIST_NOT_LOADED
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Radio77508/radio_playlist_406724_260045_77508";
        expander.id = Radio77508.class.getName();
        // An empty list with only path and id; EXPAND fills it with the tracks from the four
        // resource arrays.
        Radio77508_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent expand = new Intent(PREFIX + "action.EXPAND", null, app, Radio77508_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio77508_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio77508_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio77508_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio77508_track_types);
        expand.putExtra(EXTRA + "FILENAME", FILE);
        // Saving after the expansion gives two broadcasts in order, PLAYLIST_EXPANDED at index 1
        // and then PLAYLIST_SAVED.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        handle(expand);
        assertEquals("broadcast.PLAYLIST_EXPANDED", broadcasts.get(1).getAction().substring(PREFIX.length()));
        assertEquals("broadcast.PLAYLIST_SAVED", lastBroadcast());
        assertEquals(PlaylistStatus.SAVED, Radio77508_PlaylistManager.readStatus(app));
        Playlist expanded = Radio77508_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());

        // A later start: the screen asks for a playlist at most a day old
        Radio77508_PlaylistManager.setCurrentPlaylist(null);
        Intent load = new Intent(PREFIX + "action.LOAD", null, app, Radio77508_PlaylistManager.class);
        load.putExtra(EXTRA + "FILENAME", FILE);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        handle(load);
        assertEquals("broadcast.PLAYLIST_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.FRESH, Radio77508_PlaylistManager.readStatus(app));
        Playlist loaded = Radio77508_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(expanded.folder, loaded.folder);
        assertEquals(expanded.getUri(1), loaded.getUri(1));
        // One broadcast per step: NOT_LOADED, EXPANDED, SAVED, LOADED.
        assertEquals(4, broadcasts.size());
    }

    @Test
    public void anUnreadablePlaylistFileEndsInALoadingError() throws Exception {
        // The file exists but does not parse, so the expected status is ERROR_LOADING rather than
        // NOT_FOUND.
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        handle(Radio77508_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Radio77508_PlaylistManager.readStatus(app));
    }
}
