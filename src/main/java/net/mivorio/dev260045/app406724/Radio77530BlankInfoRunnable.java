/*
 * Fills the radio's track fields from the item alone, with artist, album, year and shoutcast
 * empty. Before that it removes dialog 3, clears the pending track and refreshes the options menu,
 * and afterwards it shows dialog 2.
 */
package net.mivorio.dev260045.app406724;

final class Radio77530BlankInfoRunnable implements Runnable {
   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Radio77530.clearPendingTrack(this.radio);
      Radio77530.refreshOptionsMenu(this.radio);
      this.radio.trackTitle = this.item.title;
      this.radio.trackArtist = "";
      this.radio.trackAlbum = "";
      this.radio.trackYear = "";
      this.radio.trackShoutcast = "";
      this.radio.trackDescription = this.item.description;
      // The scroll reset follows the field writes and comes before the dialog opens.
      Radio77530.resetTrackInfoScroll(this.radio);
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }

   final Radio77530 radio;
   final AudioItem item;

   Radio77530BlankInfoRunnable(Radio77530 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }
}
