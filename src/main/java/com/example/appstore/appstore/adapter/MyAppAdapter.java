/*
 * Lists the user's installed apps in a RecyclerView. Each row shows icon, name and new version,
 * and binds a DownloadButton if the layout has one. Tapping the icon or the text area opens
 * AppDetailActivity, and tapping the remove icon starts the system uninstall screen. Each call to
 * load stores the item in the holder and attaches new listeners that read it, so a recycled holder
 * acts on its current app. setData only swaps the list, and the caller refreshes the view.
 */
package com.example.appstore.appstore.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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
import com.example.appstore.appstore.model.InstalledAppInfo;
import com.example.appstore.appstore.view.DownloadButton;

import java.util.ArrayList;

public class MyAppAdapter extends RecyclerView.Adapter<MyAppAdapter.ViewHolder>{
    private ArrayList<InstalledAppInfo> pis;
    private Context context;


    public MyAppAdapter(ArrayList<InstalledAppInfo> pis, Context context) {
        this.context=context;
        this.pis = pis;
    }

    //数据更新(视情况而定)
    public void setData(ArrayList<InstalledAppInfo> pis){
        this.pis = pis;
    }

    @Override
    public MyAppAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.myappitem,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.load(pis.get(position),position);
    }

    @Override
    public int getItemCount() {
        return pis.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        private ImageView icon;
        private ImageView ivAppRemove;
        private TextView name;
        private TextView version;
        private View view;
        /**
         * The item currently bound to this holder. Every listener reads it when tapped.
         */
        private InstalledAppInfo pi;
        private DownloadButton install;
        private LinearLayout textarea;


        class MyHandler extends Handler{
            public MyHandler() {
                super();
            }
            public MyHandler(Looper looper){
                super(looper);
            }
            public void handleMessage(Message message){
                super.handleMessage(message);
                icon.setImageBitmap(pi.logoBitmap);
            }
        }
        private MyHandler myHandler = new MyHandler();

        ViewHolder(final View view) {
            super(view);
            this.view=view;
            icon = (ImageView)view.findViewById(R.id.app_icon);
            ivAppRemove = (ImageView)view.findViewById(R.id.iv_app_remove);
            name = (TextView)view.findViewById(R.id.app_title);
            version = (TextView)view.findViewById(R.id.app_version);
            install = (DownloadButton)view.findViewById(R.id.install);
            textarea = (LinearLayout)view.findViewById(R.id.textarea);


        }

        void load(InstalledAppInfo pi,int position){
            this.pi=pi;
            name.setText(pi.appName);
            version.setText(pi.newVersion);
            // When findViewById found no install button, binding is skipped.
            if(install!=null)
                install.bindModel(pi, position);
            // The icon and the text area open the same detail page with identical steps, so any
            // change to the extra has to be made in both listeners.
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(itemView.getContext(), AppDetailActivity.class);

                    Bundle bundle = new Bundle();
                    final Bitmap logoBitmap = pi.logoBitmap;  //记录图片
                    pi.logoBitmap = null;  //删除图片以序列化传递
                    // fastjson writes the item to a JSON string and parses it back into a new
                    // InstalledAppInfo. That new object is what goes into the bundle, created
                    // while logoBitmap is null so it carries no bitmap.
                    bundle.putSerializable("AppInfo", JSON.parseObject(JSON.toJSONString(pi)).toJavaObject(InstalledAppInfo.class));

                    intent.putExtras(bundle);
                    itemView.getContext().startActivity(intent);
                    // The extra is a separate object, so putting the bitmap back here does not
                    // affect what the detail screen receives.
                    pi.logoBitmap = logoBitmap;  //把图片放回去
                }
            });

            textarea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(itemView.getContext(), AppDetailActivity.class);

                    Bundle bundle = new Bundle();
                    final Bitmap logoBitmap = pi.logoBitmap;  //记录图片
                    pi.logoBitmap = null;  //删除图片以序列化传递
                    bundle.putSerializable("AppInfo", JSON.parseObject(JSON.toJSONString(pi)).toJavaObject(InstalledAppInfo.class));

                    intent.putExtras(bundle);
                    itemView.getContext().startActivity(intent);
                    pi.logoBitmap = logoBitmap;  //把图片放回去
                }
            });


            // Glide loads the logo asynchronously into the icon and shows the android drawable if
            // the load fails.
            Glide.with(context)
                    .load(pi.appLogo)
                    .error(R.drawable.android)
                    .into(icon);

            ivAppRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DELETE with a "package:" URI asks the system to uninstall the named
                    // package, for example "package:" followed by the appPackage value.
                    Intent intent = new Intent(Intent.ACTION_DELETE);
                    intent.setData(Uri.parse("package:" + pi.appPackage));
                    // NEW_TASK is added because the adapter's context may not be an Activity, and
                    // starting an activity from a non-Activity context requires this flag.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }

            });

        }


    }

}
