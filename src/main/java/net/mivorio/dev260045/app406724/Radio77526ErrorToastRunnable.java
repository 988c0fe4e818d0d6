/*
 * Drops dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio77526ErrorToastRunnable implements Runnable {
  final Radio77526 owner;

  Radio77526ErrorToastRunnable(Radio77526 paramRadio77526) {
    owner = paramRadio77526;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
