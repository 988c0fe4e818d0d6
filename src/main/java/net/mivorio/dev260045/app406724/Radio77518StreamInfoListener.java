/*
 * Forwards a MetadataTask result for the stored AudioItem to Radio77518.onTrackInfoReady; on error
 * it may keep the text in lastBadHtml.
 */
package net.mivorio.dev260045.app406724;

final class Radio77518StreamInfoListener implements MetadataTask.ResultListener
{
    final Radio77518 radio;

    final AudioItem m_audioItem;
    
    Radio77518StreamInfoListener(Radio77518 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.m_audioItem = audioItem;
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // The nested tests return early for any code other than -3 and -1, so only those two codes
        // reach the assignment below.
        if (n != -3) {
            if (n != -1) {
                return;
            }
        }
        this.radio.lastBadHtml = s;
    }
    
    @Override
    public final void onResult(final TrackInfo2 trackInfo2) {
        Radio77518.onTrackInfoReady(this.radio, this.m_audioItem, trackInfo2);
    }
}
