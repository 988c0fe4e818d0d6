/*
 * Listener for a MetadataTask run for Radio77514. A result goes to the activity's static
 * onTrackInfoReady together with the stored item, while errors can only touch lastBadHtml.
 */
package net.mivorio.dev260045.app406724;

    final class Radio77514StreamInfoListener implements MetadataTask.ResultListener
    {
        final Radio77514 activity;
        final AudioItem item;
        
        Radio77514StreamInfoListener(final Radio77514 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
        
        // Keeps the response text for error codes -3 and -1.
        @Override
        public final void onError(final String s, final int n) {
            switch (n) {
                // Case -3 has an empty block and no break, so it falls through into case -1 and
                // both codes reach the same assignment.
                case -3: {}
                case -1: {
                    activity.lastBadHtml = s;
                    break;
                }
            }
        }
        
        @Override
        public final void onResult(final TrackInfo2 trackInfo2) {
            Radio77514.onTrackInfoReady(activity, item, trackInfo2);
        }
    }
