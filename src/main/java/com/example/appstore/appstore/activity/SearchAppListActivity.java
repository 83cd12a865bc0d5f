/*
 * Shows the apps found by a search. It reads the "keyword" and "appList" extras that
 * SearchActivity2 puts in its Intent, shows the keyword as the header title, and hands the list to
 * an AppListAdapter on a LoadMoreListView.
 */
package com.example.appstore.appstore.activity;

import android.os.Bundle;

import app.renvenix.Activity.Activity;

import com.example.appstore.appstore.R;
import com.example.appstore.appstore.adapter.AppListAdapter;
import com.example.appstore.appstore.model.InstalledAppInfo;
import com.example.appstore.appstore.view.HeadBar;
import com.example.appstore.appstore.view.LoadMoreListView;

import java.util.ArrayList;

/**
 * Display App list for searching result
 */
public class SearchAppListActivity extends Activity {
	private HeadBar headBar;
	private LoadMoreListView mloadMoreListView;
	private AppListAdapter mappListAdapter;//listview适配器
	private int currentPage = 0;//当前页面
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_list);
		
		// Both extras must be present; the casts match what SearchActivity2 stores with
		// putSerializable, a String and an ArrayList<InstalledAppInfo>.
		String keyword = (String) getIntent().getExtras().getSerializable("keyword");
		ArrayList<InstalledAppInfo> appList = (ArrayList<InstalledAppInfo>) getIntent().getExtras().getSerializable("appList");
		
		//头部button
		headBar = (HeadBar) findViewById(R.id.headbar);
		headBar.setTitle(keyword);
		
		//listview
		mloadMoreListView = (LoadMoreListView) findViewById(R.id.loadmore_listview);
		// Each row is inflated from list_item_app_info, and the adapter is built directly on the
		// received list.
		mappListAdapter = new AppListAdapter(SearchAppListActivity.this, R.layout.list_item_app_info, appList);
		mloadMoreListView.setAdapter(mappListAdapter);
		
	}
}
