/*
 * Exercises the one-year reading plan end to end. It covers first-launch setup with its delayed
 * progress dialog, the week and day lists built from MaterialDialog recyclers, opening a day's
 * reading in Book, the done marks kept in a comma-separated days string, and the daily reminder
 * alarm. Plan dates are written in the same day/month/year pattern the app's stored values are
 * compared against. Launch is called again after each store change, because today's reading is
 * worked out when MainActivity starts. The row helpers force a tall layout so that any of the 53
 * week rows can be read.
 */
package com.BelriTro.AudioBibleV2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlanAndSetupTest {

    /**
     * Two-digit day, unpadded month and four-digit year; the tests compare this string with what
     * the store returns, so the pattern must match the app's.
     */
    private static String today() {
        return new SimpleDateFormat("dd/M/yyyy").format(new Date());
    }

    private static MainActivity launch() {
        // Each call builds and resumes a new MainActivity, and earlier instances are left running.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void select(MainActivity a, int id) {
        NavigationView nav = a.findViewById(R.id.nav_view);
        a.onNavigationItemSelected(nav.getMenu().findItem(id));
        // Idling runs whatever the selection posted, so the dialog is already showing when the
        // test looks for it.
        shadowOf(getMainLooper()).idle();
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Lays the dialog's list out tall enough for every row to be bound. */
    private static View row(MaterialDialog d, int i) {
        RecyclerView rv = d.getRecyclerView();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 20000);
        // findViewHolderForAdapterPosition finds only rows that were laid out, hence the 20000 px
        // height instead of the dialog's own size.
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String title(MaterialDialog d, int i) {
        return ((TextView) row(d, i).findViewById(R.id.md_title)).getText().toString();
    }

    private static int mark(MaterialDialog d, int i) {
        // The row's done mark: VISIBLE when done, INVISIBLE otherwise.
        return row(d, i).findViewById(R.id.md_button).getVisibility();
    }

    private static Intent assertOpensBook(MainActivity a, int index, int position) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Book.class.getName(), i.getComponent().getClassName());
        // The -9 default tells a missing extra apart from any real value. index is the book,
        // counted from 1 for Genesis, and position is the chapter.
        assertEquals(index, i.getIntExtra("index", -9));
        assertEquals(position, i.getIntExtra("position", -9));
        return i;
    }

    @Test
    public void firstLaunchCopiesDatabaseThenLaterLaunchStoresTodaysReading() throws Exception {
        launch();
        assertNull(ShadowDialog.getLatestDialog()); // setup waits 4 s first
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // After 4 s of fake time, setup shows a ProgressDialog while the copy runs.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        // Up to 1000 rounds of 10 ms real sleep, idling the main looper each time, until the copy
        // sets the installed flag. The loading dialog must then be dismissed and the ready toast
        // shown.
        for (int n = 0; n < 1000 && !App.getProgressStore().getInstalled(); n++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(App.getProgressStore().getInstalled());
        assertFalse(loading.isShowing());
        assertEquals(App.getAppContext().getString(R.string.app_is_ready), ShadowToast.getTextOfLatestToast());

        // A plan started today makes launch store day 1's reading as the reminder text.
        App.getProgressStore().setPlanStartDate(today());
        launch();
        assertEquals("Genesis 1-4", App.getProgressStore().getTodayNotif());

        // Day 357, the one two-book day: the reminder opens the reading that launch stored.
        Calendar start = Calendar.getInstance();
        // Moving the start 356 days back makes today day 357 of the plan, with the start day
        // counted as day 1.
        start.add(Calendar.DATE, -356);
        App.getProgressStore().setPlanStartDate(new SimpleDateFormat("dd/M/yyyy").format(start.getTime()));
        MainActivity a = launch();
        // The receiver posts notification 99, and the last intent saved in its content intent
        // carries book 63 at chapter 1.
        new AlarmReceiver().onReceive(a, new Intent());
        Intent[] saved = shadowOf(shadowOf(a.getSystemService(NotificationManager.class)).getNotification(99).contentIntent).getSavedIntents();
        assertEquals(63, saved[saved.length - 1].getIntExtra("index", -9));
        assertEquals(1, saved[saved.length - 1].getIntExtra("position", -9));
    }

    @Test
    public void readingPlanListsWeeksOpensReadingsAndMarksDaysDone() throws Exception {
        Installed.database();
        MainActivity a = launch();
        select(a, R.id.Reading_plan);
        MaterialDialog weeks = dialog();
        // 53 week rows: 365 days make 52 full weeks plus a week of a single day.
        assertEquals(53, weeks.getRecyclerView().getAdapter().getItemCount());
        // Clicking a week opens a new dialog listing that week's seven days.
        row(weeks, 0).performClick();
        MaterialDialog week = dialog();
        assertNotSame(weeks, week);
        assertEquals(7, week.getRecyclerView().getAdapter().getItemCount());
        assertEquals("Genesis 1-4", title(week, 0));
        assertEquals("Genesis 24-26", title(week, 6));
        row(week, 0).performClick();
        Intent open = assertOpensBook(a, 1, 1);
        // The host binds Book to the service it starts.
        shadowOf(a.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(a, MediaPlayerService.class),
                Robolectric.buildService(MediaPlayerService.class).create().get().onBind(open));
        Book book = Robolectric.buildActivity(Book.class, open).setup().get();
        assertTrue(book.bibleTextView.getText().toString().contains("Genesis 1:1"));
        // Opening day 1 marks it: the days string holds 365 entries, the first is now 0, and day 2
        // keeps 4.
        String[] days = App.getProgressStore().getDaysCompleted().split(",");
        assertEquals(365, days.length);
        assertEquals("0", days[0]);
        assertEquals("4", days[1]);

        select(a, R.id.Reading_plan);
        assertEquals(View.INVISIBLE, mark(dialog(), 0)); // one day of seven is not a done week
        // Inside week 1, the day list shows the mark on day 1 only.
        row(dialog(), 0).performClick();
        assertEquals(View.VISIBLE, mark(dialog(), 0));
        assertEquals(View.INVISIBLE, mark(dialog(), 1));

        dialog().dismiss();
        select(a, R.id.Reading_plan);
        // The neutral button starts the plan today and shows the start date in a toast.
        dialog().getActionButton(DialogAction.NEUTRAL).performClick();
        assertEquals(today(), App.getProgressStore().getPlanStartDate());
        assertEquals(a.getString(R.string.Started_Reading_Plan_Toast) + " " + today(),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lastWeekAndTwoBookReadingsOpenTheRightChapters() throws Exception {
        Installed.database();
        MainActivity a = launch();
        select(a, R.id.Reading_plan);
        // Week row 50 holds days 351 to 357, so its seventh row is day 357, the two-book reading,
        // which opens book 63 at chapter 1.
        row(dialog(), 50).performClick();
        assertEquals("2 John \"1\" to 3 John \"1\"", title(dialog(), 6));
        row(dialog(), 6).performClick();
        assertOpensBook(a, 63, 1);

        select(a, R.id.Reading_plan);
        // The last week row, 52, holds only day 365. Opening it sets the last days entry to 0, and
        // that one done day completes the week. Week 50, with one of seven days done, stays
        // unmarked.
        row(dialog(), 52).performClick();
        assertEquals("Revelation 20-22", title(dialog(), 0));
        row(dialog(), 0).performClick();
        assertOpensBook(a, 66, 20);
        assertEquals("0", App.getProgressStore().getDaysCompleted().split(",")[364]);
        select(a, R.id.Reading_plan);
        assertEquals(View.VISIBLE, mark(dialog(), 52));
        assertEquals(View.INVISIBLE, mark(dialog(), 50));
    }

    @Test
    public void reminderAsksForPlanFirstThenSetsDailyAlarm() throws Exception {
        Installed.database();
        MainActivity a = launch();
        // Without a plan start date, the reminder item only shows a toast, and no time picker
        // appears.
        select(a, R.id.time_sw);
        assertEquals(a.getString(R.string.start_readingPlan_First), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);

        App.getProgressStore().setPlanStartDate(today());
        select(a, R.id.time_sw);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picked time 7:05 is stored unpadded as 7:5. Exactly one alarm is set, repeating
        // daily at that time and aimed at AlarmReceiver, and its first trigger must lie in the
        // future.
        picker.updateTime(7, 5);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertEquals("7:5", a.getSharedPreferences(" com.BelriTro.AudioBibleV2.STORAGE", 0).getString("time", ""));
        ShadowAlarmManager alarms = shadowOf(a.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));
        assertTrue(at.after(Calendar.getInstance()));
        // The toast names the first trigger as the string Date prints for it.
        assertEquals("Daily reminder set from " + at.getTime(), ShadowToast.getTextOfLatestToast());
    }
}
