/*
 * Opens the main menu in two states and checks its rows as the adapter binds them, the title, the
 * grid spans and which asset packs get fetched. The first test stores no version, so the menu
 * loads the deck itself and records 109. The second stores that version and loads the deck
 * beforehand.
 */
package com.zenretor.domancards

import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.play.core.assetpacks.AssetPackManagerFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class MainMenuTest : HostedTest() {
    @Test
    fun newVersionReloadsTheBundledDeckAndShowsTheMenuInTheChosenLanguage() {
        settings.setString("LOCALE_APP", "RUSSIAN")
        val (menu, list) = openMenu()

        // Free and paid categories sit under separate headers with their counts, and the number
        // after a category is its card count.
        assertEquals(
            listOf(
                "Бесплатные категории (3)",
                "Животные 4 (voice)", "Транспорт 4", "Фрукты 4",
                "Платные категории (1)",
                "Птицы 4 (voice)",
                "Игры (5)",
                "Кто лишний?", "Пазлы", "Покажи где?", "Покажи одинаковых", "Кого не хватает?"
            ),
            menuRows(list)
        )
        assertEquals("Карточки Домана", menu.supportActionBar!!.title)
        assertEquals(109, settings.getInt("CURRENT_APP_VERSION"))
        // headers span the row; categories and games sit in the grid
        val spans = (list.layoutManager as GridLayoutManager).spanSizeLookup
        // Positions 0 and 4 are headers spanning all 3 columns; 1 and 7 are a category and a game,
        // one column each.
        assertEquals(listOf(3, 1, 3, 1), listOf(0, 1, 4, 7).map { spans.getSpanSize(it) })
        runUntil { AssetPackManagerFactory.getInstance(app).getPackLocation("asset_pack_cards") != null }
        // Without the full version only the free cards pack is fetched.
        assertNull(AssetPackManagerFactory.getInstance(app).getPackLocation("asset_pack_paid_cards"))
    }

    @Test
    fun fullVersionListsAllCategoriesUnderOneHeaderAndFetchesThePaidCards() {
        settings.setBoolean("FULL_VERSION", true)
        // The version and the deck are stored beforehand, so the menu starts past its reload.
        settings.setInt("CURRENT_APP_VERSION", 109)
        loadBundledDeck()
        val (_, list) = openMenu()

        // With the full version, one header lists all four categories, the birds among them.
        assertEquals(
            listOf("Categories (4)", "Animals 4 (voice)", "Birds 4 (voice)", "Fruits 4", "Transport 4", "Games (5)"),
            menuRows(list).take(6)
        )
        runUntil { AssetPackManagerFactory.getInstance(app).getPackLocation("asset_pack_paid_cards") != null }
        assertNotNull(AssetPackManagerFactory.getInstance(app).getPackLocation("asset_pack_cards"))
    }
}
