/*
 * When run, closes dialog 3 on Radio77508 and shows unable_to_get_track_info in a long toast.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio77508ErrorToastRunnable implements Runnable {

	private final Radio77508 radio;
	Radio77508ErrorToastRunnable(Radio77508 radio) {
		this.radio = radio;
	}

	@Override public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
