/*
 * When run, removes dialog 3 from the owner and shows a long toast with the
 * unable-to-get-track-info message.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio77521ErrorToastRunnable implements Runnable {

	final Radio77521 owner;

	Radio77521ErrorToastRunnable(Radio77521 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(
			owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
