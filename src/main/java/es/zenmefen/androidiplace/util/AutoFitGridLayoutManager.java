/*
 * Recomputes the span count on every layout pass, so the number of columns follows width changes
 * such as a rotation.
 */
package es.zenmefen.androidiplace.util;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * GridLayoutManager con tantas columnas como quepan del ancho dado (al menos una)
 */
public class AutoFitGridLayoutManager extends GridLayoutManager {

    private int columnWidth;

    public AutoFitGridLayoutManager(Context context, int columnWidth) {
        // Starts with one column until a layout pass knows the width.
        super(context, 1);
        this.columnWidth = columnWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width > 0 && columnWidth > 0) {
            // Example: 1000 px wide with 40 px of padding and columnWidth 300 gives 960 / 300 = 3
            // columns; a zero width keeps the current count.
            setSpanCount(Math.max(1, width / columnWidth));
        }
        super.onLayoutChildren(recycler, state);
    }
}
