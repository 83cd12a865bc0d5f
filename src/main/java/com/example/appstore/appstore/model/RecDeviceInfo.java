/*
 * Builds the device report in three layers, each set field by field. The top level holds the
 * terminal's identity and its installed app list. A nested DeviceInfo holds hardware, network and
 * memory state, and a nested Location holds coordinates and address parts. The nested objects are
 * attached by reference through setDeviceInfo and setLocation, so later changes to them still show
 * in the report. No setter checks or converts its input.
 */
package com.example.appstore.appstore.model;

import java.util.ArrayList;

/**
 * Request of /recDeviceInfo: the terminal, its apps, its state and its last location.
 */
public class RecDeviceInfo {
    private String version;
    private String manufacturer;
    private String deviceType;
    private String sn;
    private String hardware;
    private ArrayList<PackageList> appList;
    /**
     * Null until setDeviceInfo is called; the class never creates one itself.
     */
    private DeviceInfo deviceInfo;
    /**
     * Null until setLocation is called; the class never creates one itself.
     */
    private Location location;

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

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    public void setAppList(ArrayList<PackageList> appList) {
        this.appList = appList;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /** battery in percent, memory in bytes */
    public static class DeviceInfo {
        /**
         * Repeats the outer object's serial number; the two are set separately, and nothing keeps
         * them equal.
         */
        private String sn;
        private String manufacture;
        private String androidosversion;
        /**
         * An int, so only whole percents fit, and 0 means both unset and an empty battery.
         */
        private int battery;
        private String internet;
        /**
         * Kept as long because an int holds at most 2,147,483,647, so an int would overflow above
         * about 2 GB.
         */
        private long availmemory;
        private long totalmemory;
        private String imei;
        private String model;
        /**
         * A string, so its format is whatever the caller writes.
         */
        private String systemTime;

        public void setSn(String sn) {
            this.sn = sn;
        }

        public void setManufacture(String manufacture) {
            this.manufacture = manufacture;
        }

        public void setAndroidosversion(String androidosversion) {
            this.androidosversion = androidosversion;
        }

        public void setBattery(int battery) {
            this.battery = battery;
        }

        public void setInternet(String internet) {
            this.internet = internet;
        }

        public void setAvailmemory(long availmemory) {
            this.availmemory = availmemory;
        }

        public void setTotalmemory(long totalmemory) {
            this.totalmemory = totalmemory;
        }

        public void setImei(String imei) {
            this.imei = imei;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setSystemTime(String systemTime) {
            this.systemTime = systemTime;
        }
    }

    /** flag "0" when the fix succeeded, "" when it failed */
    public static class Location {
        /**
         * Coordinates are kept as strings, so their precision and format are up to the caller.
         */
        private String latitude;
        private String longitude;
        private String addr;
        private String country;
        private String city;
        private String district;
        private String street;
        private String flag;

        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }

        public void setAddr(String addr) {
            this.addr = addr;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public void setDistrict(String district) {
            this.district = district;
        }

        public void setStreet(String street) {
            this.street = street;
        }

        public void setFlag(String flag) {
            this.flag = flag;
        }
    }
}
