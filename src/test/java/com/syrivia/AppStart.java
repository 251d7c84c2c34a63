/*
 * Builds AppsBuilderMain through its full Robolectric lifecycle, waits until the content view has
 * children, then prints every shown text, depth first.
 */
package com.syrivia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as Android would, with Robolectric as the host, against the server stand-in,
 * and prints what its first screen shows. Not part of the tests: mvn test -Dtest=AppStart
 */
public class AppStart extends ServerTestBase {

    @Test
    public void start() throws Exception {
        AppsBuilderMain activity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
        View content = activity.findViewById(android.R.id.content);
        // setup returns before start-up is done, since downloads run on their own threads, so
        // printing waits for a first child.
        waitFor(() -> ((ViewGroup) content).getChildCount() > 0);
        System.out.println("--- AppsBuilderMain shows:");
        print(content);
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is hidden, so a hidden branch is skipped
        // whole.
        if (!view.isShown()) {
            return;
        }
        // EditText is a TextView, so it is tested first: an empty field prints its hint, as
        // [username], and a filled one falls through and prints its text.
        if (view instanceof EditText && ((EditText) view).getText().length() == 0) {
            System.out.println("[" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
