/*
 * Shows a search screen with three parts: colored hot-search keyword chips fetched from
 * NetService, a list of past searches stored in SpUtils as a JSON string list, and a text box that
 * runs a query from its search button or the keyboard search key. Every entry point feeds into
 * search: the button, the keyboard action, a history tap and a chip tap. search asks NetService
 * for an app list and, when at least one app comes back, records the keyword in history and opens
 * SearchAppListActivity with the results. historyList is shared by showSearchHistory, saveHistory
 * and the history click listener, so the adapter and the tapped index refer to the same list.
 */
package com.example.appstore.appstore.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.renvenix.Activity.Activity;

import com.example.appstore.appstore.R;
import com.example.appstore.appstore.adapter.SearchHistoryAdapter;
import com.example.appstore.appstore.model.GlobalConstants;
import com.example.appstore.appstore.model.InstalledAppInfo;
import com.example.appstore.appstore.model.TopSerch;
import com.example.appstore.appstore.service.NetService;
import com.example.appstore.appstore.utils.SpUtils;
import com.example.appstore.appstore.utils.UIUtils;
import com.example.appstore.appstore.view.MyFlowLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SearchActivity2 extends Activity {
	private ScrollView svHot;
	private ListView lvSearchHistory;
	private ArrayList<String> historyList;
	
	/**
	 * key and page hold the last search; search sets page back to 1 before each query and forwards
	 * it as the "page" extra.
	 */
	private String key = "";
	private int page = 1, pagesize = 10;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search2);
		// initView must run first, since showSearchHistory sets an adapter on lvSearchHistory and
		// the hot-search callback adds to svHot, both looked up there.
		initView();
		initData();
	}
	
	private void initData() {
		// The hot list arrives through a callback; on failure nothing is added, so svHot stays
		// empty.
		NetService.getHotSearchList(new NetService.GetTopSearchListCallback() {
			@Override
			public void onSuccess(List<TopSerch> topserch) {
				showHotSearch(topserch);
			}
			
			@Override
			public void onFailure() {

			}
		});

		// History is read from preferences right away, so it appears without waiting for the
		// network request above.
		showSearchHistory();
	}
	
	/**
	 * With no stored history the list gets no adapter, and historyList stays null until saveHistory
	 * fills it.
	 */
	private void showSearchHistory() {
		String historyJson = SpUtils.getString(this, GlobalConstants.SearchHistory);
		Gson historyGson = new Gson();
		if (!TextUtils.isEmpty(historyJson)){
			// Gson parses the stored JSON string array, e.g. ["maps","chat"], into the list in
			// stored order, which saveHistory writes newest first.
			historyList = historyGson.fromJson(historyJson, new TypeToken<List<String>>(){}.getType());

			SearchHistoryAdapter adapter = new SearchHistoryAdapter(this,historyList);
			lvSearchHistory.setAdapter(adapter);
		}
	}
	
	private void initView() {
		svHot = (ScrollView) findViewById(R.id.sv_hot);
		lvSearchHistory = (ListView) findViewById(R.id.lv_search_history);
		// et_key is a local read later inside both listeners, so it is captured by the anonymous
		// classes below.
		EditText et_key = (EditText) findViewById(R.id.search_tag_input_edit);

		TextView tvSearch = (TextView) findViewById(R.id.tv_search);
		tvSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text is trimmed, so blank or whitespace-only input starts no search.
				String trim = et_key.getText().toString().trim();
				if (!TextUtils.isEmpty(trim)) {
					search(trim);
				}
			}
		});

		et_key.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// 点击键盘的搜索键
				if (actionId == EditorInfo.IME_ACTION_SEARCH){
					String trim = et_key.getText().toString().trim();
					if (!TextUtils.isEmpty(trim)){
						search(trim);
					}
				}
				// Returning false leaves the editor action to default handling after the search
				// starts.
				return false;
			}
		});

		lvSearchHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes historyList, the list the history adapter was built from.
				search(historyList.get(position));
			}
		});
	}
	
	private void showHotSearch(List<TopSerch> dataBeans) {
		// 流式布局
		MyFlowLayout flowLayout = new MyFlowLayout(this);
	
		//设置间距
		int padding_15 = UIUtils.dip2px(15);
		// 15 dp of padding around the whole flow layout, converted to pixels by UIUtils.dip2px.
		flowLayout.setPadding(padding_15,padding_15,padding_15,padding_15);
		for (int i =0; i<dataBeans.size(); i++) {
			//动态创建textView然后挂载
			TextView textView = new TextView(this);
			// keyword is final, so each chip's click listener captures its own word.
			final String keyword = dataBeans.get(i).getKeyWord();
			textView.setText(keyword);

			textView.setTextColor(Color.WHITE);
			//设置间距
			int padding_5 = UIUtils.dip2px(5);
			textView.setPadding(padding_5,padding_5,padding_5,padding_5);
			//文字居中
			textView.setGravity(Gravity.CENTER);

			//生成随机颜色
			Random random = new Random();
			// nextInt(220) yields 0..219, so each channel lies in 20..239; e.g. a draw of 0
			// becomes 20. This keeps chips off pure black and pure white behind the white text.
			int red = random.nextInt(220) + 20;
			int green = random.nextInt(220) + 20;
			int blue = random.nextInt(220) + 20;

			int randomColor = Color.rgb(red, green, blue);

			//设置背景 shape
			GradientDrawable gradientDrawable = UIUtils.getGradientDrawable(randomColor);
			//点击前状态
			StateListDrawable stateListDrawable = UIUtils.getStateListDrawable(UIUtils.getGradientDrawable(Color.GRAY), gradientDrawable);
			// The background is a state list built by UIUtils.getStateListDrawable from a gray
			// shape and the random-colored shape; setClickable below lets the view enter the
			// pressed state.
			textView.setBackgroundDrawable(stateListDrawable);
			
			textView.setClickable(true);

			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 点击热词
					search(keyword);
				}
			});

			//挂载以上参数
			flowLayout.addView(textView);


		}
		
		// A ScrollView accepts only one direct child, so the whole flow layout is added as that
		// child and this can happen once per svHot.
		svHot.addView(flowLayout);
	}



	/**
	 * 点击关键词
	 */
	//获取搜索结果
	public void search(final String key){

		this.key = key;
		page = 1;
		// The query runs asynchronously; its outcome only reaches this screen through the callback
		// below.
		NetService.getAppList(0, "condition", key, "", new NetService.GetAppListCallback(){

			@Override
			public void onSuccess(ArrayList<InstalledAppInfo> result) {
				// An empty result shows the no_app toast and leaves history untouched, so only
				// keywords that found apps are saved.
				if (result.size()>0){
					saveHistory(key);
					Intent intent = new Intent(SearchActivity2.this, SearchAppListActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("keyword",key);
					bundle.putSerializable("page",page);
					// The result list travels as a Serializable ArrayList, which needs its
					// InstalledAppInfo elements to be serializable when the bundle is written.
					bundle.putSerializable("appList",result);
					intent.putExtras(bundle);
					startActivity(intent);
				}else {
					Toast.makeText(SearchActivity2.this,R.string.no_app,Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure() {

			}
		});
	}

	/**
	 * 保存搜索历史
	 * @param saveKey
	 */
	private void saveHistory(String saveKey){
		// The stored history is re-read from preferences rather than reusing historyList, so each
		// save starts from the persisted list.
		String historyJson = SpUtils.getString(this, GlobalConstants.SearchHistory);
		Gson historyGson = new Gson();

		if (TextUtils.isEmpty(historyJson)){
			historyList = new ArrayList<>();
		}else {
			historyList = historyGson.fromJson(historyJson,new TypeToken<List<String>>(){}.getType());
		}

		// A keyword already present keeps its old position; only new keywords go to the front.
		if (!historyList.contains(saveKey)){
			historyList.add(0,saveKey);
		}

		// Each call adds at most one entry, so dropping one keeps the cap at 10. For example, ten
		// stored plus a new keyword at index 0 gives 11, and the last (oldest) entry is removed,
		// leaving 10.
		if (historyList.size() > 10){
			historyList.remove(historyList.size()-1);
		}

		String save = historyGson.toJson(historyList);
		SpUtils.putString(this,GlobalConstants.SearchHistory,save);
		// The list shows the saved history, so a tap indexes the same list it sees.
		lvSearchHistory.setAdapter(new SearchHistoryAdapter(this, historyList));
	}
	
}
