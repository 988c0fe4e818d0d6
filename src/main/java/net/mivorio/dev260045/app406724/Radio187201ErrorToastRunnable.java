/*
 * When run, closes dialog 3 on the host activity, then builds and shows a long toast with the
 * unable_to_get_track_info message.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio187201ErrorToastRunnable implements Runnable {
	
	final Radio187201 outer;
	
	Radio187201ErrorToastRunnable(Radio187201 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
			outer.removeDialog(3);
			
			Toast toast = Toast.makeText(outer,
					R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		
			toast.show();
	}

}
