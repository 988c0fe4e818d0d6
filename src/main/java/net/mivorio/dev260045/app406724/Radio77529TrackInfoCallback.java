/*
 * Shows dialog 2 for the item. Artist, album and year come from the TrackInfo, or are empty when
 * it is null, while title and description always come from the item and shoutcast is always
 * emptied.
 */
package net.mivorio.dev260045.app406724;

final class Radio77529TrackInfoCallback implements TrackInfoCallback {
	
	final Radio77529 owner;
	final AudioItem item;

	Radio77529TrackInfoCallback(Radio77529 radio, AudioItem item) {
        super();
        owner =  radio;
        this.item =  item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.closeWebView();
		owner.trackInfoTitle = item.title;
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setupTrackInfo();
		owner.showingTrackInfo = true;
		// Here the web view is removed only after setupTrackInfo has run; the blank-info runnable
		// removes it before writing any field.
		owner.removeWebView();
		owner.showDialog(2);
	}
}
