/*
 * Lists hot search keywords in a RecyclerView, colors each one by position in a five-color cycle,
 * and reports taps to an optional OnKeywordClickListener. The caller registers that listener with
 * setOnKeywordClickListener. Until one is registered, taps do nothing.
 */
package com.example.appstore.appstore.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.appstore.appstore.R;

import java.util.ArrayList;

public class KeyWordAdapter extends RecyclerView.Adapter<KeyWordAdapter.ViewHolder>{
    private ArrayList<String> keywords;
    /**
     * Called with the keyword text bound to the tapped row.
     */
    public interface OnKeywordClickListener{
        public void onKeywordClick(String keyword);
    }
    private OnKeywordClickListener onKeywordClickListener = null;

    public void setOnKeywordClickListener(OnKeywordClickListener onKeywordClickListener) {
        this.onKeywordClickListener = onKeywordClickListener;
    }

    public KeyWordAdapter(ArrayList<String> keywords) {
        this.keywords = keywords;
    }

    //数据更新(视情况而定)
    public void setData(ArrayList<String> keywords){
        // Replaces the list without notifying the RecyclerView, so the caller must trigger the
        // refresh.
        this.keywords =keywords;
    }


    @Override
    public KeyWordAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.hotkeyitem,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.load(keywords.get(position), position);
    }

    @Override
    public int getItemCount() {
        return keywords.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        private TextView name;
        private View view;
        /**
         * Updated on each bind and read by the click listener at tap time.
         */
        private String keyword;

        ViewHolder(View view) {
            super(view);
            this.view=view;
            name = (TextView)view.findViewById(R.id.keyword);
            // Set once per holder. It reads keyword when tapped, so it reports the keyword from the
            // latest bind.
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener field is read when the tap happens, so a listener registered
                    // after the rows were built still gets called.
                    if(onKeywordClickListener!=null){
                        onKeywordClickListener.onKeywordClick(keyword);
                    }
                }
            });
        }

        void load(String keyword, int position) {
            this.keyword = keyword;
            name.setText(keyword);
            // position % 5 picks the color. Positions 0 and 5 share one, 1 and 6 the next, and so
            // on, and every remainder from 0 to 4 has a branch.
            int temp = position%5;
            if(temp==0) {
                name.setTextColor(Color.parseColor("#E96847"));
            } else if(temp==1){
                name.setTextColor(Color.parseColor("#7BB949"));
            } else if(temp==2){
                name.setTextColor(Color.parseColor("#5B95F1"));
            } else if(temp==3){
                name.setTextColor(Color.parseColor("#30B991"));
            } else if(temp==4){
                name.setTextColor(Color.parseColor("#9371D6"));
            }
        }
    }
}
