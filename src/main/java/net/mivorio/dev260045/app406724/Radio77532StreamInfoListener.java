/*
 * Hands a MetadataTask result for the item to radio.showTrackInfo. On error, only codes -1 and -3
 * store the message in lastBadHtml.
 */
package net.mivorio.dev260045.app406724;

final class Radio77532StreamInfoListener implements MetadataTask.ResultListener {
    final Radio77532 radio;
    final AudioItem item;
    
    Radio77532StreamInfoListener(Radio77532 radio77532, AudioItem audioitem) {
    	radio = radio77532;
    	item = audioitem;
    }

	@Override
	public final void onError(String message, int level) {
		switch (level) {
		case -1:
		case -3:
			// Falls through to the return shared by -4 and every other code.
			radio.lastBadHtml = message;
			// fall through
		case -4:
		default:
			return;
		}
	}

	@Override
	public final void onResult(TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}
}
