/*
 * getItemOffsets reserves space below a row equal to the divider's intrinsic height, and onDraw
 * paints the divider into that space. Both ask hasDivider, so a row gets space exactly when it
 * gets a line.
 */
package tt;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the divider drawable below each row of a vertical list; below the last row only when
 * drawAfterLast is set.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;
    private final boolean drawAfterLast;

    public DividerDecoration(Drawable divider, boolean drawAfterLast) {
        this.divider = divider;
        this.drawAfterLast = drawAfterLast;
    }

    private boolean hasDivider(View view, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.Adapter adapter = parent.getAdapter();
        // Without an adapter, every row counts as having a divider. Otherwise the row at the last
        // adapter position (count - 1) is skipped unless drawAfterLast is set; for example, with 4
        // items only positions 0 to 2 get one.
        return drawAfterLast || adapter == null || position < adapter.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.set(0, 0, 0, divider != null && hasDivider(view, parent) ? divider.getIntrinsicHeight() : 0);
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (divider == null)
            return;
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent))
                continue;
            // The line starts below the child's bottom margin and spans the list's width inside
            // its left and right padding.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            divider.draw(canvas);
        }
    }
}
