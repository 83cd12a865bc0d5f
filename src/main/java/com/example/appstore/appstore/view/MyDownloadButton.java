/*
 * Wraps an inner button in a LinearLayout and ties the view to an AppInfo model, download progress
 * events and app-change events. bindModel stores the model and registers this view with the
 * DownLoader singleton and with AppChangedReceiver. onDetachedFromWindow removes both
 * registrations, so they last from binding until the view leaves the window. MyHandler writes a
 * "percent" string taken from a message's data into the button text.
 */
package com.example.appstore.appstore.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.renvenix.Downloader.DownLoader;
import app.renvenix.Downloader.DownloadListener;

import com.example.appstore.appstore.R;
import com.example.appstore.appstore.model.AppInfo;
import com.example.appstore.appstore.receivers.AppChangedReceiver;
import com.lorlelia.majid.report.ReportStructure;

import java.util.List;

public class MyDownloadButton extends LinearLayout implements DownloadListener, AppChangedReceiver.OnAppChangeListener {
    private Button button;
    /**
     * Holds the bound model; null until bindModel is called with a non-null value.
     */
    private AppInfo appInfo=null;
    private Boolean bindListener=false;
    public MyDownloadButton(Context context, AttributeSet attrs) {
        super(context,attrs);
        View inflate = LayoutInflater.from(context).inflate(R.layout.downloadbutton, this);
        button=inflate.findViewById(R.id.inner_button);

    }
    /**
     * The DownLoader registration happens only for a non-null info, while the app-change
     * registration happens on every call.
     */
    public void bindModel(AppInfo info){
        Log.e("GHL","DownloadButton bindModel");
        appInfo=info;
        if(appInfo!=null&&(!bindListener)) {
            DownLoader.getInstance().addChangeListener(this);
        }
        AppChangedReceiver.addOnAppChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering here stops the singleton and the receiver from holding this view after it
        // leaves the window.
        super.onDetachedFromWindow();
        DownLoader.getInstance().removeChangeListener(this);
        AppChangedReceiver.removeOnAppChangeListener(this);
    }
    /**
     * Sets the button text from the "percent" entry of the message data; a message without that
     * key yields null and an empty label. Because it touches a view, it must run on the main
     * looper.
     */
    class MyHandler  extends Handler{
        public MyHandler(){
            super();
        }
        /**
         * Lets the caller choose the looper; the no-argument constructor binds to the looper of
         * the creating thread instead.
         */
        public MyHandler(Looper looper){
            super(looper);
        }
        @Override
        public void handleMessage(Message message){
            super.handleMessage(message);
            Bundle bundle=message.getData();
            button.setText(bundle.getString("percent"));

        }
    }
    @Override
    public void onChange(List<ReportStructure> reportStructures, Long totalSize) {

    }

    @Override
    public void onComplete(ReportStructure reportStructure) {

    }

    @Override
    public void onAppChange(Intent intent) {

    }
}
