// Stand-in for the MaterialViewPager library's header design (no package registry serves it).
// Written from this app's callers: a colour resource plus a drawable for one pager page.
package com.github.florent37.materialviewpager.header;

import android.graphics.drawable.Drawable;

/**
 * Holds a colour resource id and a drawable, with only the colour-and-drawable factory of the
 * library's class.
 */
public final class HeaderDesign {

    private final int colorRes;
    private final Drawable drawable;

    private HeaderDesign(int colorRes, Drawable drawable) {
        this.colorRes = colorRes;
        this.drawable = drawable;
    }

    /** Header with background colour {@code colorRes} (a colour resource id) and image {@code drawable}. */
    public static HeaderDesign fromColorResAndDrawable(int colorRes, Drawable drawable) {
        return new HeaderDesign(colorRes, drawable);
    }

    public int getColorRes() {
        return colorRes;
    }

    public Drawable getDrawable() {
        return drawable;
    }
}
