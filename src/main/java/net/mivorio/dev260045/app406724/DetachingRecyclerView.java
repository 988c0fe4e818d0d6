/*
 * RecyclerView that drops its adapter when it is removed from the window, so the adapter and its
 * views are released along with the view.
 */
package net.mivorio.dev260045.app406724;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the item views currently shown.
        swapAdapter(null, true); // clear the adapter when detached
    }
}
