/*
 * Exercises Playlist, its builders and AudioItem: building lists from resource arrays or parallel
 * string arrays, stepping between tracks, matching items by URI, saving and loading lists as JSON
 * in the app's private files, and parcelling an item. radioPlaylist builds the same three-track
 * list (stream, asset, file) on each call, so tests can compare two separate builds. Tests that
 * call expand start a local station server on port 8000 so that entries of type playlist can be
 * fetched.
 */
package net.mivorio.dev260045.app406724;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String PATH = "Radio77508/radio_playlist_406724_260045_77508";

    private final Context context = RuntimeEnvironment.getApplication();

    /** The radio's playlist as its screen builds it: stream, asset, file. */
    private Playlist radioPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // path and id must be set before build, since the path ends up as the list's folder, as
        // the first test checks.
        expander.path = PATH;
        expander.id = Radio77508.class.getName();
        return expander.withResources(context, R.array.Radio77508_track_files, R.array.Radio77508_track_titles,
                R.array.Radio77508_track_descriptions, R.array.Radio77508_track_types).build();
    }

    @Test
    public void advanceAndPreviousWrapAround() {
        Playlist playlist = radioPlaylist();
        assertEquals(PATH, playlist.folder);
        assertEquals(AudioItem.TrackType.ASSET, playlist.getItem(1).type);
        // On a freshly built list, one MANUAL advance lands on index 0.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // From the last index, 2, advancing wraps to 0, and previous from 0 wraps back to 2.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleAlwaysPicksAnotherTrack() {
        Playlist playlist = radioPlaylist();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // Shuffle picks at random, so 30 rounds give repeated chances for a wrong pick of the same
        // track or of an invalid index to show up.
        for (int i = 0; i < 30; i++) {
            int before = playlist.getCurrentIndex();
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            assertNotEquals(before, playlist.getCurrentIndex());
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
        }
    }

    @Test
    public void itemsMatchByUriAndNeverTheEmptyItem() {
        Playlist playlist = radioPlaylist();
        Playlist again = radioPlaylist();
        AudioItem file = again.getItem(2);
        assertTrue(playlist.getItem(2).isSameAs(file));
        assertTrue(AudioItem.areSame(file, playlist.getItem(2)));
        assertFalse(AudioItem.areSame(null, file));
        assertFalse(file.isSameAs(playlist.getItem(0)));
        // The empty item never matches, not even an item whose URI is also empty.
        assertFalse(AudioItem.empty().isSameAs(new AudioItem("", "", "", AudioItem.TrackType.STREAM)));
        assertEquals(2, playlist.indexOf(file));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
        // indexOf also accepts a bare URI string; a URI that no item holds gives -1, as the empty
        // item does.
        assertEquals(1, playlist.indexOf("silence.wav"));
        assertEquals(-1, playlist.indexOf("http://localhost:8000/other"));
        assertTrue(playlist.isSamePlaylist(again));
        // Two separate builds of the same list count as the same playlist, but matches is expected
        // to be false for them.
        assertFalse(playlist.matches(again));
    }

    @Test
    public void savedPlaylistAndParcelledItemReadBackTheSame() throws Exception {
        Playlist playlist = radioPlaylist();
        playlist.imageUrl = "http://localhost:8000/art.png";
        playlist.getItem(2).artist = "Someone";
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "Radio77508_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Radio77508_playlist.json");
        assertFalse(loader.hasFailed());
        // The saved timestamp is taken at save time, so it can be no earlier than the clock
        // reading made just before.
        assertTrue(loader.timestamp >= before);
        Playlist loaded = loader.getPlaylist(context);
        assertEquals(playlist.id, loaded.id);
        assertEquals(PATH, loaded.folder);
        assertEquals(playlist.imageUrl, loaded.imageUrl);
        assertEquals(3, loaded.size());
        AudioItem item = loaded.getItem(2);
        assertEquals("http://localhost:8000/radio77508.mp3", item.uri);
        assertEquals(AudioItem.TrackType.FILE, item.type);
        assertEquals(playlist.getItem(2).title, item.title);
        assertEquals("Someone", item.artist);

        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at the end, so it must be rewound to 0 before
        // CREATOR reads the item back.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(item.uri, copy.uri);
        assertEquals(item.title, copy.title);
        assertEquals(item.description, copy.description);
        assertEquals(item.type, copy.type);
        assertEquals("Someone", copy.artist);
    }

    @Test
    public void malformedSavedPlaylistFails() throws Exception {
        try (FileOutputStream out = context.openFileOutput("Radio77508_playlist.json", Context.MODE_PRIVATE)) {
            // The JSON stops inside the items array, so parsing cannot finish and the loader must
            // report failure rather than produce a list.
            out.write("{\"savedAt\": 1, \"items\": [".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Radio77508_playlist.json");
        assertTrue(loader.hasFailed());
    }

    @Test
    public void expandReplacesListEntriesByTheirTracks() throws Exception {
        StationServer.start(8000);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("net.mivorio.dev260045.app406724.Radio77511", PATH);
        // Entries of type playlist are fetched from the server and replaced by the tracks found
        // there. The expected size of 3 shows that no list entry stays in the result.
        Playlist playlist = expander.expand(
                new String[] { "http://localhost:8000/radio77511", "http://localhost:8000/radio77511.pls", "http://localhost:8000/7.html" },
                new String[] { "Live", "List", "Status page" },
                new String[] { "Stream", "From the list", "Not a list" },
                new String[] { "stream", "playlist", "playlist" }).build();
        assertEquals(3, playlist.size());
        assertEquals("Radio 77511 live", playlist.getItem(1).title);
        // Item 1 takes its title from the fetched list but keeps the description of the entry it
        // replaced.
        assertEquals("From the list", playlist.getItem(1).description);
        assertEquals(AudioItem.TrackType.STREAM, playlist.getItem(1).type);
        assertEquals("http://localhost:8000/radio77511.mp3", playlist.getItem(2).uri);
        assertEquals(AudioItem.TrackType.FILE, playlist.getItem(2).type);
        assertEquals(PATH, playlist.folder);
    }

    @Test
    public void listThatCannotBeFetchedLeavesNoPlaylist() throws Exception {
        StationServer.start(8000);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio77508.class.getName(), PATH);
        expander.expand(new String[] { "http://localhost:8000/radio77508.pls" }, new String[] { "List" },
                new String[] { "None" }, new String[] { "playlist" });
        // Neither pending nor running once expand returns, so the fetch has already ended; build
        // then gives null rather than a partial list.
        assertFalse(expander.isPending() || expander.isRunning());
        assertNull(expander.build());
    }
}
