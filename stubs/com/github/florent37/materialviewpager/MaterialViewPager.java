// Stand-in for the MaterialViewPager library's view (no package registry serves it).
// Written from this app's callers (MainActivity and the two testament fragments): a plain
// vertical stack of toolbar, page header, tab strip and ViewPager, built in code.
package com.github.florent37.materialviewpager;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.florent37.materialviewpager.header.HeaderDesign;

/**
 * Stacks a toolbar, a fixed-height header image, a tab strip and a ViewPager vertically. On every
 * page selection or adapter change it asks the listener for a HeaderDesign and recolours the
 * toolbar, header and tabs at once. The library's header collapses over the scrolling content, but
 * nothing here moves or animates.
 */
public class MaterialViewPager extends LinearLayout {

    /** Supplies the header shown for each page; returning null keeps the current header. */
    public interface Listener {
        HeaderDesign getHeaderDesign(int page);
    }

    private static final int DEFAULT_COLOR = 0xFF424242;
    private static final int HEADER_HEIGHT_DP = 120;
    private static final int TOOLBAR_HEIGHT_DP = 56;
    private static final int TAB_HEIGHT_DP = 48;

    private Toolbar toolbar;
    private FrameLayout header;
    private ImageView headerImage;
    private TabStrip tabStrip;
    private ViewPager viewPager;
    private Listener listener;

    public MaterialViewPager(Context context) {
        super(context);
        init(context);
    }

    public MaterialViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attributes go only to LinearLayout; the library's own viewpager_ XML attributes,
        // such as header height, colour and logo, are not read here.
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);

        toolbar = new Toolbar(context);
        toolbar.setBackgroundColor(DEFAULT_COLOR);
        toolbar.setTitleTextColor(Color.WHITE);
        addView(toolbar, new LayoutParams(LayoutParams.MATCH_PARENT, toolbarHeight(context)));

        header = new FrameLayout(context);
        header.setBackgroundColor(DEFAULT_COLOR);
        headerImage = new ImageView(context);
        headerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        header.addView(headerImage, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, dp(HEADER_HEIGHT_DP)));

        tabStrip = new TabStrip(context);
        tabStrip.setBackgroundColor(DEFAULT_COLOR);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, dp(TAB_HEIGHT_DP)));

        viewPager = new ViewPager(context);
        // A FragmentStatePagerAdapter adds its fragments to the pager by the pager's id.
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        viewPager.addOnAdapterChangeListener(new ViewPager.OnAdapterChangeListener() {
            @Override
            public void onAdapterChanged(ViewPager pager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
                if (newAdapter != null) {
                    showPage(pager.getCurrentItem());
                }
            }
        });
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Returns this plain row of TextViews, where the library returns a PagerSlidingTabStrip; only
     * setTextColor and setViewPager are offered.
     */
    public TabStrip getPagerTitleStrip() {
        return tabStrip;
    }

    public void setMaterialViewPagerListener(Listener listener) {
        this.listener = listener;
        if (viewPager.getAdapter() != null) {
            showPage(viewPager.getCurrentItem());
        }
    }

    private void showPage(int page) {
        if (listener == null) {
            return;
        }
        HeaderDesign design = listener.getHeaderDesign(page);
        if (design == null) {
            return;
        }
        int color = ContextCompat.getColor(getContext(), design.getColorRes());
        header.setBackgroundColor(color);
        toolbar.setBackgroundColor(color);
        tabStrip.setBackgroundColor(color);
        headerImage.setImageDrawable(design.getDrawable());
    }

    private int toolbarHeight(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.actionBarSize});
        try {
            int height = a.getDimensionPixelSize(0, 0);
            return height > 0 ? height : dp(TOOLBAR_HEIGHT_DP);
        } finally {
            a.recycle();
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Row of page titles under the header; the selected page's title is bold and opaque. */
    public static class TabStrip extends LinearLayout {

        private int textColor = Color.WHITE;
        private ViewPager pager;
        private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markSelected(position);
            }
        };

        public TabStrip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
        }

        public void setTextColor(int color) {
            textColor = color;
            for (int i = 0; i < getChildCount(); i++) {
                ((TextView) getChildAt(i)).setTextColor(color);
            }
        }

        public void setViewPager(ViewPager viewPager) {
            if (pager != null) {
                pager.removeOnPageChangeListener(pageListener);
            }
            pager = viewPager;
            removeAllViews();
            if (pager == null) {
                return;
            }
            pager.addOnPageChangeListener(pageListener);
            PagerAdapter adapter = pager.getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            for (int i = 0; i < count; i++) {
                addView(createTab(adapter.getPageTitle(i), i),
                        new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            }
            markSelected(pager.getCurrentItem());
        }

        private TextView createTab(CharSequence title, final int position) {
            TextView tab = new TextView(getContext());
            tab.setText(title == null ? "" : title);
            tab.setTextColor(textColor);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setGravity(Gravity.CENTER);
            tab.setAllCaps(true);
            tab.setSingleLine(true);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pager != null) {
                        pager.setCurrentItem(position);
                    }
                }
            });
            return tab;
        }

        private void markSelected(int position) {
            for (int i = 0; i < getChildCount(); i++) {
                TextView tab = (TextView) getChildAt(i);
                boolean selected = i == position;
                tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
                tab.setAlpha(selected ? 1f : 0.6f);
            }
        }
    }
}
