package com.garrania.rmsfulda;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Reports horizontal drags through a HorizontalDragListener: onDragStart when a gesture turns
 * horizontal, onDragEnd when it ends.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {
    private HorizontalDragListener scrollListener;

    // Variable whether a horizontal scroll is active
    private boolean horizontalScrollActive = false;

    // Whether the finger has lifted: scroll steps after that belong to a fling, not to a drag
    private boolean fingerLifted = false;

    public MyHorizontalScrollView(Context context) {
        super(context);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        int deltaX = Math.abs(l - oldl);
        int deltaY = Math.abs(t - oldt);

        // While no direction is set, each scroll step is checked again; deltaX 12 against deltaY 3
        // counts as horizontal. Once set, the direction holds until the finger lifts, so
        // onDragStart fires at most once per gesture.
        if (!horizontalScrollActive && !fingerLifted) { // Only if no scroll is active

            // Determine scroll direction
            horizontalScrollActive = deltaX > deltaY;       // Is the horizontal distance traversed bigger than the vertical?

            if (scrollListener != null && horizontalScrollActive) {
                scrollListener.onDragStart();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        fingerLifted = ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL;
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            // onDragEnd fires only if this gesture had been horizontal.
            if (horizontalScrollActive) {
                horizontalScrollActive = false;

                if (scrollListener != null) {
                    scrollListener.onDragEnd();
                }
            }
        }

        return super.onTouchEvent(ev);
    }

    public void setOnScrollListener(HorizontalDragListener dr) {
        this.scrollListener = dr;
    }
}
