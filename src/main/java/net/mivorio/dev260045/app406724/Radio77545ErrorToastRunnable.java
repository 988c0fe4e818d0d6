/*
 * Runnable holding a Radio77545 reference that, when run, dismisses dialog 3 and shows the
 * unable_to_get_track_info string in a long toast, changing no track-info fields.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio77545ErrorToastRunnable implements Runnable {
    final Radio77545 owner;

    Radio77545ErrorToastRunnable(Radio77545 radio77545) {
        this.owner = radio77545;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG, and dialog 3 is removed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
