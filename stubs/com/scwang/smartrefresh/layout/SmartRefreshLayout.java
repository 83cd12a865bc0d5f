// Stand-in for SmartRefreshLayout 1.1.x: a frame around one content view; pulling it down at its top (or up at its end) past a threshold calls the refresh (load-more) listener.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * A pull starts on the first move past the touch slop toward an edge that neither the content nor
 * a visible child under the finger can scroll to. The content then follows at half the finger's
 * travel, and releasing beyond 60 dp fires the listener. Unlike the real library, no header or
 * footer is drawn and load-more has no loading state.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private OnRefreshListener mRefreshListener;
    private OnLoadMoreListener mLoadMoreListener;
    private final int mTouchSlop;
    private final float mThreshold;
    private float mDownY;
    private int mPull;
    private boolean mRefreshing;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mThreshold = 60 * context.getResources().getDisplayMetrics().density;
    }

    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
        return this;
    }

    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        mRefreshing = false;
        if (getChildCount() > 0) {
            getChildAt(0).setTranslationY(0);
        }
        return this;
    }

    private static boolean canScroll(View v, int direction, float x, float y) {
        if (v.canScrollVertically(direction)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View c = group.getChildAt(i);
                float cx = x + group.getScrollX() - c.getLeft(), cy = y + group.getScrollY() - c.getTop();
                if (c.getVisibility() == VISIBLE && cx >= 0 && cy >= 0 && cx < c.getWidth() && cy < c.getHeight()
                        && canScroll(c, direction, cx, cy)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getChildCount() == 0 || mRefreshing) {
            return false;
        }
        View content = getChildAt(0);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            mPull = 0;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mPull == 0) {
            float dy = ev.getY() - mDownY;
            float x = ev.getX() - content.getLeft(), y = ev.getY() - content.getTop();
            if (dy > mTouchSlop && mRefreshListener != null && !canScroll(content, -1, x, y)) {
                mPull = 1;
            } else if (dy < -mTouchSlop && mLoadMoreListener != null && !canScroll(content, 1, x, y)) {
                mPull = -1;
            }
            if (mPull != 0) {
                mDownY = ev.getY();
            }
        }
        return mPull != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mPull == 0 || getChildCount() == 0) {
            return super.onTouchEvent(ev);
        }
        View content = getChildAt(0);
        float drag = (ev.getY() - mDownY) / 2;
        drag = mPull > 0 ? Math.max(0, drag) : Math.min(0, drag);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                content.setTranslationY(drag);
                break;
            case MotionEvent.ACTION_UP:
                boolean released = Math.abs(drag) >= mThreshold;
                content.setTranslationY(0);
                int pull = mPull;
                mPull = 0;
                if (released && pull > 0) {
                    // Until finishRefresh, the content stays offset by the threshold and no new
                    // pull starts.
                    mRefreshing = true;
                    content.setTranslationY(mThreshold);
                    mRefreshListener.onRefresh(this);
                } else if (released) {
                    mLoadMoreListener.onLoadMore(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                content.setTranslationY(0);
                mPull = 0;
                break;
        }
        return true;
    }
}
