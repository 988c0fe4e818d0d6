/*
 * Routes one MetadataTask outcome for an item. A result goes to Radio77530.onTrackInfoReady, and
 * an error stores the text in lastBadHtml for codes -1 and -3 only.
 */
package net.mivorio.dev260045.app406724;

final class Radio77530StreamInfoListener implements MetadataTask.ResultListener {
   final Radio77530 radio;
   final AudioItem item;

   Radio77530StreamInfoListener(Radio77530 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onError(String html, int status) {
      switch(status) {
      // Case -3 stores the html, then falls into the break it shares with default. Codes -4, -2
      // and any others store nothing.
      case -3:
         this.radio.lastBadHtml = html;
      case -4:
      case -2:
      default:
         break;
      case -1:
         this.radio.lastBadHtml = html;
      }

   }

   @Override
   public final void onResult(TrackInfo2 info) {
      Radio77530.onTrackInfoReady(this.radio, this.item, info);
   }
}
