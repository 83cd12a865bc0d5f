/*
 * Loads the app category list from NetService and, once it arrives, fills a vertical RecyclerView
 * with it through CatagoryAdapter. The RecyclerView is looked up and configured inside init rather
 * than in onCreateView, so it stays unset until the request succeeds. On failure the screen keeps
 * the inflated layout with no list.
 */
package com.example.appstore.appstore.fragement;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.example.appstore.appstore.R;
import com.example.appstore.appstore.adapter.CatagoryAdapter;
import com.example.appstore.appstore.model.Category;
import com.example.appstore.appstore.service.NetService;

import java.util.List;

public class CatagoryFragement extends Fragment {
    private View view;
    private RecyclerView rv;
    private CatagoryAdapter mcategoryAdapter;
    public CatagoryFragement() {

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.catagory, container, false);

        NetService.getAppCategoryList(new NetService.GetAppCategoryListCallback() {
            @Override
            public void onSuccess(List<Category> categoryList) {
                Log.e("类别查询分类列表", JSON.toJSONString(categoryList));
                init(categoryList);
            }

            @Override
            public void onFailure() {

            }
        });


        return view;
    }
    /**
     * Must run after onCreateView has assigned view, since it looks the list up inside that
     * layout; each call builds a new adapter from the given list.
     */
    public void init(List<Category> categoryList){
        //分类：类别按钮列表
        rv = (RecyclerView) view.findViewById(R.id.catalist);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(view.getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(linearLayoutManager);
        mcategoryAdapter = new CatagoryAdapter(categoryList);
        rv.setAdapter(mcategoryAdapter);
    }

}
