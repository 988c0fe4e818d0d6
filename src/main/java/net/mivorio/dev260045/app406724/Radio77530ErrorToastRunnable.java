/*
 * Failure handler for a track info lookup: removes the activity's dialog 3 and shows a long error
 * toast.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio77530ErrorToastRunnable implements Runnable {
   @Override
   public final void run() {
      this.radio.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
   }

   /**
    * Also the toast's Context.
    */
   final Radio77530 radio;

   Radio77530ErrorToastRunnable(Radio77530 radio) {
      this.radio = radio;
   }
}
