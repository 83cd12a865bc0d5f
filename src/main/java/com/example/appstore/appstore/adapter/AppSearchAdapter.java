/*
 * Binds search results to RecyclerView rows. Each holder shows name, maker, and category with
 * download count, binds a DownloadButton, loads the logo through Glide and opens AppDetailActivity
 * on tap. A holder's views are looked up once in its constructor. Each rebind goes through load,
 * which replaces the holder's current item and click listener.
 */
package com.example.appstore.appstore.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.example.appstore.appstore.R;
import com.example.appstore.appstore.activity.AppDetailActivity;
import com.example.appstore.appstore.model.AppInfo;
import com.example.appstore.appstore.model.InstalledAppInfo;
import com.example.appstore.appstore.view.DownloadButton;

import java.util.ArrayList;

public class AppSearchAdapter extends RecyclerView.Adapter<AppSearchAdapter.ViewHolder>{
    private ArrayList<AppInfo> pis;
    private Context context;


    public AppSearchAdapter(ArrayList<AppInfo> pis, Context context) {
        this.context=context;
        this.pis = pis;
    }

    //数据更新(视情况而定)
    public void setData(ArrayList<AppInfo> pis){
        // Only the reference is replaced and nothing is notified. The caller must call
        // notifyDataSetChanged or a similar method before the rows change.
        this.pis = pis;
    }

    @Override
    public AppSearchAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.appitem,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // All per-row work happens in the holder's load, which records the item so the click
        // handler sees the current one.
        holder.load(pis.get(position),position);
    }

    @Override
    public int getItemCount() {
        return pis.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        private TextView name;
        private TextView companyname;
        private DownloadButton downloadButton;
        private TextView appcatogory;
        private ImageView imageView;
        private View view;
        private LinearLayout linearLayout;
        /**
         * The item bound to this holder right now. It is replaced on each load because holders are
         * recycled across positions.
         */
        private AppInfo pi;


        class MyHandler extends Handler{
            public MyHandler() {
                super();
            }
            public MyHandler(Looper looper){
                super(looper);
            }
            public void handleMessage(Message message){
                Log.d("MyHandler","handleMessage......");
                super.handleMessage(message);
                imageView.setImageBitmap(pi.logoBitmap);
            }
        }
        private MyHandler myHandler = new MyHandler();

        ViewHolder(final View view) {
            super(view);
            this.view=view;
            name = (TextView)view.findViewById(R.id.appname);
            companyname = (TextView)view.findViewById(R.id.appcompany);
            appcatogory = (TextView)view.findViewById(R.id.appcatogory);
            downloadButton=(DownloadButton) view.findViewById(R.id.install);
            imageView = (ImageView)view.findViewById(R.id.logo);
            linearLayout = (LinearLayout)view.findViewById(R.id.appitem);
        }

        void load(AppInfo pi, int position) {
            this.pi = pi;
            name.setText(pi.appName);
            companyname.setText(pi.appManufacturers);
            // Shows the category followed by the download count in brackets, for example
            // "Tools(1200)".
            appcatogory.setText(pi.appClass+"("+pi.downloadTimes+")");
            downloadButton.bindModel(pi, position);
            // Each bind attaches a new listener that replaces the old one, so a recycled holder
            // never opens the detail page of an earlier item.
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), AppDetailActivity.class);

                    Bundle bundle = new Bundle();
                    final Bitmap logoBitmap = pi.logoBitmap;  //记录图片
                    pi.logoBitmap = null;  //删除图片以序列化传递
                    // AppDetailActivity reads an InstalledAppInfo, so the row goes as a copy of that type.
                    bundle.putSerializable("AppInfo", JSON.parseObject(JSON.toJSONString(pi)).toJavaObject(InstalledAppInfo.class));

                    intent.putExtras(bundle);
                    v.getContext().startActivity(intent);
                    // The copy put in the bundle was made before this line, so restoring the
                    // bitmap here does not change what the detail screen receives.
                    pi.logoBitmap = logoBitmap;  //把图片放回去

                }
            });

            // Glide uses the adapter's context, not the row's, and shows the android drawable if
            // the logo fails to load.
            Glide.with(context)
                    .load(pi.appLogo)
                    .error(R.drawable.android)
                    .into(imageView);
        }
    }

}
