/*
 * Base of the app's screens. onCreate calls the subclass's layout hook and then turns on the Up
 * arrow when isParentReachable() says so. Up navigation looks for the first class in
 * getParentClassNamesArray() that the manifest declares, starts it with CLEAR_TOP and finishes
 * this screen; when no class is declared it falls back to the default behaviour. After creation
 * the theme's primary colour goes to onToolbarSwatchReady, and onDelayedAdLoad runs once, after
 * the first resume.
 */
package net.mivorio.dev260045.app406724;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: calls the subclass's setContentView() hook, enables Up when a parent
 * screen is reachable and navigates to it.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Set on the first resume, so the delayed load is posted only once per instance.
     */
    private boolean adLoadPosted;

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook runs first, so any toolbar it installs as the action bar already exists when Up
        // is enabled.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedArray a = getTheme().obtainStyledAttributes(new int[] {android.R.attr.colorPrimary});
        // -1 is the fallback when the theme defines no primary colour; the TypedArray is recycled
        // right after reading.
        int background = a.getColor(0, -1);
        a.recycle();
        onToolbarSwatchReady(background, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!adLoadPosted) {
            adLoadPosted = true;
            // Posting defers the call until the current resume has finished; a screen that is
            // finishing by then skips it.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        onDelayedAdLoad();
                    }
                }
            });
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        Intent intent = findParentIntent(this, getParentClassNamesArray());
        if (intent == null) {
            return super.onSupportNavigateUp();
        }
        // CLEAR_TOP brings an existing parent instance forward and drops the screens above it,
        // instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        return true;
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /** An intent for the first of the class names that is an activity of this app, or null. */
    private static Intent findParentIntent(Activity activity, String[] classNames) {
        if (classNames == null) {
            return null;
        }
        PackageManager pm = activity.getPackageManager();
        for (String name : classNames) {
            ComponentName component = new ComponentName(activity, name);
            try {
                // Throws NameNotFoundException when the manifest has no such activity, which moves
                // the loop on to the next name.
                pm.getActivityInfo(component, 0);
                return new Intent().setComponent(component);
            } catch (PackageManager.NameNotFoundException e) {
                // not declared: try the next one
            }
        }
        return null;
    }

    public static class ActivityHelper {
        public boolean isReachable(Activity a, String flavour) {
            return a instanceof MivorioActivity
                    && findParentIntent(a, ((MivorioActivity) a).getParentClassNamesArray()) != null;
        }
    }
}
