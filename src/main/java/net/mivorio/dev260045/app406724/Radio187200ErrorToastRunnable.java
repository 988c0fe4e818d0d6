/*
 * When run, removes dialog 3 from the host activity and shows the unable_to_get_track_info string
 * in a long toast.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio187200ErrorToastRunnable implements Runnable {
   final Radio187200 radio;

   Radio187200ErrorToastRunnable(Radio187200 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
