package com.example.appstore.appstore.service;

/**
 * The type of AppStoreApplication.locationService, which nothing sets yet: the fix itself is taken
 * by utils.LocationUtils2 and the geofence flag is served by GetLocationService.
 */
public class LocationService {
}
