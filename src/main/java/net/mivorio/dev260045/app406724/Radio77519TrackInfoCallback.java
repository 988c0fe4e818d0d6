package net.mivorio.dev260045.app406724;

/*
		 * Handles the fetched track info
		 */
final class Radio77519TrackInfoCallback implements TrackInfoCallback {
	final Radio77519 radio;
	final AudioItem item;

	Radio77519TrackInfoCallback(Radio77519 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);

		// Discard any previously fetched track info
		radio.discardTrackInfo();

		radio.trackTitle = item.title;
		// A null result still shows the dialog, with empty strings rather than nulls for the
		// fetched fields.
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;

		// Remember these track details
		radio.saveTrackInfo();

		// Show the track info in a dialog
		radio.showingTrackInfo = true;
		// The request is stopped before the dialog is shown.
		radio.stopTrackInfoRequest();
		radio.showDialog(2);
	}
}
