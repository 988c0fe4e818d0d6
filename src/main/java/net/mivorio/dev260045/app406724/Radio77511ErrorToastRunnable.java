/*
 * Reports a failed track-info fetch by removing dialog 3 on the activity and showing a toast with
 * the unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio77511ErrorToastRunnable
  implements Runnable
{
  final Radio77511 activity;

  Radio77511ErrorToastRunnable(Radio77511 paramRadio77511)
  {
    this.activity = paramRadio77511;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
