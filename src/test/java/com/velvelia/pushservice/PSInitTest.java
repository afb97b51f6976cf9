/*
 * Checks PSInit's start-up, base-URL fallback, click reporting and time helpers under Robolectric,
 * with LocalServer reset before each test. The registration test rebuilds the MD5 hash from the
 * query the library actually sent. It therefore fails if the hashed fields, their order or the key
 * change.
 */
package com.velvelia.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PSInitTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LocalServer.reset();
    }

    private Intent awaitStartedService() throws Exception {
        final Intent[] started = new Intent[1];
        // The one-element array lets the lambda hand the intent out, since a lambda can only read
        // effectively final locals.
        LocalServer.await(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        return started[0];
    }

    @Test
    public void startRegistersOnceSavesSettingsAndStartsService() throws Exception {
        // The six-argument start also stores the analytics client ID, checked below.
        String uid = PSInit.PSStart(app, "notifybg1412", "UFO", "", "UA-1-1", "client1");
        assertEquals(PSService.class.getName(), awaitStartedService().getComponent().getClassName());
        LocalServer.await(() -> LocalServer.requested("psregistrarv2.php").size() == 1);

        String query = LocalServer.requested("psregistrarv2.php").get(0);
        // The date is cut out of the query and its %20 turned back to a space, because the hash is
        // over the unencoded text.
        String date = query.replaceAll(".*&date=([^&]*)&.*", "$1").replace("%20", " ");
        String offset = query.replaceAll(".*&timeoffset=([^&]*)&.*", "$1");
        // Hash input: package name, UID, date, time offset and key, joined with no separators in
        // that order.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("com.selraren.ufo" + uid + date + offset + "YOUR_SECRET_KEY").getBytes());
        assertTrue(query.endsWith("&hash=" + String.format("%032x", new BigInteger(1, md5))));
        // Registration goes to the base psgeturl.php returned, with packagename and psuid first.
        assertTrue(query.startsWith("http://notify.example/PushService/psregistrarv2.php?packagename=com.selraren.ufo&psuid=" + uid + "&"));
        assertEquals("notifybg1412", PreferenceManager.getDefaultSharedPreferences(app).getString("s_app_icon", ""));
        assertEquals("client1", PreferenceManager.getDefaultSharedPreferences(app).getString("ClientID", ""));

        // the same UID again: no second registration, and the URL is not asked again within 3 days
        assertEquals(uid, PSInit.PSStart(app, "notifybg1412", "UFO", uid));
        awaitStartedService();
        // Gives any unwanted background request time to arrive before the counts are checked.
        Thread.sleep(300);
        assertEquals(1, LocalServer.requested("psregistrarv2.php").size());
        assertEquals(1, LocalServer.requested("psgeturl.php").size());
    }

    @Test
    public void psUrlFallsBackToDefaultBase() throws Exception {
        // An empty lookup answer makes GetPSUrl use its default base instead.
        LocalServer.answers.put("/PushService/psgeturl.php", "");
        assertEquals("http://notify.example/PushService/", PSInit.GetPSUrl(app));
    }

    @Test
    public void clickIsReportedWithUid() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UID", "me42").commit();
        PSInit.PSSendClick(app, "market://details?id=com.example.game");
        LocalServer.await(() -> LocalServer.requested("/collect").size() == 1);
        String hit = LocalServer.requested("/collect").get(0);
        // Only the package after id= is reported, as action ClickURL: with the space encoded,
        // labelled with the saved UID.
        assertTrue(hit, hit.contains("&t=event&ec=PSService&ea=ClickURL:%20com.example.game&el=me42&"));
    }

    @Test
    public void timeHelpers() {
        Locale.setDefault(new Locale("ru", "RU"));
        // A fixed zone makes the offset known: GMT+3 gives timezone 3.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+3"));
        String now = PSInit.currentdatetime(app);
        assertTrue(now, now.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(3, PSInit.timezone(app));
        // Exactly 2700 s apart passes; one second more fails.
        assertTrue(PSInit.checktimediff("2026-12-16 10:00:00", "2026-12-16 10:45:00", 2700));
        assertFalse(PSInit.checktimediff("2026-12-16 10:00:00", "2026-12-16 10:45:01", 2700));
        assertFalse(PSInit.checktimediff("2026-12-16 10:00:01", "2026-12-16 10:00:00", 2700));
        assertFalse(PSInit.checktimediff("garbage", now, 2700));
        // Sixteen characters drawn from lower-case letters and spaces only.
        String random = PSInit.RandomString(16, false, false);
        assertEquals(16, random.length());
        assertTrue(random, random.matches("[a-z ]+"));
    }
}
