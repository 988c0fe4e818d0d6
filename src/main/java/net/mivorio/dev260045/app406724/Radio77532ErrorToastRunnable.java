/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, with the radio
 * as the toast's Context.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio77532ErrorToastRunnable implements Runnable {
    final Radio77532 radio;
    
    Radio77532ErrorToastRunnable(Radio77532 radio77532) {
    	radio = radio77532;
    }

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
