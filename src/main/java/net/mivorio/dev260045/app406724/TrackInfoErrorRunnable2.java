/*
 * Runs on the outer activity to remove dialog 3 and show a long toast saying the track info could
 * not be fetched.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class TrackInfoErrorRunnable2 implements Runnable {
    final Radio77536 outer;

    TrackInfoErrorRunnable2(Radio77536 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
