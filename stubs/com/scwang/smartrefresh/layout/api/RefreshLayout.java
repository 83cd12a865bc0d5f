// Stand-in for SmartRefreshLayout 1.1.x (RefreshLayout): the handle the refresh listeners get.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
    RefreshLayout finishRefresh();
}
