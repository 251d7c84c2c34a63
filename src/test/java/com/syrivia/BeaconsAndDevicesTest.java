/*
 * Tests the beacon store, the Volley image cache, the location client and the media player of
 * AppsBuilderApplication, using a plain Robolectric activity.
 */
package com.syrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class BeaconsAndDevicesTest extends ServerTestBase {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();

    /**
     * Builds one beacon as JSON, where uuid is u plus the id and minor equals the id: beacon(1,
     * "Hi") has uuid u1 and minor 1.
     */
    private static String beacon(int id, String message) {
        return "{\"id\":" + id + ",\"enabled\":true,\"uuid\":\"u" + id + "\",\"major\":1,\"minor\":" + id
                + ",\"longitude\":9.1,\"latitude\":45.4,\"message\":\"" + message + "\",\"redirect_url\":\"\",\"distance\":\"near\",\"timeout\":30}";
    }

    /**
     * Opens its own adapter on the application and lists the rows in _id order as
     * id:enabled:message joined by spaces, as in 1:1:Hi 2:1:Sale, then closes the cursor and the
     * database.
     */
    private String storedBeacons() {
        DBBeaconsAdapter db = new DBBeaconsAdapter(app).open();
        Cursor c = db.getAllBeacons();
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            rows.append(c.getInt(c.getColumnIndex("_id"))).append(':').append(c.getInt(c.getColumnIndex("enabled")))
                    .append(':').append(c.getString(c.getColumnIndex("message"))).append(' ');
        }
        c.close();
        db.close();
        return rows.toString().trim();
    }

    @Test
    public void beaconsAreStoredUpdatedAndDisabled() throws Exception {
        AtomicReference<AppsBuilderApplication.ABResult> result = new AtomicReference<>();
        AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"beacons\":[" + beacon(1, "Hi") + "," + beacon(2, "Sale") + "]}"));
        // result::set serves as the completion listener and keeps the last reported result.
        app.beacons(activity, result::set);
        assertEquals("1:1:Hi 2:1:Sale", storedBeacons());

        AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"beacons\":[" + beacon(1, "Welcome") + "]}"));
        app.beacons(activity, result::set);
        // Beacon 2 is missing from the new JSON, so its row stays but is disabled, while beacon 1
        // is rewritten with its new message.
        assertEquals("1:1:Welcome 2:0:Sale", storedBeacons());
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, result.get());
    }

    @Test
    public void imageFromTheServerLandsInTheCache() throws Exception {
        String url = "http://localhost:8089/apps/1/images/logo.png";
        ImageLoader loader = AppsBuilderApplication.getImageLoader(activity);
        // The listener does nothing; only the cache is checked afterwards.
        loader.get(url, new ImageLoader.ImageListener() {
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            }

            public void onErrorResponse(VolleyError error) {
            }
        });
        // Volley's cache key includes the size limits, so 0, 0 matches a get made without them.
        waitFor(() -> loader.isCached(url, 0, 0));
    }

    @Test
    public void locationClientGivesTheDevicesLastLocation() {
        // Robolectric grants the permission and feeds a GPS fix to the location manager, and the
        // client must then return that fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.46);
        fix.setLongitude(9.19);
        shadowOf(manager).simulateLocation(fix);
        Location last = AppsBuilderApplication.getGoogleServicesLocationClient(app).getLastLocation();
        // A tolerance of 1e-9 allows only for floating point rounding, so the fix must come back
        // unchanged.
        assertEquals(45.46, last.getLatitude(), 1e-9);
        assertEquals(9.19, last.getLongitude(), 1e-9);
    }

    @Test
    public void mediaPlayerIsOnePerApplication() {
        assertNotNull(app.getMediaPlayer());
        assertSame(app.getMediaPlayer(), app.getMediaPlayer());
    }
}
