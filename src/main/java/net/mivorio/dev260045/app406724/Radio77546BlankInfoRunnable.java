/*
 * Runnable for one Radio77546 and AudioItem that closes dialog 3 and opens dialog 2 showing only
 * the item's title and description, with artist, album, year and Shoutcast set empty so nothing
 * from an earlier track remains.
 */
package net.mivorio.dev260045.app406724;

// anonymous class implementing Runnable

final class Radio77546BlankInfoRunnable implements Runnable {

	final AudioItem item;
	final Radio77546 outer;

	Radio77546BlankInfoRunnable(Radio77546 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio77546.clearPendingTrack(outer);
		Radio77546.refreshOptionsMenu(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Radio77546.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
