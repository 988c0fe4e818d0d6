/*
 * Runnable that takes down dialog 3 and shows a long toast saying track info is unavailable; none
 * of the activity's track fields change.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio77513ErrorToastRunnable implements java.lang.Runnable
{
    final Radio77513 radio;

    Radio77513ErrorToastRunnable(Radio77513 radio)
    {
        this.radio=radio;
    }

    /**
     * Closes dialog 3 without showing dialog 2.
     */
    @Override
    public final void run()
    {
     radio.removeDialog(3);
     // Duration 1 is Toast.LENGTH_LONG.
     Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
