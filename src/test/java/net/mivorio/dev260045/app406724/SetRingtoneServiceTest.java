/*
 * Tests that the ringtone service, started with an audio item, a folder and a ringtone type,
 * reports its outcome as a local broadcast and changes the system default only on success. Each
 * test starts the service, lets a ServiceHost deliver the start intent, and waits until the
 * receiver registered in setUp has recorded an action. The assertions then check the first
 * recorded action and what RingtoneManager holds as the default.
 */
package net.mivorio.dev260045.app406724;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's action and extra names; each name is this string plus a
     * suffix such as RINGTONE_SET.
     */
    private static final String P = "net.mivorio.dev260045.app406724.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions received, in arrival order; filled on the main looper while the host pumps it.
     */
    private final List<String> results = new ArrayList<>();
    private ServiceHost host;

    @Before
    public void setUp() {
        // A fresh host per test clears the LocalBroadcastManager singleton, so the receiver below
        // registers with this test's application.
        host = new ServiceHost(app);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    private void setSound(AudioItem item, String folder, int type) {
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", folder)
                .putExtra(P + "RINGTONE_TYPE", type));
        // Fails the test if no broadcast arrives within five seconds; waitFor keeps running the
        // looper and delivering started intents meanwhile.
        assertTrue(host.waitFor(() -> !results.isEmpty(), 5000));
    }

    @Test
    public void anAssetBecomesTheDefaultRingtone() throws Exception {
        Playlist list = AudioServiceTest.playlist("net.mivorio.dev260045.app406724.Radio77508");
        setSound(list.getItem(1), list.folder, RingtoneManager.TYPE_RINGTONE);

        assertEquals(P + "RINGTONE_SET", results.get(0));
        // The default must point at a MediaStore row flagged as a ringtone, whose file lies in a
        // folder named after Environment.DIRECTORY_RINGTONES.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = app.getContentResolver().query(ringtone, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)));
            File file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            assertEquals(Environment.DIRECTORY_RINGTONES, file.getParentFile().getName());
        }
        try (InputStream asset = app.getAssets().open("Radio77508/radio_playlist_406724_260045_77508/silence.wav");
                InputStream copy = app.getContentResolver().openInputStream(ringtone)) {
            // The copied sound must match the asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void aTrackThatCannotBeCopiedSendsError() {
        Playlist list = AudioServiceTest.playlist("net.mivorio.dev260045.app406724.Radio77508");
        // With a folder that does not exist, the service should broadcast ERROR and leave the
        // alarm default unset.
        setSound(list.getItem(1), "no_such_folder", RingtoneManager.TYPE_ALARM);

        assertEquals(P + "ERROR", results.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
