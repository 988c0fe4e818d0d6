/*
 * Takes a MetadataTask outcome for one AudioItem on a Radio77546; a result goes with the activity
 * and item to the static onTrackInfoReady.
 */
package net.mivorio.dev260045.app406724;

// anonymous class implementing MetadataTask.ResultListener

final class Radio77546StreamInfoListener implements MetadataTask.ResultListener {

	final AudioItem item;
	final Radio77546 outer;

	Radio77546StreamInfoListener(Radio77546 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onError(String data, int responseCode) {
        // Cases -1 and -3 share one branch, so both store the data in lastBadHtml; any other code
        // matches no case and changes nothing.
        switch (responseCode) {
        case -1:
        case -3:
        	outer.lastBadHtml = data;
        	break;
        }
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo2) {
		Radio77546.onTrackInfoReady(outer, item, trackInfo2);
	}

}
