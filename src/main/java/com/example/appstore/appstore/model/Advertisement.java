/*
 * Plain advertisement holder with public fields and no logic; start and end times are nullable
 * Long values.
 */
package com.example.appstore.appstore.model;

/**
 * 广告bean类
 */

public class Advertisement {
    public String adId;
    public String adName;
    public String adContent;
    public String adImg;
    public String adPlatform;
    public String adManufacturers;
    public String adType;
    public String adStatus;
    public Long adStartTime;
    public Long adEndTime;
    public String adDesc;
}
