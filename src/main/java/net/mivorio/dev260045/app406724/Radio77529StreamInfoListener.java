/*
 * Receives the outcome of a MetadataTask for one item. A result is passed to the owner's
 * loadTrackInfo together with that item. An error keeps the raw text in lastBadHtml only for codes
 * -1 and -3.
 */
package net.mivorio.dev260045.app406724;

final class Radio77529StreamInfoListener implements MetadataTask.ResultListener {
	
	final Radio77529 owner;
	final AudioItem item;

	Radio77529StreamInfoListener(Radio77529 radio, AudioItem item) {
        super();
        owner =  radio;
        this.item =  item;
	}

	@Override
	public final void onError(String html, int error) {
		switch (error) {
         default:
             break;

         case -1: 
         case -3: 
             owner.lastBadHtml =  html;
         	break;
		}
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo2) {
		owner.loadTrackInfo(item, trackInfo2);
	}
}
