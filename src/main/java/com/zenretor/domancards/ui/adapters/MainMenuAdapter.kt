/*
 * Renders one RecyclerView menu that mixes headers, categories and games from a single
 * ListMenuItem list. Each item's getType picks the layout in onCreateViewHolder and the casts in
 * onBindViewHolder, so an item's type has to match its concrete class: HeaderMenuItem,
 * CategoryMenuItem or GameMenuItem. Taps on category and game cards go to MainMenuListener. Images
 * are loaded from the app's assets with Glide.
 */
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

    /**
     * Used to look up the translated display names of games.
     */
    private val settings: Settings = Settings(context)

    /**
     * Any type other than header or category gets the game layout, so an item of another type has
     * to be a GameMenuItem, or the cast in onBindViewHolder throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        // view types: header, category, anything else = game
        return when (viewType)
        {
            ListMenuItem.TYPE_HEADER ->
            {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.menu_header, parent, false)
                HeaderHolder(itemView)
            }
            ListMenuItem.TYPE_CATEGORY ->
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

    /**
     * RecyclerView passes this value back as viewType to onCreateViewHolder, which ties each
     * holder class to the item type it will bind.
     */
    override fun getItemViewType(position: Int): Int
    {
        return menuItems[position].getType()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        val item = menuItems[position]
        when (item.getType())
        {
            ListMenuItem.TYPE_HEADER ->
            {
                // These casts hold because the holder was created for the same getType value that
                // getItemViewType returned for this position.
                val headerHolder = holder as HeaderHolder
                val headerItem = item as HeaderMenuItem
                headerHolder.header.text = headerItem.header
            }
            ListMenuItem.TYPE_CATEGORY ->
            {
                val categoryHolder = holder as CategoryHolder
                val categoryItem = item as CategoryMenuItem
                // The name shows the translation's value and the badge shows the category's total
                // card count.
                categoryHolder.categoryName.text = categoryItem.categoryWithTranslation.translation.value
                categoryHolder.cardsCount.text = categoryItem.categoryWithTranslation.cardsCount.toString()

                categoryHolder.cardView.isClickable = true
                // Both branches set the visibility because holders are reused. Without the else, a
                // recycled row would keep the voice icon of a category shown earlier.
                if(categoryItem.categoryWithTranslation.cardsVoiceCount > 0)
                    categoryHolder.imageVoice.visibility = View.VISIBLE
                else
                    categoryHolder.imageVoice.visibility = View.GONE

                // The listener is set again on every bind so that a reused card reports the
                // category it is showing now.
                categoryHolder.cardView.setOnClickListener {
                    listener.onCategoryClick(categoryItem.categoryWithTranslation.category)
                }

                Glide
                    .with(context)
                    .load(Uri.parse("file:///android_asset/${categoryItem.categoryWithTranslation.category.imageFile}"))
                    .fitCenter()
                    .centerInside()
                    .into(categoryHolder.imageView)

            }
            else ->
            {
                val gameHolder = holder as GameHolder
                val gameItem = item as GameMenuItem
                val name = gameItem.game.name
                // Lowercasing with Locale.ROOT keeps the key the same on every device locale. For
                // example, a game named "Puzzle" gives the key "game_puzzle" and the image
                // "puzzle.png".
                gameHolder.gameName.text = settings.getTranslation("game_${name.lowercase(Locale.ROOT)}")

                // The click handler is set on every bind, so a recycled card opens the game it is
                // showing now.
                gameHolder.cardView.setOnClickListener {
                    listener.onGameClick(gameItem.game)
                }

                Glide
                    .with(context)
                    .load(Uri.parse("file:///android_asset/${name.lowercase(Locale.ROOT)}.png"))
                    .fitCenter()
                    .centerInside()
                    .into(gameHolder.imageView)
            }
        }
    }

    override fun getItemCount(): Int { return menuItems.size }

    /**
     * Each holder finds its child views once, when it is created, and keeps them for every later
     * bind.
     */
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

    /**
     * Implemented by the screen hosting the menu, which decides what a category or game tap opens.
     */
    interface MainMenuListener
    {
        fun onCategoryClick(category: Category)
        fun onGameClick(game: GameApp)
    }

}
