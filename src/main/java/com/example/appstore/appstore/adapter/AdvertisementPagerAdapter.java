/*
 * Supplies a ViewPager with one ImageView per advertisement. Each view is built in the
 * constructor, and Glide fills it from the ad's image URL, falling back to the ad_err drawable if
 * the load fails. Index i of images always matches index i of advertisements. instantiateItem and
 * destroyItem only attach and detach those prebuilt views. The page key returned is the view
 * itself, which is why isViewFromObject can compare by identity.
 */
package com.example.appstore.appstore.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.example.appstore.appstore.R;
import com.example.appstore.appstore.model.Advertisement;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AdvertisementPagerAdapter extends PagerAdapter {



    private static final String LOG = "NEWS_LOG";
    private List<ImageView> images = new ArrayList<>();
    private List<Advertisement> advertisements;
    private Activity context;
    private Handler handler = new Handler();




    
    public AdvertisementPagerAdapter(Activity context, List<Advertisement> advertisementList){
        this.context = context;
        // A null or empty list is replaced by a new empty list. getCount then returns 0 and the
        // loop builds no views, instead of failing on null.
        if (advertisementList != null && advertisementList.size() != 0) {
            this.advertisements = advertisementList;
        }
        else {
            this.advertisements = new ArrayList<Advertisement>();
        }

        for(int i = 0; i < advertisements.size(); i++){


            //加载图片
            ImageView imgView = new ImageView(context);
            // CENTER_CROP scales the image to fill the whole page and trims what overflows, so
            // banners of different shapes all cover the pager.
            imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            images.add(imgView);

            // Glide loads asynchronously, so the view may still be blank when the pager first
            // shows it.
            Glide.with(context)
                    .load(advertisements.get(i).adImg)
                    .error(R.drawable.ad_err)
                    .into(imgView);


        }//end for
    }



    @Override
    public Object instantiateItem(ViewGroup container, final int position){
        // The same ImageView comes back each time this page is shown. destroyItem must have
        // removed it first, because a view can have only one parent and addView rejects a view
        // that already has one.
        ImageView imageView = images.get(position);
        container.addView(imageView);

        return images.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container,int position,Object object){
        ImageView imageView = images.get(position);
        container.removeView(imageView);
    }

    @Override
    public int getCount(){
        // The count comes from advertisements, and images was built with the same size, so every
        // position the pager asks for exists in images.
        return advertisements.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object){
        Log.i(LOG, "in isViewFromObject view: " + view + " object: " + object + " equal: " + (view == object));
        return view == object;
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


}
