package net.mivorio.dev260045.app406724;

import android.content.Context;

/** The app label that share texts fall back to. */
public final class AppColors {
    private AppColors() {
    }

    /** String resource id of the app label, 0 if none. */
    public static int getThemeId(Context c) {
        return c.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context c, int id) {
        if (id > 0) {
            return c.getString(id);
        }
        return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
    }
}
