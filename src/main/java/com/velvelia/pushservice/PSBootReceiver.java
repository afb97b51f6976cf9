/*
 * When a broadcast arrives, checks the running services for a process whose name contains the push
 * service's package. If one is found, it asks PSService to run its work with a 45-minute interval.
 * If none is found, it starts PSService through an explicit intent.
 */
package com.velvelia.pushservice;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class PSBootReceiver extends BroadcastReceiver {
    static final String LOG_TAG = "psvpush_UnityPlugin";
    private static boolean TurnOnLog=true;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isservicerunning=false;
        ActivityManager Activitymanager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 200 running services are examined, so a match beyond that count is not
        // seen and a new start is requested.
        List<ActivityManager.RunningServiceInfo> rs = Activitymanager.getRunningServices(200);
        for (int i = 0; i < rs.size(); i++) {
            ActivityManager.RunningServiceInfo rsi = rs.get(i);
			// The check is a substring match on the process name, and PSRunApp is called once for
			// each matching entry, so two matching services mean two calls.
			if (rsi.process.contains("velvelia.pushservice")) {
			    isservicerunning=true;
			    if (TurnOnLog) Log.d(LOG_TAG, "PSBootReceiver.onReceive."+"Сервис уже запущен");

			    // запускаем обработчик сервиса (интервал 45 мин)
			    PSService.PSRunApp(context,true,45*60*1000);
			}
        }
        // Only reached with the flag still false, meaning no listed process name contained the
        // package string.
        if (!isservicerunning) { //если сервис не запущен - создаем и запускаем
			Log.d(LOG_TAG, "PSBootReceiver.onReceive."+"Запускаю новый сервис");
			Intent i = new Intent(context,PSService.class);
			context.startService(i);
		}
        if (TurnOnLog) Log.d(LOG_TAG, "PSBootReceiver.onReceive."+"ok");
    }
}
