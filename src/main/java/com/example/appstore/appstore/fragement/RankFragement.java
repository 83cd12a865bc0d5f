/*
 * Shows a ranking of apps as a list topped by a header with three podium slots. On view creation
 * it adds the header, installs an empty adapter, then asks NetService for the "rank" list. The
 * callback fills the slots from the first three entries, removes those entries and sets a new
 * adapter over the rest, so each app appears once. Clicking a filled slot opens AppDetailActivity
 * with that entry as a serializable extra. initView must run before initData because the callback
 * writes into header views that initView looks up.
 */
package com.example.appstore.appstore.fragement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.example.appstore.appstore.R;
import com.example.appstore.appstore.activity.AppDetailActivity;
import com.example.appstore.appstore.adapter.AppListAdapter;
import com.example.appstore.appstore.model.AppInfo;
import com.example.appstore.appstore.model.InstalledAppInfo;
import com.example.appstore.appstore.service.NetService;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

/**
 * 排行Fragement
 */

public class RankFragement extends Fragment implements View.OnClickListener {

    private View view;
    private ListView lvRank;
    private AppListAdapter appListAdapter;
    private LinearLayout llNo1;
    private LinearLayout llNo2;
    private LinearLayout llNo3;

    private TextView tvNo1;
    private TextView tvNo2;
    private TextView tvNo3;

    private RoundedImageView ivNo1;
    private RoundedImageView ivNo2;
    private RoundedImageView ivNo3;

    /**
     * Header entries, each null until a fetch returns at least that many items; onClick uses the
     * null to ignore taps on an empty slot.
     */
    private AppInfo appInfoRank1;
    private AppInfo appInfoRank2;
    private AppInfo appInfoRank3;
    private Handler handler = new Handler();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; initView searches this view, so it must be
        // assigned before initView runs.
        this.view = inflater.inflate(R.layout.rank, container, false);
        initView();
        initData();
        return this.view;
    }

    /**
     * Results arrive only through the callback; nothing here waits for them, and a failure just
     * logs, leaving the empty list and header defaults in place.
     */
    private void initData() {
        // Asks for the list typed "rank" with a first argument of 0 and two empty strings.
        NetService.getAppList(0, "rank", "", "", new NetService.GetAppListCallback() {
            @Override
            public void onSuccess(ArrayList<InstalledAppInfo> installedAppInfos) {
                Log.e("排行查询App应用列表", JSON.toJSONString(installedAppInfos));
                // A slot fills only when the list reaches that rank: with two results, slot three
                // keeps its layout defaults and appInfoRank3 stays null.
                if (installedAppInfos.size() > 0) {
                    appInfoRank1 = installedAppInfos.get(0);
                    tvNo1.setText(appInfoRank1.appName);
                    // If the logo fails to load, Glide shows the bundled android drawable instead.
                    Glide.with(getContext())
                            .load(appInfoRank1.appLogo)
                            .error(R.drawable.android)
                            .into(ivNo1);
                }
                if (installedAppInfos.size() > 1) {
                    appInfoRank2 = installedAppInfos.get(1);
                    tvNo2.setText(appInfoRank2.appName);
                    Glide.with(getContext())
                            .load(appInfoRank2.appLogo)
                            .error(R.drawable.android)
                            .into(ivNo2);
                }
                if (installedAppInfos.size() > 2) {
                    appInfoRank3 = installedAppInfos.get(2);
                    tvNo3.setText(appInfoRank3.appName);
                    Glide.with(getContext())
                            .load(appInfoRank3.appLogo)
                            .error(R.drawable.android)
                            .into(ivNo3);
                }
                //前三名已显示在头部，从列表中移除
                if (installedAppInfos.size() >= 3) {
                    // subList(...).clear() removes the entries from the list itself; together the
                    // branches drop min(size, 3) items, so five results leave ranks four and five,
                    // and an empty list is untouched.
                    installedAppInfos.subList(0, 3).clear();
                } else if (installedAppInfos.size() == 2) {
                    installedAppInfos.subList(0, 2).clear();
                } else if (installedAppInfos.size() == 1) {
                    installedAppInfos.subList(0, 1).clear();
                }
                // Replaces the empty adapter from initView, so list rows start at rank four.
                appListAdapter = new AppListAdapter(getActivity(), R.layout.list_item_app_info_rank, installedAppInfos);
                lvRank.setAdapter(appListAdapter);
            }

            @Override
            public void onFailure() {
                Log.e("排行查询App应用列表", "排行查询App应用列表失败");
            }
        });
    }

    /**
     * Wires the header once per view; the header is added before any adapter is set, which older
     * ListView versions require.
     */
    private void initView() {
        this.lvRank = (ListView) this.view.findViewById(R.id.lv_rank);
        // Inflated with a null parent because ListView takes it as a header view, not as a child
        // of a container.
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.rank_header, null);
        this.llNo1 = (LinearLayout) header.findViewById(R.id.ll_no1);
        this.llNo2 = (LinearLayout) header.findViewById(R.id.ll_no2);
        this.llNo3 = (LinearLayout) header.findViewById(R.id.ll_no3);

        this.ivNo1 = (RoundedImageView) header.findViewById(R.id.iv_no1);
        this.ivNo2 = (RoundedImageView) header.findViewById(R.id.iv_no2);
        this.ivNo3 = (RoundedImageView) header.findViewById(R.id.iv_no3);

        this.tvNo1 = (TextView) header.findViewById(R.id.tv_no1);
        this.tvNo2 = (TextView) header.findViewById(R.id.tv_no2);
        this.tvNo3 = (TextView) header.findViewById(R.id.tv_no3);

        lvRank.addHeaderView(header);
        // An empty adapter goes in at once so the header is visible while the request is pending.
        ArrayList<InstalledAppInfo> installedAppInfos = new ArrayList<InstalledAppInfo>();
        appListAdapter = new AppListAdapter(getActivity(), R.layout.list_item_app_info_rank, installedAppInfos);
        lvRank.setAdapter(appListAdapter);
        llNo1.setOnClickListener(this);
        llNo2.setOnClickListener(this);
        llNo3.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The three cases differ only in which entry they send; a slot with no entry does nothing.
        switch (v.getId()) {
            case R.id.ll_no1:
                if (appInfoRank1 != null) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // The entry travels as a Serializable extra under the key "AppInfo".
                    bundle.putSerializable("AppInfo", appInfoRank1);
                    intent.putExtras(bundle);
                    intent.setClass(getContext(), AppDetailActivity.class);
                    getContext().startActivity(intent);
                }
                break;
            case R.id.ll_no2:
                if (appInfoRank2 != null) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("AppInfo", appInfoRank2);
                    intent.putExtras(bundle);
                    intent.setClass(getContext(), AppDetailActivity.class);
                    getContext().startActivity(intent);
                }
                break;
            case R.id.ll_no3:
                if (appInfoRank3 != null) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("AppInfo", appInfoRank3);
                    intent.putExtras(bundle);
                    intent.setClass(getContext(), AppDetailActivity.class);
                    getContext().startActivity(intent);
                }
                break;
        }
    }
}
