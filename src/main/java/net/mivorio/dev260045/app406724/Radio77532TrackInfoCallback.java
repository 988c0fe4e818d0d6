/*
 * Shows dialog 2 for the item after removing dialog 3 and the loading dialog. Artist, album and
 * year are taken from the TrackInfo, or set empty when it is null, and title and description come
 * from the item.
 */
package net.mivorio.dev260045.app406724;

final class Radio77532TrackInfoCallback implements TrackInfoCallback {
    final Radio77532 radio;
    final AudioItem item;
    
    Radio77532TrackInfoCallback(Radio77532 radio77532, AudioItem audioitem) {
    	radio = radio77532;
    	item = audioitem;
    }

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.hideLoadingDialog();
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.prepareTrackInfoDialog();
		radio.showingTrackInfo = true;
		// updateTrackInfoView follows the flag here; the blank-info runnable calls it before any
		// field is written.
		radio.updateTrackInfoView();
		radio.showDialog(2);
	}
}
