package com.example.appstore.appstore.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The past search keywords, newest first, one text row each; the screen handles the taps.
 */
public class SearchHistoryAdapter extends ArrayAdapter<String> {
    public SearchHistoryAdapter(Context context, ArrayList<String> history) {
        super(context, android.R.layout.simple_list_item_1, history);
    }
}
