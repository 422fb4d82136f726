/*
 * Sizes grid cells for the main menu: header items stretch across every column, and all other
 * items take a single column.
 */
package com.zenretor.domancards.ui.activities

import androidx.recyclerview.widget.GridLayoutManager
import com.zenretor.domancards.models.ListMenuItem

class MainMenuSpanSizeLookup(
    private val menuItems: List<ListMenuItem>,
    private val activity: MainMenuActivity
) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        // With mColumnCount 3, a header returns 3.
        return if (menuItems[position].getType() == ListMenuItem.TYPE_HEADER)
            activity.mColumnCount
        else 1
    }
}
