/*
 * Removes dialog 3, calls dismissLoading and resets the owner's track info state, then assigns the
 * fields, updates the views and raises the showing flag before dialog 2 is opened.
 */
package net.mivorio.dev260045.app406724;

// Shows the track info dialog with only the item's own title and description
final class Radio77521BlankInfoRunnable implements Runnable {

	final Radio77521 owner;
	final AudioItem item;

	Radio77521BlankInfoRunnable(Radio77521 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.dismissLoading();
        // The reset runs before the assignments below, so the values written afterwards are the
        // ones the view update sees.
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
