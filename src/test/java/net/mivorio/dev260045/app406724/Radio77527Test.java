package net.mivorio.dev260045.app406724;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** Radio77527 opened from the launcher and walked through its jobs. */
public class Radio77527Test extends RadioScreenWalk<Radio77527> {
    public Radio77527Test() {
        super(Radio77527.class);
    }

    /** Its info sheet for a track that cannot be read shows the title, with the track's address as description. */
    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsItsTitleAndAddress() throws Exception {
        Field playlist = Radio77527.class.getDeclaredField("playlist");
        playlist.setAccessible(true);
        ((Playlist) playlist.get(radio)).folder = "missing";
        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(6); // track info
        radio.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals("Silence", ((TextView) sheet.findViewById(R.id.title_text)).getText().toString());
        assertEquals("silence.wav", ((TextView) sheet.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, sheet.findViewById(R.id.artist_text).getVisibility());
    }
}
