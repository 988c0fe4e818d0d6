/*
 * Builds a track-info display from the item alone. Artist, album, year and shoutcast are set to
 * empty strings, title and description are copied from the item, and dialog 2 is shown after
 * dialog 3 and the web view are removed.
 */
package net.mivorio.dev260045.app406724;

final class Radio77529BlankInfoRunnable implements Runnable{
	
    final Radio77529 owner;
    final AudioItem item;

    Radio77529BlankInfoRunnable(Radio77529 radio, AudioItem item) {
        super();
        owner =  radio;
        this.item =  item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.closeWebView();
		owner.removeWebView();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Runs only after all six fields are assigned, so it sees this item's values.
		owner.setupTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
