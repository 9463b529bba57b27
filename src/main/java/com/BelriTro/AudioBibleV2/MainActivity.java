/*
 * Runs the home screen of an audio Bible app: a two-page pager of Old and New Testament fragments,
 * a navigation drawer, interstitial ads, analytics and a 365-day reading plan read from the plans
 * table of a local SQLite database. On first launch it builds the database on a background task
 * behind a blocking progress dialog. On later launches it works out today's plan reading from the
 * stored start date and saves it as the reminder text. Preferences for theme, list or grid layout,
 * plan start date, reminder time and completed days all live in App.getProgressStore(), and
 * changing the theme works by saving the value and recreating the activity so applyTheme reads it
 * before any view is inflated.
 */
package com.BelriTro.AudioBibleV2;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.florent37.materialviewpager.MaterialViewPager;
import com.github.florent37.materialviewpager.header.HeaderDesign;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import com.BelriTro.AudioBibleV2.data.BibleDatabase;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Home activity. It owns the drawer menu handling and the reading-plan dialogs, and it keeps
 * references to the two testament fragments so refreshAdapters can redraw them.
 */
public class MainActivity extends DrawerActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static so the static DatabaseSetupTask can dismiss the dialog that onCreate shows for it.
     */
    private static ProgressDialog loadingDialog;
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Loaded once in onCreate and shared statically, so App.countAndShowAd can be handed the same
     * ad from the drawer and the layout switch.
     */
    public static InterstitialAd interstitialAd;
    private BroadcastReceiver restartReceiver;
    /**
     * Read when the instance is created. A book's position in this array, plus one, is the index
     * that openChapter sends to the Book activity.
     */
    String[] bookNames = App.getAppContext().getResources().getStringArray(R.array.Books_Array);
    private BibleDatabase dbHelper;
    private Cursor cursor = null;
    /**
     * Today's date in "dd/M/yyyy", set in onCreate. It is the same pattern daysSince parses, so it
     * can be stored as the plan start date and compared later.
     */
    private String currentDate;
    /**
     * Set by the pager adapter's getItem and stays null until that page's fragment is created;
     * refreshAdapters checks for that.
     */
    private NewTestamentFragment newTestamentFragment = null;
    private OldTestamentFragment oldTestamentFragment = null;
    private Switch darkModeSwitch;
    private FirebaseAnalytics analytics;
    private Toolbar toolbar;
    private NavigationView navigationView;
    /**
     * Replaced on each layout toggle. There are two managers because a RecyclerView cannot share
     * its LayoutManager instance with another RecyclerView.
     */
    RecyclerView.LayoutManager layoutManager;
    RecyclerView.LayoutManager secondLayoutManager;
    private LinearLayout headerLayout;
    private MaterialViewPager materialViewPager;

    /**
     * Returns only the whole days between the two dates. Integer division truncates toward zero,
     * so a 36-hour gap gives 1 and a gap of minus 36 hours gives -1.
     */
    public static long daysBetween(Date startDate, Date endDate) {
        //milliseconds
        long different = endDate.getTime() - startDate.getTime();

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        // Milliseconds per day is 1000 * 60 * 60 * 24 = 86,400,000, so 172,800,000 ms gives 2
        // days.
        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;

        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;
        different = different % minutesInMilli;

        long elapsedSeconds = different / secondsInMilli;

        return elapsedDays;
    }

    /**
     * Returns up to seven display strings for one plan week, each built by planReading from
     * columns 3 and 4 of a plans row. It queries bible_plans directly.
     */
    private ArrayList<String> loadPlans(String tableName, int currentInde) {
        ArrayList<String> bibleBooks = new ArrayList<>();
        // A week index of 0 starts the query at id 0. Any other index w starts at w*7+1, so index
        // 1 gives id >= 8 and index 2 gives id >= 15.
        int start = 0;
        if (currentInde != 0)
            start = (currentInde * 7) + 1;
        dbHelper = new BibleDatabase(this);

        try {
            dbHelper.openDatabase();
        } catch (SQLException sqle) {
            throw sqle;
        } finally {
            dbHelper.databaseExists();
            // Takes the first seven rows the query returns with id at or above start. The cursor
            // and helper are stored in fields and closed right after reading.
            cursor = dbHelper.runQuery("SELECT * FROM bible_plans where id >= " + (start) + " limit 7");
            if (cursor.moveToFirst()) {
                do {
                    // Columns 3 and 4 hold the book text and the verse text that planReading
                    // combines.
                    bibleBooks.add(planReading(cursor.getString(3), cursor.getString(4)));

                } while (cursor.moveToNext());
            }
            cursor.close();
            dbHelper.close();
        }
        return bibleBooks;
    }

    // One plan row as the plan dialog shows it and the reminder reads it.
    private String planReading(String bookStr, String verse) {
        // With no dash, the result is "book verse". With a dash, both columns are split on the
        // dash, and the first two parts of each give a range. For example, book "Genesis 1-Genesis
        // 3" with verse "1-5" gives Genesis 1 "1" <to> Genesis 3 "5". In that case the verse text
        // must also contain a dash, or the [1] index is out of range.
        if (!bookStr.contains("-"))
            return bookStr + " " + verse;
        else
            return bookStr.split("-")[0] + " " + '\"'
                    + verse.split("-")[0] + '\"' + " " + getString(R.string.to) + " " + bookStr.split("-")[1] + " " + '\"'
                    + verse.split("-")[1] + '\"';
    }

    /**
     * Counts whole days from the stored plan start date to todayDate, both in "dd/M/yyyy". A start
     * date five days before today gives 5. If either string fails to parse, for example the empty
     * start date left by a data reset, the trace is printed and 0 is returned.
     */
    public static long daysSince(String todayDate) {

        Date now = null;
        Date to = null;
        long diff = 0;
        // The same pattern is used in onCreate to format currentDate. Both sides must agree, or
        // the parse fails and the method returns 0.
        SimpleDateFormat format = new SimpleDateFormat("dd/M/yyyy");
        try {
            now = format.parse(App.getProgressStore().getPlanStartDate());
            to = format.parse(todayDate);
            diff = daysBetween(now, to);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return diff;
    }

    /**
     * Turns one plan reading into a book index and chapter number, starts the Book activity on
     * them, and returns "book chapter". Readings in the quoted range form from planReading open at
     * chapter 1 of a book chosen by the first character of the text. Plain readings are split on
     * spaces.
     */
    private String openChapter(String chapter) {
        int index = -1;
        String chapterNr = "1";
        String bookName = "";

        // Rewrites two plan spellings to the forms the later steps need. For example, the double
        // space in "1 Chronicles  27" would make the third split token empty instead of "27".
        if (chapter.equals("Galations 1"))
            chapter = "Galatians 1";

        if (chapter.equals("1 Chronicles  27"))
            chapter = "1 Chronicles 27";

        // For this book, chapterNr stays "1". The loop below replaces index 22 if the name matches
        // an entry in bookNames.
        if (chapter.contains(App.getAppContext().getResources().getString(R.string.Song))) {
            bookName = App.getAppContext().getResources().getString(R.string.Song);
            index = 22;
        } else if (chapter.contains("\"")) {

            // Quoted readings keep chapterNr at "1". A leading '2' picks index 62 and leaves
            // bookName empty. Otherwise the first character is compared with the first letters of
            // three book names.
            if (chapter.charAt(0) == '2') {
                index = 62;
            } else if (chapter.charAt(0) == App.getAppContext().getResources().getString(R.string.Obadiah).charAt(0)) {
                bookName = App.getAppContext().getResources().getString(R.string.Obadiah);
            } else if (chapter.charAt(0) == App.getAppContext().getResources().getString(R.string.Habakkuk).charAt(0)) {
                bookName = App.getAppContext().getResources().getString(R.string.Habakkuk);
            } else if (chapter.charAt(0) == App.getAppContext().getResources().getString(R.string.Titus).charAt(0))
                bookName = App.getAppContext().getResources().getString(R.string.Titus);

        } else if (chapter.charAt(0) != '1' && chapter.charAt(0) != '2') {
            // A single-word book name, for example "Genesis 12" gives book "Genesis" and chapter
            // "12".
            chapterNr = chapter.split(" ")[1];
            bookName = chapter.split(" ")[0];
        } else {
            // A numbered book uses three tokens, for example "1 Kings 3" gives book "1 Kings" and
            // chapter "3".
            chapterNr = chapter.split(" ")[2];
            bookName = chapter.split(" ")[0] + " " + chapter.split(" ")[1];
        }

        // Linear search with no break, so the last matching entry wins. If nothing matches, index
        // keeps its earlier value.
        for (int indx = 0; indx < bookNames.length; indx++)
            if (bookNames[indx].equals(bookName))
                index = indx;

        // Book receives a 1-based index. If "1 Kings" sits at array position 10, the extra is 11.
        // Integer.valueOf throws NumberFormatException if the chapter token is not numeric.
        Intent intent = new Intent(App.getAppContext(), com.BelriTro.AudioBibleV2.Book.class);
        intent.putExtra("index", index + 1);
        intent.putExtra("position", Integer.valueOf(chapterNr));
        MainActivity.this.startActivity(intent);

        // The return value is assigned by the callers in showWeekPlans but not otherwise used
        // there.
        return bookName + " " + chapterNr;
    }

    /**
     * Builds the database through BibleDatabase, then opens and closes it once. It runs on
     * DatabaseSetupTask's background thread, and an IOException from initialize is rethrown as an
     * Error.
     */
    private static void createDatabase() {
        BibleDatabase myDbHelper = new BibleDatabase(App.getAppContext());
        try {
            // Must finish before any query in this class runs. That is why the installed flag is
            // only set in onPostExecute.
            myDbHelper.initialize();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }
        try {
            myDbHelper.openDatabase();
        } catch (SQLException sqle) {
            throw sqle;
        } finally {
            myDbHelper.databaseExists();
            myDbHelper.close();
        }
    }

    /**
     * Recreating the activity runs onCreate again, so applyTheme picks up a newly saved theme
     * value.
     */
    private void restartActivity() {
        this.recreate();
    }

    /**
     * Stored theme 0 or -1 selects the light style and 1 the dark one; any other value leaves the
     * current theme. It is called before setContentView, because a theme set afterward does not
     * affect the views already inflated.
     */
    private void applyTheme() {
        if (App.getProgressStore().getTheme() == 0 || App.getProgressStore().getTheme() == -1) {
            this.setTheme(R.style.AppTheme);//daylight
        } else if (App.getProgressStore().getTheme() == 1)
            this.setTheme(R.style.AppThemeDark);//set dark theme
    }

    /**
     * Stores the day as done in the 365 comma-separated visibility values that ChapterGridAdapter
     * reads: 0 shows the done icon, 4 hides it.
     */
    private void markPlanDayDone(int day) {
        // After a reset stores "", split returns a single empty element, so the length check fails
        // and all 365 entries are rebuilt.
        String[] days = App.getProgressStore().getDaysCompleted().split(",");
        if (days.length != 365) {
            days = new String[365];
            Arrays.fill(days, String.valueOf(View.INVISIBLE));
        }
        // The day index is week index * 7 + position. The third week's fifth cell is 2 * 7 + 4 =
        // 18, and the last week's single cell is 364.
        days[day] = String.valueOf(View.VISIBLE);
        App.getProgressStore().setDaysCompleted(TextUtils.join(",", days));
    }

    /**
     * Shows one plan week as a dialog of readings. The argument is a label built by
     * showReadingPlanDialog, such as "<week> 3". Tapping a reading opens its chapter, marks that
     * plan day done and closes the dialog.
     */
    public void showWeekPlans(String string) {
        String[] strings = new String[7];

        // The number is taken from the second space-separated word, so the week label must be
        // exactly one word before the number.
        int weekInt = Integer.parseInt(string.split(" ")[1]);

        int currentInde = Integer.parseInt(string.split(" ")[1]) - 1;

        // Week 53 has index 52. Its rows, from id 365 upward, are joined into one cell by
        // stripping the list's brackets, so only strings[0] is filled.
        if (currentInde == 52) {
            strings[0] = loadPlans("bible_plans", currentInde).toString().replace("[", "").replace("]", "");
        } else
            strings = loadPlans("bible_plans", currentInde).toArray(strings);
        // The adapter gets the week number plus one.
        ChapterGridAdapter chapterAdapter = new ChapterGridAdapter(this, strings, weekInt + 1);

        final String[] finalStrings = strings;
        final int finalCurrentInde = currentInde;

        // The dialog is built before the click listener is set, because the listener must dismiss
        // this same instance.
        final MaterialDialog chaptersDialog = new MaterialDialog.Builder(this).title(string).adapter(chapterAdapter, null).positiveText(android.R.string.cancel).build();

        // The reading is cut at the first dash before openChapter parses it.
        chapterAdapter.setOnItemClickListener(position -> {
            String firstchapterName = "";
            if (finalCurrentInde < 52) {
                String tmpStr = finalStrings[position].split("-")[0];

                firstchapterName = openChapter(tmpStr);
                // Weeks 1 to 52 map position p of week index w to plan day w*7+p.
                markPlanDayDone(finalCurrentInde * 7 + position);
            } else if (position == 0) {
                // In week 53 only the first cell, which holds the joined text, reacts to taps, and
                // it marks the final day.
                String tmpStr = finalStrings[position].split("-")[0];

                firstchapterName = openChapter(tmpStr);
                markPlanDayDone(364);
            }
            // The dialog closes after every tap, even on a cell in week 53 that does nothing.
            chaptersDialog.dismiss();
        });

        chaptersDialog.show();
    }

    /**
     * Logs a Firebase "select_content" event with the type as item id and the name as item name.
     * Content type is fixed to "Button".
     */
    public void logSelection(String type, String name) {

        Bundle data = new Bundle();
        data.putString(FirebaseAnalytics.Param.ITEM_ID, type);
        data.putString(FirebaseAnalytics.Param.ITEM_NAME, name);//clicked on me
        data.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");//where i clicked
        analytics.logEvent("select_content", data);
    }

    /**
     * Asks both testament adapters to redraw, skipping any fragment the pager has not created yet,
     * then lets the base class refresh its own views.
     */
    @Override
    protected void refreshAdapters() {
        if (oldTestamentFragment != null)
            oldTestamentFragment.getAdapter().notifyDataSetChanged();

        if (newTestamentFragment != null)
            newTestamentFragment.getAdapter().notifyDataSetChanged();
        super.refreshAdapters();
    }

    /**
     * Lists 53 week labels in a dialog. Its neutral button stores today as the plan start date.
     * Picking a week opens showWeekPlans and closes this dialog.
     */
    public void showReadingPlanDialog() {
        // 53 weeks cover the 365 plan days: 52 full weeks and a final week for the remaining day.
        String[] strings = new String[53];

        for (int i = 0; i < 53; i++) {
            // The result has the form "<week> N", which showWeekPlans later splits on spaces.
            strings[i] = getString(R.string.week) + " " + (i + 1);
        }

        ChapterGridAdapter chapterAdapter = new ChapterGridAdapter(this, strings, 1);

        final MaterialDialog chaptersDialog = new MaterialDialog.Builder(this).title(R.string.Bible_plan_dialogue_title).adapter(chapterAdapter, null)
                .positiveText(android.R.string.cancel).neutralText(R.string.Bible_plan_start_button)
                .neutralColor(getResources().getColor(R.color.md_red_400))
                .onNeutral((dialog, which) -> {
                    // The date is stored in "dd/M/yyyy", so daysSince can later count days from
                    // it. This start date also gates the reminder-time menu item.
                    App.getProgressStore().setPlanStartDate(currentDate);
                    App.showToast(getString(R.string.Started_Reading_Plan_Toast) + " " + currentDate);
                }).build();

        final String[] finalStrings = strings;
        // The tapped label is passed on unchanged, so showWeekPlans can parse the week number from
        // it.
        chapterAdapter.setOnItemClickListener(position -> {
            String weekStr = "";
            weekStr = finalStrings[position] + "";

            showWeekPlans(weekStr);
            chaptersDialog.dismiss();
        });

        chaptersDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a closed drawer lets the activity handle back
        // normally.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order: theme, layout, ads, date, database check, restart receiver, toolbar and
        // drawer, the two switches, then the pager and its header colors.
        super.onCreate(savedInstanceState);

        // This must run before setContentView so the inflated views use the stored theme.
        applyTheme();

        setContentView(R.layout.activity_main);

        // The completion callback is empty.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        // These device IDs are given to the ads SDK as test devices.
        List<String> testDeviceIds = new ArrayList<String>();
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        testDeviceIds.add("5ED3F4D9299D313BB7C67BD0B223C3CF");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);


        // One interstitial is requested here and kept in the static field for the ad calls made
        // from the drawer and the layout switch.
        interstitialAd = new InterstitialAd(this);

        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");


        AdRequest adRequest = new AdRequest.Builder()
                .build();

        interstitialAd.loadAd(adRequest);


        Calendar now = Calendar.getInstance();
        // "dd/M/yyyy" puts no leading zero on the month, matching the pattern in daysSince.
        currentDate = android.text.format.DateFormat.format("dd/M/yyyy", now.getTime()).toString();

        // On first run the database does not exist yet. Setup is started after a 4000 ms delay,
        // and the flag is set only when the task finishes.
        if (!App.getProgressStore().getInstalled()) {

            // The Handler is created on the main thread, so the runnable runs there too.
            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // onPostExecute is posted to this same main thread, so it cannot run before
                    // this runnable returns. By then loadingDialog has been assigned, even though
                    // it is created after execute.
                    new DatabaseSetupTask().execute("");
                    loadingDialog = ProgressDialog.show(MainActivity.this,
                            getResources().getString(R.string.Loading_dialogue_title), getResources().getString(R.string.Loading_dialogue_context), true, false);
                }
            }, 4000);

        } else {
            // On later launches this loads today's plan row and stores its reading as the text for
            // the daily reminder.
            BibleDatabase dp = new BibleDatabase(App.getAppContext());
            dp.openDatabase();
            // Day 0 of the plan maps to row id 1, so the number of days since the start plus one
            // selects today's row.
            Cursor c = dp.runQuery("Select * from Bible_plans Where id =" + (MainActivity.daysSince(currentDate) + 1));

            dp.close();
            // Columns 3 and 4 are formatted the same way as rows in the week dialog.
            String currentNotify = planReading(c.getString(3), c.getString(4));
            c.close();
            App.getProgressStore().setTodayNotif(currentNotify);
        }

        // The broadcast with this action makes the activity recreate itself. The receiver is
        // registered here and unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter("COM_NEXT_LEVEL_BIBLE_AUDIO.Restart");

        restartReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("COM_NEXT_LEVEL_BIBLE_AUDIO.Restart")) {
                    recreate();
                }
            }
        };
        this.registerReceiver(restartReceiver, intentFilter);

        analytics = FirebaseAnalytics.getInstance(this);
        WeakReference<MainActivity> weakActivity = new WeakReference<>(MainActivity.this);
        getApplicationContext().setTheme(R.style.AppTheme);
        materialViewPager = findViewById(R.id.materialViewPager);
        materialViewPager.getPagerTitleStrip().setTextColor(Color.rgb(255, 255, 255));
        toolbar = materialViewPager.getToolbar();

        // This folder under external storage is created if absent. mkdir creates only the last
        // directory in the path.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/Data/com.BelriTro.AudioBibleV2/");

        if (!file.exists()) {
            file.mkdir();
        }

        View bottomSheet = findViewById(R.id.nav_view);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // The toggle links the drawer to the toolbar's navigation icon. syncState sets the icon to
        // match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        navigationView = findViewById(R.id.nav_view);
        navigationView.setItemIconTintList(null);
        View header = navigationView.getHeaderView(0);
        // This header view is recolored by the pager's header listener when the page changes.
        headerLayout = header.findViewById(R.id.layout);

        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }

        // A Switch is placed as the action view of the menu item, then read back so it can be kept
        // in the field for onResume.
        navigationView.getMenu().findItem(R.id.Dark_mode).setActionView(new Switch(this));
        darkModeSwitch = (Switch) navigationView.getMenu().findItem(R.id.Dark_mode).getActionView();

        // The switch is checked only for stored theme 1.
        if (App.getProgressStore().getTheme() == 1) {
            darkModeSwitch.setChecked(true);
        } else
            darkModeSwitch.setChecked(false);

        // Handled as a click rather than a checked-change listener, so the setChecked calls in
        // onCreate and onResume do not trigger a save and restart.
        darkModeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is saved first, because restartActivity recreates the activity and
                // applyTheme reads the stored value.
                if (darkModeSwitch.isChecked()) {
                    logSelection("Dark_mode", "Dark mode ");
                    App.getProgressStore().setTheme(1);
                } else {
                    logSelection("Light_mode", "Light mode ");
                    App.getProgressStore().setTheme(0);
                }
                // Recreating the activity applies the saved theme to every view.
                restartActivity();
            }
        });

        // Second switch, for list or grid layout. Its checked state is seeded from stored layout 1
        // (grid) or anything else (list).
        navigationView.getMenu().findItem(R.id.GridListLayout).setActionView(new Switch(this));
        Switch layoutSwitch = (Switch) navigationView.getMenu().findItem(R.id.GridListLayout).getActionView();
        if (App.getProgressStore().getLayout() == 1) {
            layoutSwitch.setChecked(true);
        } else
            layoutSwitch.setChecked(false);

        // Each click shows an ad through App.countAndShowAd, then toggles both fragments' static
        // useGrid flags together.
        layoutSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.countAndShowAd(interstitialAd);
                // If either flag is set, both change to list. This brings the two fragments back
                // into line if they ever differ.
                if (OldTestamentFragment.useGrid || NewTestamentFragment.useGrid) {
                    OldTestamentFragment.useGrid = false;
                    NewTestamentFragment.useGrid = false;
                    logSelection("List_layout", "List_layout");
                    // Stored value 0 means list and 1 means grid, matching the check that seeds
                    // the switch.
                    App.getProgressStore().setLayout(0);
                    layoutManager = new LinearLayoutManager(App.getAppContext());
                    secondLayoutManager = new LinearLayoutManager(App.getAppContext());
                } else {
                    OldTestamentFragment.useGrid = true;
                    NewTestamentFragment.useGrid = true;
                    logSelection("Grid_layout", "Grid_layout");
                    App.getProgressStore().setLayout(1);
                    // Grid mode uses two columns in each RecyclerView.
                    layoutManager = new GridLayoutManager(App.getAppContext(), 2);
                    secondLayoutManager = new GridLayoutManager(App.getAppContext(), 2);
                }
                // Assumes both fragments' static recyclerView fields are already set. The
                // offscreen page limit below keeps both pages created.
                OldTestamentFragment.recyclerView.setLayoutManager(layoutManager);
                NewTestamentFragment.recyclerView.setLayoutManager(secondLayoutManager);
            }
        });

        // The pager has two pages: position 0 is the Old Testament and 1 the New Testament.
        // getItem stores each new fragment in the fields used by refreshAdapters.
        materialViewPager.getViewPager().setAdapter(new androidx.fragment.app.FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // getCount returns 2, so position % 2 equals position here.
                switch (position % 2) {
                    case 0:
                        logSelection("ViewPager", "Old Testement");

                        // getItem is called when the pager creates the fragment, so the analytics
                        // event above is logged once per creation, not once per swipe.
                        oldTestamentFragment = OldTestamentFragment.newInstance();

                        return oldTestamentFragment;
                    case 1:
                        logSelection("ViewPager", "New Testement");

                        newTestamentFragment = NewTestamentFragment.newInstance();

                        return newTestamentFragment;

                    default:
                        return oldTestamentFragment;
                }
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                switch (position % 2) {
                    case 0:
                        return MainActivity.this.getString(R.string.old_Testament);
                    case 1:
                        return MainActivity.this.getString(R.string.new_testament);
                }
                return "";
            }
        });

        // Supplies each page's header color and image, and on Lollipop and later sets the status
        // bar, navigation bar and drawer header to match that page.
        materialViewPager.setMaterialViewPagerListener(new MaterialViewPager.Listener() {
            @Override
            public HeaderDesign getHeaderDesign(int page) {
                // Page 0 uses grey bars. Page 1 uses indigo bars in the light theme and grey in
                // the dark theme. Each page shows its night image when theme 1 is stored.
                switch (page) {
                    case 0:
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            getWindow().setStatusBarColor(ContextCompat.getColor(MainActivity.this.getApplicationContext(), R.color.md_grey_700));
                            getWindow().setNavigationBarColor(ContextCompat.getColor(MainActivity.this.getApplicationContext(), R.color.md_grey_700));
                            headerLayout.setBackgroundColor(ContextCompat.getColor(MainActivity.this.getApplicationContext(), R.color.md_grey_700));
                        }
                        if (App.getProgressStore().getTheme() == 1)
                            return HeaderDesign.fromColorResAndDrawable(R.color.md_grey_800, MainActivity.this.getResources().getDrawable(R.drawable.cover2_night));

                        return HeaderDesign.fromColorResAndDrawable(R.color.md_grey_800, MainActivity.this.getResources().getDrawable(R.drawable.cover2));
                    case 1:
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Only the second page's bar colors depend on the theme; the first
                            // page is grey in both themes.
                            if (App.getProgressStore().getTheme() != 1) {
                                getWindow().setStatusBarColor(ContextCompat.getColor(MainActivity.this.getApplicationContext(), R.color.md_indigo_400));
                                getWindow().setNavigationBarColor(ContextCompat.getColor(MainActivity.this.getApplicationContext(), R.color.md_indigo_400));
                                headerLayout.setBackgroundColor(ContextCompat.getColor(MainActivity.this.getApplicationContext(), R.color.md_indigo_400));
                            } else {
                                getWindow().setStatusBarColor(ContextCompat.getColor(App.getAppContext(), R.color.md_grey_700));
                                getWindow().setNavigationBarColor(ContextCompat.getColor(MainActivity.this.getApplicationContext(), R.color.md_grey_700));
                                headerLayout.setBackgroundColor(ContextCompat.getColor(MainActivity.this.getApplicationContext(), R.color.md_grey_700));
                            }
                        }
                        if (App.getProgressStore().getTheme() == 1)
                            return HeaderDesign.fromColorResAndDrawable(R.color.md_grey_800, MainActivity.this.getResources().getDrawable(R.drawable.cover_night));

                        return HeaderDesign.fromColorResAndDrawable(R.color.md_indigo_600, MainActivity.this.getResources().getDrawable(R.drawable.cover));
                }
                return null;
            }
        });

        // Setting the offscreen limit to the page count keeps both fragments alive, so their
        // static recyclerView fields stay valid for the layout switch.
        materialViewPager.getViewPager().setOffscreenPageLimit(materialViewPager.getViewPager().getAdapter().getCount());

        materialViewPager.getPagerTitleStrip().setViewPager(materialViewPager.getViewPager());

        View logo = findViewById(R.id.logo_white);
        if (logo != null) {
            logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pauses downloads attached to BookCardAdapter's shared listener when the screen is
        // destroyed.
        FileDownloader.getImpl().pause(BookCardAdapter.activeListener);
        // Pairs with the registerReceiver call in onCreate.
        this.unregisterReceiver(restartReceiver);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each branch handles one drawer item. After any item, the drawer is closed and true is
        // returned so the item shows as selected.
        int id = item.getItemId();
        Intent intent;
        // Opens a publisher search through the market URI scheme.
        if (id == R.id.nav_camera) {
            String appPackageName = getPackageName();
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example  Publisher"));
            startActivity(intent);
        } else if (id == R.id.nav_gallery) {
            // The intent comes from App.createFacebookIntent, which receives the package manager
            // and a page address.
            intent = App.createFacebookIntent(getPackageManager(), "https://www.facebook.com/Example-Publisher-000000000000000");
            startActivity(intent);

        } else if (id == R.id.reset_data) {
            // Asks for confirmation before wiping all reading progress.
            new MaterialDialog.Builder(this)
                    .title(R.string.Reset_data_dialoog_title)
                    .content(R.string.question, true)
                    .positiveText(R.string.agree)
                    .negativeText(R.string.disagree)
                    .positiveColorRes(R.color.md_red_400)
                    .onPositive((dialog, which) -> {
                        // Clears the done flag in both the chapter table and the plans table.
                        dbHelper = new BibleDatabase(this);
                        dbHelper.openDatabase();
                        dbHelper.runQuery("update Bible set done = 0");
                        dbHelper.runQuery("update bible_plans set done = 0");
                        dbHelper.close();
                        // Empty values are what the rest of the class treats as "not started":
                        // daysSince returns 0, the reminder item refuses to open, and
                        // markPlanDayDone rebuilds the day list.
                        App.getProgressStore().setPlanStartDate("");
                        App.getProgressStore().setTime("");
                        App.getProgressStore().setDaysCompleted("");
                        recreate();
                    })
                    .negativeColorRes(R.color.md_red_400)
                    .titleGravity(GravityEnum.CENTER)
                    .titleColorRes(R.color.md_red_400)
                    .contentColorRes(android.R.color.white)
                    .backgroundColorRes(R.color.material_blue_grey_800)
                    .dividerColorRes(R.color.accent_color)
                    .positiveColor(Color.WHITE)
                    .negativeColorAttr(android.R.attr.textColorSecondaryInverse)
                    .theme(Theme.DARK)
                    .show();

        } else if (id == R.id.nav_slideshow) {
            // Opens this app's own store listing.
            final String appPackageName = getPackageName();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));

        } else if (id == R.id.Reading_plan) {
            // Each selection passes the interstitial to App.countAndShowAd before showing the plan
            // dialog.
            App.countAndShowAd(interstitialAd);
            MainActivity.this.showReadingPlanDialog();

        } else if (id == R.id.time_sw) {

            App.countAndShowAd(interstitialAd);
            // A reminder time can be chosen only after the plan has a start date; otherwise a
            // toast asks the user to start the plan first.
            if (!"".equals(App.getProgressStore().getPlanStartDate())) {
                Calendar now = Calendar.getInstance();

                int hour = now.get(Calendar.HOUR_OF_DAY);
                int minute = now.get(Calendar.MINUTE);

                // The picker opens at the current time. The last argument false asks for a 12-hour
                // display.
                final TimePickerDialog timePickerDialog = new TimePickerDialog(MainActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                                // Stored without zero padding, so 7:05 is saved as "7:5".
                                App.getProgressStore().setTime(hourOfDay + ":" + minute);
                                // The old alarm is cancelled before the new one is scheduled at
                                // the picked hour and minute with 0 seconds.
                                App.cancelAlarm();
                                App.scheduleDailyAlarm(hourOfDay, minute, 0);
                            }
                        }, hour, minute, false);
                // Title is set on the built dialog before it is shown.
                timePickerDialog.setTitle(getString(R.string.time_picker_title));
                timePickerDialog.show();

            } else {
                App.showToast(getString(R.string.start_readingPlan_First));
            }
        } else if (id == R.id.nav_share)

        {

            // Sends the share text with the store link through a chooser. Any exception from this
            // block is caught and ignored.
            try {
                logSelection("Share", "Share Clicked");
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name_share));
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.Share_context) + " https://play.google.com/store/apps/details?id=com.BelriTro.AudioBibleV2 \n\n");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.Choose_one)));
            } catch (Exception e) {
            }

        } else if (id == R.id.Dark_mode)

        {

            // Tapping the row of this item only counts toward an ad; theme changes come from its
            // switch's click listener.
            App.countAndShowAd(interstitialAd);

        }

        // Reached for every item, including unknown ids.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Static nested task for first-run setup. It builds the database off the main thread, then on
     * the main thread shows a toast, closes the loading dialog and marks the app as installed.
     */
    public static class DatabaseSetupTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(final String... args) {
            // The returned value is not used by onPostExecute.
            createDatabase();
            return "";
        }

        /**
         * Runs on the main thread after doInBackground returns.
         */
        @Override
        protected void onPostExecute(final String message) {
            App.showToast(App.getAppContext().getString(R.string.app_is_ready));
            // loadingDialog was assigned in the same main-thread runnable that started this task,
            // so it is set by the time this runs.
            loadingDialog.dismiss();
            // Setting this flag makes the next onCreate take the branch that reads today's plan
            // row.
            App.getProgressStore().setInstalled(true);
        }

        @Override
        protected void onProgressUpdate(final Void... values) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled; other codes fall through without action.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // grantResults can be empty when the request is interrupted. The length check
                // treats that as a denial, and only the first permission's result is checked.
                boolean writeAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (writeAccepted) {
                    Toast.makeText(this, R.string.storage_permission_granted, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.storage_permission_Denied, Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }

    @Override
    protected void onResume() {
        // The dark mode switch is re-synced with the stored theme each time the screen returns to
        // the foreground.
        super.onResume();
        if (App.getProgressStore().getTheme() == 1) {
            darkModeSwitch.setChecked(true);
        } else
            darkModeSwitch.setChecked(false);
    }
}
