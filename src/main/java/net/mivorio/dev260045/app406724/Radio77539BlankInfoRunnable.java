/*
 * Fills the outer object's track fields from the item alone, with artist, album, year and
 * shoutcast empty. It first removes dialog 3, clears the pending track and refreshes the options
 * menu, then resets the scroll and shows dialog 2.
 */
package net.mivorio.dev260045.app406724;

final class Radio77539BlankInfoRunnable implements Runnable {
	final Radio77539 outer;
	final AudioItem item;

	Radio77539BlankInfoRunnable(Radio77539 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio77539.clearPendingTrack(outer);
		Radio77539.refreshOptionsMenu(outer);
		outer.trackTitle = this.item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = this.item.description;
		Radio77539.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
