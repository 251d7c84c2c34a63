/*
 * Checks state that AppsBuilderApplication keeps, using a plain Robolectric activity. It covers
 * the server choice in demo and release, where the app JSON is read from, walking and growing the
 * category tree by index, one-time feeds, and the settings kept in preferences.
 */
package com.syrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AppsBuilderApplicationTest extends ServerTestBase {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();

    @Test
    public void demoKeepsTheServerItWasGivenAndReleaseGoesBackToBaseurl() throws Exception {
        // With demo on, a given server is kept and an empty one falls back to the default; once
        // demo is off, the default wins even though a server was set.
        setStatic("demo", true);
        app.setServer(activity, "http://localhost:9000/");
        assertEquals("http://localhost:9000/", app.getServer());
        app.setServer(activity, "");
        assertEquals("http://localhost:8089/", app.getServer());
        app.setServer(activity, "http://localhost:9000/");
        setStatic("demo", false);
        assertEquals("http://localhost:8089/", app.getServer());
    }

    @Test
    public void jsonAppComesFromMemoryThenPreferencesThenTheCacheFile() throws Exception {
        File folder = new File(app.getCacheDir(), "cache_1");
        folder.mkdirs();
        // Only the cache file holds JSON at this point, so the first read must come from it, under
        // cache_1 in the cache directory.
        Files.writeString(new File(folder, "app.json").toPath(), "{\"categories\":[{\"title\":\"Cached\"}]}");
        JSONObject cached = AppsBuilderApplication.getJsonApp(activity);
        assertEquals("Cached", cached.getJSONArray("categories").getJSONObject(0).getString("title"));
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, app.checkForIntegrity(activity, cached));

        app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).edit().putString("json", "{\"categories\":[]}").commit();
        // The preferences now hold other JSON, yet the same object comes back, so the copy in
        // memory is read first.
        assertSame(cached, AppsBuilderApplication.getJsonApp(activity));
        // Clearing the static copy makes the next read fall back to preferences.
        setStatic("jsonApp", null);
        JSONObject stored = AppsBuilderApplication.getJsonApp(activity);
        assertEquals(0, stored.getJSONArray("categories").length());
        // An empty categories array fails the integrity check, and so does a null JSON.
        assertEquals(AppsBuilderApplication.ABResult.FAILED, app.checkForIntegrity(activity, stored));
        assertEquals(AppsBuilderApplication.ABResult.FAILED, app.checkForIntegrity(activity, null));
    }

    @Test
    public void categoryTreeIsWalkedAndFilledByIndex() throws Exception {
        JSONObject json = new JSONObject("{\"categories\":[{\"title\":\"Home\",\"child\":[{\"title\":\"News\"}]},{\"title\":\"Contacts\"}]}");
        AppsBuilderApplication.setJsonApp(activity, json);
        // An empty index list gives the root object.
        assertSame(json, AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>()));
        // Indexes 0, 0 go to Home, then to its first child, News.
        assertEquals("News", AppsBuilderApplication.getABCategory(activity, tree(0, 0)).getString("title"));
        app.addContentToTree(activity, tree(0, 0), new JSONArray("[{\"title\":\"Today\"}]"));
        // The added array becomes the children of News, so 0, 0, 0 reaches Today.
        assertEquals("Today", AppsBuilderApplication.getABCategory(activity, tree(0, 0, 0)).getString("title"));
        // Index 2 is past the two categories, and Contacts has no children, so both lookups give
        // null.
        assertNull(AppsBuilderApplication.getABCategory(activity, tree(2)));
        assertNull(AppsBuilderApplication.getABCategory(activity, tree(1, 0)));
    }

    private static ArrayList<Integer> tree(Integer... indexes) {
        return new ArrayList<Integer>(Arrays.asList(indexes));
    }

    @Test
    public void feedIsHandedOverOnce() throws Exception {
        String id = app.setNextFeed(activity, new JSONObject("{\"title\":\"Feed\"}"));
        assertEquals("Feed", app.getFeed(activity, id).getString("title"));
        // After one read, the feed's key is gone from preferences.
        assertFalse(app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).contains(id));
    }

    @Test
    public void storedSettings() throws Exception {
        // The first call records the start, so only it answers true.
        assertTrue(app.isFirstStart(app));
        assertFalse(app.isFirstStart(app));

        AppsBuilderApplication.setParseInfo(app, "parse-id", "parse-key");
        assertEquals("parse-key", app.getParseInfo(app).getString("client_key"));
        // A null id and key leave an empty parse info object.
        AppsBuilderApplication.setParseInfo(app, null, null);
        assertEquals(0, app.getParseInfo(app).length());

        app.setUserProfile(app, "{}");
        // An empty JSON object does not count as a profile, while one with a member does.
        assertFalse(app.enabledUserProfile(app));
        app.setUserProfile(app, "{\"a\":1}");
        assertTrue(app.enabledUserProfile(app));
    }
}
