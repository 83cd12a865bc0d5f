/*
 * Builds list rows for installed-app entries. Each getView call inflates a row and fills in title,
 * version, size, description, a rank number and the icon wherever the layout has those views. It
 * also binds the row's DownloadButton and opens AppDetailActivity on tap. Null checks skip any
 * view the layout lacks. appendList grows the shared backing list in place and redraws.
 */
package com.example.appstore.appstore.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.appstore.appstore.R;
import com.example.appstore.appstore.activity.AppDetailActivity;
import com.example.appstore.appstore.model.AppInfo;
import com.example.appstore.appstore.model.InstalledAppInfo;
import com.example.appstore.appstore.view.DownloadButton;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;

public class AppListAdapter extends ArrayAdapter<InstalledAppInfo> {

    private int resourceId;
    private Context context;
    /**
     * This is the same list instance given to ArrayAdapter's constructor, so adding to it also
     * changes what the superclass counts and returns.
     */
    private List<InstalledAppInfo> list;
    private Handler handler = new Handler();
    private DownloadButton downloadButton;

    public AppListAdapter(Context context, int textViewResourceId, List<InstalledAppInfo> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
        this.context = context;
        this.list = objects;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (this.list.size() == 0) {
            // 列表为空时显示空白项
            return LayoutInflater.from(getContext()).inflate(R.layout.empty_item, null);
        }

        // The list holds InstalledAppInfo, but the row reads it as AppInfo, which the assignment
        // shows is a supertype.
        final AppInfo info = this.list.get(position);

        View view = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
        // The field is overwritten on every call, so it ends up holding the button of the most
        // recently built row.
        downloadButton = (DownloadButton)view.findViewById(R.id.install);

        if(downloadButton != null) {
            downloadButton.bindModel(info, position);
        }
        TextView appTitle = (TextView) view.findViewById(R.id.app_title);
        appTitle.setText(info.appName);

        TextView appVersion = (TextView) view.findViewById(R.id.app_version);

        if (appVersion != null) {
            appVersion.setText(info.versionNumber);
        }

        TextView appsize = (TextView) view.findViewById(R.id.tv_app_size);

        if (appsize != null && info.appSize != null) {
            // Converts bytes to megabytes by dividing by 1024 twice. For example, 5,767,168 bytes
            // gives 5.5 and prints as "5.5M". 1,048,576 gives exactly 1 and prints as "1M",
            // because the # pattern drops a zero fraction.
            double appsize_double = info.appSize.longValue() / 1024.0 / 1024.0;

            DecimalFormat df = new DecimalFormat("#.#");
            String size_string = df.format(appsize_double) + "M";

            appsize.setText(size_string);
        }

        TextView appInfo = (TextView) view.findViewById(R.id.app_info);
        if (appInfo != null) {
            appInfo.setText(info.appDesc);
        }


        TextView appListRank = (TextView)view.findViewById(R.id.tv_rank_no);
        if (appListRank != null) {
            // Numbering starts at 4: position 0 shows 4, position 1 shows 5, and so on.
            appListRank.setText("" + (position + 4));

            // The text color cycles through three colors by position mod 3. Positions 0, 3 and 6
            // use rank4, positions 1 and 4 use rank5, and positions 2 and 5 use rank6.
            if(position % 3 == 0) {
                appListRank.setTextColor(this.context.getResources().getColor(R.color.rank4));

            }
            if(position % 3 == 1) {
                appListRank.setTextColor(this.context.getResources().getColor(R.color.rank5));

            }

            if(position % 3 == 2) {
                appListRank.setTextColor( this.context.getResources().getColor(R.color.rank6));

            }
        }



        ImageView appIcon = (ImageView)view.findViewById(R.id.app_icon);
        // Glide loads the logo URL into the icon asynchronously and shows the android drawable if
        // the load fails.
        Glide.with(context)
                .load(info.appLogo)
                .error(R.drawable.android)
                .into(appIcon);



        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();

                Bundle bundle = new Bundle();

                final Bitmap logoBitmap = info.logoBitmap;  //记录图片
                info.logoBitmap = null;  //删除图片以序列化传递
                // The object itself goes into the bundle, so whatever fields it holds when the
                // extras are written out are what the detail screen receives.
                bundle.putSerializable("AppInfo", info);

                intent.putExtras(bundle);

                intent.setClass(AppListAdapter.this.getContext(), AppDetailActivity.class);
                AppListAdapter.this.getContext().startActivity(intent);


                // The bitmap is restored only after startActivity, which is when the intent's
                // extras are written out. Restoring it any earlier would put the bitmap back into
                // the object before it is serialized.
                info.logoBitmap = logoBitmap;  //把图片放回去


            }//end_on_click
        });


        return view;
    }


    private Bitmap getURLImage(String url) {
        Bitmap bmp = null;
        try {
            URL myurl = new URL(url);
            // 获得连接
            HttpURLConnection conn = (HttpURLConnection)myurl.openConnection();
            conn.setConnectTimeout(60*1000);//设置超时时间为60秒
            conn.setDoInput(true);
            conn.setUseCaches(false);//不缓存
            conn.connect();
            InputStream is = conn.getInputStream();//获得图片的数据流
            bmp = BitmapFactory.decodeStream(is);
            is.close();

        }
        catch (Exception e) {
        }

        return bmp;
    }


    public void appendList(List<InstalledAppInfo> l) {
        // Each element is added to the list the adapter renders, followed by a single
        // notifyDataSetChanged. An empty argument just triggers a redraw with no change.
        for (InstalledAppInfo obj : l) {
            this.list.add(obj);
        }

        this.notifyDataSetChanged();
    }



}
