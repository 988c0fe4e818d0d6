/*
 * Stops the track-info spinner, resets the view and fills the track fields from the item alone.
 * Artist, album, year and shoutcast are set empty, and after the text is updated dialog 2 is
 * shown.
 */
package net.mivorio.dev260045.app406724;

final class Radio77537BlankInfoRunnable implements Runnable {

	 final Radio77537 app;
	 final AudioItem item;
	 
		Radio77537BlankInfoRunnable(Radio77537 paramRadio, AudioItem paramAudioItem) {
		this.app = paramRadio;
		this.item = paramAudioItem;
	}

	@Override
	public final void run() {

		app.removeDialog(3);
		app.stopTrackInfoSpinner();
		app.resetTrackInfoView();
		app.trackInfoTitle = item.title;
		app.trackInfoArtist = "";
		app.trackInfoAlbum = "";
		app.trackInfoYear = "";
		app.trackInfoShoutcast = "";
		app.trackInfoDescription = item.description;
		app.updateTrackInfoText();
		
		app.showingTrackInfo = true;
		app.showDialog(2);
		
	}
}
