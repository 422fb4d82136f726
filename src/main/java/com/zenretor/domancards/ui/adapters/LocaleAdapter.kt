/*
 * Builds one row per LocaleApp in locales, with a flag image read from assets and a translated
 * language name. A row is inflated only when no recycled view is offered; its two child views are
 * then cached in a ViewHolder kept in the view's tag, so reused rows skip findViewById.
 */
package com.zenretor.domancards.ui.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.zenretor.domancards.R
import com.zenretor.domancards.common.LocaleApp
import com.zenretor.domancards.common.Settings

/**
 * Resource id 0 is passed because getView inflates locale_row itself instead of letting
 * ArrayAdapter create the view.
 */
class LocaleAdapter(context: Context, var locales: Array<LocaleApp>) :
    ArrayAdapter<LocaleApp>(context, 0, locales) {

    private val settings: Settings = Settings(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var convertView = convertView
        // A null convertView means there is no recycled row, so a new one is inflated and its
        // holder is attached.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.locale_row, null)
            val holder = ViewHolder()
            holder.name = convertView.findViewById(R.id.name)
            holder.flag = convertView.findViewById(R.id.flag)

            convertView.tag = holder
        }

        val localeApp: LocaleApp = locales[position]
        // Every row reaching this line was inflated by this adapter, so its tag holds a
        // ViewHolder.
        val holder = convertView.tag as ViewHolder


        if (holder.flag != null) {
            // flag images are stored in assets as "<language>.png"
            val flagDrawable = context.assets.open("${localeApp.language}.png").use { stream -> Drawable.createFromStream(stream, null) }
            holder.flag?.setImageDrawable(flagDrawable)
        }

        if (holder.name != null) {
            holder.name?.text =
                Settings(context).getTranslation(localeApp.language)
        }

        return convertView

    }

    private class ViewHolder {
        var name: TextView? = null
        var flag: ImageView? = null
    }

}
