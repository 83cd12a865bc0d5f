/*
 * Inflates a title bar holding a title TextView and a search icon. When built from XML it sets the
 * title from the title attribute and makes the icon open SearchActivity2; setTitle can change the
 * title later.
 */
package com.example.appstore.appstore.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.appstore.appstore.R;
import com.example.appstore.appstore.activity.SearchActivity2;

public class SearchBar extends LinearLayout{
    private TextView mtitle;
    private final ImageView ivSearch;

    public SearchBar(Context context, AttributeSet attrs){
        super(context,attrs);
        LayoutInflater.from(context).inflate(R.layout.titlebar_search, this);
        ivSearch = (ImageView) findViewById(R.id.iv_search);
        mtitle=(TextView) findViewById(R.id.title);
       // The click listener is attached only here, so a SearchBar built without attributes has an
       // icon that does nothing when tapped.
       if (attrs != null) {
           // Uses the HeadBar styleable, reading the title as HeadBar does.
           TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.HeadBar);
           String title = typedArray.getString(R.styleable.HeadBar_title);
           mtitle.setText(title);
           ivSearch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, SearchActivity2.class);
                    context.startActivity(intent);
                }
            });
       }

    }
    /**
     * Replaces the title set from the XML attribute.
     */
    public void setTitle(String title){
        mtitle.setText(title);
    }
}
