/*
 * Runnable that shows the Radio77514 details dialog for an item when no details were fetched. It
 * drops dialog 3, clears the pending request and refreshes the options menu through the activity's
 * static helpers. It then copies the item's title and description, blanks artist, album, year and
 * shoutcast, resets the scroll offset, sets showingTrackInfo and opens dialog 2.
 */
package net.mivorio.dev260045.app406724;

    final class Radio77514BlankInfoRunnable implements Runnable
    {
        final Radio77514 activity;
        final AudioItem item;
        
        Radio77514BlankInfoRunnable(final Radio77514 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
        
        @Override
        public final void run() {
            activity.removeDialog(3);
            Radio77514.clearPendingTrack(activity);
            Radio77514.refreshOptionsMenu(activity);
            // Gives the same field values as the null-info path of Radio77514TrackInfoCallback.
            activity.trackInfoTitle = this.item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = this.item.description;
            Radio77514.resetTrackInfoScroll(activity);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }
