/*
 * Gives the server-backed tests one AppServer per test class, started before the class and stopped
 * after it. Before each test, fields of AppsBuilderApplication are reset by reflection, so one
 * test's app JSON, app id, demo mode or location client can't carry into the next.
 */
package com.syrivia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.AppServer;

/**
 * Runs the server stand-in with the data of stubs/ on the baseurl's port, and clears the
 * application's static state that outlives each test in Robolectric's sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    static AppServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AppServer(8089, new File("stubs/data"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void clearStatics() throws Exception {
        setStatic("jsonApp", null);
        // Every test starts from app id 0; a test that needs another app sets it itself, as the
        // empty-promo test sets 2.
        setStatic("APP_ID", 0);
        setStatic("demo", false);
        AppsBuilderApplication.mLocationClient = null;
    }

    static void setStatic(String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared in AppsBuilderApplication itself, so a
        // renamed field makes every test fail here with NoSuchFieldException.
        Field field = AppsBuilderApplication.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper, where the replies of the server arrive, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 seconds; the final assert then fails the test instead of letting it
        // hang.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
