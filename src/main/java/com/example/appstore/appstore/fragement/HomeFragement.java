/*
 * Builds the home screen: a link to AppListActivity, a grid of apps from NetService.getAppList,
 * and an advertisement ViewPager that turns itself every five seconds. The carousel runs as a
 * chain: a TimerTask on the Timer's thread advances autoCurrIndex and posts UPTATE_VIEWPAGER with
 * the index in arg1, and mhandler moves the pager. onCreateView loads the grid and the carousel
 * once. Pull-to-refresh repeats both loads and also sends the installed package list to
 * NetService.getAppAvailable, unless a download is in progress. Each carousel load calls
 * restartTimer first, and onDestroy cancels the timer so no task keeps posting.
 */
package com.example.appstore.appstore.fragement;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.example.appstore.appstore.R;
import com.example.appstore.appstore.activity.AppListActivity;
import com.example.appstore.appstore.adapter.AdvertisementPagerAdapter;
import com.example.appstore.appstore.adapter.AppListAdapter;
import com.example.appstore.appstore.model.Advertisement;
import com.example.appstore.appstore.model.InstalledAppInfo;
import com.example.appstore.appstore.service.NetService;
import com.example.appstore.appstore.utils.DownloadUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.vanstone.broadcastreceive.InputRemarkDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HomeFragement extends Fragment {
    public static final int UPTATE_VIEWPAGER = 1;
    private InputRemarkDialog inputRemarkDialog;
    private View view;
    private RecyclerView rv;
    private GridView mappGrid;
    private LinearLayout mallApp;
    private AppListAdapter mappListAdapter;
    private AdvertisementPagerAdapter madvertisementPagerAdapter;
    private ViewPager madvertisementPager;
    private ImageView ivDef;
    /**
     * Index of the page the carousel showed last. It starts at 0 and is kept across reloads of the
     * advertisement list.
     */
    private int autoCurrIndex ;
    /**
     * Replaced by restartTimer on every carousel load, so only the latest instance runs.
     */
    private Timer timer;


    public HomeFragement() {
    }

    /**
     * Created without a Looper, so it handles messages on the thread that constructs the fragment.
     * The TimerTask posts here because it runs on the Timer's own thread.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UPTATE_VIEWPAGER) {
                // A non-zero index scrolls with animation. Index 0 only comes from a wrap after
                // the last page, so the jump back to the first page is made without animation.
                if (msg.arg1 != 0) {
                    madvertisementPager.setCurrentItem(msg.arg1);
                } else {
                    madvertisementPager.setCurrentItem(msg.arg1, false);
                }
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e("GHL","HomeFragment onCreateView");
        view = inflater.inflate(R.layout.fragment_home, container, false);
        mallApp = view.findViewById(R.id.all_app);
        mallApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), AppListActivity.class);
                getActivity().startActivity(i);
            }
        });
        mappGrid = view.findViewById(R.id.s_home_appcenter_gridview);
        madvertisementPager = view.findViewById(R.id.advertisement_viewpager);
        ivDef = view.findViewById(R.id.iv_default);

        //刷新
        SmartRefreshLayout refreshLayout = view.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(final RefreshLayout refreshlayout) {
                // While a download is in progress, the refresh is ended at once and nothing is
                // reloaded.
                boolean isDown = DownloadUtil.get().getDownLoadState();
                Log.e("ghl","onRefresh: "+isDown);
                if(isDown){
                    refreshlayout.finishRefresh();
                    return;
                }
                Log.e("ghl","onRefresh: "+11111111);
                // Same request as the initial grid load; here a fresh adapter replaces the old
                // one.
                NetService.getAppList(0, "new", "", "", new NetService.GetAppListCallback() {
                    @Override
                    public void onSuccess(ArrayList<InstalledAppInfo> appInfos) {
                        mappListAdapter = new AppListAdapter(getActivity(), R.layout.list_item_app_info, appInfos);
                        mappGrid.setAdapter(mappListAdapter);
                        mappListAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure() {

                    }
                });

                NetService.getAdvertisementList(new NetService.GetAdvertisementListCallback() {
                    @Override
                    public void onSuccess(final List<Advertisement> listAdvertisement) {
                        madvertisementPagerAdapter = new AdvertisementPagerAdapter(getActivity(), listAdvertisement);
                        // The pager gets a new adapter on each refresh. autoCurrIndex is not
                        // reset, so the carousel continues from its last index.
                        madvertisementPager.setAdapter(madvertisementPagerAdapter);
                        // The timer of the previous load is stopped, so one timer advances
                        // autoCurrIndex.
                        restartTimer();
                        // Runs on the Timer thread, so it only changes the index and hands the
                        // page switch to mhandler.
                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                Message message = new Message();
                                message.what = UPTATE_VIEWPAGER;
                                if (autoCurrIndex == listAdvertisement.size() - 1) {
                                    //如果当前位置已经是最后的时候，autoCurrIndex从-1开始，实现首尾页切换
                                    autoCurrIndex = -1;
                                }
                                autoCurrIndex = autoCurrIndex + 1;
                                message.arg1 = autoCurrIndex;
                                mhandler.sendMessage(message);
                            }
                        };

                        // The first tick comes five seconds after the list arrives, and then one
                        // comes every five seconds.
                        timer.schedule(timerTask, 5000, 5000);
                    }

                    @Override
                    public void onFailure() {

                    }
                });

                //获取当前所有app列表
                PackageManager packageManager = getActivity().getPackageManager();
                ArrayList<InstalledAppInfo> appInfoList = new ArrayList<>();
                // Flags 0 asks for the basic record of each installed package, without extra
                // details.
                List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
                Log.e("GHL","HomeFragment  setOnRefreshListener");
                //从后端询问app的可用情况
                NetService.getAppAvailable(packageInfoList, new NetService.GetAppAvailableCallBack() {
                    @Override
                    public void onSuccess(ArrayList<InstalledAppInfo> appAvailabelList) {
                    }

                    @Override
                    public void onFailure() {
                        //失败回调暂不实现
                    }
                });
                // The indicator closes right after the requests are issued, before any of their
                // callbacks arrive.
                refreshlayout.finishRefresh();//传入false表示刷新失败
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(final RefreshLayout refreshlayout) {
                //加载更多功能暂未实现
            }
        });

        //适配数据
        NetService.getAppList(0, "new", "", "", new NetService.GetAppListCallback() {
            @Override
            public void onSuccess(ArrayList<InstalledAppInfo> appInfos) {
                Log.e("首页查询App应用列表","首页查询App应用列表成功");
                mappListAdapter = new AppListAdapter(getActivity(), R.layout.list_item_app_info, appInfos);
                mappGrid.setAdapter(mappListAdapter);
            }

            @Override
            public void onFailure() {
                Log.e("首页查询App应用列表","首页查询App应用列表失败");
            }
        });

        //首页轮播功能实现
        NetService.getAdvertisementList(new NetService.GetAdvertisementListCallback() {
            @Override
            public void onSuccess(final List<Advertisement> listAdvertisement) {
                madvertisementPagerAdapter = new AdvertisementPagerAdapter(getActivity(), listAdvertisement);
                madvertisementPager.setAdapter(madvertisementPagerAdapter);
                restartTimer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        message.what = UPTATE_VIEWPAGER;
                        // Worked example with three ads: ticks give 1, then 2. At 2 the index is
                        // reset to -1 and raised to 0, so the pager wraps to the first page.
                        if (autoCurrIndex == listAdvertisement.size() - 1) {
                            //如果当前位置已经是最后的时候，autoCurrIndex从-1开始，实现首尾页切换
                            autoCurrIndex = -1;
                        }
                        autoCurrIndex = autoCurrIndex + 1;
                        message.arg1 = autoCurrIndex;
                        mhandler.sendMessage(message);
                    }
                };

                timer.schedule(timerTask, 5000, 5000);
            }
            @Override
            public void onFailure() {
            }
        });
        // The view is returned before any request completes; the grid and the pager fill in when
        // their callbacks arrive.
        return view;
    }
    @Override
    public void onStart() {
        super.onStart();
        Log.e("GHL","HomeFragment  onStart111  getCancel: " + DownloadUtil.get().getCancel());
    }
    @Override
    public void onStop() {
        super.onStop();
        Log.e("GHL","HomeFragment  onStop11111");
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("GHL","HomeFragment  onCreate");
    }

    /**
     * Cancels any previous timer, which stops its task, and creates a fresh one. A cancelled Timer
     * throws if it is scheduled again, so the new instance is needed for the next schedule call.
     */
    private void restartTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the carousel task so it no longer posts to mhandler after the fragment is gone.
        if (timer != null) {
            timer.cancel();
        }
        // The dialog is dismissed only if one was set.
        if (inputRemarkDialog != null) {
            inputRemarkDialog.dismiss();
        }
    }

}
