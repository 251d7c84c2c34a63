/*
 * Starts a location client only when the app's GPS setting is on. initUserLocationRetrieve checks
 * the setting, and setUserLocationRetrieve builds the client, stores it in
 * AppsBuilderApplication's static field and connects it.
 */
package com.syrivia;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

public class AppsBuilderExtra {

    /**
     * Starts the location retrieval when the app's GPS setting is on.
     */
    public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
        if (app.getGpsEnabled()) {
            setUserLocationRetrieve(activity);
        }
    }

    public void setUserLocationRetrieve(Context context) {
        // Every call replaces whatever client the static field held before.
        AppsBuilderApplication.mLocationClient = new LocationClient(context);
        AppsBuilderApplication.mLocationClient.connect();
    }
}
