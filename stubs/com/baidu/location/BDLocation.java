// Stand-in for the Baidu location SDK (BDLocation): a fix from the framework's LocationManager, with the Geocoder's address when one was asked for and found.
package com.baidu.location;

public class BDLocation {
    double latitude, longitude;
    String addrStr, country, city, district, street;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }
}
