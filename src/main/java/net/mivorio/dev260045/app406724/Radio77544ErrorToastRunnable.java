/*
 * Drops dialog 3 of a Radio77544 and shows a long toast with the unable_to_get_track_info message.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio77544ErrorToastRunnable implements Runnable {
    final /* synthetic */ Radio77544 radio;

    Radio77544ErrorToastRunnable(Radio77544 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
