/*
 * Passes a MetadataTask result for the item to radio.showTrackInfo. On error it records the given
 * text in lastBadUrl, but only for codes -3 and -1.
 */
package net.mivorio.dev260045.app406724;

final class Radio77531StreamInfoListener implements MetadataTask.ResultListener {
	Radio77531StreamInfoListener(Radio77531 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	final Radio77531 radio;
	final AudioItem item;

	@Override
	public final void onError(final String readUrl, final int code) {
		if (code == -3 || code == -1) {
			radio.lastBadUrl = readUrl;
		}
	}

	@Override
	public final void onResult(final TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}
}
