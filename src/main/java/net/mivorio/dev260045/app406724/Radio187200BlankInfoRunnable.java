/*
 * When run, removes dialog 3, clears the host's pending track and refreshes its options menu, then
 * keeps only the item's title and description, blanks artist, album, year and shoutcast, resets
 * the scroll and sets showingTrackInfo before showDialog(2).
 */
package net.mivorio.dev260045.app406724;

final class Radio187200BlankInfoRunnable implements Runnable {
   final Radio187200 radio;
   final AudioItem item;

   Radio187200BlankInfoRunnable(Radio187200 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Radio187200.clearPendingTrack(this.radio);
      Radio187200.refreshOptionsMenu(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio187200.resetTrackInfoScroll(this.radio);
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
