package com.example.appstore.appstore.model;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * 应用bean类: an app as the store server describes it.
 */
public class AppInfo implements Serializable {
    public String appPackage;
    public String appName;
    public String appDesc;
    public String appLogo;
    /** download URL of the APK */
    public String appFilePath;
    /** APK file name "name.ext" */
    public String appPackageName;
    public Long appSize;
    public String appType;
    public Integer counts;
    public Long versionCode;
    public String versionNumber;
    public String appManufacturers;
    public String appClass;
    public Long downloadTimes;
    /** screenshot URLs, separated by commas */
    public String appImg;
    public transient Bitmap logoBitmap;

    public String[] appImgs() {
        if (appImg == null || appImg.trim().isEmpty()) {
            return new String[0];
        }
        return appImg.split(",");
    }
}
