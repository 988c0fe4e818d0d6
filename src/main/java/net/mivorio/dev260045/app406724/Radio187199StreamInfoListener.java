/*
 * Listener for one item's metadata lookup: a result goes to showTrackInfo with that item, and
 * error codes -3 or -1 store the returned HTML in lastBadHtml.
 */
package net.mivorio.dev260045.app406724;

final class Radio187199StreamInfoListener implements MetadataTask.ResultListener {
	final Radio187199 outer;final AudioItem item;
	
	Radio187199StreamInfoListener(Radio187199 radio187199, AudioItem item) {
		outer = radio187199;
		this.item = item;
	}
	
	@Override
	public final void onError(String html, int code) {
		if (code == -3 || code == -1) {
			outer.lastBadHtml = html;
		}
	}
	
	@Override
	public final void onResult(TrackInfo2 result) {
		outer.showTrackInfo(item, result);
	}
}
