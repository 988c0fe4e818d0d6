/*
 * Passes a MetadataTask outcome back to its owner. A result goes with the stored item to
 * Radio77526.onTrackInfoReady; of the errors, only codes -3 and -1 store their message in
 * owner.trackInfoError.
 */
package net.mivorio.dev260045.app406724;

final class Radio77526StreamInfoListener implements MetadataTask.ResultListener {
  final Radio77526 owner;
  final AudioItem item;

  Radio77526StreamInfoListener(Radio77526 paramRadio77526, AudioItem paramAudioItem) {
    owner = paramRadio77526;
    item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt) {
    // Error codes other than -3 and -1 are dropped, so trackInfoError keeps its earlier value.
    if ((paramInt != -3) && (paramInt != -1))
      return;
    owner.trackInfoError = paramString;
  }

  @Override
  public final void onResult(TrackInfo2 paramTrackInfo2) {
    Radio77526.onTrackInfoReady(owner, item, paramTrackInfo2);
  }
}
