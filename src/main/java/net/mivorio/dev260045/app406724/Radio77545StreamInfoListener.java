/*
 * Takes a MetadataTask outcome for one AudioItem on a Radio77545; a result goes with the item to
 * showStreamInfo.
 */
package net.mivorio.dev260045.app406724;

final class Radio77545StreamInfoListener implements MetadataTask.ResultListener {
    final Radio77545 owner;
    final AudioItem item;

    Radio77545StreamInfoListener(Radio77545 radio77545, AudioItem audioitem) {
        owner = radio77545;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the text, in lastPageHtml; other codes change nothing.
        if (i == -3 || i == -1) {
            owner.lastPageHtml = s;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo) {
        owner.showStreamInfo(item, trackinfo);
    }
}
