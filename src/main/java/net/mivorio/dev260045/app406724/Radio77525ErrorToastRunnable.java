/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio77525ErrorToastRunnable implements Runnable {

    Radio77525ErrorToastRunnable(Radio77525 radio77525) {
        owner = radio77525;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, so the toast is not shown behind it.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio77525 owner;
}
