/*
 * Serves as the process-wide hub for the app. It picks a start mode in init, keeps settings in one
 * private SharedPreferences file, and holds the app's JSON configuration in a static field backed
 * by that file and a cache file. It lazily creates the shared Volley image queue, the image loader
 * and the media player. It also runs the gating flows (page auth check, mailing-list dialog, promo
 * popup, beacon sync), and each of these reports back through a listener with an ABResult.
 * Facebook login is driven from facebookLoginClicked, and its state changes come back through the
 * Session.StatusCallback method call, which relies on the activity and callback stored by that
 * login method.
 */
package com.syrivia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.syrivia.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.FFmpegMediaPlayer;

/**
 * Acts as the status callback for every Facebook session it opens, so the stored activity and
 * authCallback fields must be set before a session changes state.
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {

    /**
     * Every preference in this class uses this single private file, so keys such as "json",
     * "server", "first_start", "parse" and the numeric ids made by setNextFeed all share one
     * namespace.
     */
    public static final String AB_SHARED_PREFERENCES = "com.syrivia.AB_SHARED_PREFERENCES";
    public static final String AB_BROADCAST = "com.syrivia.intent.action.broadcast";
    public static final String AB_BEACONS_SERVICES = "com.syrivia.intent.action.beacons_services";
    public static final String AB_SERVICES = "com.syrivia.intent.action.services";
    public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
    public static final String AB_NOTIFICATION_PUSH_INTENT = "com.syrivia.PUSH_INTENT";
    public static final int AB_NOTIFICATION_AUDIO = 0;
    public static final int AB_NOTIFICATION_PUSH = 1;
    public static final int MENU_LOGOUT = 16777201;
    public static final int MENU_PROFILE = 16777202;
    /**
     * getGoogleServicesLocationClient returns this field as it stands after asking
     * AppsBuilderExtra to set up location retrieval when it is null.
     */
    public static LocationClient mLocationClient = null;
    private static final String TAG = "AppsBuilderApplication";
    /**
     * Set to true once facebookLoginClicked starts opening a session; facebookView reads it when a
     * session is not open.
     */
    public boolean facebookSessionStarted = false;
    private static ImageLoader mImageLoader;
    private static ImageLoader.ImageCache mImageCache;
    private static RequestQueue requestImgQueue;
    /**
     * The product 1024 * 1024 * 4 is 4,194,304, and this is the size handed to the
     * BitmapLruImageCache behind the image loader.
     */
    private static final int MEMORY_CACHE = 1024 * 1024 * 4;
    /**
     * Memory copy of the app configuration; getJsonApp fills it lazily and setJsonApp replaces it,
     * and both write it through to the "json" preference.
     */
    private static JSONObject jsonApp;
    /**
     * Static, so the mode chosen in init is seen through the static isDemoApp by code that holds
     * no Application reference.
     */
    private static boolean demo;
    /**
     * Kept from facebookLoginClicked so the background registration in facebookView can reach the
     * Application and the app id later.
     */
    private Activity activity;
    private static WebView advWebView;
    private FFmpegMediaPlayer player;
    private OnABAuthListener authCallback;
    private boolean gpsEnabled;
    private boolean noLandscape;
    /**
     * Holds the most recent feed parsed by getFeed.
     */
    private JSONObject feeds;
    private boolean isLayoutTab;
    private boolean isLayoutFixedMenu;
    private boolean isLayoutTabSlide;
    /**
     * Zero means the id has not been loaded yet; getAppId parses it from resources on first use.
     */
    private static int APP_ID;
    /**
     * Resolved base URL; in release mode getServer overwrites it with the resource value on every
     * call.
     */
    private String server;

    public void onCreate() {
        super.onCreate();
        // Reads the stored push-service info at startup, using the application context because no
        // activity exists yet.
        registerToExternalPushService(getApplicationContext());
    }

    public void registerToExternalPushService(Context context) {
        getParseInfo(context);
    }

    /**
     * When the launching intent carries the push extra, only the PUSH mode is reported and none of
     * the setup below runs. Otherwise the demo flag must be stored before isDemoApp is tested and
     * before anything calls getServer, because getServer's answer depends on it.
     */
    public void init(Activity activity, AppsBuilderMain.OnABModeListener listener) {
        String hasPushNotification = activity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT);
        if (hasPushNotification != null) {
            listener.callback(ABMode.PUSH);
        } else {
            setAppLayoutTab(false);
            setAppLayoutFixedMenu(false);
            setAppLayoutTabSlide(false);
            setNoLandscape(false);
            // A resource value of "1" turns demo mode on, and any other string turns it off; the
            // gps flag below follows the same rule.
            setAppDemo(this.getString(R.string.demo).equals("1"));
            // Passing null makes setServer fall back to the baseurl resource and persist it.
            setServer(activity, null);
            setGpsEnabled(this.getString(R.string.gps).equals("1"));
            AppsBuilderExtra extra = new AppsBuilderExtra();
            extra.initUserLocationRetrieve(activity, this);
            Utilities.registerDevice(activity);
            // Turns the Bluetooth notification preference on at every normal start, overwriting
            // any earlier value.
            enableBluetoothNotification(this.getApplicationContext(), true);

            if (isDemoApp()) {
                listener.callback(ABMode.DEMO);
            } else {
                // Only release mode pins the app id here; Integer.parseInt throws
                // NumberFormatException if the resource is not a plain integer.
                setAppId(activity, Integer.parseInt(this.getString(R.string.app_id)));
                listener.callback(ABMode.RELEASE);
            }
        }
    }

    /**
     * Returns true only when the configuration has a "beacons" entry holding at least one element;
     * a missing key or an empty array gives false.
     */
    public static boolean hasBeacons(Activity activity) {
        boolean beacons = false;
        if (AppsBuilderApplication.getJsonApp(activity).has("beacons")) {
            JSONArray array = AppsBuilderApplication.getJsonApp(activity).optJSONArray("beacons");
            if (array.length() > 0) {
                beacons = true;
            }
        }
        return beacons;
    }

    /**
     * Asks MessageBar for its instance for this activity and re-initialises it with the requested
     * style on every call, so the style of the last call wins.
     */
    public MessageBar getAbMessageBar(Activity activity, boolean errorStyle) {
        MessageBar abMessageBar = MessageBar.getInstance(activity);
        abMessageBar.init(activity, errorStyle);
        return abMessageBar;
    }

    public static LocationClient getGoogleServicesLocationClient(Context context) {
        if (mLocationClient == null) {
            AppsBuilderExtra extra = new AppsBuilderExtra();
            extra.setUserLocationRetrieve(context);
        }
        return mLocationClient;
    }

    private void setAppDemo(boolean demoMode) {
        demo = demoMode;
    }

    public static boolean isDemoApp() {
        return demo;
    }

    /**
     * Created once and then shared statically. The disk cache lives under the activity's cache
     * directory in a folder named from the path_cache format filled with the app_id resource, plus
     * "/images". The queue is started here, so callers can add requests right away.
     */
    public static RequestQueue getRequestImgQueue(Activity activity) {
        if (requestImgQueue == null) {
            requestImgQueue = new RequestQueue(new DiskBasedCache(new File(activity.getCacheDir(), String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id)) + "/images")), new BasicNetwork(new HurlStack()));
            requestImgQueue.start();
        }
        return requestImgQueue;
    }

    /**
     * Adding a request creates and starts the shared queue first if it does not exist yet.
     */
    public static void addImageRequest(Activity activity, ImageRequest imageRequest) {
        getRequestImgQueue(activity).add(imageRequest);
    }

    /**
     * The loader and its memory cache are created together on first use and reuse the shared
     * request queue, so memory hits skip the network while misses go through the disk cache.
     */
    public static ImageLoader getImageLoader(Activity activity) {
        if (mImageLoader == null) {
            mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
            mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
        }
        return mImageLoader;
    }

    public boolean noLandscape() {
        return noLandscape;
    }

    public void setNoLandscape(boolean noLandscape) {
        this.noLandscape = noLandscape;
    }

    private void setGpsEnabled(Boolean gps) {
        gpsEnabled = gps;
    }

    public boolean getGpsEnabled() {
        return gpsEnabled;
    }

    /**
     * Writes two keys with separate commits: whether the logout menu item is shown and whether it
     * belongs on the home screen. Both read back as false when never set.
     */
    public void setButtonLogout(Context context, boolean enable, boolean home) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("auth_buttonMenuLogout", enable).commit();
        editor.putBoolean("auth_buttonMenuLogoutHome", home).commit();
    }

    public boolean getButtonLogoutEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return settings.getBoolean("auth_buttonMenuLogout", false);
    }

    public boolean isButtonMenuLogoutHome(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return settings.getBoolean("auth_buttonMenuLogoutHome", false);
    }

    /**
     * Persisted so the value survives restarts; isEnabledBluetoothNotification returns false if it
     * was never written.
     */
    public void enableBluetoothNotification(Context context, boolean enable) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        settings.edit().putBoolean("enabled_bluetooth_notification", enable).commit();
    }

    public boolean isEnabledBluetoothNotification(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return settings.getBoolean("enabled_bluetooth_notification", false);
    }

    public boolean isAppLayoutTab() {
        return isLayoutTab;
    }

    public void setAppLayoutFixedMenu(Boolean value) {
        isLayoutFixedMenu = value;
    }

    public boolean isAppLayoutFixedMenu() {
        return isLayoutFixedMenu;
    }

    public void setAppLayoutTab(Boolean value) {
        isLayoutTab = value;
    }

    public boolean isAppLayoutTabSlide() {
        return isLayoutTabSlide;
    }

    public void setAppLayoutTabSlide(Boolean value) {
        isLayoutTabSlide = value;
    }

    /**
     * Stores the three values as one JSON string under "urbanairship". With the Android
     * JSONObject, putting a null value removes that name, so any null argument is simply absent
     * from the stored object.
     */
    public static void setUrbanairshipInfo(Context context, String google_project_number, String urban_application_key, String urban_master_secret) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (google_project_number == null && urban_application_key == null && urban_master_secret == null) {
            editor.remove("urbanairship").commit();
        }
        JSONObject infos = new JSONObject();
        try {
            infos.put("gcm_sender", google_project_number);
            infos.put("app_key", urban_application_key);
            infos.put("app_secret", urban_master_secret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.putString("urbanairship", infos.toString()).commit();
    }

    /**
     * Returns an empty object when nothing is stored; if the stored string does not parse, the
     * error is logged and null is returned.
     */
    public JSONObject getUrbanairshipInfo(Context context) {
        JSONObject result = null;
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        try {
            result = new JSONObject(settings.getString("urbanairship", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Passing null for both values deletes the "parse" entry. If only one is null, the stored
     * object lacks that key, because a null put removes the name.
     */
    public static void setParseInfo(Context context, String application_id, String client_key) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (application_id == null && client_key == null) {
            editor.remove("parse").commit();
        } else {
            JSONObject infos = new JSONObject();
            try {
                infos.put("application_id", application_id);
                infos.put("client_key", client_key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            editor.putString("parse", infos.toString()).commit();
        }
    }

    /**
     * Never returns null: a missing entry parses as "{}", and a string that fails to parse is
     * replaced with an empty object.
     */
    public JSONObject getParseInfo(Context context) {
        JSONObject result = null;
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        try {
            result = new JSONObject(settings.getString("parse", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
            result = new JSONObject();
        }
        return result;
    }

    /**
     * Stores the current wall-clock time in milliseconds since the epoch; getTimeoutAuthentication
     * returns -1 until this has been called once.
     */
    public void setTimeoutAuthentication(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("auth_timeout", new Date().getTime()).commit();
    }

    public long getTimeoutAuthentication(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return settings.getLong("auth_timeout", -1);
    }

    /**
     * Returns true only on the first call after the preference file is created and writes false in
     * the same call. A second check, even within the same launch, therefore returns false, so
     * callers must read it once and keep the result.
     */
    public boolean isFirstStart(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        boolean firstStart = settings.getBoolean("first_start", true);
        if (firstStart) {
            settings.edit().putBoolean("first_start", false).commit();
        }
        return firstStart;
    }

    public static void setAppsBuilderId(Context context, String appsbuilderid) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        settings.edit().putString("appsbuilderid", appsbuilderid).commit();
    }

    /**
     * Returns an empty string when no id has been stored.
     */
    public static String getAppsBuilderId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return settings.getString("appsbuilderid", "");
    }

    public void setAppId(Activity activity, int appId) {
        // Stored in the static field, so getAppId returns this value from then on instead of
        // parsing the resource.
        AppsBuilderApplication.APP_ID = appId;
    }

    /**
     * TextUtils.isEmpty also covers null, so both null and "" select the baseurl resource; the
     * chosen value is persisted under "server" for later demo-mode reads.
     */
    public void setServer(Activity activity, String server) {
        if (server == null || TextUtils.isEmpty(server)) {
            this.server = activity.getString(R.string.baseurl);
        } else {
            this.server = server;
        }
        SharedPreferences settings = this.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("server", this.server).commit();
    }

    /**
     * Release mode always answers with the baseurl resource. Demo mode keeps the field once it is
     * set; otherwise it reads the persisted "server" value and falls back to baseurl. For example,
     * a demo run that called setServer with a custom URL keeps that URL here, while a release run
     * ignores it.
     */
    public String getServer() {
        if (!isDemoApp()) {
            server = this.getString(R.string.baseurl);
        } else if (server == null) {
            SharedPreferences settings = this.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
            server = settings.getString("server", this.getString(R.string.baseurl));
        }
        return server;
    }

    /**
     * Zero doubles as the "not loaded" marker, so the resource is parsed lazily; a resource id of
     * 0 would be parsed again on every call.
     */
    public static int getAppId(Context context) {
        if (AppsBuilderApplication.APP_ID == 0) {
            AppsBuilderApplication.APP_ID = Integer.parseInt(context.getString(R.string.app_id));
        }
        return AppsBuilderApplication.APP_ID;
    }

    /**
     * The key is the current time in milliseconds as a string, so two feeds stored within the same
     * millisecond share a key and the second overwrites the first. The id is returned even if
     * storing failed.
     */
    public String setNextFeed(Activity activity, JSONObject jsonFeed) {
        String id = String.valueOf(System.currentTimeMillis());
        try {
            SharedPreferences settings = activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
            settings.edit().putString(id, jsonFeed.toString()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Reading consumes the entry: it is removed right after being read, so a second call with the
     * same id finds an empty string.
     */
    public JSONObject getFeed(Activity activity, String id) {
        SharedPreferences settings = activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        String sFeeds = settings.getString(id, "");
        activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE).edit().remove(id).commit();
        try {
            feeds = new JSONObject(sFeeds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return feeds;
    }

    /**
     * A null argument is ignored, so neither the memory copy nor the preference is cleared by it.
     */
    public static void setJsonApp(Context context, JSONObject infos) {
        if (infos != null) {
            jsonApp = infos;
            SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("json", infos.toString()).commit();
        }
    }

    /**
     * Lookup order is memory, then the "json" preference, then the JSON cache file from Utilities.
     * If parsing fails, the field stays null and the next call tries again.
     */
    public static JSONObject getJsonApp(Context context) {
        if (jsonApp == null) {
            SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
            String sInfos = settings.getString("json", "");
            if (TextUtils.isEmpty(sInfos)) {
                sInfos = Utilities.getCacheJsonFile(context);
            }

            try {
                jsonApp = new JSONObject(sInfos);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Writes the loaded configuration back to preferences so the next cold start finds it
            // there; getAppId may parse the app_id resource as a side effect.
            if (getAppId(context) != 0) {
                setJsonApp(context, jsonApp);
            }
        }
        return jsonApp;
    }

    /**
     * Records whether the user is signed in through Facebook; facebookView sets it to true and
     * onClickLogout resets it to false.
     */
    public void setFacebookPreferences(boolean facebookAuth) {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        settings.edit().putBoolean("facebookAuth", facebookAuth).commit();
    }

    public boolean getFacebookAuthenticate() {
        SharedPreferences settings = this.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return settings.getBoolean("facebookAuth", false);
    }

    /**
     * Once set to true, mailingList skips the sign-up dialog; both the submit and decline paths
     * set it.
     */
    public void setMailingListRegistered(boolean value) {
        SharedPreferences settings = this.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        settings.edit().putBoolean("mailing_list", value).commit();
    }

    public boolean getMailingListRegistered() {
        SharedPreferences settings = this.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return settings.getBoolean("mailing_list", false);
    }

    /**
     * Created on first request and then reused for the lifetime of this Application instance.
     */
    public FFmpegMediaPlayer getMediaPlayer() {
        if (player == null) {
            player = new FFmpegMediaPlayer();
        }
        return player;
    }

    /**
     * The configuration passes only when it is non-null and has a non-empty "categories" array;
     * anything else gives FAILED.
     */
    public ABResult checkForIntegrity(Activity activity, JSONObject jsonApp) {
        return (jsonApp != null && jsonApp.has("categories") && jsonApp.optJSONArray("categories").length() > 0) ? ABResult.SUCCESS : ABResult.FAILED;
    }

    public void logout(Activity activity, OnAsyncDownloadCompleteListener listener) {
        Utilities.logout(activity, listener);
    }

    /**
     * Auth is required only when the page JSON has pageoption.auth and that object's "enable" flag
     * is not false, since it defaults to true when absent. In that case the check runs on the UI
     * thread through Utilities; otherwise SUCCESS is sent at once on the calling thread.
     */
    public void checkAuthApp(Activity activity, View view, JSONObject mCurrentpageJSONObject, OnABAuthListener authListener, boolean hasPages) {
        JSONObject auth = null;
        boolean enable = false;
        try {
            if (mCurrentpageJSONObject != null && mCurrentpageJSONObject.has("pageoption")) {
                auth = mCurrentpageJSONObject.optJSONObject("pageoption").optJSONObject("auth");
            }
            if (auth != null) {
                enable = auth.optBoolean("enable", true);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (auth != null && enable) {
            prepareRunnableMainThread(activity, new Runnable() {
                public void run() {
                    Utilities.checkForAppAuth(activity, view, authListener, hasPages);
                }
            });
        } else {
            authListener.onAuthListener(ABResult.SUCCESS);
        }
    }

    /**
     * A null activity drops the runnable silently, so any callback it would have fired never runs.
     */
    public static void prepareRunnableMainThread(Activity parent, Runnable runnable) {
        if (parent != null) {
            parent.runOnUiThread(runnable);
        }
    }

    /**
     * The logout button is turned off only when the configuration has a pageoption object without
     * an "auth" entry; a missing pageoption leaves the stored setting unchanged.
     */
    public void checkForAuth(Activity activity) {
        JSONObject jsonApp = getJsonApp(activity);
        try {
            JSONObject pageoption = jsonApp.optJSONObject("pageoption");
            if (pageoption != null && !pageoption.has("auth")) {
                this.setButtonLogout(activity, false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls back with SUCCESS at once when there is no mailing-list config, when it is not
     * enabled, or when the user already answered. Otherwise it builds the dialog on the UI thread
     * and lets Utilities wire the two actions.
     */
    public void mailingList(Activity activity, OnJobCompleteListener callback) {
        JSONObject mMailingListEnabled = Utilities.getMailingListEnabled(activity);
        if (mMailingListEnabled == null || !mMailingListEnabled.optBoolean("enable", false) || this.getMailingListRegistered()) {
            callback.callback(ABResult.SUCCESS);
        } else {
            final String mailingListMessageThanks = mMailingListEnabled.optString("message_thx", "");
            final String mailingListMessage = mMailingListEnabled.optString("message", "");

            Runnable yesClick = new Runnable() {
                public void run() {
                    Utilities.hideSoftwareKeyboard(activity);
                    boolean cancel = false;
                    // Found through the activity rather than the inflated dialog view, so the
                    // email field must be part of the activity's view hierarchy by the time the
                    // user submits.
                    EditText emailView = (EditText) activity.findViewById(R.id.email);
                    String emailSet = emailView.getText().toString();
                    EmailValidator ev = EmailValidator.getInstance();

                    // Both an empty entry and an address rejected by the validator keep the dialog
                    // open and show a retry message, and no callback fires in that case.
                    if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
                        cancel = true;
                    }

                    MessageBar mMessageBar = getAbMessageBar(activity, false);
                    if (cancel) {
                        mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
                            @Override
                            public void onMessageClick() {
                            }
                        });
                    } else {
                        // Marked registered before the request is sent, and the request is
                        // fire-and-forget with no listener, so a failed upload still counts as
                        // registered.
                        AppsBuilderApplication.this.setMailingListRegistered(true);
                        activity.findViewById(R.id.login).setVisibility(View.GONE);
                        HashMap<String, String> data = new HashMap<String, String>();
                        String sUrl = AppsBuilderApplication.this.getServer() + activity.getString(R.string.mailing_list_register);
                        data.put("email", emailSet);
                        Utilities.getRemoteFile(activity, sUrl, data, null, false);
                        // The caller's callback waits until the user taps OK on the thank-you bar.
                        mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
                            @Override
                            public void onMessageClick() {
                                callback.callback(ABResult.SUCCESS);
                            }
                        });
                    }
                }
            };
            // Declining also marks the user as registered, so the dialog is not shown again.
            Runnable noClick = new Runnable() {
                public void run() {
                    AppsBuilderApplication.this.setMailingListRegistered(true);
                    callback.callback(ABResult.SUCCESS);
                }
            };
            prepareRunnableMainThread(activity, new Runnable() {
                public void run() {
                    View view = Utilities.inflateLoginView(activity);
                    Utilities.prepareDialogStyle(activity, view);
                    TextView messageView = (TextView) view.findViewById(R.id.message);
                    EditText emailView = (EditText) view.findViewById(R.id.email);
                    messageView.setText(mailingListMessage);
                    emailView.setHint("email@");
                    // Cleared each time because the dialog layout may be reused by other prompts.
                    emailView.setText("");
                    emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    emailView.setVisibility(View.VISIBLE);
                    Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);

                }
            });
        }
    }

    /**
     * Fetches the promo message for this app id. An empty message, a body that does not parse, or
     * any exception reports SUCCESS without showing anything, so a failed promo never blocks the
     * flow.
     */
    public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
        Utilities.hideSoftwareKeyboard(activity);

        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), AppsBuilderApplication.getAppId(activity));

        Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {

            @Override
            public void onAsyncDownloadComplete(DownloadData response) {
                try {
                    JSONObject jsonObject = new JSONObject(response._result);
                    String message = jsonObject.optString("message");
                    if (TextUtils.isEmpty(message)) {
                        listener.callback(ABResult.SUCCESS);
                    } else {
                        final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
                        // Posted to the content root so the view work runs on the UI thread after
                        // the download callback.
                        container.post(new Runnable() {
                            @Override
                            public void run() {
                                final LayoutInflater layoutInflater = activity.getLayoutInflater();
                                // With a non-null root, inflate attaches the layout to the content
                                // root and returns that root, so the lookups below search the
                                // whole content view.
                                View promoPopup = layoutInflater.inflate(R.layout.promopopup, container);
                                final View mContainer = promoPopup.findViewById(R.id.promopopupContainer);
                                mContainer.setVisibility(View.VISIBLE);
                                WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
                                TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
                                mButton.setText("OK");
                                mButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mContainer.setVisibility(View.INVISIBLE);
                                        listener.callback(ABResult.SUCCESS);
                                    }
                                });
                                // The message is HTML loaded with the server as its base URL, so
                                // relative links and images in it resolve against the server.
                                mWebView.loadDataWithBaseURL(app.getServer(), message, "text/html", "utf-8", null);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.callback(ABResult.SUCCESS);
                }
            }
        }, false);
    }

    /**
     * The tree is a path of indexes. Every index but the last steps into that category's "child"
     * array, and the last one picks the node whose "child" is replaced. For example, tree [2, 0]
     * sets categories[2].child[0].child = childs. Only the in-memory configuration changes, and a
     * bad index is logged with nothing changed.
     */
    public void addContentToTree(Activity activity, ArrayList<Integer> tree, final JSONArray childs) {
        if (tree == null || tree.size() == 0) {
            return;
        }
        try {
            JSONArray categories = getJsonApp(activity).getJSONArray("categories");
            int i;
            for (i = 0; i < tree.size() - 1; i++) {
                categories = categories.getJSONObject(tree.get(i)).getJSONArray("child");
            }
            categories.getJSONObject(tree.get(i)).put("child", childs);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Walks the same index path as addContentToTree and returns the node it reaches. A null or
     * empty tree returns the whole configuration, and a missing index or "child" array returns
     * null. For example, tree [1] returns categories[1].
     */
    public static JSONObject getABCategory(Activity activity, ArrayList<Integer> tree) {
        JSONObject json = getJsonApp(activity);
        if (tree == null || tree.size() == 0) {
            return json;
        }
        try {
            try {
                JSONArray categories = json.getJSONArray("categories");
                int i;
                for (i = 0; i < tree.size() - 1; i++) {
                    categories = categories.getJSONObject(tree.get(i)).getJSONArray("child");
                }
                json = categories.getJSONObject(tree.get(i));
            } catch (NullPointerException e) {
                e.printStackTrace();
                json = null;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    /**
     * Stores the activity and callback for facebookView, restores a session from the saved bundle
     * when possible, and otherwise builds one for the given Facebook app id. A session with a
     * cached token is opened straight away.
     */
    public void facebookLoginClicked(Activity activity, String facebookId, Bundle savedInstanceState, OnABAuthListener callback) {
        this.activity = activity;
        this.authCallback = callback;
        Session session = null;

        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(activity, null, this, savedInstanceState);
            }
            if (session == null) {
                session = new Session.Builder(activity).setApplicationId(facebookId).build();
            }
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(activity).setCallback(this));
            }
        }

        // Login is started only from a created, failed or closed state and only when the network
        // is up; without a network the user sees an error bar and the callback is not called.
        if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {
            if (Utilities.isNetworkAvailable(activity)) {
                if (session.isOpened() || session.isClosed()) {
                    Session.openActiveSession(activity, true, this);
                    facebookSessionStarted = true;
                } else {
                    facebookSessionStarted = true;
                    session.openForRead(new Session.OpenRequest(activity).setCallback(this));
                }
            } else {
                AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
                app.getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
            }
        }
    }

    /**
     * Every session state change lands here and is routed to facebookView.
     */
    public void call(Session session, SessionState state, Exception exception) {
        facebookView(session);
    }

    /**
     * On an open session the flag is saved, the access token is posted to the server on a new
     * thread, and SUCCESS is sent at once without waiting for the server reply.
     */
    private void facebookView(final Session session) {
        if (session.isOpened()) {
            setFacebookPreferences(true);
            Thread t = new Thread(new Runnable() {
                public void run() {
                    final AppsBuilderApplication app = (AppsBuilderApplication) AppsBuilderApplication.this.activity.getApplication();
                    HashMap<String, String> data = new HashMap<String, String>();

                    // The URL is the server plus the facebook_register format filled with the app
                    // id; the access token travels in the posted data.
                    String url = app.getServer() + String.format(AppsBuilderApplication.this.getString(R.string.facebook_register),
                            AppsBuilderApplication.getAppId(activity));
                    data.put("token", session.getAccessToken());

                    Utilities.getRemoteFile(AppsBuilderApplication.this.getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {

                        public void onAsyncDownloadComplete(DownloadData response) {
                            String sResponse = response._result;
                            JSONObject jResponse;
                            try {
                                jResponse = new JSONObject(sResponse);
                                // Stores the server's user_profile as a string; a missing field or
                                // a body that does not parse is swallowed, leaving the earlier
                                // profile unchanged.
                                app.setUserProfile(AppsBuilderApplication.this.getApplicationContext(), jResponse.opt("user_profile").toString());
                            } catch (Exception e) {
                            }
                        }
                    }, false);
                }
            });
            t.start();
            authCallback.onAuthListener(ABResult.SUCCESS);
        } else {
            if (facebookSessionStarted && session.isClosed()) {
            }
        }
    }

    /**
     * Clears the token and the stored flag only when an unclosed session exists; otherwise nothing
     * changes.
     */
    public void onClickLogout(Activity activity) {
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        Session session = Session.getActiveSession();
        if (session != null && !session.isClosed()) {
            session.closeAndClearTokenInformation();
            app.setFacebookPreferences(false);
        }
    }

    /**
     * Syncs the configured beacons into the local database. Every stored beacon is first disabled;
     * then each configured id is updated if it was already stored, or added if it was not. Beacons
     * dropped from the configuration therefore stay in the database but disabled.
     */
    public void beacons(final Activity activity, final OnJobCompleteListener callback) {
        if (!hasBeacons(activity)) {
            callback.callback(ABResult.SUCCESS);
        } else {
            JSONObject json = AppsBuilderApplication.getJsonApp(this.getApplicationContext());
            JSONArray ibeacons = json.optJSONArray("beacons");
            if (ibeacons != null && ibeacons.length() > 0) {
                List<Integer> ids = new ArrayList<Integer>();

                DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
                dbHelper.open();
                // disable all beacons
                dbHelper.disableAllBeacons();
                // get old id
                Cursor c = dbHelper.getAllBeacons();
                // Collects the ids already stored, so each configured beacon can be sorted into an
                // update or an insert.
                while (c.moveToNext()) {
                    ids.add(c.getInt(c.getColumnIndex("_id")));
                }
                c.close();
                // update known beacons, add new ones
                JSONObject ibeacon;
                for (int x = 0; x < ibeacons.length(); x++) {
                    ibeacon = ibeacons.optJSONObject(x);
                    // A beacon without an "id" reads as 0 through optInt and is matched or added
                    // under that id.
                    if (ids.contains(ibeacon.optInt("id"))) {
                        dbHelper.updateBeacon(ibeacon.optInt("id"),
                                ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"),
                                ibeacon.optInt("major"), ibeacon.optInt("minor"),
                                ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"),
                                ibeacon.optString("message"), ibeacon.optString("redirect_url"),
                                ibeacon.optString("distance"), ibeacon.optInt("timeout"));
                    } else {
                        dbHelper.addBeacon(ibeacon.optInt("id"),
                                ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"),
                                ibeacon.optInt("major"), ibeacon.optInt("minor"),
                                ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"),
                                ibeacon.optString("message"), ibeacon.optString("redirect_url"),
                                ibeacon.optString("distance"), ibeacon.optInt("timeout"));
                    }
                }
                dbHelper.close();
                // Reports SUCCESS after the Bluetooth check whatever its outcome, so beacon setup
                // never blocks the caller.
                Utilities.verifyBluetooth(activity, new OnSuccessListener() {
                    public void callback(boolean success) {
                        callback.callback(ABResult.SUCCESS);
                    }
                });
            }
        }
    }

    /**
     * Stores the raw profile string returned at Facebook registration.
     */
    public void setUserProfile(Context context, String profile) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        settings.edit().putString("user_profile", profile).commit();
    }

    public String getUserProfile(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
        return settings.getString("user_profile", "");
    }

    /**
     * Treats any string of three characters or fewer as no profile, so both the default "" and an
     * empty object "{}" count as disabled.
     */
    public boolean enabledUserProfile(Context context) {
        String profile = getUserProfile(context);
        return profile.length() > 3;
    }

    /**
     * Outcome reported by the auth, integrity and job callbacks; most flows here report SUCCESS
     * even when they skip their work.
     */
    public enum ABResult {
        SUCCESS, FAILED
    }

    /**
     * Start mode that init passes to its listener: PUSH when launched from a push intent, DEMO
     * when the demo resource is "1", and RELEASE otherwise.
     */
    public enum ABMode {
        DEMO, RELEASE, PUSH
    }

    public interface OnABAuthListener {
        public void onAuthListener(ABResult result);
    }

    public interface OnAsyncJSONDownloadCompleteListener {
        public void onAsyncDownloadComplete(JSONObject jsonObject);
    }

    /**
     * Carries the raw body of a download in _result, which the callers here parse as JSON, along
     * with an optional Bundle of arguments.
     */
    static final class DownloadData {
        public String _result;
        public Bundle _args;

        public DownloadData() {

        }
    }

    public interface OnAsyncDownloadQueueCompleteListener {
        void onAsyncDownloadComplete(Utilities.FileRequestQueue mFileRequestQueue);
    }

    public interface OnSuccessListener {
        public void callback(boolean success);
    }

    /**
     * Used by the gating flows above to say they are finished, so the caller can go on to the next
     * step.
     */
    public interface OnJobCompleteListener {
        public void callback(ABResult result);
    }

    public interface OnAsyncDownloadCompleteListener {
        public void onAsyncDownloadComplete(DownloadData response);
    }

    public interface ABSwipeToRefreshListener {
        public void onRefresh();
    }
}
