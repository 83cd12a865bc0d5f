/*
 * Shows a plain list of category titles. On tap it starts CategoryAppListActivity with the tapped
 * Category as a Serializable extra under the key "Category".
 */
package com.example.appstore.appstore.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.example.appstore.appstore.R;
import com.example.appstore.appstore.activity.CategoryAppListActivity;
import com.example.appstore.appstore.model.Category;

import java.util.List;

public class CategoryListAdapter extends ArrayAdapter<Category> {

    private int resourceId;
    private Handler handler = new Handler();

    public CategoryListAdapter(Context context, int textViewResourceId, List<Category> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;



    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // getItem reads from the list given to the constructor. The final local lets the click
        // listener capture this row's own category.
        final Category category = getItem(position); // 取得當前項目範例
        // A new row is inflated on every call, so each returned view carries its own listener
        // bound to its own category.
        View view = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);

        TextView category_title = (TextView) view.findViewById(R.id.category_title);

        category_title.setText(category.className);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();

                Bundle bundle = new Bundle();

                // Uses the same key, "Category", as CatagoryAdapter, so both lists start
                // CategoryAppListActivity with the same extra.
                bundle.putSerializable("Category",category);


                //把bundle 传递给下一个activity
                intent.putExtras(bundle);

                intent.setClass(CategoryListAdapter.this.getContext(), CategoryAppListActivity.class);



                CategoryListAdapter.this.getContext().startActivity(intent);


            }//end_on_click
        });
        return view;
    }


}
