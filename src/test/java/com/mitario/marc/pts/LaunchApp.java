/*
 * Runs the app from its launcher activity under Robolectric and reports the first screen after the
 * splash, as printed text and as a PNG. WebServiceURL points either at a new local PtsServer or at
 * the URL passed as a system property. The device gets an ANDROID_ID and a device id. The main
 * looper is then run, granting each permission request, until the splash starts another activity.
 * NATIVE graphics mode makes the drawn bitmap hold real pixels.
 */
package com.mitario.marc.pts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ptsserver.PtsServer;

/**
 * Starts the app the way its host does, here Robolectric: the PTS web service stand-in on a free
 * loopback port as WebServiceURL (or the URL given with -DWebServiceURL=..., which may be empty),
 * then the manifest's launcher activity in MyApp, the device's user granting what it asks for.
 * Prints the screen reached after the splash and saves it as target/launch.png.
 *
 *   mvn -B test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        // A set property wins even when empty, and then no server is started, so the stop at the
        // end is guarded.
        String url = System.getProperty("WebServiceURL");
        PtsServer server = null;
        if (url == null) {
            server = new PtsServer(Paths.get("stubs/pts-server/sample-data.txt"));
            url = server.start(0);
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("WebServiceURL", url).commit();
        // The device's own identity, which Robolectric leaves empty
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f5a9c2e7b1d4086");
        // Robolectric's TelephonyManager shadow then reports this device id to the app.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");

        // The launcher class comes from the manifest, so the run follows whatever activity the app
        // declares rather than one named here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // Gives up to 30 seconds of wall time. Each pass advances the looper's clock by 100 ms and
        // sleeps 10 ms so background threads can progress.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(screen).getNextStartedActivity();
            // A permission request shows up as a started activity carrying the permission names.
            // They are all granted and a granted result is sent back to the screen.
            if (next != null && next.hasExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")) {
                String[] permissions = next.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                shadowOf(app).grantPermissions(permissions);
                shadowOf(screen).receiveResult(next, Activity.RESULT_OK, new Intent(next).putExtra(
                        "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED}));
            } else if (next != null) {
                // Any other started activity is the screen after the splash. It is built, made
                // visible and given 5 s of looper time for its startup work, then the loop ends.
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().visible().get();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                break;
            }
        }

        System.out.println("Showing " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        print(screen.getWindow().getDecorView());
        View decor = screen.getWindow().getDecorView();
        // Draws the whole window, decor included, into an ARGB bitmap. It is written as PNG, where
        // the quality argument has no effect.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        try (FileOutputStream png = new FileOutputStream("target/launch.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Saved target/launch.png");
        // server is null when a URL was given by property.
        if (server != null) {
            server.stop();
        }
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Multi-line text keeps the two-space indent on every line.
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", "\n  "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
