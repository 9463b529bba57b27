package com.BelriTro.AudioBibleV2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.github.florent37.materialviewpager.MaterialViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTwoTabsOfBookCards() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        MaterialViewPager pager = activity.findViewById(R.id.materialViewPager);
        assertEquals(2, pager.getViewPager().getAdapter().getCount());
        assertNotNull(OldTestamentFragment.recyclerView);
        assertEquals(39, OldTestamentFragment.recyclerView.getAdapter().getItemCount());
        assertEquals(27, NewTestamentFragment.recyclerView.getAdapter().getItemCount());
    }
}
