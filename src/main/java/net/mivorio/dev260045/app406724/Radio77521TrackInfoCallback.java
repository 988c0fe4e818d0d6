/*
 * Bridges a finished track lookup back to its Radio77521 owner: the owner's track info fields are
 * filled from the item and the result, its views are refreshed, and dialog 3 gives way to dialog
 * 2.
 */
package net.mivorio.dev260045.app406724;

// Fills in the track info dialog once the track details are available
final class Radio77521TrackInfoCallback implements TrackInfoCallback {

	final Radio77521 owner;
	final AudioItem item;

	Radio77521TrackInfoCallback(Radio77521 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		owner.removeDialog(3);
		owner.dismissLoading();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year as empty strings
		// rather than null.
		if (track != null) {
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoState();
		owner.showDialog(2);
	}
}
