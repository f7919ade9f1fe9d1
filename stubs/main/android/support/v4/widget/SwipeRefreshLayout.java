/*
 * Stand-in for the support library's SwipeRefreshLayout and its OnRefreshListener, with the methods
 * the app's code calls. Not the real library: see README.md, "stubs/". It holds one child; a pull
 * down while it is enabled and its child is at its top sets refreshing and calls the listener.
 * While refreshing it draws a bar at its top in the first scheme colour.
 */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SwipeRefreshLayout extends ViewGroup
{
    /** Called when a pull down asks for a refresh. */
    public interface OnRefreshListener
    {
        void onRefresh();
    }

    private static final float PULL_DISTANCE_DP = 64;
    private static final float BAR_HEIGHT_DP = 4;

    private final Paint barPaint = new Paint();
    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY;

    public SwipeRefreshLayout(Context context)
    {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setWillNotDraw(false);
        barPaint.setColor(0xFF000000);
    }

    public void setOnRefreshListener(OnRefreshListener listener)
    {
        this.listener = listener;
    }

    public void setColorSchemeResources(int... colorResIds)
    {
        barPaint.setColor(getResources().getColor(colorResIds[0]));
        invalidate();
    }

    public void setRefreshing(boolean refreshing)
    {
        this.refreshing = refreshing;
        invalidate();
    }

    /** Whether a refresh is shown. */
    public boolean isRefreshing()
    {
        return refreshing;
    }

    private boolean handlePull(MotionEvent ev)
    {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            downY = ev.getY();
        }
        else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isEnabled() && !refreshing
                && ev.getY() - downY > PULL_DISTANCE_DP * getResources().getDisplayMetrics().density
                && (getChildCount() == 0 || !getChildAt(0).canScrollVertically(-1)))
        {
            setRefreshing(true);
            if (listener != null)
            {
                listener.onRefresh();
            }
            return true;
        }
        return false;
    }

    /** Ignored: the app's children (ListView, ScrollView) have no nested scrolling and would take the pull. */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept)
    {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        return handlePull(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        handlePull(ev);
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getChildCount() > 0)
        {
            getChildAt(0).measure(
                    MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        if (getChildCount() > 0)
        {
            View child = getChildAt(0);
            child.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        if (refreshing)
        {
            canvas.drawRect(0, 0, getWidth(), BAR_HEIGHT_DP * getResources().getDisplayMetrics().density, barPaint);
        }
    }
}
