/*
 * Returns a MetadataTask result for one item to Radio77508.onTrackInfoReady; on error only codes
 * -3 and -1 store the html in lastBadHtml, and any other code is dropped.
 */
package net.mivorio.dev260045.app406724;

final class Radio77508StreamInfoListener implements MetadataTask.ResultListener {

	private final Radio77508 radio;
	private final AudioItem item;
	Radio77508StreamInfoListener(Radio77508 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int e) {
		switch (e) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		default: break;
		}
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		Radio77508.onTrackInfoReady(radio, item, trackInfo);
	}
}
