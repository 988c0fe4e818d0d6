package net.mivorio.dev260045.app406724;

/*
 * Show the track info without any fetched details
 */
final class Radio77519BlankInfoRunnable implements Runnable {
	final Radio77519 radio;
	final AudioItem item;

	Radio77519BlankInfoRunnable(Radio77519 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		// Discard any previously fetched track info
		radio.discardTrackInfo();
		// The request is stopped before the fields are reset, so the fields here contain only the
		// item's own title and description.
		radio.stopTrackInfoRequest();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;

		// Remember these track details
		radio.saveTrackInfo();

		// Show the updated track info in a dialog
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
