/*
 * Launches MainActivity from a clean state, lets first-launch setup finish, and then checks the
 * drawer, the toolbar, the two tabs and the book counts. It finally renders the whole window to a
 * PNG under target/screenshots. The drawing is done by hand: the decor view is measured and laid
 * out at 1080 by 1920 and drawn into a bitmap, which holds real pixels because the test runs in
 * native graphics mode.
 */
package com.BelriTro.AudioBibleV2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.florent37.materialviewpager.MaterialViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/** Job 1: the app starts through App and the launcher MainActivity; also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startShowsDrawerToolbarAndTwoTabsOfBookCards() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // First launch: wait out the 4 s delay and the database copy.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Polls up to 100 times with a 50 ms real sleep, about 5 s in all, idling the main looper
        // each round so that work posted back after the copy runs. The loop ends early once the
        // installed flag is set.
        for (int i = 0; i < 100 && !App.getProgressStore().getInstalled(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(App.getProgressStore().getInstalled());

        MaterialViewPager pager = activity.findViewById(R.id.materialViewPager);
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertTrue(pager.getToolbar().isShown());
        assertNotNull(activity.getSupportActionBar());
        LinearLayout tabs = pager.getPagerTitleStrip();
        assertEquals(2, tabs.getChildCount());
        assertEquals("Old Testament", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("New Testament", ((TextView) tabs.getChildAt(1)).getText().toString());
        // 39 and 27 cards, one for each book of its testament.
        assertEquals(39, OldTestamentFragment.recyclerView.getAdapter().getItemCount());
        assertEquals(27, NewTestamentFragment.recyclerView.getAdapter().getItemCount());

        // The cards bound before the copy finished show their progress once the screen refreshes.
        activity.refreshAdapters();
        View root = activity.getWindow().getDecorView();
        // Exact measure specs and a layout give the window a phone-sized frame before it is drawn.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // A drawing by hand does not advance the cards' entry slides: show them where they end.
        for (int i = 0; i < OldTestamentFragment.recyclerView.getChildCount(); i++) {
            OldTestamentFragment.recyclerView.getChildAt(i).clearAnimation();
        }
        root.draw(new Canvas(bitmap));
        // The first card is Genesis; after the refresh its progress text reads no chapters done
        // out of its total.
        assertEquals("progress 0/50", ((TextView) OldTestamentFragment.recyclerView.getChildAt(0).findViewById(R.id.progress_txt)).getText().toString());
        File png = new File("target/screenshots/main-screen.png");
        // mkdirs creates the folder on the first run, and the PNG is written at full quality.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
