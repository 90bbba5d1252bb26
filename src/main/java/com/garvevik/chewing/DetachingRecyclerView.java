/*
 * A RecyclerView that, once the base class has finished its own detach work, drops its adapter so
 * the view no longer holds it while off the window.
 */
package com.garvevik.chewing;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/*
 * Used to detach adapter from RecyclerView when it is detached from a window
 */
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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the views currently shown, rather than keeping
        // them for reuse.
        swapAdapter(null, true);
    }
}
