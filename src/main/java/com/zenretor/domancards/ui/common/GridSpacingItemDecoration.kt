/*
 * Sets the spacing around each item of a grid RecyclerView: headers get spacing on the sides and
 * below, and other items split the horizontal spacing by column.
 */
package com.zenretor.domancards.ui.common

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.zenretor.domancards.models.ListMenuItem

class GridSpacingItemDecoration(var menuItems: List<ListMenuItem>,
                                var spanCount: Int, var spacing: Int)
    : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View,
                                parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view) // item position
        // Header items take the whole row and are left out of the column count
        if (menuItems[position].getType() == ListMenuItem.TYPE_HEADER) {
            outRect.left = spacing
            outRect.right = spacing

            if (position <= 0) // top edge
                outRect.top = spacing

            outRect.bottom = spacing
        } else {
            // Counts the headers before this item so the column index skips them; with a header at
            // 0 and spanCount 2, position 3 gets offset 1 and column 0.
            var offset = 0
            for (i in 0 until position)
                if (parent.adapter!!.getItemViewType(i) == ListMenuItem.TYPE_HEADER)
                    offset++

            val column = (position - offset) % spanCount
            // With spacing 12 and spanCount 3, the columns get left/right 12/4, 8/8 and 4/12, so
            // every gap totals 12.
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (column + 1) * spacing / spanCount
            outRect.bottom = spacing
        }
    }
}
