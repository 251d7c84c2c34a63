/*
 * Stand-in for Google Play services' LocationClient (not served by a reachable registry; the
 * location comes from a device): hands on to Android's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationClient {

    private final Context context;
    private LocationManager locationManager;

    public LocationClient(Context context) {
        this.context = context;
    }

    /**
     * Connects synchronously and calls no ConnectionCallbacks, unlike Play services, which
     * connects asynchronously.
     */
    public void connect() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The last fix of the GPS, else of the network provider, or null when the device has none.
     */
    public Location getLastLocation() {
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location != null ? location : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
}
