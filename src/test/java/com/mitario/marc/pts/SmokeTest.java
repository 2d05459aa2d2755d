package com.mitario.marc.pts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ptsserver.PtsServer;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void splashReachesLogin() throws Exception {
        PtsServer server = new PtsServer(Paths.get("stubs/pts-server/sample-data.txt"));
        String url = server.start(0);
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("WebServiceURL", url).commit();
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(a).getNextStartedActivity();
            Thread.sleep(10);
        }
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        server.stop();
    }
}
