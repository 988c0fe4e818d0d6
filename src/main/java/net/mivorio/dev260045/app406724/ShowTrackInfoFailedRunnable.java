package net.mivorio.dev260045.app406724;

import android.widget.Toast;

/**
 * Runnable to indicate that track info could not be found
 */
final class ShowTrackInfoFailedRunnable implements Runnable {
  final Radio77523 owner;
  ShowTrackInfoFailedRunnable(Radio77523 owner) { this.owner = owner; }

  @Override
  public final void run()
  {
    // Dialog 3 is closed before the toast, so it does not stay open after the failure.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
