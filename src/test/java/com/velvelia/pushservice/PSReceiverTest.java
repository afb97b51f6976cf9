/*
 * Drives PSReceiver directly with intents shaped like those PSService broadcasts. It checks which
 * pushes post a notification and what news PSInit keeps. Through the AlarmManager shadow, it also
 * checks how local notifications are scheduled, fired and cancelled. A push is shown under a
 * notification ID equal to its pushid, so each case looks it up by that ID.
 */
package com.velvelia.pushservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PSReceiverTest {
    private Application app;
    private NotificationManager nm;
    private AlarmManager am;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        LocalServer.reset();
        // The saved UID is what a push's muid is checked against and what analytics hits carry as
        // el.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UID", "me").commit();
    }

    /**
     * Every push has group 1 and title, text and news title numbered by id; flag, url and version
     * vary per case.
     */
    private Intent push(int id, int flag, String url, String version) {
        return new Intent(app, PSReceiver.class).putExtra("pushid", id).putExtra("muid", "").putExtra("flag", flag)
                .putExtra("gamepackage", "com.selraren.ufo").putExtra("title", "Title " + id).putExtra("text", "Text " + id)
                .putExtra("url", url).putExtra("version", version).putExtra("group", "1").putExtra("newstitle", "News " + id);
    }

    /**
     * Clears earlier notifications, so null means this intent posted nothing under that ID.
     */
    private Notification shown(Intent intent, int notifyId) {
        nm.cancelAll();
        new PSReceiver().onReceive(app, intent);
        return shadowOf(nm).getNotification(notifyId);
    }

    @Test
    public void pushRules() {
        // A muid that is neither empty nor the saved UID posts nothing; an empty muid posts.
        assertNull(shown(push(3, 2, "", "").putExtra("muid", "someone else"), 3));
        assertNotNull(shown(push(3, 2, "", ""), 3));
        // pushid 2 posts nothing even with an empty muid.
        assertNull(shown(push(2, 2, "", ""), 2));
        // flag 1: another app, shown only while it is not installed
        assertNull(shown(push(4, 1, "market://details?id=com.selraren.ufo", ""), 4));
        assertNotNull(shown(push(5, 1, "market://details?id=com.example.other", ""), 5));
        // flag 3: an update, shown only when the version differs
        assertNull(shown(push(6, 3, "", "1.0"), 6));
        assertNotNull(shown(push(7, 3, "", "2.0"), 7));
        // flag 1 with a group and a URL too short to hold a package
        assertNotNull(shown(push(8, 1, "http://a.b", ""), 8));
    }

    @Test
    public void newsIsKeptThenMarkedRead() {
        // Reading back gives the unread marker, news title, image, description, group and the
        // package cut from the market URL; PSSetIsNews turns the marker from 1 to 0.
        new PSReceiver().onReceive(app, push(5, 1, "market://details?id=com.example.other", "").putExtra("newsimg", "http://img").putExtra("newsdescr", "Descr"));
        assertArrayEquals(new String[] {"1", "News 5", "http://img", "Descr", "1", "com.example.other"}, PSInit.GetPSNews(app));
        PSInit.PSSetIsNews(app);
        assertEquals("0", PSInit.GetPSNews(app)[0]);
    }

    /**
     * Sends the alarm's PendingIntent as AlarmManager would, then idles the main looper so the
     * broadcast is delivered; local notifications post under ID 1.
     */
    private Notification fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        nm.cancelAll();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(nm).getNotification(1);
    }

    @Test
    public void localNotificationFiresWithTickerLightsAndColour() throws Exception {
        // Fires after 60000 ms; red 0xFFFF0000 ends up as both accent colour and LED colour, and
        // the icon name resolves to the drawable of that name.
        PSReceiver.SetNotification(app, 60000, "Local", "Come back", "Tick", 0, 1, 1, "notifybg1412", "", 0xFFFF0000);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        // Now plus 60 s, with 5 s allowed for the test's own run time.
        assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 60000) < 5000);
        Notification notification = fire(alarm);
        assertEquals("Local", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tick", notification.tickerText.toString());
        assertEquals(0xFFFF0000, notification.color);
        assertEquals(0xFFFF0000, notification.ledARGB);
        assertEquals(app.getResources().getIdentifier("notifybg1412", "drawable", "com.selraren.ufo"), notification.icon);
        // Firing also sends a ShowPush hit with ID 2 and the saved UID.
        LocalServer.await(() -> LocalServer.requested("ea=ShowPush:%202&el=me").size() == 1);
    }

    @Test
    public void repeatingNotificationFiresEachTime() throws Exception {
        // Repeats every 86,400,000 ms (one day) after a 1000 ms delay; the zero flags give no
        // sound and no defaults.
        PSReceiver.SetRepeatingNotification(app, 1000, "Daily", "Bonus", "", 86400000L, 0, 0, 0, "", "", 0);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(86400000L, alarm.interval);
        Notification silent = fire(alarm);
        assertNull(silent.sound);
        assertEquals(0, silent.defaults);
        // A second send still posts, so a repeating alarm is not used up by firing.
        assertNotNull(fire(alarm));
    }

    @Test
    public void twoLocalNotificationsBothFireThenCancelRemovesBoth() throws Exception {
        // Both alarms stay scheduled, which AlarmManager allows only if their PendingIntents
        // differ.
        PSReceiver.SetNotification(app, 60000, "First", "Come back", "", 0, 0, 0, "notifybg1412");
        PSReceiver.SetNotification(app, 120000, "Second", "Come back", "", 0, 0, 0, "notifybg1412");
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        assertEquals(2, alarms.size());
        assertEquals("First", fire(alarms.get(0)).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Second", fire(alarms.get(1)).extras.getString(Notification.EXTRA_TITLE));
        // One call removes both scheduled alarms.
        PSReceiver.CancelNotification(app);
        assertNull(shadowOf(am).getNextScheduledAlarm());
    }
}
