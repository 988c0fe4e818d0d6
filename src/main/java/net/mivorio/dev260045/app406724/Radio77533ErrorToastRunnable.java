/*
 * Reports a failed track info lookup to the user with a long toast on the outer activity.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio77533ErrorToastRunnable implements Runnable {
  @Override
  public final void run() {
    // Failure path: closes dialog 3 without opening dialog 2.
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Radio77533ErrorToastRunnable(Radio77533 outer) {
    this.outer = outer;
  }

  /**
   * Also the toast's Context.
   */
  final Radio77533 outer;
}
