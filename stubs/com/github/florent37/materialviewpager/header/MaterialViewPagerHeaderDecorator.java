// Stand-in for the MaterialViewPager library's list decorator (no package registry serves it).
// Written from this app's callers. The stand-in header sits above the pager instead of over the
// list, so this only leaves a small gap above the first row.
package com.github.florent37.materialviewpager.header;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds an 8 dp top gap to the first row (every span of a grid), whereas the library's decorator
 * reserves room for the collapsing header.
 */
public class MaterialViewPagerHeaderDecorator extends RecyclerView.ItemDecoration {

    private static final int TOP_OFFSET_DP = 8;

    public MaterialViewPagerHeaderDecorator() {
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // In a grid every cell of the first row gets the gap, so the row stays level.
        int firstRowCount = 1;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            firstRowCount = ((GridLayoutManager) layoutManager).getSpanCount();
        }
        if (position < firstRowCount) {
            float density = view.getResources().getDisplayMetrics().density;
            outRect.top = Math.round(TOP_OFFSET_DP * density);
        }
    }
}
