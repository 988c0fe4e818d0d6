/*
 * When run, removes dialog 3 from the host activity and shows the unable_to_get_track_info message
 * as a long toast.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio254400ErrorToastRunnable implements Runnable {
    final Radio254400 radio;
    Radio254400ErrorToastRunnable(Radio254400 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                            Toast.LENGTH_LONG).show();
    }
}
