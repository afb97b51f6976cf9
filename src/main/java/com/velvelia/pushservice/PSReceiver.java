/*
 * Schedules local notifications through AlarmManager and, when such a broadcast arrives, builds
 * and posts a notification from its extras. The static schedulers pack title, text, icons, flags
 * and colour into an Intent aimed at this receiver. onReceive reads them back, filters by user id
 * and by the last shown id, picks a tap action, and hands the result to sendmynotif. State is
 * shared through the default SharedPreferences: "lastnotifid" holds the last posted id,
 * "localnotifcount" counts the alarm request codes so CancelNotification can walk them back, and
 * the "ps*" keys hold the latest news item.
 */
package com.velvelia.pushservice;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

public class PSReceiver extends BroadcastReceiver {

    final static String LOG_TAG = "psvpush_UnityPlugin";
    private static boolean TurnOnLog = true; //Turn "true" if you need see log
    static PowerManager pm;
    static PowerManager.WakeLock wl;


    /**
     * Shorter overload that passes an empty large icon and the fixed colour 0xAA66CC to the full
     * version.
     */
    public static void SetNotification(Context context, long triggerAtMillis, String title,
                                       String text, String ticker,
            int sound,int vibrate,int lights,String s_icon) {

        SetNotification(context, triggerAtMillis,  title,
                text, ticker, sound,vibrate,lights, s_icon,"",0xAA66CC);


    }
    public static void SetNotification(Context context, long triggerAtMillis, String title, String text, String ticker, int sound,int vibrate,int lights,String s_icon, String l_icon, int color) {
        // The id is one above the last posted id, so it passes onReceive's id > lastid check
        // unless a higher id is posted first.
        int id = getlastnotif(context)+1;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, PSReceiver.class);



        intent.putExtra("pushid",id );
        intent.putExtra("gamepackage",context.getPackageName() );


        // An empty muid has length 0, so onReceive treats the notification as meant for every
        // user.
        intent.putExtra("muid","" );
        intent.putExtra("title",title );
        intent.putExtra("text",text );
        // An empty url makes onReceive build the tap Intent from the gamepackage action instead of
        // a link.
        intent.putExtra("url","" );
        intent.putExtra("version","" );
        // Flag 0 makes onReceive post under the fixed id 1, so a new local notification replaces
        // the one already shown.
        intent.putExtra("flag",0 );
        intent.putExtra("s_icon",s_icon );
        intent.putExtra("l_icon",l_icon );
        // Only the value 1 turns sound, vibration or lights on; any other int gives false.
        intent.putExtra("vibrate",(vibrate==1) );
        intent.putExtra("sound",(sound==1) );
        intent.putExtra("lights",(lights==1) );
        intent.putExtra("ticker",ticker );
        intent.putExtra("color",color );



