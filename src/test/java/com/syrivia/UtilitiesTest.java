/*
 * Exercises the server-backed features of AppsBuilderApplication through a Robolectric activity:
 * device registration, the promo popup, the mailing-list dialog, and the app's own login and
 * logout. Each test works the views that the app adds to the activity, as a user would. It waits
 * on the main looper for server replies, then checks what the server recorded, what the bar shows
 * and what reached the callback.
 */
package com.syrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class UtilitiesTest extends ServerTestBase {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
    private final AtomicReference<AppsBuilderApplication.ABResult> result = new AtomicReference<>();

    private String barText() {
        TextView message = activity.findViewById(R.id.mbMessage);
        // Gives an empty string while no bar has been added, so waitFor can poll it before the
        // first reply without a null pointer.
        return message == null ? "" : message.getText().toString();
    }

    /**
     * Fills the email and password fields of the dialog that the app shows and presses confirm;
     * the mailing-list test passes an empty password.
     */
    private void confirm(String email, String password) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.confirm).performClick();
    }

    @Test
    public void deviceRegistrationStoresTheIdTheServerHandedOut() throws Exception {
        // Starts from an id the server never issued, so registration must replace it with the one
        // the server hands out.
        AppsBuilderApplication.setAppsBuilderId(activity, "unknown-to-the-server");
        app.init(activity, mode -> { });
        waitFor(() -> server.devices.contains(AppsBuilderApplication.getAppsBuilderId(activity)));
        assertNotEquals("unknown-to-the-server", AppsBuilderApplication.getAppsBuilderId(activity));
    }

    @Test
    public void promoPopupShowsTheServersMessageUntilOk() throws Exception {
        app.promoPopup(activity, result::set);
        waitFor(() -> activity.findViewById(R.id.promopopupContainer) != null);
        WebView webView = activity.findViewById(R.id.content);
        // The page must show the promo text served for the app id that ServerTestBase resets.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("10% off"));
        assertNull(result.get());
        View container = activity.findViewById(R.id.promopopupContainer);
        container.findViewById(R.id.mbButton).performClick();
        assertFalse(container.isShown());
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, result.get());
    }

    @Test
    public void emptyPromoCompletesAtOnce() throws Exception {
        // This app's promo is expected to be empty, so no popup is added and SUCCESS comes without
        // a click.
        setStatic("APP_ID", 2);
        app.promoPopup(activity, result::set);
        waitFor(() -> result.get() == AppsBuilderApplication.ABResult.SUCCESS);
        assertNull(activity.findViewById(R.id.promopopupContainer));
    }

    @Test
    public void mailingListRefusesAnInvalidEmailAndSendsAValidOne() throws Exception {
        AppsBuilderApplication.setJsonApp(activity, new JSONObject(
                "{\"mailing_list\":{\"enable\":true,\"message\":\"Join us\",\"message_thx\":\"Thanks!\"}}"));
        app.mailingList(activity, result::set);
        assertEquals("Join us", ((TextView) activity.findViewById(R.id.message)).getText().toString());
        confirm("not-an-email", "");
        // An invalid address only brings a warning in the bar; the dialog stays open for another
        // try.
        assertEquals("Please insert a valid email.", barText());
        assertTrue(activity.findViewById(R.id.login).isShown());

        confirm("ann@example.com", "");
        waitFor(() -> server.mailingList.contains("ann@example.com"));
        assertFalse(activity.findViewById(R.id.login).isShown());
        assertTrue(app.getMailingListRegistered());
        assertEquals("Thanks!", barText());
        // Success is reported only once the button of the thank-you bar is pressed.
        assertNull(result.get());
        activity.findViewById(R.id.messageBar).findViewById(R.id.mbButton).performClick();
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, result.get());
    }

    @Test
    public void appLoginChecksTheUserAtTheServerAndLogoutEndsIt() throws Exception {
        JSONObject page = new JSONObject("{\"pageoption\":{\"auth\":{}}}");
        View content = activity.findViewById(android.R.id.content);
        // A page whose pageoption has an auth object must show the login dialog; cancelling it
        // must report FAILED and close it.
        app.checkAuthApp(activity, content, page, result::set, false);
        activity.findViewById(R.id.cancel).performClick();
        assertEquals(AppsBuilderApplication.ABResult.FAILED, result.getAndSet(null));
        assertFalse(activity.findViewById(R.id.login).isShown());

        app.checkAuthApp(activity, content, page, result::set, false);
        // The server refuses demo/wrong; its reply text must appear in the bar while the dialog
        // stays open and no result is given.
        confirm("demo", "wrong");
        waitFor(() -> barText().equals("Wrong user name or password"));
        assertTrue(activity.findViewById(R.id.login).isShown());
        assertNull(result.get());

        confirm("demo", "secret");
        waitFor(() -> result.get() == AppsBuilderApplication.ABResult.SUCCESS);
        assertFalse(activity.findViewById(R.id.login).isShown());
        assertEquals("Demo User", new JSONObject(app.getUserProfile(activity)).getString("name"));
        assertTrue(app.getButtonLogoutEnabled(activity));
        assertNotEquals(-1, app.getTimeoutAuthentication(activity));
        result.set(null);
        // The result is read right after the call, so while the stored login is valid the check
        // must report SUCCESS synchronously.
        app.checkAuthApp(activity, content, page, result::set, false);
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, result.getAndSet(null));

        AtomicReference<String> reply = new AtomicReference<>();
        // The server ends the session only if the posted user_profile holds its token, so the
        // Logged out reply proves the app sent the stored profile.
        app.logout(activity, response -> reply.set(response._result));
        waitFor(() -> reply.get() != null);
        assertEquals("Logged out", new JSONObject(reply.get()).getString("message"));
        assertFalse(app.enabledUserProfile(activity));
    }
}
