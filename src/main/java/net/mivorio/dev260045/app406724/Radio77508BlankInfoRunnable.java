package net.mivorio.dev260045.app406724;

final class Radio77508BlankInfoRunnable implements Runnable {

	private final Radio77508 radio;
	private final AudioItem item;
	Radio77508BlankInfoRunnable(Radio77508 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Same display as Radio77508TrackInfoCallback with no track info: only title and description are filled, all
	 * other fields are empty.
	 */
	@Override public final void run() {
		radio.removeDialog(3);
		Radio77508.clearPendingTrack(radio);
		Radio77508.refreshOptionsMenu(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio77508.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
