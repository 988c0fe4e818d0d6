/*
 * Drops dialog 3 of a Radio77550 and shows a long toast with the unable_to_get_track_info message.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio77550ErrorToastRunnable implements Runnable {
    final Radio77550 radio;

    Radio77550ErrorToastRunnable(Radio77550 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
