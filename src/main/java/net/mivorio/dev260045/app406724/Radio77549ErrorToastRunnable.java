/*
 * Runnable for a Radio77549 that closes dialog 3 and shows the unable_to_get_track_info string as
 * a toast; the 1 passed is Toast.LENGTH_LONG.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio77549ErrorToastRunnable implements Runnable {
    final Radio77549 radio;

    Radio77549ErrorToastRunnable(Radio77549 activity) {
        super();
        this.radio = activity;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
