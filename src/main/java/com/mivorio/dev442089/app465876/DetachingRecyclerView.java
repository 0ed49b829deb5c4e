/*
 * A RecyclerView that drops its adapter once it is detached from the window, so the adapter and
 * its item views are let go along with the view.
 */
package com.mivorio.dev442089.app465876;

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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the views it already holds instead of keeping them for
        // a next adapter.
        swapAdapter(null, true);
    }

}
