/*
 * Passes metadata results to owner.showTrackInfo for the item. On error codes -3 or -1, it records
 * the failing url in owner.lastBad7Html; other codes are ignored.
 */
package net.mivorio.dev260045.app406724;

final class TrackInfoResultListener2 implements MetadataTask.ResultListener {
	final Radio77523 owner;
	final AudioItem item;
	TrackInfoResultListener2(Radio77523 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String url, int resultCode) {
		switch (resultCode) {
			case -3:
			case -1:
				owner. lastBad7Html = url;
			break;
		}
	}
	@Override
	public final void onResult(TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}
}
