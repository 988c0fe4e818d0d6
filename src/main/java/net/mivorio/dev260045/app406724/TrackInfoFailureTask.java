/*
 * Runnable that closes the radio activity's dialog 3 and shows a long toast saying track info
 * could not be fetched.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
	
	final Radio187198 radio;
	
	TrackInfoFailureTask(Radio187198 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
