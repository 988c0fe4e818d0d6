/*
 * Shows dialog 2 for the item after removing dialog 3 and stopping the spinner. Title and
 * description come from the item, and artist, album and year from the TrackInfo.
 */
package net.mivorio.dev260045.app406724;

final class Radio77537TrackInfoCallback implements TrackInfoCallback {
	
	
	final Radio77537 app;
	final AudioItem item;
	 
		Radio77537TrackInfoCallback(Radio77537 paramRadio, AudioItem paramAudioItem) {
		this.app = paramRadio;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {

		app.removeDialog(3);
		app.stopTrackInfoSpinner();

		app.trackInfoTitle = item.title;

		// Both branches assign all three fields, so a null TrackInfo leaves them empty rather than
		// holding values from an earlier track.
		if (trackInfo != null) {
					app.trackInfoArtist = trackInfo.artist;
					app.trackInfoAlbum = trackInfo.album;
					app.trackInfoYear = trackInfo.year;

			} else {
				app.trackInfoArtist = "";
				app.trackInfoAlbum = "";
				app.trackInfoYear = "";
		}
		app.trackInfoShoutcast = "";
		app.trackInfoDescription = item.description;

		app.updateTrackInfoText();

		app.showingTrackInfo = true;
		app.resetTrackInfoView();
		app.showDialog(2);

	}
	
}
