/*
 * Sets process-wide statics at startup and offers static helpers to the rest of the app.
 * attachBaseContext stores the base context first. onCreate then swaps in the application context,
 * starts the ad and download libraries and creates the AppPreferences progress store. The helpers
 * schedule and cancel a daily alarm aimed at AlarmReceiver, show one toast at a time, count ad
 * opportunities, check the network, decode strings and build a link-opening intent. Any helper
 * using appContext or progressStore needs those fields set first.
 */
package com.BelriTro.AudioBibleV2;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import com.BelriTro.AudioBibleV2.data.Base64Decoder;
import com.BelriTro.AudioBibleV2.data.AppPreferences;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.liulishuo.filedownloader.FileDownloader;

import java.util.Calendar;

/**
 * Holds process-wide statics set in onCreate. Before onCreate runs, getAppContext() is the base
 * context and getProgressStore() returns null.
 */
public class App extends Application {
    private static Context appContext;
    private static int adCounter = 0;
    /**
     * AlarmReceiver reads this through getProgressStore() each time an alarm fires.
     */
    public static AppPreferences progressStore = null;
    /**
     * Keeps the last toast so showToast can cancel it first, leaving at most one of its toasts on
     * screen.
     */
    private static Toast toast = null;

    public static Intent createFacebookIntent(PackageManager packageManager, String url) {
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo("com.facebook.katana", 0);
            PackageInfo packageInfo = packageManager.getPackageInfo("com.facebook.katana", 0);
            int versionCode = packageInfo.versionCode;
            // A missing package throws NameNotFoundException; that case and a disabled app both
            // fall through to a plain ACTION_VIEW of url.
            if (applicationInfo.enabled) {
                // At or above this version code the fixed page URI is used and url is ignored;
                // below it, url is appended to the web-modal scheme.
                if (versionCode >= 3002850) {
                    return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000001"));
                }
                return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + url));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    public static String transformText(String text_url) {
        // new String(byte[]) reads the decoded bytes with the platform default charset.
        return new String(Base64Decoder.decode(text_url.getBytes()));
    }

    public static void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(appContext, AlarmReceiver.class);
        // The intent and request code 1 must equal those in scheduleDailyAlarm, or the
        // PendingIntent won't match and the alarm stays.
        alarmManager.cancel(PendingIntent.getBroadcast(appContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void scheduleDailyAlarm(int hour, int minute, int second) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        // Milliseconds keep their current value. A call at 21:00 asking for 7:00 finds today's
        // time already past, so the next line moves it to 07:00 tomorrow.
        cal.set(Calendar.SECOND, second);
        if (cal.before(Calendar.getInstance())) {
            cal.add(Calendar.DATE, 1);
        }
        showToast(appContext.getString(R.string.Alarm_settoDate_Toast) + cal.getTime().toString());
        Intent intent = new Intent(appContext, AlarmReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(appContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires on wall-clock time and wakes the device. Scheduling again with the same
        // PendingIntent replaces the earlier alarm.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
    }

    public static void showInterstitialAd(InterstitialAd interstitialAd) {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    // Shows the interstitial on every fifth call.
    public static void countAndShowAd(InterstitialAd interstitial) {
        // The counter is static and shared by all callers. It resets on the fifth call even if the
        // ad isn't loaded, so that turn shows nothing.
        adCounter++;
        if (adCounter >= 5) {
            adCounter = 0;
            showInterstitialAd(interstitial);
        }
    }

    public static void showToast(String msg) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(getAppContext(), msg, Toast.LENGTH_LONG);
        toast.show();
    }

    public static AppPreferences getProgressStore() {
        return progressStore;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which reports false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // A host may create the manifest's receivers before onCreate (Robolectric does), and
    // AlarmReceiver reads its resources through getAppContext() when it is created.
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        appContext = base;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        MobileAds.initialize(getApplicationContext());
        FileDownloader.setup(getApplicationContext());
        progressStore = new AppPreferences(getApplicationContext());
    }
}
