package com.example.appstore.appstore.model;

import com.lorlelia.majid.report.ReportStructure;

import java.io.Serializable;

/**
 * An app row from the store's lists and version checks, with its upgrade data.
 */
public class InstalledAppInfo extends AppInfo {
    public String newVersion;
    public String downloadUrl;
    /** "1" when a newer version exists */
    public String isUpgrade;
    public boolean updateAvailable;
    public Strategy strategy;
    public transient ReportStructure reportStructure;

    public String getAppPackage() {
        return appPackage;
    }

    /**
     * How the server wants the upgrade done: upgradeType "0" silent, "1" notify, "2" download,
     * "9" uninstall; downDate the time to do it ("yyyy-MM-dd HH:mm:ss").
     */
    public static class Strategy implements Serializable {
        public String upgradeType;
        public String downDate;
    }
}
