/*
 * Serializable category holder, so it can be passed as an Intent or Bundle extra; icon starts as
 * the icon_error drawable id unless assigned.
 */
package com.example.appstore.appstore.model;

import com.example.appstore.appstore.R;

import java.io.Serializable;

/**
 * 分类bean类
 */

public class Category implements Serializable {
    public String classId;
    public String className;
    public String classDesc;
    public String creator;
    public String updator;
    public String classCode;
    public Long createTime;
    public Long updateTime;
    public String classLogo;
    public int icon = R.drawable.icon_error;//分类对应的icon
}
