/*
 * Passes each lookup result together with its audio item to the owner's showTrackInfo.
 */
package net.mivorio.dev260045.app406724;

// Receives the metadata lookup results for an audio item
final class Radio77521StreamInfoListener implements MetadataTask.ResultListener {

	final Radio77521 owner;
	final AudioItem item;

	Radio77521StreamInfoListener(Radio77521 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int status) {
		// Only statuses -3 and -1 store the error text in lastBad7Html; any other status is
		// dropped without effect.
		if ((status == -3) || (status == -1)) {
			owner.lastBad7Html = html;
		}
	}
}
