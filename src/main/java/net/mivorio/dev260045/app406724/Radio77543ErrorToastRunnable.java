/*
 * Runnable holding a Radio77543 reference; when run, it dismisses dialog 3 and shows the
 * unable_to_get_track_info string as a long toast, changing no track-info fields.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio77543ErrorToastRunnable
    implements Runnable
{
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Closes dialog 3 without showing the info dialog. 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio77543 owner;

    Radio77543ErrorToastRunnable(Radio77543 radio77543)
    {
        owner = radio77543;
    }
}
