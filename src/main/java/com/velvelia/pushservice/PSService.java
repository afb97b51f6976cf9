/*
 * Polls the push server in the background and turns each push it returns into a broadcast to
 * PSReceiver. onStartCommand calls PSRunApp. PSRunApp polls on a new thread only when the last run
 * time kept by PSInit is far enough back. It then sets an alarm that starts this service again, so
 * every start carries the 45-minute chain on. PSSendStatistic builds a Google Analytics event hit
 * for a shown push and hands it to PSInit to send.
 */
package com.velvelia.pushservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;

public class PSService extends Service {
    static final String LOG_TAG = "psvpush_UnityPlugin";
    /**
     * Private and never reassigned in the shown code, so every Log.d call in this class runs.
     */
    private static boolean TurnOnLog=true;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started, by a startService call or by
        // the alarm PSRunApp sets.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // запускаем обработчик сервиса (интервал 45 мин)
        PSRunApp(this, true, 45*60*1000);
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which does no harm here since the intent is never read.
        return START_STICKY;
    }

    // обработчик сервиса: запрашиваем пуши, если с прошлого запроса прошел интервал
    public static void PSRunApp(final Context context, boolean repeat, int interval) {
        String currenttime = PSInit.currentdatetime(context);
        // checktimediff is true when the second time is 0 to the given seconds after the first:
        // PSInitTest finds 2700 s apart true, 2701 s, a reversed pair or an unparseable time
        // false. With 45 min the limit is 2,699 s, so a start 2,699 s after the last poll is
        // skipped, while the alarm, arriving 2,700 s or more later, polls.
        if (!PSInit.checktimediff(PSInit.GetLastRunTime(context), currenttime, interval/1000-1)) {
            // The time is saved before the fetch starts, so a start during or right after a failed
            // fetch still waits the full interval.
            PSInit.SetLastRunTime(context, currenttime);
            // The fetch runs off the calling thread because Android forbids network access on the
            // main thread that runs onStartCommand.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PSGetPush(context);
                }
            }).start();
        }
        //перезапуск сервиса через интервал
        if (repeat) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The same intent and request code 0 give the same PendingIntent each time, and set
            // replaces an alarm already pending for it, so repeated starts keep a single alarm.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, PSService.class), 0);
            // One-shot wall-clock alarm that wakes the device; the service it starts calls
            // PSRunApp again, which sets the next one.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
        }
        if (TurnOnLog) Log.d(LOG_TAG, "PSService.PSRunApp.ok");
    }

    // запрос пушей с сервера и передача каждого в PSReceiver
    private static void PSGetPush(Context context) {
        // Every failure ends in the catch and is only logged, with no retry before the next run: a
        // bad URL, the 15 s connect or 20 s read timeout, or a body that is not a JSON array.
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // psuid is the UID saved in default preferences, or empty before one is saved.
            URL url = new URL(PSInit.GetPSUrl(context)+"psgetpush.php?packagename="+context.getPackageName()+"&psuid="+sp.getString("UID", ""));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.connect();
            // Any other status sends no broadcasts.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                StringBuilder builder = new StringBuilder();
                while((line = reader.readLine()) != null) builder.append(line + "\n");
                reader.close();

                JSONArray pushes = new JSONArray(builder.toString());
                // One broadcast per array element, in order; an empty array sends none.
                for (int i = 0; i < pushes.length(); i++) {
                    JSONObject push = pushes.getJSONObject(i);
                    Intent intent = new Intent(context, PSReceiver.class);
                    Iterator<String> keys = push.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = push.get(key);
                        // Integers and booleans keep their type as extras and all else becomes
                        // text. {"pushid":5,"sound":false,"title":"Hello"} gives int pushid 5,
                        // boolean sound false and String title Hello. A number too big for int or
                        // a JSON null arrives as the String "3000000000" or "null".
                        if (value instanceof Integer) intent.putExtra(key, (Integer) value);
                        else if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
                        else intent.putExtra(key, String.valueOf(value));
                    }
                    // Explicit intent, so only the PSReceiver component gets it.
                    context.sendBroadcast(intent);
                }
            }
            connection.disconnect();
            if (TurnOnLog) Log.d(LOG_TAG, "PSService.PSGetPush.ok");
        } catch (Exception e) {
            if (TurnOnLog) Log.d(LOG_TAG, "PSService.PSGetPush.ERROR: " + e);
        }
    }

    //отправляем событие показа пуша в Google Analytics
    public static void PSSendStatistic(Context context, String uid, String date, int pushid, String gacode, String clientid) {
        String AppName=context.getPackageName();
        // Measurement Protocol event hit: tid is the property code, cid the client ID, category
        // PSService, action "ShowPush: " plus the push ID, label the UID, custom dimension 1 the
        // date, and the package name as both app name and app ID. Values go in as given, with no
        // URL encoding in this method.
        String sendurl="http://www.google-analytics.com/collect?v=1&tid="+gacode+"&cid="+clientid+"&t=event&ec=PSService&ea=ShowPush: "+pushid+"&el="+uid+"&cd1="+date+"&ul="+Locale.getDefault().getLanguage()+"&an="+AppName+"&aid="+AppName;
        PSInit.PSSendAnalytics(sendurl);
    }
}
