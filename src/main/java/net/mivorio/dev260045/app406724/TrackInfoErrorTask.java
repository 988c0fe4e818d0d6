/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Radio77547 owner;

    TrackInfoErrorTask(Radio77547 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
