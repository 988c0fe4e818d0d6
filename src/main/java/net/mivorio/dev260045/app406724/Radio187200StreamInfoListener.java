/*
 * Passes one item's MetadataTask outcome back to Radio187200: a result goes with the item to
 * onTrackInfoReady, and an error only stores its html in lastBadHtml, for codes -3 and -1 alone.
 */
package net.mivorio.dev260045.app406724;

final class Radio187200StreamInfoListener implements MetadataTask.ResultListener {
   final Radio187200 radio;
   final AudioItem item;

   Radio187200StreamInfoListener(Radio187200 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onError(String html, int error) {
      if(error == -3 || error == -1) {
         this.radio.lastBadHtml = html;
      }

   }

   @Override
   public final void onResult(TrackInfo2 info) {
      Radio187200.onTrackInfoReady(this.radio, this.item, info);
   }
}
