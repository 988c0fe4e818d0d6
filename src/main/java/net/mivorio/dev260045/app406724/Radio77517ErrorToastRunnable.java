/*
 * Posted as a Runnable to dismiss the Radio77517 progress dialog 3 and show a long toast saying
 * the track info could not be retrieved.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio77517ErrorToastRunnable implements Runnable {
    final Radio77517 radio;

    Radio77517ErrorToastRunnable(Radio77517 radio77517) {
        radio = radio77517;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
