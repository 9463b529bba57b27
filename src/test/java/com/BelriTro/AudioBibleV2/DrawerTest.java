/*
 * Drives the main screen's navigation drawer under Robolectric and checks what each item does: the
 * dark-mode and grid switches, the reset dialog, the outward intents, back handling, permission
 * toasts and the restart broadcast. Every test starts from an installed database, so the activity
 * skips first-launch setup. Several actions recreate the activity, so the tests read the current
 * one through the controller. Helpers find menu items on whichever activity is current, toggle
 * their Switch action views, run SQL against the app database, and check the layout managers of
 * both testament lists, which the fragments expose as static fields.
 */
package com.BelriTro.AudioBibleV2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Switch;

import java.time.Duration;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BelriTro.AudioBibleV2.data.BibleDatabase;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private ActivityController<MainActivity> controller;
    /**
     * The instance from setup; tests compare it with controller.get() to prove that a recreation
     * happened.
     */
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Must run before the activity is built, so that launch finds the copied database and the
        // installed flag already set.
        Installed.database();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /**
     * Advances the main looper by one second of fake time, so posted and briefly delayed work,
     * such as a recreation, runs before the assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private MenuItem item(int id) {
        // Reads the menu from controller.get() rather than the field, so after a recreation the
        // item belongs to the current activity.
        return ((NavigationView) controller.get().findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    /**
     * Toggles a drawer switch by clicking the Switch set as the item's action view, then lets the
     * resulting work run.
     */
    private void click(int id) {
        ((Switch) item(id).getActionView()).performClick();
        idle();
    }

    /**
     * Opens a fresh connection, runs the statement and returns the first column of the result, or
     * -1 when the cursor has no rows. Update statements are run through it too, with the result
     * ignored. The connection is closed before returning, so each call stands alone.
     */
    private static int count(String sql) {
        BibleDatabase db = new BibleDatabase(App.getAppContext());
        db.openDatabase();
        Cursor c = db.runQuery(sql);
        int n = c.getCount() > 0 ? c.getInt(0) : -1;
        db.close();
        return n;
    }

    /**
     * Checks both testament lists: grid means a GridLayoutManager with two spans, and list means
     * any other manager.
     */
    private static void assertGrid(boolean grid) {
        for (RecyclerView rv : new RecyclerView[]{OldTestamentFragment.recyclerView, NewTestamentFragment.recyclerView}) {
            RecyclerView.LayoutManager lm = rv.getLayoutManager();
            assertEquals(grid, lm instanceof GridLayoutManager);
            if (grid) assertEquals(2, ((GridLayoutManager) lm).getSpanCount());
        }
    }

    @Test
    public void darkModeSwitchStoresThemeAndRecreatesDarkWithGreyCovers() {
        // Turning dark mode on stores theme 1 and recreates the activity, so controller.get() now
        // returns a new instance with the dark theme. The first Old Testament card then has a
        // colour filter on its cover and the dark progress drawable.
        click(R.id.Dark_mode);
        assertEquals(1, App.getProgressStore().getTheme());
        MainActivity dark = controller.get();
        assertNotSame(activity, dark);
        assertEquals(R.style.AppThemeDark, (int) shadowOf(dark).callGetThemeResId());
        RecyclerView.ViewHolder h = OldTestamentFragment.recyclerView.findViewHolderForAdapterPosition(0);
        assertNotNull(((BookCardAdapter.BookViewHolder) h).image.getColorFilter());
        ImageView done = h.itemView.findViewById(R.id.progress_img);
        assertEquals(R.drawable.progress_dark, shadowOf(done.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void gridSwitchTogglesBothListsAndIsKeptOnNextStart() {
        // Starts as a list, and each click flips both lists and stores the layout: 1 for grid, 0
        // for list. The third click leaves grid on, and a brand-new activity built after the first
        // is destroyed must read it back.
        assertGrid(false);
        click(R.id.GridListLayout);
        assertGrid(true);
        assertEquals(1, App.getProgressStore().getLayout());
        click(R.id.GridListLayout);
        assertGrid(false);
        assertEquals(0, App.getProgressStore().getLayout());
        click(R.id.GridListLayout);
        controller.pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertGrid(true);
    }

    @Test
    public void resetDataClearsDoneMarksPlanAndRecreates() {
        // Seeds done marks in both tables, a start date, a reminder time and a days string of 2 +
        // 363 = 365 entries, so the reset has something to clear.
        count("update Bible set done = 1 where Book = 2");
        count("update bible_plans set done = 1 where id < 9");
        App.getProgressStore().setPlanStartDate("01/1/2024");
        App.getProgressStore().setTime("7:5");
        App.getProgressStore().setDaysCompleted("4,0" + ",4".repeat(363)); // day 2 of the plan done
        activity.onNavigationItemSelected(item(R.id.reset_data));
        // The reset waits for confirmation in a MaterialDialog, and nothing is cleared until its
        // positive button is clicked.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(0, count("select count(*) from Bible where done = 1"));
        assertEquals(0, count("select count(*) from bible_plans where done = 1"));
        assertEquals("", App.getProgressStore().getPlanStartDate());
        // The time is read straight from the preferences file and must be an empty string, not
        // absent, because null is the default passed here.
        assertEquals("", App.getAppContext().getSharedPreferences(" com.BelriTro.AudioBibleV2.STORAGE", 0).getString("time", null));
        assertEquals("", App.getProgressStore().getDaysCompleted()); // the plan dialog shows no done marks
        assertNotSame(activity, controller.get());
    }

    /**
     * Selects a drawer item on the first activity and returns the next intent it started, so each
     * call consumes one intent.
     */
    private Intent select(int id) {
        activity.onNavigationItemSelected(item(id));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void shareRateMoreAppsAndPageStartTheirIntents() {
        // Share wraps a send intent in a chooser; rate opens the app's own market page, more apps
        // opens a market search, and the page item opens an https link.
        Intent share = select(R.id.nav_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.Share_context)));
        assertEquals("market://details?id=" + activity.getPackageName(), select(R.id.nav_slideshow).getDataString());
        Intent more = select(R.id.nav_camera);
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertTrue(more.getDataString().startsWith("market://search?"));
        Intent web = select(R.id.nav_gallery);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https", web.getData().getScheme());
        // Once this package is present in the shadow package manager, the page item switches from
        // https to the page URI scheme the assertion expects.
        PackageInfo fb = new PackageInfo();
        fb.packageName = "com.facebook.katana";
        fb.versionCode = 3002850;
        fb.applicationInfo = new ApplicationInfo();
        fb.applicationInfo.packageName = fb.packageName;
        shadowOf(activity.getPackageManager()).installPackage(fb);
        assertTrue(select(R.id.nav_gallery).getDataString().startsWith("fb://page/"));
    }

    /** Robolectric does not draw, so the test runs the draw-time step that moves the drawer. */
    private static void settle(DrawerLayout drawer) {
        // Idling on both sides of the step lets callbacks the drawer posts before and after the
        // move run.
        idle();
        drawer.computeScroll();
        idle();
    }

    @Test
    public void backClosesDrawerRestartBroadcastRecreatesPermissionResultToasts() {
        // Opening and closing both need settle, because the drawer moves only during drawing; back
        // must close the open drawer without finishing the activity.
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        // Request code 1 with a granted result and then a denied result, each showing its own
        // toast.
        String[] perm = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        activity.onRequestPermissionsResult(1, perm, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.storage_permission_granted), ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(1, perm, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.storage_permission_Denied), ShadowToast.getTextOfLatestToast());

        // The running activity receives the restart broadcast and is recreated.
        activity.sendBroadcast(new Intent("COM_NEXT_LEVEL_BIBLE_AUDIO.Restart"));
        idle();
        assertNotSame(activity, controller.get());
    }
}
