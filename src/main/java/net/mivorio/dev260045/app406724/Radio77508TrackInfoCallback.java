/*
 * Shows Radio77508's track info dialog from a lookup result: dialog 3 is removed and the pending
 * track cleared, title and description come from the item, artist, album and year from the result
 * or empty when it is null, and the scroll reset and showing flag precede the menu refresh and
 * showDialog(2).
 */
package net.mivorio.dev260045.app406724;

final class Radio77508TrackInfoCallback implements TrackInfoCallback {

	private final Radio77508 radio;
	private final AudioItem item;
	Radio77508TrackInfoCallback(Radio77508 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override public final void onTrackInfo(TrackInfo trackInfo2) {
		radio.removeDialog(3);
		Radio77508.clearPendingTrack(radio);
		radio.trackInfoTitle = item.title;
		if (trackInfo2 != null) {
			radio.trackInfoArtist = trackInfo2.artist;
			radio.trackInfoAlbum = trackInfo2.album;
			radio.trackInfoYear = trackInfo2.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio77508.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio77508.refreshOptionsMenu(radio);
		radio.showDialog(2);
	}
}
