/*
 * Posted as a Runnable to remove Radio77518's progress dialog 3 and report in a long toast that no
 * track info could be obtained.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio77518ErrorToastRunnable implements Runnable {
	final Radio77518 radio;

	Radio77518ErrorToastRunnable(final Radio77518 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
