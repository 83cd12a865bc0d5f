/*
 * Carries the terminal's version, manufacturer, type and serial number plus its installed apps for
 * a batch version check; it has setters only and no logic.
 */
package com.example.appstore.appstore.model;

import java.util.ArrayList;

/**
 * Request of /batchCheckAppVersion.
 */
public class BatchCheckAppVersion {
    private String version;
    private String manufacturer;
    private String deviceType;
    private String sn;
    /**
     * One PackageList per installed app; the list passed in is stored as given, not copied.
     */
    private ArrayList<PackageList> appList;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setAppList(ArrayList<PackageList> appList) {
        this.appList = appList;
    }
}
