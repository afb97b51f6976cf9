/*
 * Holds the entry point the host app calls to start the push service, plus static helpers that
 * other classes use for shared state. PSStart picks or restores a user id and returns it at once.
 * A background thread then stores the settings in the default SharedPreferences, resolves the
 * server URL, sends a registration request when needed and starts PSService. The news getters and
 * setters, the last-run-time store, the URL cache and the analytics sender all use the same
 * preference keys. State passes between PSStart and its thread through static fields, so
 * overlapping PSStart calls overwrite each other's values.
 */
package com.velvelia.pushservice;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PSInit extends Application{
	static final String LOG_TAG = "psvpush_UnityPlugin";
	
    /**
     * Being private and never assigned, this stays false, so only the unguarded Log.d calls ever
     * print.
     */
    private static boolean TurnOnLog;  //включение логов
    private static String PSRegistrar="psregistrarv2.php?";
    private static String secretKey="YOUR_SECRET_KEY"; //секретный ключ сервиса
    private static String PSURL; //основная ссылка
    private static String CheckPSURL = "http://notify.example/PushService/psgeturl.php"; //скрипт проверки актуальной ссылки
    
    //временные переменные
    private static String Startmyapp_blank_title;
    private static String Starts_app_icon;
    private static String Startlastpsuid;
    /**
     * Compared in seconds by checktimediff: 259200 s is 3 × 86400, so the cached URL is rechecked
     * at most every three days.
     */
    private static int updateurltime=259200; //(3 суток) промежуток времени для обновления Url в сек
    /**
     * Set to 1 optimistically in PSStart and cleared to 0 when the id is new or changed; the
     * background thread reads it to decide whether to send the registration request.
     */
    private static int isregistered; //зарегистрированно уже приложение на сервере или нет
    private static String StartPropertyID;
    private static String StartClientID;
    private static Context Startcontext; //контекст
    private static final SecureRandom RANDOM = new SecureRandom();
    
    //Конструктор
    public PSInit () {
	}
    
	// старт всего
  	public static String PSStart(Context context, String s_app_icon, String myapp_blank_title, String lastpsuid) {
  		// Passes a placeholder property id and an empty client id, which later become the stored
  		// defaults for PSSendClick.
  		return PSStart(context,  s_app_icon,  myapp_blank_title,  lastpsuid, "UA-XXXXXXXX-X", "");
  	}
    
    // старт всего
    @SuppressLint({ "InlinedApi", "NewApi" })
	public static String PSStart(Context context, String s_app_icon, String myapp_blank_title, String lastpsuid, String PropertyID, String ClientID) {
    	//Сохраняем настройки
    	Startcontext=context; 
    	
    	Starts_app_icon=s_app_icon; //Иконка приложения ресурс
    	Startmyapp_blank_title=myapp_blank_title; //Заголовок в трее по умолчанию
    	Startlastpsuid=lastpsuid; //последний UID регистратора пуш сервисов если есть
    	isregistered=1; //если есть последний uid- то мы считаем что приложение уже зарегистрировано
    	StartPropertyID = PropertyID; //ID гугль статистики
    	StartClientID=ClientID;
    	
      	//проверяем изменились ли данные регистрации, если да, считаем что приложение не зарегистрировано
      	SharedPreferences sp =  PreferenceManager.getDefaultSharedPreferences(Startcontext);
        String SHARED_PREFERENCES_FILE_UID="UID";  //последний UID регистратора пуш сервисов если есть 
        String currentsavedpsuid = sp.getString(SHARED_PREFERENCES_FILE_UID,"");
        // Example: with lastpsuid "" and a stored "abc", the stored id is reused and the app stays
        // registered. With both empty, isregistered becomes 0. With "xyz" passed and "abc" stored,
        // isregistered becomes 0 and "xyz" is kept. A stored id must be longer than 2 characters
        // to be reused.
        if (Startlastpsuid.length()<2) {
            if (currentsavedpsuid.length()>2) Startlastpsuid=currentsavedpsuid; 
            else isregistered=0;
        }
        else if (!Startlastpsuid.equals(currentsavedpsuid)) isregistered=0;
    
        // если  не был указан  PS UID или в настройках пустой , берем ANDROID_ID, иначе рандом
        if (isregistered==0 && Startlastpsuid.length()<2) {
            // Only runs when no usable id exists. It falls back to ANDROID_ID, and if that is null
            // or shorter than 2 characters, to a random 128-character string.
            Startlastpsuid=Settings.Secure.getString(Startcontext.getContentResolver(), Settings.Secure.ANDROID_ID); //ANDROID_ID
            if ((Startlastpsuid==null)||(Startlastpsuid.length()<2)) Startlastpsuid=GetPushUID(); //если ничего не удалось получить, берем рандом
        }


        //запесываем все настройки в отдельном потоке и запускаем главный сервис
        Thread thread = new Thread(new Runnable() {
        	@Override
        	public void run() {
        		try {        			          	
		          	//Сохраняем основные настройки необходимые для работы приложения в класах
		            SharedPreferences.Editor editor = sp.edit();
		            String SHARED_PREFERENCES_FILE_ADVID = "advid";
		            String SHARED_PREFERENCES_FILE_UID = "UID";
		            String SHARED_PREFERENCES_FILE_BLANK_TITLE = "blank_title";
		            String SHARED_PREFERENCES_FILE_APP_ICON = "s_app_icon";
		            String SHARED_PREFERENCES_FILE_URL="PSURL";
		            String SHARED_PREFERENCES_FILE_PropertyID="PropertyID";
		            String SHARED_PREFERENCES_FILE_ClientID="ClientID";
		            
		            editor.putString(SHARED_PREFERENCES_FILE_ADVID, "");
		            editor.putString(SHARED_PREFERENCES_FILE_UID, Startlastpsuid);
		            editor.putString(SHARED_PREFERENCES_FILE_BLANK_TITLE,Startmyapp_blank_title);
		            editor.putString(SHARED_PREFERENCES_FILE_APP_ICON,Starts_app_icon+"");
		            // GetPSUrl may contact the check script and also commits its own refresh
		            // timestamp, so the later GetPSUrl call in PSSendGetRequest normally returns
		            // this cached value without going to the network.
		            editor.putString(SHARED_PREFERENCES_FILE_URL,GetPSUrl(Startcontext));
		            editor.putString(SHARED_PREFERENCES_FILE_PropertyID, StartPropertyID);
		            editor.putString(SHARED_PREFERENCES_FILE_ClientID, StartClientID);
		            editor.commit();   
		            
		            //Отправляем запрос на регистрацию
		            if (isregistered==0) PSSendGetRequest(Startcontext, Startcontext.getPackageName(), Startlastpsuid, currentdatetime(Startcontext),  timezone(Startcontext), "");
		            
		            
		            //СТАРТ главного сервиса
		            PSStartService(Startcontext);
		            if (TurnOnLog) Log.d(LOG_TAG, "PSStartTask.ok");
		       	} catch (Exception e) {
        			if (TurnOnLog) Log.d(LOG_TAG, "PSStart.ERROR: " + e);
        		} 
        	}
        });
        thread.start();
        
        if (TurnOnLog) Log.d(LOG_TAG, "PSStart.ok");
        
        // Returned before the thread saves anything, so the caller gets the chosen id even if the
        // later commit fails.
        return Startlastpsuid;
    }
    
  	// получаем сохраненные данные новости
    public static String[] GetPSNews(Context context) {
	    // Fixed order: [0] is the is-news flag, [1] the title, [2] the image URL, [3] the
	    // description, [4] the flag and [5] the package. Missing keys yield "-1" for [0], "0" for
	    // [4] and "" for the rest.
	    String[] news = new String[6];
	    //Читаем данные настроек

	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences (context);
	    String SHARED_PREFERENCES_FILE_ISNEWS="psisnews";
	    String SHARED_PREFERENCES_FILE_TITLE="pstitle";
	    String SHARED_PREFERENCES_FILE_IMGURL="psimgurl";
	    String SHARED_PREFERENCES_FILE_DESCR="psdescr";
	    String SHARED_PREFERENCES_FILE_FLAG="psflag";
	    String SHARED_PREFERENCES_FILE_PACKAGE="pspackage";
	    	    
	    news[0]= sp.getString(SHARED_PREFERENCES_FILE_ISNEWS, "-1");
	    news[1]= sp.getString(SHARED_PREFERENCES_FILE_TITLE, "");
	    news[2]= sp.getString(SHARED_PREFERENCES_FILE_IMGURL, "");
	    news[3]= sp.getString(SHARED_PREFERENCES_FILE_DESCR, "");
	    news[4]= sp.getString(SHARED_PREFERENCES_FILE_FLAG, "0");
	    news[5]= sp.getString(SHARED_PREFERENCES_FILE_PACKAGE, "");
	
	    return news;
    }

    //отмечаем что эту прочитанную оболочку сервиса нужно больше не показывать
    public static void PSSetIsNews(Context context) {
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences (context);
	    SharedPreferences.Editor editor = sp.edit();
            String SHARED_PREFERENCES_FILE_ISNEWS="psisnews";

	    // Writes "0" rather than removing the key, so GetPSNews then returns "0" instead of its
	    // "-1" default for a key that was never written.
	    editor.putString(SHARED_PREFERENCES_FILE_ISNEWS, "0");

    	    editor.commit();  
    }

    //отправляем событие клика по clickURL в Google Analytics
    public static void PSSendClick(Context context, String ClickURL) {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences (context);
    	String PSSendUID=sp.getString("UID", "");
    	String PSPropertyID = sp.getString("PropertyID",  "UA-XXXXXXXX-X");
    	String Language="en";
    	try { Language=Locale.getDefault().getLanguage();} catch (Exception e) {}
    	String AppName=context.getPackageName();

    	// Drops the first 20 characters of ClickURL; a string shorter than 20 characters makes
    	// substring throw on the caller's thread.
    	String URL=ClickURL.substring(20,ClickURL.length());
    	String EventLabel="ClickURL: "+URL;
    	// Values are concatenated without encoding; PSSendAnalytics later quotes illegal
    	// characters, such as the space in "ClickURL: ".
    	final String sendclickurl="http://www.google-analytics.com/collect?v=1&tid="+PSPropertyID+"&cid="+sp.getString("ClientID","")+"&t=event&ec=PSService&ea="+EventLabel+"&el="+PSSendUID+"&ul="+Language+"&an="+AppName+"&aid="+AppName;
    	PSSendAnalytics(sendclickurl);
    }

    //отправляем событие в Google Analytics
    static void PSSendAnalytics(final String sendurl) {
    	new Thread(new Runnable() {
		    @Override
		    public void run() { 
			try {
			    //отправляем запрос
			    URL getUrl = new URL(sendurl);
			    // Rebuilding through the multi-argument URI constructor percent-quotes characters
			    // that are illegal in each component, so spaces and similar characters in the
			    // query do not break the request.
			    URL getnormUrl = new URI(getUrl.getProtocol(),getUrl.getUserInfo(),getUrl.getHost(),getUrl.getPort(),getUrl.getPath(),getUrl.getQuery(),getUrl.getRef()).toURL();
			    HttpURLConnection urlConnection = (HttpURLConnection) getnormUrl.openConnection();
			    urlConnection.setRequestMethod("GET");
			    urlConnection.setConnectTimeout(20000);
			    urlConnection.setReadTimeout(20000);
			    urlConnection.connect();

			    // The response code is read only to force the request to complete; the body and
			    // the status are ignored.
			    urlConnection.getResponseCode();
			    urlConnection.disconnect();
			}  catch (MalformedURLException e) {
			    if (TurnOnLog) Log.d(LOG_TAG, "PSSendStatistic.ERROR MalformedURLException: " + e);
			} catch (IOException e) {
			    if (TurnOnLog) Log.d(LOG_TAG, "PSSendStatistic.ERROR IOException: " + e);
			} catch (URISyntaxException e) {
			    if (TurnOnLog) Log.d(LOG_TAG, "PSSendStatistic.ERROR URISyntaxException: " + e);
			}
		    }
		}).start();
    }

  	
  	// получаем текущий url для сервиса
    public static String GetPSUrl(Context context) {
    	String SHARED_PREFERENCES_FILE_URL="PSURL";
    	String SHARED_PREFERENCES_FILE_TIMEURL="PSURLUPD";
    	
   		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences (context);
		String url = sp.getString(SHARED_PREFERENCES_FILE_URL, "");
		
		// The default start time is years in the past, so a device with no stored refresh time
		// always fails the interval check and queries the server on the first call.
		String updatetime = sp.getString(SHARED_PREFERENCES_FILE_TIMEURL, "2000-01-01 00:00:00");	
		String currenttime = currentdatetime(context);
		
	// True only when the stored time is not later than now and at most updateurltime seconds old.
	// A parse failure or a clock set backwards also gives false and forces a refresh.
	boolean IsTimeUpdate=checktimediff(updatetime, currenttime, updateurltime);
	
	//если прошел интервал обновления, проверяем на устаревшую ссылку с сервера
	if (!IsTimeUpdate) {
            try {
			//Попытка получить страницу
			URL url2 = new URL(CheckPSURL);
			HttpURLConnection connection2 = (HttpURLConnection) url2.openConnection();
			connection2.setRequestMethod("GET");
			connection2.setConnectTimeout(15000);
			connection2.setReadTimeout(20000);
			connection2.connect();
			
			// Проверка что мы получили ответ с сервера
			int responseCode2=connection2.getResponseCode();
			if (responseCode2 == HttpURLConnection.HTTP_OK || responseCode2 == HttpURLConnection.HTTP_CREATED) {
                // Читаем данные в виде потока
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection2.getInputStream(), "UTF-8"));
				String line;
				StringBuilder builder = new StringBuilder();
				while((line = reader.readLine()) != null) builder.append(line + "\n");
				reader.close();
				
				String resultnewurl = builder.toString();
				connection2.disconnect();
				
				//Переустанавливаем ссылку
                if (resultnewurl.length()>1) {
						// A body of a single empty line is "\n" (length 1), which skips this
						// branch and falls back to the built-in URL only if nothing is cached.
						resultnewurl=resultnewurl.substring(0,resultnewurl.length()-1);
						if (!resultnewurl.equals(url)) url=resultnewurl;
				}
				else if (url.length()<1) url="http://notify.example/PushService/";
            }
		 }	catch (Exception e) {if (url.length()<1) url="http://notify.example/PushService/";}	
			// The timestamp is committed even when the request fails, so a failed check is not
			// retried until the interval passes again. Only the timestamp is saved here; the
			// caller must store the returned URL itself.
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(SHARED_PREFERENCES_FILE_TIMEURL, currenttime);
			editor.commit(); 	
		}	
	return url;
    }
    
    
    //Сохраняем в настройках значение LastRunTime
    public static void SetLastRunTime(Context context, String LastRunTime) {
   		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences (context);
   		SharedPreferences.Editor editor = sp.edit();
        String SHARED_PREFERENCES_FILE_LastRunTime="LastRunTime";
        editor.putString(SHARED_PREFERENCES_FILE_LastRunTime, LastRunTime);
        editor.commit();   
    }
    
    //Берем из настроек значение LastRunTime
    public static String GetLastRunTime(Context context) {
   		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences (context);
        String SHARED_PREFERENCES_FILE_LastRunTime = "LastRunTime";
        // The old default makes a never-run app look overdue to whichever code compares this
        // value.
        String LastRunTime = sp.getString(SHARED_PREFERENCES_FILE_LastRunTime,"2000-01-01 00:00:00");
		return LastRunTime;  
    }
    
    private static String MD5Sum(String s) {
  	    byte[] digest = new byte[0]; 
        try {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        md.reset();
	        md.update(s.getBytes());
	        digest = md.digest();
       	} catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
        }
        BigInteger bigInt = new BigInteger(1,digest);
        String hashtext = bigInt.toString(16);
        // Now we need to zero pad it to the full 32 chars.
        while(hashtext.length() < 32 ){hashtext = "0"+hashtext;}
        return hashtext;
    }
  	
  	// отправка GET запроса регистрации на сервис
    private static void PSSendGetRequest(Context context, String packagename, String psuid, String dateadd, int timezone, String advid) {
		//Хеш id и app_name со стороны сервера
		final String hash=MD5Sum(packagename+psuid+dateadd+timezone+secretKey);
  	    PSURL=GetPSUrl(context); //берем актуальный урл
        // The date contains a space and a colon; these are quoted later by the URI rebuild, not
        // here.
        final String query_url=PSURL+PSRegistrar+"packagename="+packagename+"&psuid="+psuid+"&date="+dateadd+"&timeoffset="+timezone+"&advid="+advid+"&hash="+hash;
        
    	//отправляем запрос
    	 new Thread(new Runnable() {
    		    @Override
    		    public void run() {
    		        try {
    		        	//Отправка запроса в интернет в GET
    		        	URL getUrl = new URL(query_url);
    		        	URL getnormUrl = new URI(getUrl.getProtocol(),getUrl.getUserInfo(),getUrl.getHost(),getUrl.getPort(),getUrl.getPath(),getUrl.getQuery(),getUrl.getRef()).toURL();
    		        	HttpURLConnection urlConnection = (HttpURLConnection) getnormUrl.openConnection();
    			        urlConnection.setRequestMethod("GET");
    			        urlConnection.setConnectTimeout(15000);
    			        urlConnection.setReadTimeout(20000);
    			        urlConnection.connect();
    			        
    			        urlConnection.getResponseCode();
    			        urlConnection.disconnect();
    		    		}  catch (MalformedURLException e) {
    		    			if (TurnOnLog) Log.d(LOG_TAG, "PSSendGetRequest.ERROR MalformedURLException: " + e);
    		    		} catch (IOException e) {
    		    			if (TurnOnLog) Log.d(LOG_TAG, "PSSendGetRequest.ERROR IOException: " + e);
    		    		} catch (URISyntaxException e) {
    		    			if (TurnOnLog) Log.d(LOG_TAG, "PSSendGetRequest.ERROR URISyntaxException: " + e);
    		    		}
    		    }
    		}).start();
    	 if (TurnOnLog) Log.d(LOG_TAG, "PSSendGetRequest.ok");
    }
  	
	/**
	* СТАРТ Основного сервиса
	**/
    public static void PSStartService(Context context) {
        boolean isservicerunning=false;

        ActivityManager Activitymanager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Uses the same substring and 200-entry check as PSBootReceiver. Unlike there, a running
        // service only causes a log entry, and no PSRunApp call is made.
        List<ActivityManager.RunningServiceInfo> rs = Activitymanager.getRunningServices(200);
  		ActivityManager.RunningServiceInfo rsi;
  		for (int i = 0; i < rs.size(); i++) {
			rsi = rs.get(i);
			if (rsi.process.contains("velvelia.pushservice")) {
			    isservicerunning=true;
			    Log.d(LOG_TAG, "PSStartService."+"Сервис уже запущен");
			}
        }
        if (!isservicerunning) {
			Log.d(LOG_TAG, "PSStartService."+"Запускаю новый сервис");
			Intent i = new Intent(context,PSService.class);
			context.startService(i);
		}
        Log.d(LOG_TAG, "PSStartService.ok");
    }
  	
 	//Получение случайной строки 
    private static String GetPushUID() {
	    return RandomString(128, true, true);
    }
    
    
    //Получение случайной строки 
    public static String RandomString(int length, boolean numbers, boolean uppers) {
  		// When numbers or uppers is false, its part becomes a single space, so spaces can appear
  		// in the result.
  		String numb=" ";
  		if (numbers) numb="()0123456789_-";
  		String numup=" ";
  		if (uppers) numup="ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  		String src="";
  		switch((int)Math.random()*5) {
  			case 0:	src=numb+numup+"abcdefghijklmnopqrstuvwxyz";break;
  			case 1: src=numb+"abcdefghijklmnopqrstuvwxyz"+numup;break;
  			case 2: src=numup+numb+"abcdefghijklmnopqrstuvwxyz";break;
  			case 3: src=numup+"abcdefghijklmnopqrstuvwxyz"+numb;break;
  			case 4:	src="abcdefghijklmnopqrstuvwxyz"+numb+numup;break;
  			case 5: src="abcdefghijklmnopqrstuvwxyz"+numup+numb; break; 	  				      				
  		}
  		
  	    String rndstr=""; 	 
  	    for (int i=0; i<length; i++) {
	   	    // Each character is drawn independently with SecureRandom from src. For GetPushUID,
	   	    // src holds 14 + 26 + 26 = 66 symbols, and 128 draws are made.
	   	    rndstr += src.charAt(RANDOM.nextInt(src.length()));	
  	    }
  	    return rndstr;
    }
    
    //Узнаем разницу во времени на устройстве
    public static int timezone (Context context) {
	    TimeZone tz = TimeZone.getDefault();
	    Date now = new Date();
	    // Integer division truncates toward zero: +05:30 (19,800,000 ms) gives 5, and −03:30 gives
	    // −3, so half-hour offsets lose their minutes.
	    int offsetFromUtc = tz.getOffset(now.getTime())/(60*60*1000);
	    if (TurnOnLog) Log.d(LOG_TAG, "gcmtimezone.ok");
	    return offsetFromUtc;
    }
    
    //Получение текущей даты и времени на устройстве
    public static String currentdatetime(Context context) {
	    Date now = new Date();
	    // Uses the same pattern that checktimediff parses, with Locale.US so the digits stay ASCII
	    // on every device locale.
	    String date=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now);
	    if (TurnOnLog) Log.d(LOG_TAG, "currentdatetime.ok");
	    return date;
    }
    

    //определяем разницу между двумя датами
    @SuppressLint("SimpleDateFormat") 
    public static boolean checktimediff(String time1, String time2, int timedef) {
	 	// Parses in the device's default time zone, the same zone that currentdatetime used to
	 	// format, so both stored and current times compare consistently.
	 	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    
	    int status=-1;
	    try {
	        long date1ms = simpleDateFormat.parse(time2).getTime();
	        long date2ms = simpleDateFormat.parse(time1).getTime();
		    // The difference is time2 minus time1 in seconds. Example: a stored time of 10:00:00
		    // and a current time of 10:05:00 give 300, which is within 259200, so the result is
		    // true.
		    status = (int) ((date1ms - date2ms) / 1000);
		    if ((timedef-status>=0)&&(status>=0)) return true;
	    } catch (Exception e){
		    if (TurnOnLog) Log.d(LOG_TAG, "checktimediff error: " + e);
	    }
	    return false;
    }
}
