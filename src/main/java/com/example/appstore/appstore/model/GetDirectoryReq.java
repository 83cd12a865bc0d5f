/*
 * Write-only request body that names the terminal (version, manufacturer, serial number and type),
 * a transaction id and directory entries; each setter stores its argument unchanged.
 */
package com.example.appstore.appstore.model;

import java.util.ArrayList;

/**
 * Request of /recDirectory.
 */
public class GetDirectoryReq {
    private String version;
    private String manufacturer;
    private String sn;
    private String deviceType;
    private String transId;
    /**
     * Stored by reference; DirectoryList has no fields, so each entry holds no data.
     */
    private ArrayList<DirectoryList> directoryList;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public void setDirectoryList(ArrayList<DirectoryList> directoryList) {
        this.directoryList = directoryList;
    }
}
