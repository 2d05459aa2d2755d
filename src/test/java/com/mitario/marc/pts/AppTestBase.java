package com.mitario.marc.pts;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.zxing.integration.android.IntentIntegrator;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ptsserver.PtsServer;

/**
 * Each test gets the app as the device starts it (MyApp, with the permissions the splash asks for
 * granted and an ANDROID_ID) and a fresh PTS web service stand-in on a free loopback port, set as WebServiceURL.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** The settings password of this device (its ANDROID_ID and the app's suffix). */
    protected static final String SETTINGS_PASSWORD = "3f5a9c2e7b1d4086Track1ng";

    protected PtsServer server;
    protected String url;
    protected MyApp app;
    protected SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        server = new PtsServer(Paths.get("stubs/pts-server/sample-data.txt"));
        url = server.start(0);
        app = (MyApp) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("WebServiceURL", url).commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        // Every device has an ANDROID_ID; Robolectric's has none until one is set
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f5a9c2e7b1d4086");
        for (int tone : new int[] {R.raw.beep, R.raw.error}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + tone),
                    new ShadowMediaPlayer.MediaInfo(200, 0));
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, its clock moving on, while the app's background tasks run, until done. */
    protected void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Waits, the main looper and its clock standing still, until the AsyncTasks queued so far have done their background work. */
    protected static void awaitQueuedTasks() {
        CountDownLatch passed = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(passed::countDown);
        try {
            if (!passed.await(40, TimeUnit.SECONDS)) {
                fail("timed out");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the worker threads that a screen's code started have ended. */
    protected void waitForWorkers(Class<?> screen) {
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith(screen.getName() + "$")));
    }

    /** Runs what is due on the main looper now, such as a dialog button's click. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user as LoginActivity.LoginUser sets it for barcode 1234 of the sample data. */
    protected void logIn() {
        app.SET_PTS_USER(new PTSUser("U1", "Jane Porter", 1, new LinkedList<>(Arrays.asList(
                new Dispensary("D1", "Main Pharmacy"), new Dispensary("D2", "Outpatients Pharmacy"),
                new Dispensary("HOME", "Home Deliveries")))));
    }

    protected void refresh() {
        app.RefreshAllDispensaries();
        waitFor(() -> !app.AnyDispensariesRefreshing());
    }

    protected Dispensary dispensary(String id) {
        for (Dispensary d : app.GET_PTS_USER().GetDeliveryDispensaries()) {
            if (d.GetDispensaryID().equals(id)) {
                return d;
            }
        }
        throw new AssertionError("no dispensary " + id);
    }

    /** After a sync, the dispensary's item at a position of its collection list (true) or of all its items. */
    protected DeliveryItem loadedItem(String dispensaryId, int position, boolean forCollection) {
        logIn();
        refresh();
        app.SET_SELECTED_DISPENSARY(dispensary(dispensaryId));
        List<DeliveryItem> items = forCollection ? dispensary(dispensaryId).GetAllDeliveryItemsWaitingForCollection()
                : dispensary(dispensaryId).GetAllDeliveryItems();
        return items.get(position);
    }

    /** The dispensary's item shown as the given text (ward or bag description, or address). */
    protected DeliveryItem item(String dispensaryId, String shown) {
        for (DeliveryItem item : dispensary(dispensaryId).GetAllDeliveryItems()) {
            if (item.toString().equals(shown)) {
                return item;
            }
        }
        throw new AssertionError("no item " + shown);
    }

    /** A barcode read by the scanner comes back to the activity as the scanner's result. */
    protected void scan(Activity activity, String barcode) {
        shadowOf(activity).callOnActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", barcode));
    }

    /** The class of the next activity the given one started, or null. */
    protected static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }
}
