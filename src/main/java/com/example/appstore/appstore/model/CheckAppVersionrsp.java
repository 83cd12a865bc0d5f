package com.example.appstore.appstore.model;

/**
 * Answer of a single version check: the newest version and where to download it.
 */
public class CheckAppVersionrsp {
    private String version;
    private String downloadUrl;

    public CheckAppVersionrsp() {
    }

    public CheckAppVersionrsp(String version) {
        this.version = version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
