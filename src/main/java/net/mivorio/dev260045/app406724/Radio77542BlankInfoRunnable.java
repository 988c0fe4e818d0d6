/*
 * Shows dialog 2 for one AudioItem on a Radio77542 that has no tags: only the item's title and
 * description are filled, and every other track-info field is blank.
 */
package net.mivorio.dev260045.app406724;

final class Radio77542BlankInfoRunnable implements Runnable {
    final Radio77542 activity;
    final AudioItem item;

    Radio77542BlankInfoRunnable(Radio77542 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearRefreshState();
        // These are the values Radio77542TrackInfoCallback sets for a null TrackInfo, but here
        // refreshMenus runs before the fields are set rather than after.
        activity.refreshMenus();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.bindTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
