/*
 * Failure handler for a track info lookup: closes dialog 3 and shows a long toast; dialog 2 is not
 * opened.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio77531ErrorToastRunnable implements Runnable {
	Radio77531ErrorToastRunnable(Radio77531 radio) {
		this.radio = radio;
	}

	final Radio77531 radio;

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
