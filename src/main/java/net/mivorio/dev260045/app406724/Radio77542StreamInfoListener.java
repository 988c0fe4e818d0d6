/*
 * Takes a MetadataTask outcome for one AudioItem on a Radio77542 and passes a result, with the
 * item, to showStreamInfo.
 */
package net.mivorio.dev260045.app406724;

final class Radio77542StreamInfoListener implements MetadataTask.ResultListener {
    final Radio77542 activity;
    final AudioItem item;

    Radio77542StreamInfoListener(Radio77542 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String html, int error) {
        // Only codes -3 and -1 store the page text in lastBadHtml; any other code returns with
        // nothing changed.
        if (error != -3 && error != -1) {
            return;
        }
        activity.lastBadHtml = html;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        activity.showStreamInfo(item, result);
    }
}
