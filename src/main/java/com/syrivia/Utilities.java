/*
 * Gathers the app's network and UI helpers. getRemoteFile is the one network path: registerDevice,
 * the login in checkForAppAuth and logout all post form fields through it and act on the body in a
 * callback on the main thread. The login dialog is one view on the activity's content.
 * inflateLoginView finds or inflates it, prepareDialogStyle raises it and prepareRunnableAuth
 * wires its buttons, in that order. The rest are single checks: network state, keyboard, Bluetooth
 * and the mailing_list object of the app JSON.
 */
package com.syrivia;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Utilities {

    /**
     * Named as a type by AppsBuilderApplication.OnAsyncDownloadQueueCompleteListener only.
     */
    public static class FileRequestQueue {
    }

    /**
     * Calls the URL off the UI thread: a GET without data, a POST of the form fields with data.
     * The listener, when there is one, gets the body on the main thread, or a null _result when
     * the call failed. No caller sets the last flag, and nothing reads it.
     */
    public static void getRemoteFile(Context context, final String url, final HashMap<String, String> data,
                                     final AppsBuilderApplication.OnAsyncDownloadCompleteListener listener, boolean flag) {
        // The request runs on a new thread because Android refuses network calls on the main
        // thread. A new thread starts for every call, with no queue or limit.
        new Thread(new Runnable() {
            public void run() {
                final AppsBuilderApplication.DownloadData response = new AppsBuilderApplication.DownloadData();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    if (data != null) {
                        // Fields are joined as key=value pairs separated by &, each part
                        // URL-encoded in UTF-8, so a space becomes +. For example, {username=demo,
                        // password=secret} gives username=demo&password=secret, in HashMap order.
                        StringBuilder form = new StringBuilder();
                        for (Map.Entry<String, String> field : data.entrySet()) {
                            form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(field.getKey(), "UTF-8"))
                                    .append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
                        }
                        // Writing a body turns the request into a POST; without data it stays a
                        // GET.
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
                    }
                    // Reading the input stream sends the request and throws an IOException on an
                    // HTTP error status, so only a successful body reaches _result.
                    response._result = readText(connection.getInputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    // The callback is posted to the main looper, so listeners may touch views;
                    // with no listener the result is dropped.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            listener.onAsyncDownloadComplete(response);
                        }
                    });
                }
            }
        }).start();
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 8 KB chunks until read returns -1, then decodes the whole body as UTF-8, so a
        // character split across chunks stays whole.
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Sends the stored id (empty before the first registration) and keeps the one the server
     * gives back.
     */
    public static void registerDevice(final Activity activity) {
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
        data.put("platform", "android");
        String url = app.getServer() + String.format(activity.getString(R.string.register_device), AppsBuilderApplication.getAppId(activity));
        getRemoteFile(activity, url, data, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
            public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData response) {
                try {
                    // A failed call, or a reply without appsbuilderid, throws here and is only
                    // logged, so the stored id stays unchanged.
                    AppsBuilderApplication.setAppsBuilderId(activity, new JSONObject(response._result).getString("appsbuilderid"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, false);
    }

    /**
     * The app JSON cache file in the path_cache folder, or "" when there is none.
     */
    public static String getCacheJsonFile(Context context) {
        // The folder name is the path_cache string formatted with the app_id resource, inside the
        // app's cache directory.
        File folder = new File(context.getCacheDir(), String.format(context.getString(R.string.path_cache), context.getString(R.string.app_id)));
        try {
            return readText(new FileInputStream(new File(folder, "app.json")));
        } catch (IOException e) {
            // Any read error, not only a missing file, gives the empty string.
            return "";
        }
    }

    public static JSONObject getMailingListEnabled(Activity activity) {
        // Null when the app JSON has no mailing_list key or its value is not an object.
        return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailing_list");
    }

    /**
     * The login and mailing-list dialog, added once to the activity's content and reused after,
     * so that a lookup by id through the activity finds the one on screen.
     */
    public static View inflateLoginView(Activity activity) {
        View view = activity.findViewById(R.id.login);
        if (view == null) {
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            // Inflated without attaching and then added, so it takes the content's layout
            // parameters and goes last among its children.
            view = activity.getLayoutInflater().inflate(R.layout.login, content, false);
            content.addView(view);
        }
        return view;
    }

    public static void prepareDialogStyle(Activity activity, View view) {
        view.setVisibility(View.VISIBLE);
        // The dialog may still be hidden from an earlier use, so it is made visible and moved
        // above the other content.
        view.bringToFront();
    }

    /**
     * Confirm runs yes; cancel hides the dialog and runs no. The password field shows only when
     * asked for.
     */
    public static void prepareRunnableAuth(Activity activity, final View view, final Runnable yes, final Runnable no, boolean password) {
        view.findViewById(R.id.password).setVisibility(password ? View.VISIBLE : View.GONE);
        // Each call replaces both click listeners, so a reused dialog never runs the actions of an
        // earlier set-up. Confirm leaves the dialog open, and hiding it is left to yes.
        view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                yes.run();
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                view.setVisibility(View.GONE);
                no.run();
            }
        });
    }

    /**
     * A user with a stored profile passes at once. Otherwise the login dialog asks for the user
     * name and password, which the server checks; cancel fails the check.
     */
    public static void checkForAppAuth(final Activity activity, View view, final AppsBuilderApplication.OnABAuthListener listener, final boolean hasPages) {
        final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        if (app.enabledUserProfile(activity)) {
            listener.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
            return;
        }
        final View login = inflateLoginView(activity);
        prepareDialogStyle(activity, login);
        // The dialog view is reused between calls, so the title, hint, input type and both fields
        // are reset each time.
        final EditText username = (EditText) login.findViewById(R.id.email);
        final EditText password = (EditText) login.findViewById(R.id.password);
        ((TextView) login.findViewById(R.id.message)).setText("Login");
        username.setHint("username");
        username.setText("");
        username.setInputType(InputType.TYPE_CLASS_TEXT);
        password.setText("");
        Runnable yesClick = new Runnable() {
            public void run() {
                hideSoftwareKeyboard(activity);
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("username", username.getText().toString());
                data.put("password", password.getText().toString());
                String url = app.getServer() + String.format(activity.getString(R.string.login), AppsBuilderApplication.getAppId(activity));
                getRemoteFile(activity, url, data, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
                    public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData response) {
                        JSONObject reply;
                        try {
                            // A null body from a failed call, or one that is not JSON, lands here.
                            // The bar reports a connection problem, the dialog stays open for
                            // another try, and the listener is not called.
                            reply = new JSONObject(response._result);
                        } catch (Exception e) {
                            app.getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
                            return;
                        }
                        JSONObject profile = reply.optJSONObject("user_profile");
                        // A reply without user_profile is a refused login: the server's message is
                        // shown with RETRY, and the dialog stays open.
                        if (profile == null) {
                            app.getAbMessageBar(activity, true).show(reply.optString("message"), "RETRY", -1, null);
                        } else {
                            // On success the profile is stored and the authentication timeout set,
                            // before the dialog hides and the listener hears SUCCESS.
                            app.setUserProfile(activity, profile.toString());
                            app.setTimeoutAuthentication(activity);
                            app.setButtonLogout(activity, true, !hasPages);
                            login.setVisibility(View.GONE);
                            listener.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
                        }
                    }
                }, false);
            }
        };
        Runnable noClick = new Runnable() {
            public void run() {
                // The cancel handler in prepareRunnableAuth has already hidden the dialog by the
                // time this runs.
                listener.onAuthListener(AppsBuilderApplication.ABResult.FAILED);
            }
        };
        prepareRunnableAuth(activity, login, yesClick, noClick, true);
    }

    /**
     * Tells the server, which ends the session named in the stored profile, and forgets the
     * profile.
     */
    public static void logout(Activity activity, AppsBuilderApplication.OnAsyncDownloadCompleteListener listener) {
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        HashMap<String, String> data = new HashMap<String, String>();
        // The profile is read before it is cleared, since the request carries it. Clearing it
        // before the call returns leaves the user signed out here even when the server cannot be
        // reached.
        data.put("user_profile", app.getUserProfile(activity));
        app.setUserProfile(activity, "");
        String url = app.getServer() + String.format(activity.getString(R.string.logout), AppsBuilderApplication.getAppId(activity));
        getRemoteFile(activity, url, data, listener, false);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active, and that counts as unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void hideSoftwareKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // The keyboard is hidden through the focused view's window token; with nothing focused,
        // there is nothing to hide.
        if (focus != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Answers whether Bluetooth is on; when it is off and the Bluetooth notification is enabled,
     * the message bar says so.
     */
    public static void verifyBluetooth(Activity activity, AppsBuilderApplication.OnSuccessListener listener) {
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A null adapter, as on a device without Bluetooth, counts as off.
        boolean enabled = adapter != null && adapter.isEnabled();
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        if (!enabled && app.isEnabledBluetoothNotification(activity)) {
            app.getAbMessageBar(activity, false).show("Turn Bluetooth on to find the beacons near you", "OK", -1, null);
        }
        // The listener is always called, after any message, with the on or off answer.
        listener.callback(enabled);
    }
}
