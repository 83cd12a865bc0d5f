/*
 * Serializable bean of six String properties (sysFlag, appPackage, des, option, transId, appPath),
 * each behind a plain getter and setter with no checks, so null values pass through unchanged.
 * Being Serializable lets it travel as an Intent or Bundle extra, while JpushExtra wraps it
 * together with an action.
 */
package com.example.appstore.appstore.model;

import java.io.Serializable;

public class JpushExtraMessage implements Serializable {
    private String sysFlag;
    private String appPackage;
    private String des;
    private String option;
    private String transId;
    private String appPath;

    public String getSysFlag() {
        return sysFlag;
    }

    public void setSysFlag(String sysFlag) {
        this.sysFlag = sysFlag;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public String getAppPath() {
        return appPath;
    }

    public void setAppPath(String appPath) {
        this.appPath = appPath;
    }
}
