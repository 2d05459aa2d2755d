/*
 * Robolectric tests of the splash screen. It asks for camera and phone-state permissions and
 * checks the configured web service, going on to login when the server's date matches the
 * device's. An empty URL sends the user to settings, and an unreachable server leads through a
 * chain of error dialogs to settings. A server on another date closes the app. Other tests cover a
 * pause during the startup delay, a splash closed before the server answers, a bare address
 * expanded into the full service URL, and the three links. The test server's clock and the
 * WebServiceURL preference drive each case, and waitForDialog waits out the background check.
 */
package com.mitario.marc.pts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Start and server check, splash links. */
public class SplashActivityTest extends AppTestBase {

    @Test
    public void asksPermissionsThenOpensLoginWhenTheServerAnswersWithTodaysDate() {
        // Both permissions start denied, so the splash has to request them rather than skip
        // straight to the server check.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // The user grants each request as it comes; the system then answers the splash
        List<String> asked = new ArrayList<>();
        // Each permission request shows up as a started activity. The loop answers each one as the
        // system would, granting it and sending a result back, until the splash starts nothing
        // more; asked keeps the order in which the permissions were requested.
        for (Intent request; (request = shadowOf(splash).getNextStartedActivity()) != null; ) {
            String[] permissions = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            asked.addAll(Arrays.asList(permissions));
            shadowOf(app).grantPermissions(permissions);
            // The reply carries the same extras the platform puts in a permission result, with one
            // granted entry.
            shadowOf(splash).receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED}));
        }
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE), asked);

        // The server check runs off the main thread, so the test waits for the splash to finish
        // itself before reading which activity it started.
        waitFor(splash::isFinishing);
        assertEquals(LoginActivity.class.getName(), nextStarted(splash));
    }

    @Test
    public void emptyUrlOpensTheSettings() {
        prefs.edit().putString("WebServiceURL", "").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(app.getString(R.string.WebServiceNotSet), ShadowToast.getTextOfLatestToast());
        assertEquals(PreferencesActivity.class.getName(), nextStarted(splash));
    }

    @Test
    public void unreachableServerLeadsThroughTroubleshootingToTheSettings() {
        // Nothing normally listens on loopback port 1, so the connection is refused rather than
        // left to time out.
        String closed = "http://127.0.0.1:1/PTSWeb/PTSCommsServer.asmx";
        prefs.edit().putString("WebServiceURL", closed).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        AlertDialog error = waitForDialog(app.getString(R.string.WebServiceError));
        assertEquals("Error", shadowOf(error).getTitle().toString());
        // Each button moves the splash to the next dialog in its troubleshooting chain: Error,
        // then no internet access, then "We couldn't connect to PTS", whose message ends with the
        // URL tried. Its negative button opens the settings.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AlertDialog noInternet = waitForDialog(app.getString(R.string.NoInternetAccess));
        noInternet.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        AlertDialog ptsError = waitForDialog("We couldn't connect to PTS");
        assertTrue(shadowOf(ptsError).getMessage().toString().endsWith(closed));
        ptsError.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(PreferencesActivity.class.getName(), nextStarted(splash));
    }

    @Test
    public void serverOnAnotherDateClosesTheApp() {
        // Moving the server's clock two days ahead makes the date it reports differ from the
        // device's whatever time the test runs.
        server.clock = Clock.offset(Clock.systemDefaultZone(), Duration.ofDays(2));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        waitFor(splash::isFinishing);
        assertEquals("The date set on your device does not match the date set on your PTS server.", ShadowToast.getTextOfLatestToast());
        // On a date mismatch the splash only finishes, with no login or settings screen after it.
        assertEquals(null, nextStarted(splash));
    }

    @Test
    public void aPauseDuringTheDelayLeavesOneServerCheckAndAClosedSplashShowsNoResult() throws IOException {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // A dialog over the splash pauses it before the delay ends
        controller.pause().resume();
        // Four seconds of main-looper time are run so the delayed check fires; the extra second
        // after the login start shows that no second check opens another screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        awaitQueuedTasks();
        waitFor(splash::isFinishing);
        assertEquals(LoginActivity.class.getName(), nextStarted(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(null, nextStarted(splash));

        // A server that has not answered when the user leaves the splash, then drops the call
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            prefs.edit().putString("WebServiceURL", "http://127.0.0.1:" + silent.getLocalPort() + "/PTSWeb/PTSCommsServer.asmx").commit();
            SplashActivity left = Robolectric.buildActivity(SplashActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            left.finish();
        }
        awaitQueuedTasks();
        idle();
        // The failed call must not show an error dialog once the splash has closed.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void bareLocalAddressIsExpandedToTheServiceUrl() {
        prefs.edit().putString("WebServiceURL", "192.168.1.20").commit();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // Paused before its delay ends, the splash calls nothing
        controller.pause();

        assertEquals("http://192.168.1.20/PTSWeb/PTSCommsServer.asmx", prefs.getString("WebServiceURL", ""));
    }

    @Test
    public void linksOpenTheWebsiteTwitterAndPrivacyPages() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        List<String> opened = new ArrayList<>();
        for (int link : new int[] {R.id.tvHyperlink, R.id.tvTwitter, R.id.tvPrivacy}) {
            splash.findViewById(link).performClick();
            // Each click must start a view intent at once, so the next started activity is the
            // browser intent for that link.
            Intent browse = shadowOf(splash).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browse.getAction());
            opened.add(browse.getDataString());
        }
        assertEquals(Arrays.asList("http://vendor.example/", "http://twitter.com/examplevendor", "http://www.vendor.example/c_77"), opened);
    }

    /**
     * Waits until the latest dialog is showing and its message starts with messageStart, then
     * returns it. String.valueOf turns a missing message into the text "null", so the check fails
     * instead of throwing.
     */
    private AlertDialog waitForDialog(String messageStart) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith(messageStart));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
