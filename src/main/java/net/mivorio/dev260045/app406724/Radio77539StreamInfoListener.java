/*
 * Routes one MetadataTask outcome for the item. A result goes to Radio77539.onTrackInfoReady, and
 * an error stores the text in lastBadHtml only for codes -3 and -1.
 */
package net.mivorio.dev260045.app406724;

final class Radio77539StreamInfoListener implements MetadataTask.ResultListener {
	final Radio77539 outer;
	final AudioItem item;

	Radio77539StreamInfoListener(Radio77539 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onError(String result, int statusCode) {
		switch (statusCode) {
			case -3:
			case -1:
				outer.lastBadHtml = result;
				return;
			default:
				return;
		}
	}

	@Override
	public final void onResult(TrackInfo2 ti) {
		Radio77539.onTrackInfoReady(outer, item, ti);
	}
}
