/*
 * Checks the launcher screen and the playlist row adapter under Robolectric. One test starts the
 * launcher, confirms that it is the package's launch activity, and clicks its first row to see
 * which radio screen it opens. The other builds a playlist from one radio's resource arrays and
 * binds adapter rows directly, without a RecyclerView, to compare the current track's row with
 * another.
 */
package net.mivorio.dev260045.app406724;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadioListActivityTest {

    @Test
    public void launcherListsRadioByTitleAndOpensIt() {
        RadioListActivity launcher = Robolectric.buildActivity(RadioListActivity.class).setup().get();
        // The package manager's launch intent for this package must name RadioListActivity, so the
        // launcher, not a radio screen, is the app's entry point.
        Intent main = launcher.getPackageManager().getLaunchIntentForPackage(launcher.getPackageName());
        assertEquals(RadioListActivity.class.getName(), main.getComponent().getClassName());
        // Idling the main looper runs the posted layout work, so the list has child rows before
        // getChildAt(0) is read.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = (RecyclerView) launcher.findViewById(R.id.radio_list);
        TextView row = (TextView) list.getChildAt(0);
        assertEquals(launcher.getString(R.string.Radio77508_activity_title), row.getText().toString());
        // The click's started activity is read from the launcher's shadow, so nothing is launched
        // for real; it must name Radio77508, the radio behind the first row.
        row.performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Radio77508.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void playlistRowMarksTheCurrentTrack() {
        Context context = Robolectric.buildActivity(RadioListActivity.class).setup().get();
        // The playlist is filled from the four Radio77508 arrays (files, titles, descriptions,
        // types) in that order.
        Playlist playlist = new Playlist.PlaylistExpander(context).withResources(context, R.array.Radio77508_track_files,
                R.array.Radio77508_track_titles, R.array.Radio77508_track_descriptions, R.array.Radio77508_track_types).build();
        // Index 1 with the Playing state is what the adapter compares against; binding position 1
        // then position 0 gives the marked row and an unmarked one.
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlayerState.Playing;
        // The two nulls are passed as they stand; only the context, the playlist and the row
        // layout take part in what is asserted.
        PlaylistAdapter adapter = new PlaylistAdapter(context, null, null, playlist, R.layout.audio_list_row_radio77508);

        TextView[] current = bind(adapter, context, 1);
        assertEquals(context.getResources().getStringArray(R.array.Radio77508_track_titles)[1], current[0].getText().toString());
        assertTrue(isBold(current[0]));
        assertEquals("Playing", current[1].getText().toString());
        TextView[] other = bind(adapter, context, 0);
        assertFalse(isBold(other[0]));
        // A row that is not current shows an empty state text rather than a state name.
        assertEquals("", other[1].getText().toString());
    }

    private static boolean isBold(TextView view) {
        // A view with no typeface counts as not bold, so the check returns false instead of
        // throwing on null.
        return view.getTypeface() != null && (view.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    /** Binds row position and returns its title and state views. */
    private static TextView[] bind(PlaylistAdapter adapter, Context context, int position) {
        // The holder is created with a fresh FrameLayout as parent and view type 0, then bound to
        // the position, so no RecyclerView layout is needed; the result holds the title view at
        // index 0 and the state view at index 1.
        PlaylistAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, position);
        return new TextView[] {holder.itemView.findViewById(R.id.row_title), holder.itemView.findViewById(R.id.row_state)};
    }
}
