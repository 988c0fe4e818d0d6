package net.mivorio.dev260045.app406724;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Radio77520 opened from the launcher and walked through its jobs. */
public class Radio77520Test extends RadioScreenWalk<Radio77520> {
    public Radio77520Test() {
        super(Radio77520.class);
    }

    /** Its file lookup shows the track's genre, not its year, in the third row. */
    @Test
    public void trackInfoOfAFileShowsItsGenre() throws InterruptedException {
        String file = "http://localhost:8000/radio77520.mp3";
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        RoboMenuItem trackInfo = new RoboMenuItem(2);
        trackInfo.setGroupId(6);
        radio.onContextItemSelected(trackInfo);
        Dialog dialog = null;
        for (int i = 0; i < 500 && (dialog == null || dialog.findViewById(R.id.year_text) == null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue(dialog.isShowing());
        assertEquals("Ambient", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
    }
}
