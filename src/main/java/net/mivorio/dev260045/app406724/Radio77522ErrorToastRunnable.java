/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio77522ErrorToastRunnable implements Runnable {
    final Radio77522 radio;
    Radio77522ErrorToastRunnable(Radio77522 radio2) {
        radio = radio2;
    }

    @Override
    public final void run() {
        // Because dialog 3 is removed rather than dismissed, a later showDialog(3) creates the
        // dialog again.
        radio.removeDialog(3);
        // Toast duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
