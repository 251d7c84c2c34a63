/*
 * Drives app start-up in stages. init reports a mode: a push mode only shows the pushed text, and
 * any other mode loads the app JSON. That JSON comes from the cache when it passes the integrity
 * check, and from the server otherwise. Once the JSON is good, authentication runs, and on success
 * the mailing list, promo popup and beacons jobs follow strictly one after another, each started
 * in the previous one's callback.
 */
package com.syrivia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import org.json.JSONObject;

/**
 * The launcher activity: hands itself to AppsBuilderApplication.init and runs the start-up jobs
 * over the app JSON, each one on the previous one's callback.
 */
public class AppsBuilderMain extends Activity {

    public interface OnABModeListener {
        void callback(AppsBuilderApplication.ABMode mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
        // Only PUSH mode skips loading, and the bar then shows the intent's text, which is null
        // when the extra is absent.
        app.init(this, new OnABModeListener() {
            public void callback(AppsBuilderApplication.ABMode mode) {
                if (mode == AppsBuilderApplication.ABMode.PUSH) {
                    String message = getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT);
                    app.getAbMessageBar(AppsBuilderMain.this, false).show(message, "OK", -1, null);
                } else {
                    loadApp(app);
                }
            }
        });
    }

    private void loadApp(final AppsBuilderApplication app) {
        // A stored JSON that passes the check starts the jobs at once, with no network call.
        if (app.checkForIntegrity(this, AppsBuilderApplication.getJsonApp(this)) == AppsBuilderApplication.ABResult.SUCCESS) {
            startJobs(app);
            return;
        }
        // The request URL is the server base followed by the get_app string formatted with the app
        // id.
        String url = app.getServer() + String.format(getString(R.string.get_app), AppsBuilderApplication.getAppId(this));
        Utilities.getRemoteFile(this, url, null, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
            public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData response) {
                try {
                    // A failed download leaves _result null, so the parse throws and the catch
                    // absorbs it, leaving the stored JSON as it was. The second check below then
                    // decides.
                    AppsBuilderApplication.setJsonApp(AppsBuilderMain.this, new JSONObject(response._result));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (app.checkForIntegrity(AppsBuilderMain.this, AppsBuilderApplication.getJsonApp(AppsBuilderMain.this)) == AppsBuilderApplication.ABResult.SUCCESS) {
                    startJobs(app);
                } else {
                    app.getAbMessageBar(AppsBuilderMain.this, true).show("The app could not be loaded. Check your internet connection", "OK", -1, null);
                }
            }
        }, false);
    }

    private void startJobs(final AppsBuilderApplication app) {
        final Activity activity = this;
        app.checkForAuth(activity);
        View content = findViewById(android.R.id.content);
        // Anything but SUCCESS ends the flow here, so none of the later jobs run.
        app.checkAuthApp(activity, content, AppsBuilderApplication.getJsonApp(activity), new AppsBuilderApplication.OnABAuthListener() {
            public void onAuthListener(AppsBuilderApplication.ABResult result) {
                if (result != AppsBuilderApplication.ABResult.SUCCESS) {
                    return;
                }
                // Each job's result is ignored: the next job starts whatever it reported, and the
                // beacons callback ends the chain.
                app.mailingList(activity, new AppsBuilderApplication.OnJobCompleteListener() {
                    public void callback(AppsBuilderApplication.ABResult result) {
                        app.promoPopup(activity, new AppsBuilderApplication.OnJobCompleteListener() {
                            public void callback(AppsBuilderApplication.ABResult result) {
                                app.beacons(activity, new AppsBuilderApplication.OnJobCompleteListener() {
                                    public void callback(AppsBuilderApplication.ABResult result) {
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }, false);
    }
}
