/*
 * Runnable that keeps the Radio77542 activity it was built with and, when run, closes dialog 3 and
 * shows the unable_to_get_track_info string as a long toast.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio77542ErrorToastRunnable implements Runnable {
    final Radio77542 activity;

    Radio77542ErrorToastRunnable(Radio77542 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and reports the failure in a toast.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
