/*
 * Drops dialog 3 of a Radio77546 and shows a long toast with the unable_to_get_track_info message.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

// anonymous class implementing Runnable

final class Radio77546ErrorToastRunnable implements Runnable {

	final Radio77546 outer;

	Radio77546ErrorToastRunnable(Radio77546 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
