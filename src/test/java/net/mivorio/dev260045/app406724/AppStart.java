/*
 * Drives the app end to end: it resolves the launcher activity from the manifest, clicks each
 * entry of its list, builds whatever activity that click starts, plays the first track, then stops
 * and finishes it. show dumps the visible texts of a window and draws its decor view into a
 * numbered PNG, while texts gathers the TextViews of a view tree. ServiceHost runs the app's
 * services, and its waitFor bounds each wait for asynchronous work.
 */
package net.mivorio.dev260045.app406724;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import station.StationServer;

/**
 * Starts the app as a device would, under Robolectric: the launcher activity named by the manifest,
 * with the station stand-in running and Robolectric's media player answering for every source as the
 * host's would (a file without tags gives the metadata retriever nothing). It opens each radio screen
 * listed (or only -Dradio=N), plays its first track, and for each screen it shows prints the texts on it
 * and saves a PNG under target/start/.
 * Run: mvn -q test -Dtest=AppStart [-Dradio=77508]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class AppStart {
    private final File out = new File("target/start");
    private int shot;

    @Test
    public void start() throws Exception {
        StationServer.start(8000);
        // Every data source reports a 180000 ms duration and a 100 ms preparation delay, so any
        // URL can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 100));
        Application app = RuntimeEnvironment.getApplication();
        ServiceHost host = new ServiceHost(app);
        out.mkdirs();

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        // The first match is taken; if the package declares no launcher activity, get(0) throws
        // and the run fails.
        String launcherName = found.get(0).activityInfo.name;
        main.setClassName(app, launcherName);
        Activity launcher = Robolectric.buildActivity(Class.forName(launcherName).asSubclass(Activity.class), main).setup().get();
        host.pump();
        show(launcher);

        String only = System.getProperty("radio");
        int entries = ((android.support.v7.widget.RecyclerView) launcher.findViewById(R.id.radio_list)).getAdapter().getItemCount();
        for (int i = 0; i < entries; i++) {
            TextView entry = RadioScreenWalk.launcherEntry(launcher, i);
            // The filter matches on the end of the entry text, so -Dradio=77508 picks the entry
            // whose label ends in 77508.
            if (only != null && !entry.getText().toString().endsWith(only))
                continue;
            entry.performClick();
            Intent open = shadowOf(launcher).getNextStartedActivity();
            // A click that starts no activity leaves this null, and that entry is skipped.
            if (open == null)
                continue;
            Activity radio = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup().get();
            android.support.v7.widget.RecyclerView list = radio.findViewById(R.id.recycler);
            // The result of waitFor is not checked, so an empty list is still captured and only
            // the play step is skipped.
            host.waitFor(() -> list.getChildCount() > 0, 10000);
            show(radio);
            if (list.getChildCount() > 0) {
                list.getChildAt(0).performClick();
                host.waitFor(() -> host.get(AudioService.class).isPlaying(), 10000);
                // A condition that never holds turns waitFor into a one-second pause before the
                // second capture.
                host.waitFor(() -> false, 1000);
                show(radio);
            }
            // Stop, finish and the pumps between them tear each screen down before the next entry
            // is clicked.
            radio.findViewById(R.id.stop).performClick();
            host.pump();
            radio.finish();
            host.pump();
        }
        StationServer.stop();
    }

    private void show(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
        for (TextView text : texts(decor))
            if (text.isShown() && text.getText().length() > 0)
                System.out.println("   " + text.getText());
        // A view that has not been laid out has width or height 0, which createBitmap rejects, so
        // each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The counter is incremented before use, so the third capture of an activity class X is
        // saved as 03-X.png and files sort in run order.
        File png = new File(out, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("   [saved " + png + "]");
    }

    private static List<TextView> texts(View view) {
        List<TextView> found = new ArrayList<>();
        // A parent is added before its children, and children in index order, so the printed texts
        // follow the tree from top to bottom.
        if (view instanceof TextView)
            found.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return found;
    }
}
