package com.samsung.android.app.scharm.view.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView for use inside a scrolling page. When expanded it measures itself tall enough to show
 * every cell, so the page scrolls instead of the grid.
 */
public class CustomGridView extends GridView {

    /**
     * Off by default, so the grid scrolls inside its own bounds until setExpanded(true) is called.
     */
    private boolean mExpanded = false;

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
        // Without a new layout pass the changed mode would wait until some other layout.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mExpanded) {
            // The largest size a MeasureSpec can carry, so the grid lays out all its rows.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
        } else {
            // When not expanded, the parent's height is used and the grid scrolls itself.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
