/*
 * Shows categories as RecyclerView tiles and opens CategoryAppListActivity for the tapped
 * category. The name's text color cycles through five colors by position. The click listener is
 * set once per holder in the constructor and reads the holder's category field. load updates that
 * field on every bind, so a tap always sends the category most recently bound to that holder.
 */
package com.example.appstore.appstore.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.appstore.appstore.R;
import com.example.appstore.appstore.activity.CategoryAppListActivity;
import com.example.appstore.appstore.model.Category;

import java.util.ArrayList;
import java.util.List;

public class CatagoryAdapter extends RecyclerView.Adapter<CatagoryAdapter.ViewHolder>{
    private List<Category> categories;

    public CatagoryAdapter(List<Category> categories) {
        this.categories = categories;
    }

    //数据更新(视情况而定)
    public void setData(ArrayList<Category> categories){
        // Replaces the list without notifying the RecyclerView, so the caller has to trigger the
        // refresh.
        this.categories =categories;
    }


    @Override
    public CatagoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.catagoryitem,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position is passed on so that load can pick the text color from it.
        holder.load(categories.get(position), position);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        private ImageView icon;
        private TextView name;
        private View view;
        /**
         * Written by load and read by the click listener at tap time, not when the listener was
         * created.
         */
        private Category category;
        private LinearLayout linearLayout;
        ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            icon = (ImageView)itemView.findViewById(R.id.cataicon);
            name = (TextView)itemView.findViewById(R.id.cataname);
            linearLayout = (LinearLayout)itemView.findViewById(R.id.catogoryitem);
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(itemView.getContext(), CategoryAppListActivity.class);
                    Bundle bundle = new Bundle();
                    // The category is put in as a Serializable under the key "Category", the same
                    // key CategoryListAdapter uses.
                    bundle.putSerializable("Category",category);
                    intent.putExtras(bundle);
                    itemView.getContext().startActivity(intent);
                }
            });
        }

        void load(Category category,int position){

            this.category=category;
            name.setText(category.className);
            // position % 5 picks one of five colors. Positions 0 and 5 share a color, 1 and 6
            // share the next, and so on. Every value from 0 to 4 has a branch, so each row's color
            // is always set.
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
