/*
 * RecyclerView that drops its adapter whenever it is detached from a window.
 */
package com.lanmerix.pop.rock;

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
        // Passing null with removeAndRecycleExistingViews true recycles the current child views
        // and unregisters this view from the old adapter.
        swapAdapter(null, true);
    }
}
