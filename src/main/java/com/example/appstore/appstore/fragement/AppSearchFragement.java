/*
 * Runs a paged app search and shows the results in an EmiyaRecyclerView. search starts over at
 * page 1, and its reply builds a new adapter and posts message 0 so MyHandler attaches it. Each
 * onLoadMore asks for the next page with this fragment as the callback; onSuccess appends the page
 * to appList and posts message 1, so MyHandler pushes the list into the adapter. Load-more results
 * therefore rely on search's first reply having already created appSearchAdapter.
 */
package com.example.appstore.appstore.fragement;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.example.appstore.appstore.R;
import com.example.appstore.appstore.adapter.AppSearchAdapter;
import com.example.appstore.appstore.model.AppInfo;
import com.example.appstore.appstore.service.AppService;
import com.example.appstore.appstore.view.EmiyaRecyclerView;

import java.util.ArrayList;

public class AppSearchFragement extends Fragment implements AppService.SearchAppCallback,EmiyaRecyclerView.OnRecyclerViewHandleListener{


    private View view;
    private Context context;
    private EmiyaRecyclerView rv;
    private MyHandler myHandler;
    private AppSearchAdapter appSearchAdapter = null;
    private String key = "";
    /**
     * Number of the next page to request. Each request reads it and then raises it, so after
     * search it holds 2 and each load-more raises it by one.
     */
    private int page = 1;
    private int pagesize = 10;
    private ArrayList<AppInfo> appList = new ArrayList<>();
    private boolean allLoaded = false;
    public AppSearchFragement() {
        // A Handler built with no Looper binds to the looper of the thread that constructs the
        // fragment, so both messages are handled there.
        myHandler=new MyHandler();
    }

    @Override
    public void onSuccess(ArrayList<AppInfo> appInfos, String imgPrefixUrl, int totalRecord, int totalPage) {
        // An empty page is taken as the end of the results: nothing is appended, allLoaded is set
        // and the no-more toast is shown.
        if (appInfos.size()>0){
            appList.addAll(appInfos);
            //通知handler更新列表
            Message message = new Message();
            message.what = 1;
            myHandler.sendMessage(message);
        }else {
            allLoaded = true;
            Toast.makeText(getContext(), R.string.has_no_more,Toast.LENGTH_SHORT).show();
        }
        rv.finishLoading();
    }

    @Override
    public void onFailure(String errorMsg, int code, int messageType) {
        // The failed page is asked for again on the next load-more.
        page--;
        rv.finishLoading();
        Toast.makeText(getContext(), R.string.load_fail,Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onLoadMore() {
        // Sends the current page and then advances it. With page at 2 after search, the first
        // load-more requests page 2 and leaves page at 3.
        AppService.searchApp(key,page++,pagesize,this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.appsearchlist, container, false);
        context = getContext();
        rv = (EmiyaRecyclerView) view.findViewById(R.id.appsearchlist);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(linearLayoutManager);
        rv.setOnRecyclerViewHandleListener(this);
        // Runs the first query with the current key. Since key survives view recreation, a new
        // view repeats the last search from page 1.
        search(key);
        return view;
    }

    public void search(String key){
        this.key = key;
        allLoaded = false;
        page = 1;
        appList = new ArrayList<>();

        AppService.searchApp(key, page++, pagesize, new AppService.SearchAppCallback() {
            @Override
            public void onSuccess(ArrayList<AppInfo> appInfos, String imgPrefixUrl, int totalRecord, int totalPage) {
                // The reply list replaces appList and is given to the new adapter.
                appList = appInfos;
                appSearchAdapter = new AppSearchAdapter(appList,getContext());
                //发消息通知handler创建adapter
                Message message = new Message();
                message.what=0;
                myHandler.sendMessage(message);
            }

            @Override
            public void onFailure(String errorMsg, int code, int messageType) {

            }

        });
    }
    class MyHandler extends Handler{

        public MyHandler() {
        }

        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d("MyHandler","handleMessage......");
            super.handleMessage(msg);
            // Message 0 attaches the adapter built by search; message 1 refreshes it with appList
            // after a load-more page was appended.
            switch (msg.what)
            {
                case 0:
                {
                    rv.setAdapter(appSearchAdapter);
                }break;
                case 1:
                {
                    appSearchAdapter.setData(appList);
                    appSearchAdapter.notifyDataSetChanged();
                }break;
            }
        }
    }
}
