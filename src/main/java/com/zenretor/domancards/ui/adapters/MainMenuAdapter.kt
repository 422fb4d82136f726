package com.zenretor.domancards.ui.adapters

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.zenretor.domancards.R
import com.zenretor.domancards.common.GameApp
import com.zenretor.domancards.common.Settings
import com.zenretor.domancards.models.Category
import com.zenretor.domancards.models.CategoryMenuItem
import com.zenretor.domancards.models.GameMenuItem
import com.zenretor.domancards.models.HeaderMenuItem
import com.zenretor.domancards.models.ListMenuItem

import java.util.Locale

class MainMenuAdapter(var context: Context, var menuItems: List<ListMenuItem>, var listener: MainMenuListener):
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val settings: Settings = Settings(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        // view types: 0 = header, 1 = category, anything else = game
        return when (viewType)
        {
            0 ->
            {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.menu_header, parent, false)
                HeaderHolder(itemView)
            }
            1 ->
            {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.menu_category, parent, false)
                CategoryHolder(itemView)
            }
            else ->
            {
                    val itemView = LayoutInflater.from(parent.context).inflate(R.layout.menu_game, parent, false)
                    GameHolder(itemView)
            }
        }
    }

    override fun getItemViewType(position: Int): Int
    {
        return menuItems[position].getType()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        val item = menuItems[position]
        when (item.getType())
        {
            0 ->
            {
                val hh = holder as HeaderHolder
                val h = item as HeaderMenuItem
                hh.header.text = h.header
            }
            1 ->
            {
                val hc = holder as CategoryHolder
                val h1 = item as CategoryMenuItem
                hc.categoryName.text = h1.categoryWithTranslation.translation.value
                hc.cardsCount.text = h1.categoryWithTranslation.cardsCount.toString()

                hc.cardView.isClickable = true
                if(h1.categoryWithTranslation.cardsVoiceCount > 0)
                    hc.imageVoice.visibility = View.VISIBLE
                else
                    hc.imageVoice.visibility = View.GONE

                hc.cardView.setOnClickListener {
                    listener.onCategoryClick(h1.categoryWithTranslation.category)
                }

                Glide
                    .with(context)
                    .load(Uri.parse("file:///android_asset/${h1.categoryWithTranslation.category.imageFile}"))
                    .fitCenter()
                    .centerInside()
                    .into(hc.imageView)

            }
            else ->
            {
                val hIm = holder as GameHolder
                val hi = item as GameMenuItem
                val name = hi.game.name
                hIm.gameName.text = settings.getTranslation("game_${name.lowercase(Locale.ROOT)}")

                hIm.cardView.setOnClickListener {
                    listener.onGameClick(hi.game)
                }

                Glide
                    .with(context)
                    .load(Uri.parse("file:///android_asset/${name.lowercase(Locale.ROOT)}.png"))
                    .fitCenter()
                    .centerInside()
                    .into(hIm.imageView)
            }
        }
    }

    override fun getItemCount(): Int { return menuItems.size }

    inner class CategoryHolder(view: View): RecyclerView.ViewHolder(view)
    {
        val categoryName: TextView = view.findViewById(R.id.category_name)
        val cardsCount: TextView = view.findViewById(R.id.cards_count)
        val imageView: ImageView = view.findViewById(R.id.image_category)
        val cardView: CardView = view.findViewById(R.id.card_view)
        val imageVoice: ImageView = view.findViewById(R.id.image_voice)
    }

    inner class GameHolder(view: View): RecyclerView.ViewHolder(view)
    {
        val gameName: TextView = view.findViewById(R.id.game_name)
        val imageView: ImageView = view.findViewById(R.id.image_game)
        val cardView: CardView = view.findViewById(R.id.card_view)
    }

    inner class HeaderHolder(view: View): RecyclerView.ViewHolder(view)
    {
        val header: TextView = view.findViewById(R.id.header)
    }

    interface MainMenuListener
    {
        fun onCategoryClick(category: Category)
        fun onGameClick(game: GameApp)
    }

}
