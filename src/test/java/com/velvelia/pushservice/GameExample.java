/*
 * Runs the library as a game would at launch, under Robolectric, printing what happens instead of
 * asserting. It calls PSStart, waits for the service start PSStart asks for, and creates and
 * starts PSService itself, since Robolectric only records started services. It then runs the main
 * looper so broadcasts reach PSReceiver, and prints the posted notifications and the news PSInit
 * keeps.
 */
package com.velvelia.pushservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The game's part, played as a Unity game does at launch, with Robolectric as Android.
 * Not a test: run it with the stub as README says (mvn test -Dtest=GameExample ...).
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String uid = PSInit.PSStart(app, "notifybg1412", "UFO", "");
        System.out.println("PSStart returned UID " + uid);

        // Android's part: the service that PSStart started is created and started, broadcasts are delivered
        Intent service = null;
        // Waits up to about 10 s (100 tries, 100 ms apart); if no start arrives, service stays
        // null.
        for (int i = 0; i < 100 && service == null; i++, Thread.sleep(100)) service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(PSService.class, service).create().startCommand(0, 1);
        // About 5 s of idling gives the poll thread time to fetch and lets its broadcasts be
        // delivered on the main looper.
        for (int i = 0; i < 50; i++, Thread.sleep(100)) shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        System.out.println("GetPSNews: " + Arrays.toString(PSInit.GetPSNews(app)));
    }
}
