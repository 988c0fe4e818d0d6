/*
 * Runnable that removes dialog 3 on the Radio77524 instance and shows a long toast with the
 * unable_to_get_track_info message.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

/**
 * Executed if track info couldn't be loaded
 */
final class TrackInfoFailedTask implements Runnable {
    private final Radio77524 outer;

    TrackInfoFailedTask(Radio77524 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
