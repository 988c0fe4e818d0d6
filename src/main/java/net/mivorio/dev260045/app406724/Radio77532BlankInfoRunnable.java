/*
 * Shows dialog 2 using the item alone. Title and description are copied from it and artist, album,
 * year and shoutcast are set to empty strings, after dialog 3 and the loading dialog are removed.
 */
package net.mivorio.dev260045.app406724;

final class Radio77532BlankInfoRunnable implements Runnable {
    final Radio77532 radio;
    final AudioItem item;
    
    Radio77532BlankInfoRunnable(Radio77532 radio77532, AudioItem audioitem) {
    	radio = radio77532;
    	item = audioitem;
    }

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideLoadingDialog();
		radio.updateTrackInfoView();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.prepareTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
