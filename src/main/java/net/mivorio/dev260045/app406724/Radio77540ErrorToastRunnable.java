/*
 * Removes dialog 3, then shows a long toast with the unable_to_get_track_info string, passing the
 * radio as the toast's Context.
 */
package net.mivorio.dev260045.app406724;

import android.widget.Toast;

final class Radio77540ErrorToastRunnable implements Runnable
{
  final Radio77540 radio;
  
  Radio77540ErrorToastRunnable(final Radio77540 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  	{
  		// Nothing to show
  		radio.removeDialog(3);
  		Toast.makeText(radio,
  				R.string.unable_to_get_track_info,
  				Toast.LENGTH_LONG).show();
  	}
}
