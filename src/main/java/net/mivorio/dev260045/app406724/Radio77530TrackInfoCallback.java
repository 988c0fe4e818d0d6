/*
 * Shows dialog 2 with the item's title and description, plus artist, album and year from the
 * TrackInfo, or empty strings when the info is null. Shoutcast is always emptied, and the pending
 * track is cleared first.
 */
package net.mivorio.dev260045.app406724;

final class Radio77530TrackInfoCallback implements TrackInfoCallback {
   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.radio.removeDialog(3);
      Radio77530.clearPendingTrack(this.radio);
      this.radio.trackTitle = this.item.title;
      // Each branch assigns all three fields, so no value from an earlier track survives.
      if(info != null) {
         this.radio.trackArtist = info.artist;
         this.radio.trackAlbum = info.album;
         this.radio.trackYear = info.year;
      } else {
         this.radio.trackArtist = "";
         this.radio.trackAlbum = "";
         this.radio.trackYear = "";
      }

      this.radio.trackShoutcast = "";
      this.radio.trackDescription = this.item.description;
      Radio77530.resetTrackInfoScroll(this.radio);
      this.radio.showingTrackInfo = true;
      // Unlike the blank-info runnable, the options menu is refreshed here after the fields are
      // written and showingTrackInfo is set.
      Radio77530.refreshOptionsMenu(this.radio);
      this.radio.showDialog(2);
   }

   final Radio77530 radio;
   final AudioItem item;

   Radio77530TrackInfoCallback(Radio77530 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }
}
