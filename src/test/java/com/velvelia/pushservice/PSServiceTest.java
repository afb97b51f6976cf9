/*
 * Runs PSService end to end against LocalServer. A started service polls psgetpush.php, the
 * returned pushes become notifications through PSReceiver, a ShowPush hit goes to analytics, and
 * the next start is set 45 minutes ahead. It also checks that a boot broadcast starts the service.
 */
package com.velvelia.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PSServiceTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LocalServer.reset();
        // UID is sent as psuid and matched against muid; PropertyID becomes tid in analytics hits.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UID", "me").putString("PropertyID", "UA-1-1").commit();
    }

    @Test
    public void pollTurnsPushesIntoNotificationsAndRearms() throws Exception {
        // The first push has an empty muid, a custom icon, sound off and vibrate on; the second is
        // addressed to this UID, with flag 4 and no optional fields.
        LocalServer.answers.put("/PushService/psgetpush.php",
                "[{\"pushid\":5,\"muid\":\"\",\"gamepackage\":\"com.selraren.ufo\",\"title\":\"Hello\",\"text\":\"First\",\"url\":\"\",\"version\":\"\",\"flag\":2,"
                + "\"s_icon\":\"notifybg1412\",\"sound\":false,\"vibrate\":true,\"ticker\":\"t\",\"newstitle\":\"News\",\"newsimg\":\"\",\"newsdescr\":\"d\",\"group\":\"1\"},"
                + "{\"pushid\":6,\"muid\":\"me\",\"gamepackage\":\"com.selraren.ufo\",\"title\":\"Again\",\"text\":\"Second\",\"url\":\"\",\"version\":\"\",\"flag\":4}]");
        // startCommand runs onStartCommand, which saves the run time, starts the poll thread and
        // sets the alarm.
        Robolectric.buildService(PSService.class).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The poll thread's broadcasts reach PSReceiver only as await idles the main looper.
        LocalServer.await(() -> shadowOf(nm).getAllNotifications().size() == 2);
        assertEquals("Hello", shadowOf(nm).getNotification(5).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Second", shadowOf(nm).getNotification(6).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, LocalServer.requested("psgetpush.php?packagename=com.selraren.ufo&psuid=me").size());
        LocalServer.await(() -> LocalServer.requested("ea=ShowPush:%205&el=me").size() == 1);
        // tid comes from PropertyID.
        assertTrue(LocalServer.requested("/collect").get(0).contains("tid=UA-1-1&"));

        // the alarm starts the service again after 45 minutes; a start before then does not poll
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(PSService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Within a minute of now plus 45 min.
        assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 45 * 60 * 1000) < 60000);
        // Right after a poll this falls inside the 2,699 s window, so it does not poll; repeat
        // false leaves the alarm alone.
        PSService.PSRunApp(app, false, 45 * 60 * 1000);
        Thread.sleep(300);
        assertEquals(1, LocalServer.requested("psgetpush.php").size());
    }

    @Test
    public void bootStartsService() {
        // The intent checked below shows that a receiver for boot completed starts PSService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PSService.class.getName(), started.getComponent().getClassName());
    }
}
