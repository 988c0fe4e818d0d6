/*
 * Receives one item's MetadataTask outcome for Radio187201. A result is forwarded with the stored
 * item to Radio187201.onTrackInfoReady, while an error changes no UI and can only update
 * lastBadHtml.
 */
package net.mivorio.dev260045.app406724;

final class Radio187201StreamInfoListener implements MetadataTask.ResultListener {
	
	final Radio187201 outer;
	final AudioItem item;
	
	Radio187201StreamInfoListener(Radio187201 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onError(java.lang.String lyricsHtml, int errorCode) {
		/* Keep the result of the latest failure for error codes -3 and -1. */
		if (errorCode == -3
				|| errorCode == -1) {
			outer.lastBadHtml = lyricsHtml;	
		}
	}

	@Override
	public final void onResult(TrackInfo2 trackResult) {
		Radio187201.onTrackInfoReady(outer, item, trackResult);
	}

}