        // Each alarm gets a fresh request code, so FLAG_UPDATE_CURRENT only reuses an entry when a
        // code repeats, for example after CancelNotification resets the counter.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, nextlocalnotif(context),intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // RTC_WAKEUP fires at wall-clock time and wakes the device to deliver the broadcast.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + triggerAtMillis, pendingIntent);

    }


    /**
     * Carries the same extras as SetNotification, and fires again every intervalMillis after the
     * first delay.
     */
    public static void SetRepeatingNotification(Context context, long triggerAtMillis, String title, String text,  String ticker, long intervalMillis,int sound, int vibrate, int lights, String s_icon, String l_icon, int color) {
        int id = getlastnotif(context)+1;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, PSReceiver.class);


        intent.putExtra("pushid",id );
        intent.putExtra("gamepackage",context.getPackageName() );


        intent.putExtra("muid","" );
        intent.putExtra("title",title );
        intent.putExtra("text",text );
        intent.putExtra("url","" );
        intent.putExtra("version","" );
        intent.putExtra("flag",0 );
        intent.putExtra("s_icon",s_icon );
        intent.putExtra("l_icon",l_icon );
        intent.putExtra("vibrate",(vibrate==1) );
        intent.putExtra("sound",(sound==1) );
        intent.putExtra("lights",(lights==1) );
        intent.putExtra("ticker",ticker );
        intent.putExtra("color",color );

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, nextlocalnotif(context),intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Every repeat delivers the same pushid; it still passes onReceive because flag 0 resets
        // lastnotifid to 1 when shown.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + triggerAtMillis, intervalMillis, pendingIntent);
    }


    /**
     * The id is stored as a string; a missing key or a failed parse both give 1.
     */
    @SuppressLint("UseValueOf")
    private static int getlastnotif(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int last = 1;
        try {
            last = Integer.parseInt(prefs.getString("lastnotifid", "1"));
        } catch (Exception err) {
            if (TurnOnLog)  Log.d(LOG_TAG, "PSReceiver.getlastnotifid.err:" + err);
        }

        return last;
    }

    // each scheduled local notification gets its own request code, so that none replaces another
    private static int nextlocalnotif(Context context) {
        // The counter starts at 0, so the first request code is 1, and commit writes synchronously
        // so the next call sees the new value.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int count = prefs.getInt("localnotifcount", 0) + 1;
        prefs.edit().putInt("localnotifcount", count).commit();
        return count;
    }

    /**
     * Stored as a string so that getlastnotif can parse it back.
     */
    private void setlastnotif(Context context, int last) {


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastnotifid", "" + last);
        editor.commit();


    }

    /**
     * Saves the latest news item for other readers of these keys; "psisnews" is set to "1" on
     * every call.
     */
    public void setlastnews(Context context,String title,String imgurl, String descr,int flag, String pkg) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("psisnews", "1");
        editor.putString("pstitle", title);
        editor.putString("psimgurl", imgurl);
        editor.putString("psdescr", descr);
        // psflag becomes "1" only for flags 1 and 3; flags 2 and 4 give "0".
        if (flag==1||flag==3) {
            editor.putString("psflag", "1");
        } else
        {
            editor.putString("psflag", "0");
        }
        editor.putString("pspackage", pkg);
        if (TurnOnLog) Log.d(LOG_TAG, "PSReceiver.setlastnews.pspackage="+pkg+" isnews=1 pstitle="+title+" psimgurl="+imgurl+" psflag="+flag);

        editor.commit();

    }
    @SuppressLint({ "NewApi", "Wakelock" })
    @Override
    public void onReceive(Context context, Intent intent) {

        int lastid = 0;
        int id = 0;
        String muid;
        int flag = 0;
        // These defaults apply only when the push is filtered out; a push that passes reads each
        // of them from its extras, with false as the fallback.
        boolean vibro = true;
        boolean sound = false;
        boolean lights = false;
        int color = 0;

        String url = "";
        String version = "";
        String imgurl = "";
        String newstitle = "";
        String descr = "";
        String Packagename = "";
        String my_uid = "";
        String s_icon = "";
        String l_icon = "";
        String ticker = "";
        String group = "";

        lastid = getlastnotif(context);
        Log.d(LOG_TAG, "PSReceiver.onReceive.lastnotif=" + lastid);
        Log.d(LOG_TAG, "PSReceiver.onReceive.package=" + context.getPackageName());

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        // The stored user id is compared with the push's muid just below.
        my_uid = settings.getString("UID", "");

        id = intent.getIntExtra("pushid", 0);
        if (TurnOnLog) Log.d(LOG_TAG, "PSReceiver.onReceive.id=" + id);


		muid = intent.getStringExtra("muid");

		// Skip pushes addressed to another user
		if (!(((muid != null) && (muid.length() > 2)) && (!muid.equals(my_uid)))) {
			// Only ids above the last posted one are shown. With lastid 5, id 5 is dropped and id
			// 6 passes; a missing pushid reads as 0 and fails against the default lastid of 1.
			if (id > lastid)

			{

				Packagename = intent
						.getStringExtra("gamepackage");

				String title = intent.getStringExtra("title");
                String ctext = intent.getStringExtra("text");
				url = intent.getStringExtra("url");
				version = intent.getStringExtra("version");
				flag = intent.getIntExtra("flag", 0);
				s_icon = intent.getStringExtra("s_icon");
				l_icon = intent.getStringExtra("l_icon");
                ticker = intent.getStringExtra("ticker");

                sound = intent.getBooleanExtra("sound",false);
                vibro = intent.getBooleanExtra("vibrate",false);
                lights = intent.getBooleanExtra("lights",false);
                color = intent.getIntExtra("color",0);
                newstitle = intent.getStringExtra("newstitle");

                imgurl = intent.getStringExtra("newsimg");
                descr = intent.getStringExtra("newsdescr");

                group = intent.getStringExtra("group");

				Intent intent1;
				
						// The link stays empty unless a url is given below.
						Uri linkUri = Uri.parse("");

				if (s_icon==null) {s_icon = "";}
				// Icon names shorter than two characters fall back to the app icon saved under
				// "s_app_icon".
				if ((s_icon.length()<2)) {
					SharedPreferences prefs = PreferenceManager.
					getDefaultSharedPreferences(context);
					s_icon = prefs.getString("s_app_icon", "");
				}

				// A title shorter than two characters falls back to the saved "blank_title".
				if (title==null || title.length()<2) {
					SharedPreferences prefs = PreferenceManager.
					getDefaultSharedPreferences(context);
					title = prefs.getString("blank_title", "");
				}

				if (l_icon==null) l_icon="";


                // Missing news fields fall back to the notification title and text, and the image
                // url to empty.
                if (newstitle==null) {newstitle = title;}
                if (imgurl==null) {imgurl = "";}
                if (descr==null) {descr = ctext;}


				if (url.length() > 0) {
                    if (url.length() > 7) {
                        boolean ok = url.substring(0,7).equals("http://") |
                                url.substring(0,8).equals("https://")  |
                                url.substring(0,8).equals("market:/");

                        if (ok) {
                            linkUri = Uri.parse(url);
                        } else {
                            linkUri = Uri.parse("http://"+url);
                        }
                    }else {
                        linkUri = Uri.parse("http://"+url);
                    }
                    // Only flag 1 with group "0" opens the link directly; every other case opens
                    // an Intent whose action is the package name.
                    if ((flag==1)&&(group.equals("0")))
                        intent1 = new Intent(Intent.ACTION_VIEW, linkUri);
                    else
                    intent1 = new Intent(Packagename);
                } else {
                    intent1 = new Intent(Packagename);
                }
				
				if (flag==1) {

                        if (!group.equals("0")) {
                            // The package name is the url text from index 20 on; a url shorter
                            // than 20 characters saves an empty package.
                            setlastnews(context, newstitle, imgurl, descr, flag, url.length() < 20 ? "" : url.substring(20, url.length()));
                        }

				} else if (flag>1) {
                    setlastnews(context, newstitle, imgurl, ctext, flag, Packagename);
                }

				Resources res = context.getResources();

				// From Android M on, the tap PendingIntent is made immutable; older versions pass
				// no flags.
				int contentFlags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						? PendingIntent.FLAG_IMMUTABLE : 0;
				PendingIntent contentIntent = PendingIntent.getActivity(
						context, 0, intent1, contentFlags);


                Notification.Builder builder = new Notification.Builder(
                        context);

                builder.setContentIntent(contentIntent)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(ctext)
                        .setTicker(ticker)
                        .setColor(color);
                // The lights blink in the notification colour, one second on and one second off.
                if (lights) builder.setLights(color, 1000, 1000);

                if (s_icon!=null) {
					if (s_icon.length()>0) {
					try {
                        // getIdentifier returns 0 for an unknown name instead of throwing; the
                        // catch covers other failures by retrying with the saved app icon.
                        int ip = res.getIdentifier(s_icon, "drawable", context.getPackageName());
                        builder.setSmallIcon(ip);
                    } catch (Exception ex) {
                        SharedPreferences prefs = PreferenceManager.
                                getDefaultSharedPreferences(context);
                        s_icon = prefs.getString("s_app_icon", "");
					    int ip = res.getIdentifier(s_icon, "drawable", context.getPackageName());
						builder.setSmallIcon(ip);
                    }
					}
				}


                if (l_icon != null) {
                    if (l_icon.length() > 0) {
                        try {
                            int l_ip = res.getIdentifier(l_icon, "drawable", context.getPackageName());
                            // A failure while decoding is ignored, and the notification is left
                            // without a large icon.
                            builder.setLargeIcon(BitmapFactory.decodeResource(res, l_ip));
                        } catch (Exception ex) {

                        }
                    }
                }


				if (sound) {
                    builder.setSound(RingtoneManager
                            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                } else {
                    builder.setSound(null);
                }

                if (vibro) {
                    // The Android pattern starts with a pause, so this waits one second and then
                    // vibrates for one second.
                    builder.setVibrate(new long[] { 1000, 1000 });
                } else {
                    builder.setVibrate(null);
                }
				 Notification notification;

                    // Builds the Notification with the older Builder call.
                    notification = builder.getNotification();


                Log.d(LOG_TAG, "PSReceiver.onReceive.Show");
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(context);

                String gacode = prefs.getString("PropertyID", "UA-00000000-0");
                String clientid = prefs.getString("ClientID", "");
				// Statistics are sent for every push that passes the filters, even when the flag
				// below keeps it hidden.
				PSService.PSSendStatistic(context, my_uid, PSInit.currentdatetime(context), id,gacode,clientid);

            if (flag == 0) {
                    // Flag 0 always posts under id 1 and stores lastnotifid as 1, so the next
                    // scheduled id, or a repeat of this one, is again above it.
                    sendmynotif(context, 1, notification);
                } else if (flag ==1 )  {
                    String urlpackage = "";
                    try {
                        // The package name is the url from index 20 on; if the url is too short
                        // the name stays empty and the check runs on it.
                        urlpackage = url.substring(20, url.length());
                    } catch (Exception ex) {
                        if (TurnOnLog) Log.d(LOG_TAG, "PSReceiver.onReceive.Flag=1, Bad urlpackage " + urlpackage);
                    }


                    // Flag 1 is shown only while the named package is not installed.
                    if (!isPackageInstalled(context, urlpackage)) {
                        sendmynotif(context, id, notification);
                    }
                } else if (flag == 2) {

                    sendmynotif(context, id, notification);


                } else if (flag == 3) {
                // Flag 3 is shown only when its version differs from this app's versionName; if
                // the lookup fails, the current version stays empty.
                String curversion = "";
                try {
                    curversion = context.getPackageManager().getPackageInfo(
                            context.getPackageName(), 0).versionName;

                } catch (Exception err) {
                }

                if (!version.equals(curversion)) {
                    sendmynotif(context, id, notification);
                }
            }  else  if (flag==4){
                sendmynotif(context, id, notification);
            }
			}
		}



		Log.d(LOG_TAG, "PSReceiver.onReceive.ok");

	}


	/**
	 * lastnotifid is written before notify, so it moves forward even if posting then fails.
	 */
	private void sendmynotif(Context context, int id, Notification notification) {
		 try {
		        NotificationManager notificationManager = (NotificationManager) context
		                .getSystemService(Context.NOTIFICATION_SERVICE);

		        setlastnotif(context, id);

		        notificationManager.notify(id, notification);
		        Log.d(LOG_TAG, "PSReceiver.sendmynotif.All Send");
		    } catch (Exception err) {

		        Log.d(LOG_TAG, "PSReceiver.sendmynotif.ERROR: " + err);
		    }
	}

    /**
     * Any exception from the lookup, including an unknown name, counts as not installed.
     */
    public static boolean isPackageInstalled(Context context,
            String packagename) {

        PackageManager pm = context.getPackageManager();

        boolean installed = false;
        try {
            pm.getPackageInfo(packagename, 0);
            installed = true;
        } catch (Exception e) {
            installed = false;
        }

        return installed;
    }

	/**
	 * Rebuilds a PendingIntent for each request code from the counter down to 1 and cancels its
	 * alarm. A bare intent is enough because PendingIntent matching ignores extras. The counter is
	 * then reset so new codes start at 1 again.
	 */
	public static void CancelNotification(Context context) {
		
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    		Intent intent = new Intent(context, PSReceiver.class);
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    		for (int rc = prefs.getInt("localnotifcount", 0); rc > 0; rc--)
    			alarmManager.cancel(PendingIntent.getBroadcast(context, rc, intent, 0));
    		prefs.edit().putInt("localnotifcount", 0).commit();
	}
}
