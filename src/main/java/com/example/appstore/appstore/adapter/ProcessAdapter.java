/*
 * Shows running packages in a RecyclerView, with one row per PackageRunningInfo showing its app
 * name, its memory in megabytes, its icon and a check box. Ticking a box writes the new state into
 * the bound item and then tells the optional onItemClickListener. Because the state lives in the
 * items, the selection survives row recycling. setData only swaps the list reference, so the
 * caller must notify the adapter afterwards.
 */
package com.example.appstore.appstore.adapter;

import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.renvenix.Activity.Activity;
import app.renvenix.SystemHelper.PackageRunningInfo;

import cn.refactor.library.SmoothCheckBox;

import com.example.appstore.appstore.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ProcessAdapter extends RecyclerView.Adapter<ProcessAdapter.ViewHolder> {

    private ArrayList<PackageRunningInfo> pis;

    private Handler handler;

    private Activity activity;

    /**
     * Each check change reads this field, so a listener set after rows exist still gets their
     * events; while it is null, the selection is only stored in the items.
     */
    private onItemClickListener listener = null;

    public void setOnItemClickListener(onItemClickListener listener) {
        this.listener = listener;
    }

    public ProcessAdapter(ArrayList<PackageRunningInfo> pis, Handler handler, Activity activity) {
        this.pis = pis;
        this.handler = handler;
        this.activity = activity;
    }

    public interface onItemClickListener {
        public void onItemSelectionChange(SmoothCheckBox checkBox, boolean isChecked);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.processitem, parent, false);
        ViewHolder holder = new ViewHolder(view);
        Log.d("emiya", "holder created");
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.load(pis.get(position));
    }

    @Override
    public int getItemCount() {
        return pis.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private PackageRunningInfo pi;
        private TextView name;
        private TextView size;
        private ImageView icon;
        private View view;
        private SmoothCheckBox checkbox;

        public ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            name = (TextView) itemView.findViewById(R.id.processname);
            size = (TextView) view.findViewById(R.id.size);
            icon = (ImageView) view.findViewById(R.id.icon);
            checkbox = (SmoothCheckBox) view.findViewById(R.id.check);
            // This listener is registered once per holder and writes to whichever item pi holds at
            // that moment, so a recycled row updates the item it currently shows.
            checkbox.setOnCheckedChangeListener(new SmoothCheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SmoothCheckBox checkBox, boolean isChecked) {
                    pi.isChecked = isChecked;
                    if (listener != null) listener.onItemSelectionChange(checkBox, isChecked);
                }
            });
        }

        public void load(PackageRunningInfo processInfo) {
            // pi is assigned before the check box is updated, so any check callback raised during
            // the bind writes to this item and not to the previous one.
            pi = processInfo;
            name.setText(processInfo.appName);
            DecimalFormat df = new DecimalFormat("#.#");
            // Converts kilobytes to megabytes with at most one decimal: 1536 KB gives 1.5M, and
            // 2048 KB gives 2M because #.# drops a zero fraction.
            String sizeS = df.format(processInfo.memSizeInKb / 1024.0);
            size.setText(sizeS + "M");
            icon.setImageDrawable(processInfo.icon);
            // Restores the stored selection, so a recycled row does not keep the tick of the item
            // it showed before.
            checkbox.setChecked(pi.isChecked, pi.isChecked);
        }
    }

    public void setData(ArrayList<PackageRunningInfo> processInfos) {
        pis = processInfos;
    }
}
