/*
 * Closes dialog 3 on the given Radio167882 and shows a long toast saying track info could not be
 * fetched.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio167882 radio;

    TrackInfoErrorRunnable(Radio167882 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
