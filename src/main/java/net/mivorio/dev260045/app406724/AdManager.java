package net.mivorio.dev260045.app406724;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad network: no ad SDK is part of this build. It loads no ads; the ad container
 * is hidden and refresh does nothing.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Activity a, LinearLayout container) {
        container.setVisibility(View.GONE);
    }

    public static void refresh() {
    }
}
