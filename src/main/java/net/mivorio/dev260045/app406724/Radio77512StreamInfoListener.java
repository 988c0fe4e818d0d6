/*
 * Handles the outcome of a metadata fetch for one AudioItem. A result goes with that item to
 * Radio77512.onTrackInfoReady, and an error may only store the response in lastBadHtml.
 */
package net.mivorio.dev260045.app406724;

final class Radio77512StreamInfoListener implements MetadataTask.ResultListener {
    final Radio77512 activity;
    final AudioItem audioItem;

    Radio77512StreamInfoListener(Radio77512 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackDetails) {
        Radio77512.onTrackInfoReady(this.activity, this.audioItem, trackDetails);
    }

    /**
     * Statuses -3 and -1 keep the raw response in lastBadHtml. Any other status leaves lastBadHtml
     * unchanged.
     */
    @Override
    public final void onError(String result, int status) {
        // Case -3 falls through into -1, which falls through into an empty default, so both codes
        // store the string once.
        switch (status) {
            case -3:
            case -1:
                this.activity.lastBadHtml = result;
            default:
        }
    }
}
