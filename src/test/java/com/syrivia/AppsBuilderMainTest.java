/*
 * Runs AppsBuilderMain end to end. A push intent only shows its text, while a normal start goes
 * through device registration, login, the mailing list, the promo popup and the Bluetooth message
 * of the beacons step.
 */
package com.syrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppsBuilderMainTest extends ServerTestBase {

    @Test
    public void pushIntentShowsThePushedText() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppsBuilderMain.class)
                .putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Sale starts today");
        AppsBuilderMain activity = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
        TextView message = activity.findViewById(R.id.mbMessage);
        assertEquals("Sale starts today", message.getText().toString());
        assertTrue(message.isShown());
    }

    @Test
    public void releaseRegistersTheDeviceAndRunsTheStartUpFlowToItsEnd() throws Exception {
        AppsBuilderMain activity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        // The id the server recorded must equal the one stored on the device.
        waitFor(() -> server.devices.contains(AppsBuilderApplication.getAppsBuilderId(activity)));
        waitFor(() -> activity.findViewById(R.id.login) != null);
        ((EditText) activity.findViewById(R.id.email)).setText("demo");
        ((EditText) activity.findViewById(R.id.password)).setText("secret");
        activity.findViewById(R.id.confirm).performClick();
        TextView dialogMessage = activity.findViewById(R.id.message);
        // The login dialog's view is reused for the mailing list, so a change in its message text
        // marks the next step.
        waitFor(() -> dialogMessage.getText().toString().equals("Join our mailing list"));
        activity.findViewById(R.id.cancel).performClick();
        // Cancelling the mailing list still leaves it marked as registered.
        assertTrue(app.getMailingListRegistered());
        waitFor(() -> activity.findViewById(R.id.promopopupContainer) != null);
        View promo = activity.findViewById(R.id.promopopupContainer);
        waitFor(promo::isShown);
        // The promo's button is looked up inside the popup, because the message bar uses the same
        // id.
        promo.findViewById(R.id.mbButton).performClick();
        // beacons, the last step, says on the message bar that Bluetooth is off
        TextView bar = activity.findViewById(R.id.mbMessage);
        waitFor(() -> bar.isShown() && bar.getText().toString().startsWith("Turn Bluetooth on"));
    }
}
