/*
 * Closes dialog 3 on the radio screen it was built with and reports, in a long toast, that track
 * info could not be fetched.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio77520ErrorToastRunnable
	implements Runnable
{

	Radio77520ErrorToastRunnable(Radio77520 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio77520 radio;
}
