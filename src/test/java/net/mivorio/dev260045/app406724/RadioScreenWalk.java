/*
 * Drives one radio activity end to end with Robolectric. Before each test it starts the local
 * station server, records every media source the shadow player is given, builds the launcher,
 * clicks the entry titled "Radio N" and waits until the opened screen's list holds its rows.
 * Expected titles and addresses are built from N, the number in the subclass's class name. Tests
 * act through helpers that click views, send context-menu entries or advance the main looper, each
 * followed by host.pump() before anything is asserted. After each test the screen is ended before
 * the player and cache services, and the station's status page is put back.
 */
package net.mivorio.dev260045.app406724;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.BroadcastReceiver;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import station.StationServer;

/**
 * A radio screen opened from the launcher, each of its jobs walked through the app's joined classes.
 * Each radio's test extends it with its activity class. Its tracks are those of res/values/radioN.xml:
 * 0 the live stream, 1 the packaged asset, 2 the downloadable file, and for odd N the two entries of
 * its .pls list after them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1000dp")
public abstract class RadioScreenWalk<A extends MivorioActivity> {
    /**
     * The activity class under test; open() compares the launcher's started intent against its
     * name and builds the screen from it.
     */
    private final Class<A> type;
    /**
     * The number in the class name: for Radio77527 the simple name minus "Radio" parses to 77527,
     * which picks the launcher entry, the expected titles and the station addresses.
     */
    private final int number;
    private final String live;
    /**
     * The downloadable track's address, the live address plus ".mp3"; package-visible so
     * subclasses can key tag data or cache entries by it.
     */
    final String file;
    /**
     * Every data source the shadow media player is asked about, in order, so the last element is
     * the most recently played track.
     */
    private final List<DataSource> played = new ArrayList<>();
    private Application app;
    /**
     * Package-visible and replaced in the download test, where a new host stands for a new
     * process; every service lookup goes through it.
     */
    ServiceHost host;
    private RadioListActivity launcher;
    private ActivityController<A> screen;
    /**
     * The opened screen, package-visible so subclasses can reach its fields and menu handling;
     * reassigned after the screen is recreated.
     */
    A radio;

    protected RadioScreenWalk(Class<A> type) {
        this.type = type;
        // Throws NumberFormatException if a subclass's type is not named "Radio" followed by
        // digits only.
        number = Integer.parseInt(type.getSimpleName().substring("Radio".length()));
        live = "http://localhost:8000/radio" + number;
        file = live + ".mp3";
    }

    @Before
    public void openFromLauncher() throws Exception {
        // The station must be listening before the screen opens, since the live stream's track
        // info asks it for stats.
        startStation();
        // Each prepared source is recorded and reported as 180000 ms long with a preparation delay
        // of 0, so playback starts without waiting, and an idle of 181000 ms runs past a track's
        // end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(180000, 0);
        });
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        // The launcher is built fresh for each test; open() finds the radio's entry in it, and the
        // download test calls open() again with it.
        launcher = Robolectric.buildActivity(RadioListActivity.class).setup().get();
        open();
    }

    @After
    public void close() {
        // Ends the screen and the services, whose receivers would outlive the test otherwise.
        screen.pause().stop().destroy();
        player().onDestroy();
        host.get(AudioCacheService.class).onDestroy();
        // Called with null for the cache's file name after the cache service has been ended, so
        // the next test's cache starts from what it loads itself.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // The status page is static station state, and one test switches it OFF; without this
        // reset that setting would leak into later tests.
        StationServer.setStatusPage(StationServer.StatusPage.STATUS_LINE);
    }

    private void open() {
        // The count comes from the adapter, not from the laid-out children, so entries scrolled
        // out of view are still visited.
        int entries = ((RecyclerView) launcher.findViewById(R.id.radio_list)).getAdapter().getItemCount();
        for (int i = 0; i < entries; i++) {
            TextView entry = launcherEntry(launcher, i);
            // The loop goes on after a match, so if two entries carried the same title both would
            // be clicked and the first started intent would be the one checked.
            if (entry.getText().toString().equals("Radio " + number))
                entry.performClick();
        }
        // The launcher's click is only recorded by its shadow; the screen is then built from that
        // recorded intent, so it gets whatever extras the launcher put in.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(type, intent).setup();
        radio = screen.get();
        // odd radios expand their .pls entry into its two entries
        assertTrue("list ready", host.waitFor(() -> count() == (number % 2 == 1 ? 5 : 3), 10000));
    }

    /** The launcher's entry at the position, scrolled into view. */
    static TextView launcherEntry(Activity launcher, int position) {
        RecyclerView list = launcher.findViewById(R.id.radio_list);
        // scrollToPosition alone only requests a layout; the explicit measure and layout at the
        // list's current size place the row, so findViewHolderForAdapterPosition does not return
        // null for an entry that was off screen.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return (TextView) list.findViewHolderForAdapterPosition(position).itemView;
    }

    // Another test run on this machine may hold the station's port for a while.
    private static void startStation() throws Exception {
        // Retries only on BindException: up to 601 attempts, with 600 sleeps of 200 ms between
        // them, about two minutes in all before the last exception is rethrown.
        for (int i = 0; ; i++) {
            try {
                StationServer.start(8000);
                return;
            } catch (BindException e) {
                if (i == 600)
                    throw e;
                Thread.sleep(200);
            }
        }
    }

    private int count() {
        // The list's adapter may not be set yet while the screen is still loading, so a missing
        // adapter counts as 0 rows.
        RecyclerView.Adapter<?> adapter = ((RecyclerView) radio.findViewById(R.id.recycler)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private View row(int index) {
        // Indexes laid-out children, not adapter positions, so only rows currently attached to the
        // list can be reached this way.
        return ((RecyclerView) radio.findViewById(R.id.recycler)).getChildAt(index);
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String shown(int id) {
        // Reads from the window's decor view, so views outside the screen's content layout can be
        // found as well.
        return text(radio.getWindow().getDecorView(), id);
    }

    private AudioService player() {
        return host.get(AudioService.class);
    }

    private void click(int id) {
        // Every action helper pumps the host afterwards, so the assertions that follow see what
        // the services did in answer.
        radio.findViewById(id).performClick();
        host.pump();
    }

    private void play(int index) {
        // Tapping a row starts that track; index is a child index, as with row().
        row(index).performClick();
        host.pump();
    }

    private void idleFor(int millis) {
        // Advances the main looper's clock by the given time, running any delayed posts that fall
        // due, such as progress updates or a track's end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    /** The entry of the row's context menu, as the list builds it. */
    private MenuItem contextItem(int index, String title) {
        // The row builds its own menu as it would on a long press, so only entries the screen
        // really offers are found; the title match is exact and the first match wins.
        ContextMenuBuilder menu = new ContextMenuBuilder(radio);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title))
                return menu.getItem(i);
        throw new AssertionError("no " + title + " in the menu of row " + index);
    }

    /** A context-menu entry by group and track, as the screen handles it (not all are offered). */
    void select(int group, int index) {
        // The item id carries the track index and the group id the action, and the item goes
        // straight to onContextItemSelected, so an index or group the menu would not show can
        // still be sent.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        radio.onContextItemSelected(item);
        host.pump();
    }

    /** The screens switch their sound entries off in fields of their own; the walk switches them on. */
    private void enableSoundEntries() throws IllegalAccessException {
        for (Field field : type.getDeclaredFields())
            if (field.getType() == boolean.class && field.getName().matches("(ringtone|notification|alarm)\\w*(Allowed|Enabled)|show(Ringtone|Notification|Alarm)Option")) {
                field.setAccessible(true);
                field.setBoolean(radio, true);
            }
    }

    /** Whether one of the screen's own String fields holds the value. */
    private boolean remembers(String value) throws IllegalAccessException {
        // Only instance String fields declared by the screen class itself are compared; inherited
        // fields and static fields are not checked, and a null field never matches.
        for (Field field : type.getDeclaredFields())
            if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                if (value.equals(field.get(radio)))
                    return true;
            }
        return false;
    }

    private void allowWriteSettings(int mode) {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Sets the write-settings app-op for this app's uid and package in the shadow
        // AppOpsManager, so a test can deny or allow it before the screen checks.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    View trackInfoDialog() {
        // The latest dialog may be a progress dialog at first, so the wait holds until a showing
        // dialog has a title view, up to 10000 ms, and the scroll view inside it is returned.
        assertTrue("track info shown", host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void listShowsTracksAndTappingOnePlaysIt() {
        assertEquals("Radio " + number + " live", text(row(0), R.id.row_title));
        assertEquals("Silence", text(row(1), R.id.row_title));
        assertEquals("Radio " + number + " sample", text(row(2), R.id.row_title));
        assertEquals("A file that can be downloaded", text(row(2), R.id.row_description));

        // The last source handed to the player must be the live address, showing that the row
        // started the stream itself.
        play(0);
        assertEquals(AudioService.PlayerState.Playing, player().getState());
        assertEquals(DataSource.toDataSource(live), played.get(played.size() - 1));
        assertEquals("Radio " + number + " live", shown(R.id.track_title));
        assertEquals("Playing", text(row(0), R.id.row_state));
        // While playing, play is hidden and pause shown; the pause test checks the reverse.
        assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPauseStopPreviousNext() {
        play(1);
        // Pausing keeps the track; playing again resumes it in the same Playing state.
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player().getState());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player().getState());

        // From track 1, next moves to track 2, the downloadable file, and plays it from its
        // station address because it has not been cached.
        click(R.id.next);
        assertEquals(2, player().getPlaylist().getCurrentIndex());
        assertEquals(DataSource.toDataSource(file), played.get(played.size() - 1));
        assertEquals("Radio " + number + " sample", shown(R.id.track_title));
        click(R.id.prev);
        assertEquals("Silence", shown(R.id.track_title));

        // Stopping sets the elapsed time back to 0:00 and shows play again.
        click(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player().getState());
        assertEquals("0:00", shown(R.id.time_current));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekBarAndElapsedTimeFollowPlayback() {
        play(1);
        // After 3500 ms the elapsed time reads 0:03 and the seek bar, counted in milliseconds,
        // sits between 3000 and 3999.
        idleFor(3500);
        assertEquals("0:03", shown(R.id.time_current));
        int first = ((SeekBar) radio.findViewById(R.id.seekbar)).getProgress();
        assertTrue("seek bar at " + first, first >= 3000 && first < 4000);
        click(R.id.stop);
        // After a stop the same track starts from zero: 2500 ms later the time reads 0:02, not one
        // counted on from the earlier play.
        play(1);
        idleFor(2500);
        assertEquals("0:02", shown(R.id.time_current));
        int progress = ((SeekBar) radio.findViewById(R.id.seekbar)).getProgress();
        assertTrue("seek bar at " + progress, progress >= 2000 && progress < 3000);
    }

    @Test
    public void shuffleAndRepeatFromTheControlsAndTheOptionsMenu() {
        play(1);
        // Each control click toggles or steps the mode and shows a toast naming the new one;
        // shuffle alternates between SHUFFLE and SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals(radio.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(radio.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        // Three repeat clicks in a row step ONE_TRACK, ALL_TRACKS, OFF, each with its own toast.
        click(R.id.indicator_repeat);
        assertEquals(radio.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(radio.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(radio.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, player().getPlaylist().repeatMode);

        // The options menu sets the same modes directly, without stepping through them.
        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());

        shadowOf(radio).clickMenuItem(R.id.repeat_mode_single);
        idleFor(181000); // the track ends and starts again
        // With single repeat, running past the 180000 ms track keeps index 1 and keeps playing.
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, player().getState());
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_off);
        idleFor(181000); // the next track follows
        // With repeat off the end of track 1 moves on to track 2.
        assertEquals(2, player().getPlaylist().getCurrentIndex());
    }

    @Test
    public void goToCurrentTrackAndShare() {
        play(2);
        shadowOf(radio).clickMenuItem(R.id.goto_current_track);
        host.pump();

        // Sharing from the row's context menu starts an ACTION_SEND whose text opens with that
        // row's title.
        radio.onContextItemSelected(contextItem(2, "Share"));
        Intent share = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to Radio " + number + " sample"));

        play(1);
        // Sharing from the options menu uses the track now playing, here track 1.
        shadowOf(radio).clickMenuItem(R.id.share);
        text = shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to Silence"));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStationStats() {
        radio.onContextItemSelected(contextItem(0, "Track info"));
        View info = trackInfoDialog();
        assertTrue(text(info, R.id.title_text).startsWith("Radio " + number + " live"));
        String stats = text(info, R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith("Stream is online"));
        // The station's status page supplies these figures; the live stream is the only track
        // whose info shows them.
        assertTrue(stats, stats.contains("Maximum listeners: 32") && stats.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() {
        // With the status page OFF the stats request fails, and the screen is then expected to
        // keep the live address in one of its own String fields.
        StationServer.setStatusPage(StationServer.StatusPage.OFF);
        radio.onContextItemSelected(contextItem(0, "Track info"));
        assertTrue("remembered", host.waitFor(() -> {
            try {
                return remembers(live);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 10000));
        // The failed lookup's dialog is cancelled before asking again.
        ShadowDialog.getLatestDialog().cancel();
        host.pump();
        StationServer.setStatusPage(StationServer.StatusPage.STATUS_LINE);
        radio.onContextItemSelected(contextItem(0, "Track info"));
        View info = trackInfoDialog();
        assertTrue(text(info, R.id.title_text).startsWith("Radio " + number + " live"));
        // Even with the page back on, the second info sheet leaves out the stats, since the
        // remembered address is not asked again.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoFallsBackWhenNothingCanBeRead() throws Exception {
        // Every instance Playlist field of the screen gets the folder "missing", so the packaged
        // asset cannot be opened.
        for (Field field : type.getDeclaredFields())
            if (field.getType() == Playlist.class && !Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                ((Playlist) field.get(radio)).folder = "missing"; // the asset cannot be opened
            }
        // The entry is sent by group and track index rather than through the built menu, so it
        // does not depend on the menu's title.
        select(6, 1);
        View info = trackInfoDialog();
        // With nothing readable the sheet still shows the playlist title and hides the artist
        // line.
        assertEquals("Silence", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        // Calling this dialog id with no track waiting for a lookup ends in a toast instead of a
        // sheet.
        radio.showDialog(3); // the lookup with no track pending
        host.pump();
        assertEquals(radio.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScreenTurnedDuringAnAssetLookupStillShowsItsInfo() {
        radio.onContextItemSelected(contextItem(1, "Track info"));
        // The screen is recreated while the asset's info is still being looked up, and radio is
        // pointed at the new instance.
        screen.recreate();
        radio = screen.get();
        // Android shows the saved progress dialog again at once, before the list is loaded.
        radio.showDialog(3);
        View info = trackInfoDialog();
        // The new instance still finishes that lookup and shows the track's title.
        assertEquals("Silence", text(info, R.id.title_text));
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() {
        // Tags are registered under the file's station address, the address the retriever is
        // expected to be given.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Quiet");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Nothing");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        radio.onContextItemSelected(contextItem(2, "Track info"));
        View info = trackInfoDialog();
        assertEquals("Radio " + number + " sample", text(info, R.id.title_text));
        assertEquals("The Quiet", text(info, R.id.artist_text));
        assertEquals("Nothing", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        // A file's sheet shows its tags but not the station stats, which belong only to the live
        // stream.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setsTracksAsRingtoneNotificationAndAlarmSound() throws Exception {
        // The sound entries are switched on and storage write is granted first, so the only thing
        // still missing is the write-settings grant.
        enableSoundEntries();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the write-settings grant the screen asks for it first.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        select(1, 1);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(radio.getString(R.string.write_settings_permission_request),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // Accepting the prompt opens the system's write-settings screen; the test grants the op
        // and then hands back that screen's result so the screen can go on.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        Intent settings = shadowOf(radio).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(radio).receiveResult(settings, 0, null);
        // The ringtone is set in the background, so the test waits up to 10000 ms for the default
        // ringtone to change.
        assertTrue("ringtone set", host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null, 10000));

        // Groups 2 and 3 take tracks 2 and 1; the wait then needs both the notification and the
        // alarm sound to be set.
        select(2, 2);
        select(3, 1);
        assertTrue("notification and alarm set", host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null
                && RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null, 10000));
    }

    @Test
    public void downloadPlayFromTheCacheDeleteAndLoadTheCacheAgain() {
        AudioCacheService cache = host.get(AudioCacheService.class);
        // Downloading keeps the file pinned in the cache and writes a non-empty copy to the
        // cache's path for the address.
        select(12, 2); // download
        assertTrue("downloaded", host.waitFor(() -> cache.getItem(file).pinned, 10000));
        File copy = new File(cache.getPath(file));
        assertTrue(copy.length() > 0);
        // The cache's index file must be written before the simulated restart, or there would be
        // nothing to load again.
        assertTrue("saved", host.waitFor(() -> app.getFileStreamPath("audio_cache.dat").exists(), 10000));

        // A new process: the saved cache is loaded again and the track plays from the copy.
        close();
        host = new ServiceHost(app);
        open();
        AudioCacheService reloaded = host.get(AudioCacheService.class);
        assertTrue("loaded", host.waitFor(() -> reloaded.isCached(file), 10000));
        play(2);
        // Once the address is cached, playing track 2 hands the player the local copy's path
        // instead of the station address.
        assertEquals(DataSource.toDataSource(copy.getPath()), played.get(played.size() - 1));

        select(19, 2); // delete
        // Deleting removes the copy from disk and unpins the entry.
        assertTrue("deleted", host.waitFor(() -> !copy.exists() && !reloaded.getItem(file).pinned, 10000));
    }

    @Test
    public void refreshExpandsTheListAgain() {
        int[] expanded = {0};
        // The action is built from the radio number, so only this screen's expansion broadcasts
        // are counted.
        IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.Radio" + number + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                expanded[0]++;
            }
        }, filter);
        shadowOf(radio).clickMenuItem(R.id.refresh);
        assertTrue("expanded", host.waitFor(() -> expanded[0] == 1, 10000));
        // The condition never holds, so this only lets time pass, up to 300 ms, for a second
        // expansion to show before the count is checked.
        host.waitFor(() -> false, 300);
        // Refreshing must give the same row count as opening, 5 for an odd number and 3 for an
        // even one, with the file still at row 2.
        assertEquals(number % 2 == 1 ? 5 : 3, count());
        assertEquals("Radio " + number + " sample", text(row(2), R.id.row_title));
    }

    @Test
    public void upGoesBackToTheLauncher() {
        // The action bar must show the up arrow; going up starts the launcher and finishes the
        // screen.
        assertTrue((radio.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(radio.onSupportNavigateUp());
        Intent up = shadowOf(radio).getNextStartedActivity();
        assertEquals(RadioListActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(radio.isFinishing());
    }

    @Test
    public void mistakesShowTheCodesOwnMessages() throws Exception {
        // Track index 7 is past the last row, since the list holds 3 or 5 tracks, so the screen
        // shows its error toast.
        select(4, 7); // share a row that does not exist
        assertEquals(radio.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        enableSoundEntries();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Track 0 is the live stream; the screen refuses it as a sound, shows a toast naming the
        // alarm sound, and leaves the default alarm unset even though write settings is allowed.
        select(3, 0); // a live stream as alarm sound
        assertEquals(radio.getString(R.string.unable_to_set_live_stream, radio.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
