/*
 * Holds a floating search bar and swaps a child area between a hot-keyword screen and a results
 * screen. A non-blank query is handed to the results fragment, which is then shown; a blank query,
 * or clearing focus with an empty bar, returns to hot keywords. The field fragment records the
 * last committed child so a repeated swap is skipped. On creation it also requests storage write
 * permission, creates both children and registers itself on the host activity; the child area
 * stays empty until init() or a search swaps one in.
 */
package com.example.appstore.appstore.fragement;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.renvenix.Permissions.Permissions;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.example.appstore.appstore.R;
import com.example.appstore.appstore.activity.KillerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索Fragement
 */

public class SearchFragement extends Fragment {
    private View view;
    /**
     * Compared by identity with the two children and updated only in replaceFragement.
     */
    private Fragment fragment;//当前显示的Fragement
    public HotKeyWordFragement hotKeyWordFragement;//热门关键字成员变量
    private AppSearchFragement appSearchFragement;//搜索结果Fragement成员变量

    public FloatingSearchView floatingSearchView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.search, container, false);
        //申请权限
        List<String> pers = new ArrayList<>();
        pers.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Permissions.request(getActivity(), pers, 123);

        this.floatingSearchView = (FloatingSearchView) this.view.findViewById(R.id.floating_search_view);

        //给搜索控件安装事件监听
        floatingSearchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
            }

            @Override
            public void onSearchAction(String currentQuery) {
                Log.d("emiya", currentQuery);
                // A null or blank query shows hot keywords, swapping only when they are not
                // already shown.
                if (currentQuery == null || currentQuery.trim().equals("")) {
                    if (fragment != hotKeyWordFragement) {
                        replaceFragement(hotKeyWordFragement);
                    }
                } else {
                    // The query is handed over on every search, even when results are already
                    // shown; only the swap is skipped.
                    appSearchFragement.search(currentQuery);
                    if (fragment != appSearchFragement) {
                        replaceFragement(appSearchFragement);
                    }
                }
            }
        });

        floatingSearchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            @Override
            public void onFocusCleared() {
                String oldQuery = floatingSearchView.getQuery();
                // Because && binds tighter than ||, a null query always swaps to hot keywords,
                // while a blank one swaps only when they are not already shown.
                if (oldQuery == null ||
                        oldQuery.trim().equals("") && fragment != hotKeyWordFragement) {
                    replaceFragement(hotKeyWordFragement);
                }
            }

            @Override
            public void onFocus() {

            }
        });

        //成员变量初始化
        this.hotKeyWordFragement = new HotKeyWordFragement();//热门关键字成员变量
        this.hotKeyWordFragement.setControl(this);
        // The line after this casts the host to KillerActivity, so any other host activity throws
        // ClassCastException here.
        this.appSearchFragement = new AppSearchFragement();//搜索结果Fragement成员变量
        ((KillerActivity) getActivity()).searchFragement = this;
        return this.view;
    }

    public void init() {
        replaceFragement(this.hotKeyWordFragement);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Same steps as a non-blank onSearchAction, without checking the query for blank.
     */
    public void search(String query) {
        this.appSearchFragement.search(query);
        if (fragment != appSearchFragement) {
            replaceFragement(appSearchFragement);
        }
    }

    /**
     * commit() only schedules the transaction, so fragment already names the target before the
     * swap actually runs.
     */
    private void replaceFragement(Fragment targetFragement) {
        FragmentManager fmr = getActivity().getSupportFragmentManager();  //获取FragmentManager对象
        FragmentTransaction transaction = fmr.beginTransaction();  //开始事务
        transaction.replace(R.id.abc, targetFragement); //替换
        transaction.commit();
        fragment = targetFragement;//更新
    }
}
