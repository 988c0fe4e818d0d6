/*
 * Posted as a Runnable to remove Radio77519's progress dialog 3 and show a long toast with the
 * unable_to_get_track_info message.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

/*
	 * Indicate we could get no track info
	 */
final class Radio77519ErrorToastRunnable implements Runnable {
	final Radio77519 radio;

	Radio77519ErrorToastRunnable(Radio77519 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
