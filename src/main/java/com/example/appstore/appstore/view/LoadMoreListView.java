package com.example.appstore.appstore.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.appstore.appstore.R;

/**
 * A ListView that asks for the next page when it is scrolled to its last row. A footer shows a
 * spinner while the page loads; loadMoreComplete() re-arms it for the next scroll, allDataComplete()
 * shows "no more" and stops asking.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnRefreshListener {
        void onLoadingMore();
    }

    private OnRefreshListener onRefreshListener;
    private final LinearLayout footer;
    private final ProgressBar progress;
    private final TextView footerText;
    private boolean loading;
    private boolean allLoaded;
    private boolean scrolled;

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        footer = new LinearLayout(context);
        footer.setGravity(Gravity.CENTER);
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        footer.setPadding(padding, padding, padding, padding);
        progress = new ProgressBar(context);
        footerText = new TextView(context);
        footerText.setText(R.string.has_no_more);
        footer.addView(progress);
        footer.addView(footerText);
        footer.setVisibility(View.GONE);
        addFooterView(footer, null, false);
        setOnScrollListener(this);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
    }

    /** The page has arrived or failed; the next scroll to the end asks for another. */
    public void loadMoreComplete() {
        loading = false;
        footer.setVisibility(View.GONE);
    }

    /** The last page has arrived: show "no more" and stop asking. */
    public void allDataComplete() {
        loading = false;
        allLoaded = true;
        progress.setVisibility(View.GONE);
        footerText.setVisibility(View.VISIBLE);
        footer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only a scroll asks for more: the screens decide whether pages remain from the load-more
        // answers, so a first page that fits on the screen must not fetch an empty next one.
        scrolled |= scrollState != SCROLL_STATE_IDLE;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int rows = totalItemCount - getFooterViewsCount() - getHeaderViewsCount();
        if (!scrolled || loading || allLoaded || onRefreshListener == null || rows <= 0
                || firstVisibleItem + visibleItemCount < totalItemCount) {
            return;
        }
        loading = true;
        scrolled = false;
        progress.setVisibility(View.VISIBLE);
        footerText.setVisibility(View.GONE);
        footer.setVisibility(View.VISIBLE);
        onRefreshListener.onLoadingMore();
    }
}
