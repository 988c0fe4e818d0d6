/*
 * Runnable that removes dialog 3 on the given activity and then shows a long toast saying the
 * track info could not be fetched.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio187199ErrorToastRunnable implements Runnable {
	final Radio187199 outer;
	
	Radio187199ErrorToastRunnable(Radio187199 radio187199) {
		this.outer = radio187199;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);

		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
