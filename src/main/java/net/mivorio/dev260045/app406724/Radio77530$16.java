package net.mivorio.dev260045.app406724;

final class Radio77530$16 implements TrackInfoCallback {
   @Override
   public final void onInfoLoaded(TrackInfo info) {
      // Every trackInfo field and showingTrackInfo is assigned before showDialog(2), which comes
      // last.
      this.radio.removeDialog(3);
      Radio77530.access$5300(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      if(info != null) {
         this.radio.trackInfoArtist = info.artist;
         this.radio.trackInfoAlbum = info.album;
         this.radio.trackInfoYear = info.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      // The Shoutcast field is always cleared, whether or not info is present.
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio77530.access$5000(this.radio);
      this.radio.showingTrackInfo = true;
      Radio77530.access$5500(this.radio);
      this.radio.showDialog(2);
   }

   final Radio77530 radio;
   final AudioItem item;

   Radio77530$16(Radio77530 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }
}
