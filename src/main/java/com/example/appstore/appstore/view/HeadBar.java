/*
 * Inflates a title-bar layout holding a Toolbar and a title TextView, then sets them up from the
 * XML attributes passed to the constructor. When attributes are present, it can show a navigation
 * icon whose click finishes the host screen, sets the title text, and can inflate a menu whose
 * settings and download items each open their own screen. The public setters forward straight to
 * the Toolbar or the title view, so callers can swap the listeners, menu or title after
 * construction.
 */
package com.example.appstore.appstore.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.renvenix.Activity.Activity;

import com.example.appstore.appstore.R;
import com.example.appstore.appstore.activity.DownloadActivity;
import com.example.appstore.appstore.activity.SettingActivity;

public class HeadBar extends LinearLayout{
    private TextView mtitle;
    public Toolbar mtoolbar;
    public HeadBar(Context context, AttributeSet attrs){
        super(context,attrs);
        LayoutInflater.from(context).inflate(R.layout.view_head_bar, this);
        mtoolbar=(Toolbar) findViewById(R.id.toolbar);
        mtitle=(TextView) findViewById(R.id.title);
       if (attrs != null) {
           TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.HeadBar);
           // Back button is on unless canBack turns it off.
           boolean canBack = typedArray.getBoolean(R.styleable.HeadBar_canBack,true);
           if (canBack) {
               // Falls back to the back_write drawable when no backIcon attribute is given.
               int srcBack = typedArray.getResourceId(R.styleable.HeadBar_backIcon, R.drawable.back_write);
               mtoolbar.setNavigationIcon(srcBack);
               // Back closes the host screen; the view's context must be an app.renvenix Activity
               // for this cast to succeed.
               setNavigationOnClickListener(new OnClickListener(){
                   @Override
                   public void onClick(View v) {
                       ((Activity)getContext()).finish();
                   }
               });

           }
           // getString returns null when the title attribute is absent, and setText(null) leaves
           // the title empty.
           String title = typedArray.getString(R.styleable.HeadBar_title);
           mtitle.setText(title);

           // hasMenu also defaults to true, so a HeadBar declared without menu attributes still
           // gets R.menu.menu_main.
           boolean hasMenu = typedArray.getBoolean(R.styleable.HeadBar_hasMenu,true);
           if (hasMenu){
               int menu_id=typedArray.getResourceId(R.styleable.HeadBar_menu,R.menu.menu_main);
               setMenu(menu_id);
               setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                   @Override
                   public boolean onMenuItemClick(MenuItem item) {
                       // Only the settings and download manager items are consumed; returning
                       // false leaves every other item unhandled here.
                       if(item.getItemId()==R.id.action_setting){
                           Intent intent = new Intent(getContext(), SettingActivity.class);
                           getContext().startActivity(intent);
                           return true;
                       }
                       if(item.getItemId()==R.id.action_download){
                           Intent intent = new Intent(getContext(), DownloadActivity.class);
                           getContext().startActivity(intent);
                           return true;
                       }
                       return false;
                   }
               });

           }
       }

    }
    /**
     * Replaces whatever title the XML attribute set.
     */
    public void setTitle(String title){
        mtitle.setText(title);
    }
    /**
     * The Toolbar keeps one navigation listener, so calling this replaces the finish-on-back
     * listener installed in the constructor.
     */
    public void setNavigationOnClickListener(OnClickListener listener){
        mtoolbar.setNavigationOnClickListener(listener);
    }
    /**
     * inflateMenu adds items to the Toolbar's current menu, so calling this after an XML menu was
     * inflated appends to it rather than replacing it.
     */
    public void setMenu(int menu_id){
        mtoolbar.inflateMenu(menu_id);
    }
    /**
     * Replaces the settings/download listener installed in the constructor, so those two items
     * stop opening their screens unless the new listener handles them.
     */
    public void setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener listener){
        mtoolbar.setOnMenuItemClickListener(listener);
    }
}
