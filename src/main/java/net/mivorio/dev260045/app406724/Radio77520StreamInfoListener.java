/*
 * Hands a successful metadata lookup for one audio item to the radio, and on failure keeps the
 * error text only for statuses -3 and -1.
 */
package net.mivorio.dev260045.app406724;

final class Radio77520StreamInfoListener implements MetadataTask.ResultListener
{

	Radio77520StreamInfoListener(Radio77520 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo2 trackinfo2)
	{
		Radio77520.onTrackInfoReady(radio, item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
		switch(i)
		{
			case -3: 
			case -1: 
				radio.lookupErrorMessage = s;
				break;
		}
	}

	final Radio77520 radio;
	final AudioItem item;
}
