/*
 * Linear layout that paints a scrim drawable over the window insets, reading it through the
 * FrameLayout variant's styleable. Insets from fitSystemWindows are copied and trigger a redraw;
 * draw paints four edge strips after the children, with the side strips fitted between top and
 * bottom. The drawable's callback points to this view only while attached.
 */
package net.mivorio.dev260045.app406724;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows}, i.e.
 * the area above UI chrome (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrimDrawable;

    /**
     * Reused on every draw so painting the strips allocates nothing.
     */
    private Rect tempBounds;
    /**
     * Null until fitSystemWindows runs, which keeps draw from painting anything.
     */
    private Rect systemInsets;

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs, defStyle);
    }

    private void initFromAttributes(Context context, AttributeSet attrs,
            int defStyle) {
        tempBounds = new Rect();
        // Shares the ScrimInsetsFrameLayout styleable, so both layouts take the scrim from the
        // same attribute at index 0.
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        // An early return leaves the drawable null and no scrim is painted.
        if (a == null) {
            return;
        }
        scrimDrawable = a.getDrawable(0);
        a.recycle();

        // Off until insets arrive; fitSystemWindows enables drawing only when a drawable exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are painted first so the scrim covers them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (systemInsets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Offsetting by scroll keeps the strips fixed to the visible edges while content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempBounds.set(0, 0, width, systemInsets.top);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            tempBounds.set(0, height - systemInsets.bottom, width, height);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Left
            tempBounds.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
            // Example: width 600, height 1000, top 50, bottom 100, right 30 gives a right strip of
            // (570, 50, 600, 900), so no corner is painted twice.
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Right
            tempBounds.set(width - systemInsets.right, systemInsets.top,
                    width, height - systemInsets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so later changes to the passed Rect can't change what draw uses.
        systemInsets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // True consumes the insets, so the children do not receive them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The callback lets the drawable invalidate this view; it is removed on detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {
    }
}
