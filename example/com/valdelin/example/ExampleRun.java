package com.valdelin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import com.valdelin.ValdeLinActivity;

import java.net.URI;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.AdServer;

/**
 * Starts the example host app under Robolectric, with the stand-in ad service on the port that
 * the manifest's ServerUrl names, and prints what happened: what the SDK sent (the stand-in's
 * log), the screens it started and the notifications it posted. Where the EULA screen opens, it
 * taps Continue as a person would. Run: mvn -q test -Dtest=ExampleRun [-Dad=b|f|d|fn|dn|bn|none]
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // Gives Robolectric a fixed ANDROID_ID, so Util.getDeviceId has a value to fall back on
        // when no telephony id can be read.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-android-id");
        String serverUrl = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("com.valdelin.ServerUrl");
        AdServer server = new AdServer(URI.create(serverUrl).getPort(), System.getProperty("ad", "f"), Collections.<String>emptyList());
        try {
            System.out.println("example: starting ExampleActivity");
            // setup drives the activity through create, start and resume, so onCreate's initialize
            // and showAd calls run here.
            Robolectric.buildActivity(ExampleActivity.class).setup();
            settle();

            Intent started;
            // A screen handled by show can start further intents, for example an ad after the
            // EULA; the loop keeps draining until none are left.
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                show(started);
            }
            // This runs only after every screen is handled, so notifications posted as a result of
            // those screens are included.
            for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                System.out.println("example: notification posted: " + notification.tickerText
                        + (notification.contentView != null ? " (custom layout)" : " " + shadowOf(notification).getContentTitle()));
            }
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
                System.out.println("example: host callback " + item.msg);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * An intent is sorted by content: no component means an implicit view intent (the browser), a
     * "eula" extra means the EULA screen, and anything else is an ad screen.
     */
    private void show(Intent started) throws Exception {
        if (started.getComponent() == null) {
            System.out.println("example: browser opened " + started.getDataString());
        } else if (started.hasExtra("eula")) {
            System.out.println("example: EULA screen opened; tapping Continue");
            ActivityController<ValdeLinActivity> eula = Robolectric.buildActivity(ValdeLinActivity.class, started).setup();
            // Takes the view with id 2 in the latest dialog and clicks its last child; the run
            // treats that child as Continue.
            ViewGroup buttons = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(2);
            buttons.getChildAt(buttons.getChildCount() - 1).performClick();
            // Ends the EULA activity's lifecycle before settling, so any work it does on pause,
            // stop or destroy has run.
            eula.pause().stop().destroy();
            settle();
        } else {
            System.out.println("example: " + started.getStringExtra("adType") + " ad screen opened at " + started.getStringExtra("adUrl"));
            Robolectric.buildActivity(ValdeLinActivity.class, started).setup();
            settle();
        }
    }

    /** Lets the SDK's background work and its answers on the main thread complete. */
    private static void settle() throws InterruptedException {
        // 40 rounds of idling the main looper with a 50 ms sleep give background threads about two
        // seconds to post their results, and each round runs whatever they posted.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
