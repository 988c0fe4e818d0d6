/*
 * Hands a MetadataTask result for one item to radio.showTrackInfo; an error with code -3 or -1
 * only stores its html in radio.lastHtml, and other codes are ignored.
 */
package net.mivorio.dev260045.app406724;

final class Radio254399StreamInfoListener
	implements MetadataTask.ResultListener
{	
	@Override
	public final void onError(java.lang.String html,int status)
	{
		if (status == -3 || status == -1)
			radio.lastHtml = html;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo)
	{
		radio.showTrackInfo(item, trackInfo);
	}

	Radio254399StreamInfoListener(Radio254399 radio254399, AudioItem item)
	{
		radio = radio254399;
		this.item = item;
	}

	private final Radio254399 radio;
	private final AudioItem item;
}
