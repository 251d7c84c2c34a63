/*
 * Drives the Facebook sign-in of AppsBuilderApplication against the server started by
 * ServerTestBase. A login click must leave an opened active Session, pass SUCCESS to the callback
 * and set the Facebook flag, and the profile stored later must hold that session's token. Logout
 * must close the session and clear the flag. Edge cases cover logout with no session, and login
 * with no network, where only a bar message appears.
 */
package com.syrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.facebook.Session;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class FacebookTest extends ServerTestBase {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
    /**
     * Keeps the value passed to the callback; null means the callback never ran, as the no-network
     * case expects.
     */
    private final AtomicReference<AppsBuilderApplication.ABResult> result = new AtomicReference<>();

    @Test
    public void loginOpensTheSessionAndStoresTheServersProfileAndLogoutClosesIt() throws Exception {
        app.facebookLoginClicked(activity, "facebook-app", null, result::set);
        Session session = Session.getActiveSession();
        String token = session.getAccessToken();
        assertTrue(session.isOpened());
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, result.get());
        assertTrue(app.getFacebookAuthenticate());
        // The profile arrives as a server reply, so the main looper is run until the profile is
        // enabled before its token is compared.
        waitFor(() -> app.enabledUserProfile(app));
        assertEquals(token, new JSONObject(app.getUserProfile(app)).getString("facebook_token"));

        app.onClickLogout(activity);
        assertTrue(session.isClosed());
        assertNull(session.getAccessToken());
        assertFalse(app.getFacebookAuthenticate());
    }

    @Test
    public void logoutWithoutASessionDoesNothing() {
        Session.setActiveSession(null);
        app.onClickLogout(activity);
        assertFalse(app.getFacebookAuthenticate());
    }

    @Test
    public void loginWithoutNetworkAsksToCheckTheConnection() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.facebookLoginClicked(activity, "facebook-app", null, result::set);
        assertEquals("Check your internet connection", ((TextView) activity.findViewById(R.id.mbMessage)).getText().toString());
        assertNull(result.get());
        assertFalse(app.getFacebookAuthenticate());
    }
}
