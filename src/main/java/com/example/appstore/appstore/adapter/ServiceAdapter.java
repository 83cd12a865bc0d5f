/*
 * Lists running services in a RecyclerView, each row holding the service name and a kill button.
 * Pressing kill asks the SystemHelper singleton to stop that row's ComponentName. It then sends an
 * empty Message to the Handler given at construction so its owner can react. setData swaps the
 * backing list.
 */
package com.example.appstore.appstore.adapter;

import android.content.ComponentName;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.renvenix.SystemHelper.ServiceInfo;
import app.renvenix.SystemHelper.SystemHelper;

import com.example.appstore.appstore.R;

import java.util.ArrayList;

public class ServiceAdapter extends RecyclerView.Adapter<ServiceAdapter.ViewHolder> {

    private ArrayList<ServiceInfo> sis;

    private Handler handler;

    public ServiceAdapter(ArrayList<ServiceInfo> sis, Handler handler) {
        this.sis = sis;
        this.handler = handler;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.load(sis.get(position));
    }

    @Override
    public int getItemCount() {
        return sis.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private ServiceInfo si;
        private TextView name;
        private Button kill;
        private View view;

        public ViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            name = (TextView) view.findViewById(R.id.servicename);
            kill = (Button) view.findViewById(R.id.kill);
        }

        public void load(ServiceInfo si) {
            this.si = si;
            name.setText(si.serviceName);
            final ComponentName componentName = si.componentName;
            // The listener is replaced on every bind and captures this item's ComponentName, so a
            // recycled row stops the service it now shows and not the one it first displayed.
            kill.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any exception from stopService is caught and dropped, and the Handler is
                    // still messaged below, so the owner hears about every press whether or not
                    // the stop succeeded.
                    try {
                        SystemHelper.getInstance().stopService(componentName);
                    } catch (Exception e) {

                    }
                    // The message carries no data; only its arrival matters to the receiving
                    // Handler.
                    Message message = new Message();
                    handler.sendMessage(message);
                }
            });
        }
    }


    /**
     * Swaps the list only; the adapter must be notified before RecyclerView shows the change.
     */
    public void setData(ArrayList<ServiceInfo> serviceInfos) {
        sis = serviceInfos;
    }

}
