/*
 * Shows a fixed list of three hot search keywords. When one is tapped, it runs that search in the
 * SearchFragement given through setControl.
 */
package com.example.appstore.appstore.fragement;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.appstore.appstore.R;
import com.example.appstore.appstore.adapter.KeyWordAdapter;

import java.util.ArrayList;

public class HotKeyWordFragement extends Fragment implements KeyWordAdapter.OnKeywordClickListener{
    private View view;
    private Context context;
    private RecyclerView rv;
    private KeyWordAdapter keyWordAdapter = null;
    private SearchFragement searchFragement;
    public HotKeyWordFragement() {

    }
    /**
     * Must be called before any keyword is tapped, since onKeywordClick reads searchFragement
     * without a null check.
     */
    public void setControl(SearchFragement control){
        this.searchFragement = control;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.hotkey, container, false);
        context = getContext();
        rv = (RecyclerView) view.findViewById(R.id.keywordlist);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(linearLayoutManager);
        // The keywords are fixed in code, and no request is made for them.
        ArrayList<String> keywords = new ArrayList<>();
        keywords.add("国美");
        keywords.add("信用卡");
        keywords.add("银行");
        keyWordAdapter = new KeyWordAdapter(keywords);
        // The fragment receives the adapter's taps through onKeywordClick.
        keyWordAdapter.setOnKeywordClickListener(this);
        rv.setAdapter(keyWordAdapter);
        return view;
    }

    @Override
    public void onKeywordClick(String keyword) {
        // The keyword is written into the search bar first, so the bar shows the text the search
        // runs with. Focus is then cleared if the bar holds it.
        searchFragement.floatingSearchView.setSearchText(keyword);
        searchFragement.search(keyword);
        if (searchFragement.floatingSearchView.isSearchBarFocused()) {
            searchFragement.floatingSearchView.clearSearchFocus();
        }
    }
}
