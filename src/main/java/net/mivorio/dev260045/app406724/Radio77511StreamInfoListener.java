/*
 * Receives the outcome of a metadata fetch for one AudioItem. A result is forwarded with that item
 * to Radio77511.onTrackInfoReady, while an error can only record the returned string in the
 * activity's lastBadHtml.
 */
package net.mivorio.dev260045.app406724;

final class Radio77511StreamInfoListener
  implements MetadataTask.ResultListener
{
  final Radio77511 activity;
  final AudioItem item;

  Radio77511StreamInfoListener(Radio77511 paramRadio77511, AudioItem paramAudioItem)
  {
    this.activity = paramRadio77511;
    this.item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the string in lastBadHtml; all other codes are ignored.
    if (paramInt != -3 && paramInt != -1)
    {
      return;
    }
    this.activity.lastBadHtml = paramString;
  }

  @Override
  public final void onResult(TrackInfo2 paramTrackInfo2)
  {
    Radio77511.onTrackInfoReady(this.activity, this.item, paramTrackInfo2);
  }
}
