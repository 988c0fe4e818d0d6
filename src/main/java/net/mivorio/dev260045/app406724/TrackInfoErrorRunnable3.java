/*
 * Runnable that removes dialog 3 from the Radio77541 activity and shows a long toast saying the
 * track info could not be fetched.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class TrackInfoErrorRunnable3 implements Runnable {

    final Radio77541 radio;

    TrackInfoErrorRunnable3(Radio77541 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
