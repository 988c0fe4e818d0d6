/*
 * Runnable for a Radio167880 screen that, when run, removes its managed dialog 3 and shows a long
 * toast with the unable_to_get_track_info text.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio167880ErrorToastRunnable implements Runnable {
    final Radio167880 outer;

    Radio167880ErrorToastRunnable(Radio167880 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
