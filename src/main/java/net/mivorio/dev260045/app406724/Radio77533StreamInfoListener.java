/*
 * Sends a MetadataTask result for the item to outer.showTrackInfo. An error with code -3 or -1
 * saves the given text as lastBadUrl, and any other code is ignored.
 */
package net.mivorio.dev260045.app406724;

final class Radio77533StreamInfoListener implements MetadataTask.ResultListener {
  @Override
  public final void onError(String badUrl, int errorCode) {
    if (errorCode == -3 || errorCode == -1) {
      outer.lastBadUrl = badUrl;
    }
  }

  @Override
  public final void onResult(TrackInfo2 trackInfo) {
    outer.showTrackInfo(item, trackInfo);
  }

  Radio77533StreamInfoListener(Radio77533 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  final Radio77533 outer;
  final AudioItem item;
}
