/*
 * A RecyclerView that, after RecyclerView's own detach handling has run, sets its adapter to null
 * and removes and recycles the existing item views each time it is detached from a window.
 */
package com.tordenor.hoteltransylvania33song;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The base detach handling runs first, while the adapter is still attached.
        super.onDetachedFromWindow();

        // Drop the adapter once the view leaves the window
        swapAdapter(null, true);
    }
}
