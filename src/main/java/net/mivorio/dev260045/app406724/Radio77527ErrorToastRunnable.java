/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio77527ErrorToastRunnable implements Runnable {
    final Radio77527 radio;

    Radio77527ErrorToastRunnable(Radio77527 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
