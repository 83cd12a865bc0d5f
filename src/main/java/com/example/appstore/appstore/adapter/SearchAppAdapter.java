/*
 * Backs a RecyclerView of AppInfo search results, inflating one appitem row per list element. Each
 * holder keeps the keyword TextView and records the AppInfo it was last bound to. setData replaces
 * the list that getItemCount and binding read.
 */
package com.example.appstore.appstore.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.appstore.appstore.R;
import com.example.appstore.appstore.model.AppInfo;

import java.util.ArrayList;

public class SearchAppAdapter extends RecyclerView.Adapter<SearchAppAdapter.ViewHolder> {
    private ArrayList<AppInfo> appInfos;

    public SearchAppAdapter(ArrayList<AppInfo> appInfos) {
        this.appInfos = appInfos;

    }

    /**
     * Replaces the list reference without notifying RecyclerView; the caller has to trigger a
     * refresh so positions match the new size.
     */
    public void setData(ArrayList<AppInfo> appInfos) {
        this.appInfos = appInfos;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.appitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // position comes from getItemCount on the same list, so both must see the list before
        // setData is called again.
        holder.load(appInfos.get(position));
    }

    @Override
    public int getItemCount() {
        return appInfos.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private AppInfo appInfo;
        private TextView name;
        private View view;

        ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            name = (TextView) view.findViewById(R.id.keyword);
        }

        void load(AppInfo appInfo) {
            this.appInfo = appInfo;
        }

    }
}
