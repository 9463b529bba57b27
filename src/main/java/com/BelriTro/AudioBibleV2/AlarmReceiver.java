/*
 * Posts the daily reading notification when the alarm broadcast arrives, and tapping it opens Book
 * at that reading. onReceive first puts a new Book intent in alarmIntent, then passes the stored
 * notification text to putReadingExtras. That method parses the text into a book name and chapter,
 * looks the name up in books, and writes a 1-based index and the chapter onto the intent. The
 * intent and its parent stack become the notification's tap action.
 */
package com.BelriTro.AudioBibleV2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Shared by both methods: onReceive must assign it before calling putReadingExtras, which
     * writes its extras onto it.
     */
    private Intent alarmIntent;
    /**
     * Loaded when the receiver object is built, so App's static context must already be set; a
     * book's array position plus one becomes the index extra.
     */
    String[] books = App.getAppContext().getResources().getStringArray(R.array.Books_Array);
    private int notificationId = 99;

    // Resolves a reading such as "1 Kings 3" into a book index and chapter on the alarm intent.
    private void putReadingExtras(String data) {
        String chapter;
        String bookName;
        int bookIndex = -1;
        if (data.equals("Galations 1")) {
            data = "Galatians 1";
        }
        // Collapses the double space; otherwise split(" ") gives ["1", "Chronicles", "", "27"],
        // the chapter is empty and Integer.valueOf throws.
        if (data.equals("1 Chronicles  27")) {
            data = "1 Chronicles 27";
        }
        if (data.contains(App.getAppContext().getResources().getString(R.string.Song))) {
            bookName = App.getAppContext().getResources().getString(R.string.Song);
            // The Song case always opens chapter 1; 22 survives only if no books entry equals the
            // Song name, which sends index 23.
            bookIndex = 22;
            chapter = "1";
        } else if (data.contains("\"")) {
            if (data.charAt(0) == '2') {
                bookIndex = 62;
                chapter = "1";
                bookName = "";
            } else if (data.charAt(0) == App.getAppContext().getResources().getString(R.string.Obadiah).charAt(0)) {
                bookName = App.getAppContext().getResources().getString(R.string.Obadiah);
                chapter = "1";
            } else if (data.charAt(0) == App.getAppContext().getResources().getString(R.string.Habakkuk).charAt(0)) {
                bookName = App.getAppContext().getResources().getString(R.string.Habakkuk);
                chapter = "1";
            } else if (data.charAt(0) == App.getAppContext().getResources().getString(R.string.Titus).charAt(0)) {
                bookName = App.getAppContext().getResources().getString(R.string.Titus);
                chapter = "1";
            } else {
                bookName = "";
                chapter = "1";
            }
        } else if (data.charAt(0) == '1' || data.charAt(0) == '2') {
            chapter = data.split(" ")[2];
            bookName = data.split(" ")[0] + " " + data.split(" ")[1];
        } else {
            chapter = data.split(" ")[1];
            bookName = data.split(" ")[0];
        }
        // There is no break, so the last equal entry wins; with no match, bookIndex keeps its
        // branch value.
        for (int i = 0; i < this.books.length; i++) {
            if (this.books[i].equals(bookName)) {
                bookIndex = i;
            }
        }
        this.alarmIntent.putExtra("index", bookIndex + 1);
        this.alarmIntent.putExtra("position", Integer.valueOf(chapter));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long when = System.currentTimeMillis();
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.alarmIntent = new Intent(context, Book.class);
        // Only the text before the first hyphen is parsed, so "Genesis 1-3" becomes "Genesis 1";
        // the notification body still shows the full text.
        String data = App.getProgressStore().getTodayNotif().split("-")[0];
        putReadingExtras(data);
        this.alarmIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        this.alarmIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(App.getAppContext());
        stackBuilder.addParentStack(Book.class);
        stackBuilder.addNextIntent(this.alarmIntent);
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its
        // extras with today's reading.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap icon = BitmapFactory.decodeResource(App.getAppContext().getResources(), R.drawable.daniel);
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context);
        mNotifyBuilder.setSmallIcon(R.drawable.notif);
        mNotifyBuilder.setContentTitle(App.getAppContext().getString(R.string.Bible_Notification_Title));
        mNotifyBuilder.setLargeIcon(icon);
        mNotifyBuilder.setContentText(App.getAppContext().getString(R.string.Notification_line2) + " " + App.getProgressStore().getTodayNotif());
        mNotifyBuilder.setSound(uri);
        mNotifyBuilder.setAutoCancel(true);
        mNotifyBuilder.setWhen(when);
        mNotifyBuilder.setContentIntent(resultPendingIntent);
        // Times in milliseconds, starting with a delay: wait 500, vibrate 500, pause 500, vibrate
        // 500, pause 500.
        mNotifyBuilder.setVibrate(new long[]{500, 500, 500, 500, 500});
        mNotificationManager.notify(this.notificationId, mNotifyBuilder.build());
        this.notificationId++;
    }
}
