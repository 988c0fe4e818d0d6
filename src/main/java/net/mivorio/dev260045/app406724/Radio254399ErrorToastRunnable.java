/*
 * When run, removes dialog 3 and shows unable_to_get_track_info in a toast; the duration 1 is
 * Toast.LENGTH_LONG.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio254399ErrorToastRunnable implements Runnable
{	
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	Radio254399ErrorToastRunnable(Radio254399 radio254399)
	{
		radio = radio254399;
	}

	private final Radio254399 radio;
}
