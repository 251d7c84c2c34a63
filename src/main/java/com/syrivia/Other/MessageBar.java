/*
 * Keeps one shared MessageBar whose bar field points at the view set up by the latest init call.
 * init must therefore run for the current activity before show, which fills that view's text and
 * button and makes it visible.
 */
package com.syrivia.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrivia.R;

/**
 * A bar at the bottom of the activity's content with a message and an action button, shared by
 * the whole app.
 */
public class MessageBar {

    private static MessageBar instance;
    private View bar;

    public interface OnMessageClickListener {
        void onMessageClick();
    }

    public static MessageBar getInstance(Activity activity) {
        if (instance == null) {
            instance = new MessageBar();
        }
        return instance;
    }

    /**
     * Puts the bar on this activity's content, over whatever it shows, in the normal or the
     * error colour.
     */
    public void init(Activity activity, boolean errorStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // A bar already added to this activity is reused, so repeated init calls don't stack bars.
        bar = content.findViewById(R.id.messageBar);
        if (bar == null) {
            bar = activity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
            content.addView(bar);
        }
        // Moving it last among the content's children draws it over the others.
        bar.bringToFront();
        bar.setBackgroundResource(errorStyle ? R.color.mb_error : R.color.mb_background);
    }

    /**
     * An actionIcon of -1 shows no icon. The button hides the bar, then calls the listener when
     * there is one.
     */
    public void show(String message, String action, int actionIcon, final OnMessageClickListener listener) {
        ((TextView) bar.findViewById(R.id.mbMessage)).setText(message);
        TextView button = (TextView) bar.findViewById(R.id.mbButton);
        button.setText(action);
        // A resource id of 0 clears the drawable.
        button.setCompoundDrawablesWithIntrinsicBounds(actionIcon == -1 ? 0 : actionIcon, 0, 0, 0);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hiding first lets the listener show the bar again with a new message.
                bar.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onMessageClick();
                }
            }
        });
        bar.setVisibility(View.VISIBLE);
    }
}
