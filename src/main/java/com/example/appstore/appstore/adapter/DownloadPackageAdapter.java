/*
 * Shows in-progress downloads as rows with name, size in MB and a rounded progress bar. It keeps
 * its own list, mdata, and getCount and getView both read from it. updateData can therefore swap
 * in a new list and redraw without touching the list ArrayAdapter holds.
 */
package com.example.appstore.appstore.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.example.appstore.appstore.R;
import com.example.appstore.appstore.model.PackageInfo;
import com.xiaochencode.percentprogressbar.RoundedProgressBar;

import java.text.DecimalFormat;
import java.util.List;

//downloading list
public class DownloadPackageAdapter extends ArrayAdapter<PackageInfo> {
    private int resourceId;
    private List<PackageInfo> mdata;

    public void updateData(List<PackageInfo> data) {
        // Only mdata is replaced, and getCount and getView read only mdata, so the superclass's
        // list is left as it was.
        mdata = data;
        notifyDataSetChanged();
    }

    //resource is layout ID of item
    public DownloadPackageAdapter(Context context, int resource, List<PackageInfo> data) {
        super(context, resource, data);
        resourceId = resource;
        mdata = data;
    }

    @Override
    public int getCount() {
        // Overridden so the row count follows mdata rather than ArrayAdapter's list.
        return mdata.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PackageInfo info = mdata.get(position);
        View view = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
        TextView name = (TextView) view.findViewById(R.id.app_title);
        name.setText(info.getName());

        TextView size = (TextView) view.findViewById(R.id.app_size);
        DecimalFormat df = new DecimalFormat("0.00");

        // The size is turned into a string, parsed as a double, then divided by 1024 twice. For
        // example, 3,145,728 bytes prints as "3.00MB", because the "0.00" pattern always keeps two
        // decimals.
        size.setText(df.format(Double.valueOf(info.getSize().toString()) / 1024 / 1024) + "MB"); //byte to MB

        RoundedProgressBar confirmProgress = (RoundedProgressBar) view.findViewById(R.id.progress_bar);
        // Casting to int drops any fraction, so 42.9 shows as 42.
        confirmProgress.setProgress((int) info.getDownloadedPercent());
        return view;
    }
}
