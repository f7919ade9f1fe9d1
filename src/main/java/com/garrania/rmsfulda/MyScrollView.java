/*
 * Reports through a BooleanResultListener, on every scroll change, whether the view is at its very
 * top.
 */
package com.garrania.rmsfulda;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {
    private BooleanResultListener scrollListener;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            // t is the new vertical offset: scrolling from 40 back to 0 reports true, and any step
            // below the top reports false.
            scrollListener.onResult(t == 0);
        }
    }

    public void setOnScrollListener(BooleanResultListener dr) {
        this.scrollListener = dr;
    }
}
