/*
 * Shows a single image full screen with pinch zoom up to 5x. The image URL comes from the "shared"
 * intent extra and Glide loads it into the view. Tapping the image closes the screen, reversing a
 * shared-element transition where the platform supports one.
 */
package com.example.appstore.appstore.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.bm.library.PhotoView;
import com.bumptech.glide.Glide;
import com.example.appstore.appstore.R;

public class ImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        ImageView iv_image = this.findViewById(R.id.iv_image);
        // The cast needs the iv_image view in activity_image to be a PhotoView; any other
        // ImageView type throws ClassCastException here.
        final PhotoView photoView = (PhotoView) iv_image;

        //启用图片缩放功能
        photoView.enable();
        //设置支持缩放的最大倍率为5
        photoView.setMaxScale(5.0f);

        Intent intent = getIntent();
        String url = intent.getStringExtra("shared");
        Glide.with(this).load(url).into(photoView);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 21 and up this runs the exit transition before finishing; on older
                // platforms it simply calls finish().
                ActivityCompat.finishAfterTransition(ImageActivity.this);
            }
        });
    }
}
