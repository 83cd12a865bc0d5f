/*
 * Lists the apps of one category, passed in as a serialized Category extra, paging through
 * NetService in "class" mode with the category's classCode. loadData fetches page 0 and creates
 * the adapter. Each scroll end then fetches the page in currentPage, appends it and decides
 * whether paging is finished. Empty or failed pages show a blank image and a no_category_app
 * toast.
 */
package com.example.appstore.appstore.activity;

import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import app.renvenix.Activity.Activity;

import com.example.appstore.appstore.R;
import com.example.appstore.appstore.adapter.AppListAdapter;
import com.example.appstore.appstore.model.Category;
import com.example.appstore.appstore.model.InstalledAppInfo;
import com.example.appstore.appstore.service.NetService;
import com.example.appstore.appstore.view.HeadBar;
import com.example.appstore.appstore.view.LoadMoreListView;

import java.util.ArrayList;

public class CategoryAppListActivity extends Activity {

    /**
     * Next page to request; it is post-incremented on each send, so it is 1 once loadData has sent
     * its request.
     */
    private int currentPage = 0;
    private ImageView ivBlank;
    private AppListAdapter mappListAdapter;
    private LoadMoreListView mloadMoreListView;
    private Category category;
    private HeadBar headBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);

        // Requires the launching intent to carry a Category under the key "Category"; its
        // className becomes the header title.
        category = (Category)getIntent().getExtras().getSerializable("Category");
        headBar = (HeadBar)findViewById(R.id.headbar);
        headBar.setTitle(category.className);
        ivBlank = (ImageView) this.findViewById(R.id.iv_blank);
        mloadMoreListView = (LoadMoreListView) this.findViewById(R.id.loadmore_listview);
        mloadMoreListView.setOnRefreshListener(new LoadMoreListView.OnRefreshListener() {
            @Override
            public void onLoadingMore() {
                Log.d("load_more", "scroll end");
                // classCode narrows the query to this category, while the third argument stays
                // empty.
                NetService.getAppList(currentPage++, "class", "",category.classCode, new NetService.GetAppListCallback() {
                    @Override
                    public void onSuccess(ArrayList<InstalledAppInfo> appInfoList) {
                        // 从网络获取数据，显示在界面上
                        if (appInfoList == null || appInfoList.size() == 0) {
                            // A null or empty page after the first one also ends paging through
                            // allDataComplete, so the list stops asking for more.
                            ivBlank.setImageResource(R.drawable.blank);
                            Toast.makeText(CategoryAppListActivity.this,R.string.no_category_app,Toast.LENGTH_SHORT).show();
                            mloadMoreListView.allDataComplete();
                        }else{
                            mappListAdapter.appendList(appInfoList);
                            // 判断一下是否加载完了全部数据
                            if (appInfoList.size() == 10) {
                                // Exactly 10 items keeps paging open; a short page, for example 4
                                // items, marks all data as loaded.
                                mloadMoreListView.loadMoreComplete();
                            } else {
                                mloadMoreListView.allDataComplete();
                            }
                        }
                    }

                    @Override
                    public void onFailure() {
                        // 网络获取数据失败: the page is asked for again on the next scroll
                        currentPage--;
                        // loadMoreComplete leaves paging open so the same page can be retried,
                        // while the blank image and toast report the failure.
                        mloadMoreListView.loadMoreComplete();
                        ivBlank.setImageResource(R.drawable.blank);
                        Toast.makeText(CategoryAppListActivity.this,R.string.no_category_app,Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        loadData();
    }

    private void loadData() {
        super.onStart();
        // Page 0 is requested here; on failure nothing is shown and currentPage stays at 1.
        NetService.getAppList(currentPage++, "class", "",category.classCode, new NetService.GetAppListCallback() {
            @Override
            public void onSuccess(final ArrayList<InstalledAppInfo> appInfoList) {
                // An empty first page shows the blank image and toast and sets no adapter.
                if (appInfoList.size() == 0) {
                    ivBlank.setImageResource(R.drawable.blank);
                    Toast.makeText(CategoryAppListActivity.this,R.string.no_category_app,Toast.LENGTH_SHORT).show();
                } else {
                    mappListAdapter = new AppListAdapter(CategoryAppListActivity.this, R.layout.list_item_app_info, appInfoList);
                    mloadMoreListView.setAdapter(mappListAdapter);
                }
            }

            @Override
            public void onFailure() {
                // 网络获取数据失败
            }
        });
    }
}
