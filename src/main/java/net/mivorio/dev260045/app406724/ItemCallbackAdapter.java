/*
 * Forwards a metadata lookup's outcome for one audio item to the radio activity: a result is shown
 * for that item, while some errors only store the returned page text.
 */
package net.mivorio.dev260045.app406724;

final class ItemCallbackAdapter implements MetadataTask.ResultListener
{
	final Radio187198 radio;
	final AudioItem item;
	
	ItemCallbackAdapter(Radio187198 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
    // Only the error codes -3 and -1 keep the returned html
    @Override
    public final void onError(final String html, final int fileId) {
        switch (fileId)
        {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onResult(TrackInfo2 t)
    {
    	radio.showTrackInfo(item, t);
    }
}
