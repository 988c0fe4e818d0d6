/*
 * Runnable that removes dialog 3 and then shows a long toast saying track info is unavailable,
 * leaving the activity's stored track fields as they were.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

    final class Radio77514ErrorToastRunnable implements Runnable
    {
        final Radio77514 activity;

        Radio77514ErrorToastRunnable(final Radio77514 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            // A duration of 1 is Toast.LENGTH_LONG.
            Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
        }
    }
