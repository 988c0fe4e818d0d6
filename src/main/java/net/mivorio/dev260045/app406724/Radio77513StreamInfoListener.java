/*
 * Receives a metadata lookup's outcome for one audio item on behalf of the radio: results go to
 * the radio's track-info handler, and some errors store their message on it.
 */
package net.mivorio.dev260045.app406724;

final class Radio77513StreamInfoListener implements MetadataTask.ResultListener
{
    final Radio77513 radio;
 final AudioItem item;

    Radio77513StreamInfoListener(Radio77513 radio, AudioItem item)
    {
     this.radio=radio;
     this.item=item;
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        // Only these error codes keep the message
        if (errorCode != -3 && errorCode != -1)
            return;
        radio.metadataError = message;
    }

    @Override
    public final void onResult(TrackInfo2 metadata)
    {
        // Passes along the item captured at construction together with the metadata.
        Radio77513.onTrackInfoReady(this.radio, this.item, metadata);
    }
}
