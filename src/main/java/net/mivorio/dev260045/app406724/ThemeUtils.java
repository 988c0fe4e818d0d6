package net.mivorio.dev260045.app406724;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Theme look-ups of the radio screens' control bar. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that theme attribute attr holds, 0 if none. */
    public static int resolveAttribute(Context c, int attr) {
        TypedValue value = new TypedValue();
        if (!c.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    public static Context getThemedContext(Context c, int themeRes) {
        return new ContextThemeWrapper(c, themeRes);
    }

    /** android:textColorPrimary of the themed context. */
    public static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** android:textColorSecondary of the themed context, or color when it does not resolve. */
    public static int getTintColor(Context themed, int color) {
        return resolveColor(themed, android.R.attr.textColorSecondary, color);
    }

    private static int resolveColor(Context themed, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!themed.getTheme().resolveAttribute(attr, value, true)) {
            return fallback;
        }
        if (value.resourceId != 0) {
            return themed.getResources().getColorStateList(value.resourceId, themed.getTheme()).getDefaultColor();
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return fallback;
    }
}
