/*
 * A RecyclerView that calls its listener's onLoadMore when scrolling brings the last items into
 * view. A loading flag allows one call at a time; finishLoading, or setting a new adapter, clears
 * it so the next scroll near the end can fire again.
 */
package com.example.appstore.appstore.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class EmiyaRecyclerView extends RecyclerView {

    private OnRecyclerViewHandleListener onRecyclerViewHandleListener;
    /**
     * True from an onLoadMore call until finishLoading clears it.
     */
    private Boolean loading = false;
    /**
     * Extra items counted as already visible; at 0 the trigger needs the last item on screen.
     */
    private int preloadfactor = 0;

    public interface OnRecyclerViewHandleListener {

        public void onLoadMore();

    }

    public  EmiyaRecyclerView(Context context) {
        super(context);
    }

    public  EmiyaRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public  EmiyaRecyclerView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {

        // A new adapter clears the loading flag, so a load that never called finishLoading does
        // not block the new list.
        finishLoading();
        super.setAdapter(adapter);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);


    }

    @Override
    public LayoutManager getLayoutManager() {
        return super.getLayoutManager();
    }

    /*
    * 监听滚动，接近列表末尾时加载更多
    * */
    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);

        // Example: first visible position 10 plus 8 children plus 0 reaches 18 items, so
        // onLoadMore fires; a layout manager must be set, and no listener means no call.
        if (getChildPosition(getChildAt(0)) + getChildCount() + preloadfactor >= getLayoutManager().getItemCount() && onRecyclerViewHandleListener != null) {
            if (!loading) {
                loading = true;
                onRecyclerViewHandleListener.onLoadMore();
            }
        }
    }

    /**
     * Call after the loaded items have been added, to allow the next load.
     */
    public void finishLoading() {
        loading = false;
    }


    public void setOnRecyclerViewHandleListener(OnRecyclerViewHandleListener onRecyclerViewHandleListener) {
        this.onRecyclerViewHandleListener = onRecyclerViewHandleListener;
    }


}
