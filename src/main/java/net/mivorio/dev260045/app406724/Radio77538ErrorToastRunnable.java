/*
 * Failure handler for a track info lookup: removes dialog 3 on the activity, then shows a toast
 * saying track info is unavailable.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio77538ErrorToastRunnable implements Runnable {

    final Radio77538 radio;

    Radio77538ErrorToastRunnable(Radio77538 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
