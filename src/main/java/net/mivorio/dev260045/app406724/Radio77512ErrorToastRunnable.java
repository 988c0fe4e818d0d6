/*
 * Reports a failed track-info fetch by removing dialog 3 and then showing a long toast with the
 * unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio77512ErrorToastRunnable implements Runnable {
    final Radio77512 activity;

    Radio77512ErrorToastRunnable(Radio77512 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
