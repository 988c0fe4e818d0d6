package net.mivorio.dev260045.app406724;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info could not be fetched.
 */
final class Radio77518ErrorToastRunnable implements Runnable {
	final Radio77518 this$0;

	Radio77518ErrorToastRunnable(final Radio77518 radio) {
		this.this$0 = radio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
