/*
 * Lists shop entries in a dialog-style list, each row showing an item's text with its icon drawn
 * to the left. The base ArrayAdapter inflates or reuses the row, then getView restyles its text
 * view.
 */
package com.zenretor.domancards.ui.activities

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zenretor.domancards.R
import com.zenretor.domancards.common.TextImageItem
import com.zenretor.domancards.utils.dpToPx

class ShopAdapter(
    activity: MainMenuActivity,
    private val textImageItems: Array<TextImageItem>
) : ArrayAdapter<TextImageItem>(
    activity,
    android.R.layout.select_dialog_item,
    android.R.id.text1,
    textImageItems
) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        val textView = view.findViewById<TextView>(android.R.id.text1)

        // The icon goes in the left slot only; the zeros leave the top, right and bottom drawables
        // empty.
        textView.setCompoundDrawablesWithIntrinsicBounds(
            textImageItems[position].icon,
            0,
            0,
            0
        )

        textView.text = textImageItems[position].text
        textView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)

        // The gap between icon and text is converted from 20 dp to pixels for the screen density.
        textView.compoundDrawablePadding = dpToPx(context, 20f)

        return view
    }
}
