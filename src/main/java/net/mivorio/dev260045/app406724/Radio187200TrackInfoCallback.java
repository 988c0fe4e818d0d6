/*
 * Shows a finished track lookup for one AudioItem in dialog 2 of Radio187200: it removes dialog 3,
 * clears the pending track, fills the trackInfo fields, resets their scroll, sets showingTrackInfo
 * and refreshes the options menu, then calls showDialog(2).
 */
package net.mivorio.dev260045.app406724;

final class Radio187200TrackInfoCallback implements TrackInfoCallback {
    final Radio187200 radio;
   final AudioItem item;

   Radio187200TrackInfoCallback(Radio187200 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.radio.removeDialog(3);
      Radio187200.clearPendingTrack(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      // Without a TrackInfo, artist, album and year are blanked so values from an earlier item
      // don't carry over into dialog 2.
      if(info != null) {
         this.radio.trackInfoArtist = info.artist;
         this.radio.trackInfoAlbum = info.album;
         this.radio.trackInfoYear = info.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      // Shoutcast is blanked whether or not a TrackInfo arrived.
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio187200.resetTrackInfoScroll(this.radio);
      // Set before refreshOptionsMenu and showDialog(2), so both run with it already true.
      this.radio.showingTrackInfo = true;
      Radio187200.refreshOptionsMenu(this.radio);
      this.radio.showDialog(2);
   }
}
