package net.mivorio.dev260045.app406724;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Radio187200 opened from the launcher and walked through its jobs. */
public class Radio187200Test extends RadioScreenWalk<Radio187200> {
    public Radio187200Test() {
        super(Radio187200.class);
    }

    /** Its manager names the refreshed list after the list it expands, and that name is the folder of its asset. */
    @Test
    public void theRefreshedListKeepsItsAssetFolder() {
        shadowOf(radio).clickMenuItem(R.id.refresh);
        Intent expand = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(Radio187200_PlaylistManager.class, expand).create().get().onHandleIntent(expand);
        assertEquals("Radio187200/radio_playlist_406724_260045_187200", Radio187200_PlaylistManager.getLoadedPlaylist().folder);
    }
}
