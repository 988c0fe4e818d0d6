package net.mivorio.dev260045.app406724;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Radio145966 opened from the launcher and walked through its jobs. */
public class Radio145966Test extends RadioScreenWalk<Radio145966> {
    public Radio145966Test() {
        super(Radio145966.class);
    }

    /** This screen has no helpers: its file listener shows the item with no tags (TrackInfo2.empty()). */
    @Override
    @Test
    public void trackInfoOfAFileShowsItsTags() {
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Quiet");
        select(6, 2);
        View info = trackInfoDialog();
        assertEquals("Radio 145966 sample", text(info, R.id.title_text));
        assertEquals("A file that can be downloaded", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    /** An asset that cannot be opened shows its title alone; with no track pending only the lookup dialog goes, with no message. */
    @Override
    @Test
    public void trackInfoFallsBackWhenNothingCanBeRead() throws Exception {
        Field playlist = Radio145966.class.getDeclaredField("playlist");
        playlist.setAccessible(true);
        ((Playlist) playlist.get(radio)).folder = "missing";
        select(6, 1);
        View info = trackInfoDialog();
        assertEquals("Silence", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        radio.showDialog(3);
        host.pump();
        assertNull(shadowOf(radio).getDialogById(3));
        assertNull(ShadowToast.getLatestToast());
    }
}
