/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using outer as
 * the Context.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio77539ErrorToastRunnable implements Runnable {
	final Radio77539 outer;

	Radio77539ErrorToastRunnable(Radio77539 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
