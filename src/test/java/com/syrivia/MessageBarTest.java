/*
 * Checks the message bar that AppsBuilderApplication puts into an activity. show must fill in the
 * message and button texts and make the bar visible, and the flag given to getAbMessageBar must
 * pick the error or the normal background colour. A click on the button must hide the bar and run
 * the given action once, or run nothing when the action is null.
 */
package com.syrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageBarTest {

    @Test
    public void barShowsTheMessageAndItsButtonHidesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        AtomicInteger clicks = new AtomicInteger();
        app.getAbMessageBar(activity, true).show("Saved", "UNDO", -1, clicks::incrementAndGet);
        View bar = activity.findViewById(R.id.messageBar);
        TextView button = bar.findViewById(R.id.mbButton);
        assertEquals("Saved", ((TextView) bar.findViewById(R.id.mbMessage)).getText().toString());
        assertEquals("UNDO", button.getText().toString());
        assertTrue(bar.isShown());
        assertEquals(activity.getColor(R.color.mb_error), ((ColorDrawable) bar.getBackground()).getColor());
        button.performClick();
        assertFalse(bar.isShown());
        assertEquals(1, clicks.get());

        // The bar view found earlier is checked again, so the second show must reuse that view;
        // with a null action the click count stays at 1.
        app.getAbMessageBar(activity, false).show("Hello", "OK", -1, null);
        assertEquals(activity.getColor(R.color.mb_background), ((ColorDrawable) bar.getBackground()).getColor());
        button.performClick();
        assertFalse(bar.isShown());
        assertEquals(1, clicks.get());
    }
}
