/*
 * Mutable holder for one download row, with a getter and setter per field and no checks on the
 * values.
 */
package com.example.appstore.appstore.model;

/**
 * A download row: file name, size in bytes and the percent downloaded.
 */
public class PackageInfo {
    private String name;
    /**
     * Boxed, so it stays null until set, unlike downloadedPercent, which starts at 0.0.
     */
    private Long size;
    private double downloadedPercent;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public double getDownloadedPercent() {
        return downloadedPercent;
    }

    public void setDownloadedPercent(double downloadedPercent) {
        this.downloadedPercent = downloadedPercent;
    }
}
