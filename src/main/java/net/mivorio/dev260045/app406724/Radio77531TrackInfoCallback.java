/*
 * Shows dialog 2 for the item after removing dialog 3 and calling dismissTrackInfoLoading. Title
 * and description are written from the item, and artist, album and year from the TrackInfo, or
 * blanked when it is null.
 */
package net.mivorio.dev260045.app406724;

final class Radio77531TrackInfoCallback implements TrackInfoCallback {
	Radio77531TrackInfoCallback(Radio77531 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	final Radio77531 radio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.dismissTrackInfoLoading();
		radio.trackTitle = item.title;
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
		// Runs after every field holds the new values; prepareTrackInfo then follows the flag,
		// just before the dialog is shown.
		radio.refreshTrackInfoDisplay();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfo();
		radio.showDialog(2);
	}
}
