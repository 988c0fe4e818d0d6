/*
 * Failure path for a track-info request: it dismisses dialog 3 and shows a toast, without setting
 * showingTrackInfo or any track field.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio77515ErrorToastRunnable implements Runnable {
    final Radio77515 radio;

    Radio77515ErrorToastRunnable(Radio77515 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
