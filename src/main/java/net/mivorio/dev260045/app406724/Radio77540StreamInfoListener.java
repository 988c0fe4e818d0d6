/*
 * Routes one MetadataTask outcome for the item. A result goes to Radio77540.onTrackInfoReady
 * together with the radio and item, and an error returns early unless its code is -3 or -1.
 */
package net.mivorio.dev260045.app406724;

final class Radio77540StreamInfoListener implements MetadataTask.ResultListener
{
  final Radio77540 radio;
  final AudioItem item;
  
  Radio77540StreamInfoListener(final Radio77540 radio, final AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onError(final String badHtml, final int error)
  	{
  		// Only these error codes keep the returned HTML
  		if (error != -3 && error != -1)
  			return;
  		radio.lastBadHtml = badHtml;
  	}
  
  @Override
  public final void onResult(final TrackInfo2 trackInfo)
  	{
  		Radio77540.onTrackInfoReady(radio, item, trackInfo);
  	}
}
