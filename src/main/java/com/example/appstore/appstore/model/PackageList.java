/*
 * Write-only description of one installed app inside the app lists of BatchCheckAppVersion and
 * RecDeviceInfo; every value, version and install date included, is kept as a string without
 * parsing.
 */
package com.example.appstore.appstore.model;

/**
 * An installed app as reported to the server.
 */
public class PackageList {
    private String appName;
    private String appPackage;
    private String appVersion;
    private String installDate;

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setInstallDate(String installDate) {
        this.installDate = installDate;
    }
}
