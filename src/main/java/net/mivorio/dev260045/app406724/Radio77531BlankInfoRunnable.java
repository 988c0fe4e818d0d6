/*
 * Fallback that uses only the item: removes dialog 3, sets the track fields from the item's title
 * and description, blanks the rest, and shows dialog 2.
 */
package net.mivorio.dev260045.app406724;

final class Radio77531BlankInfoRunnable implements Runnable {
	Radio77531BlankInfoRunnable(Radio77531 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	final Radio77531 radio;
	final AudioItem item;

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.dismissTrackInfoLoading();
		radio.prepareTrackInfo();
		radio.trackTitle = item.title;
		// Blanking stops values from an earlier track from lingering.
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.refreshTrackInfoDisplay();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
