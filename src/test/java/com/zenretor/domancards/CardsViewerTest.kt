/*
 * Exercises CardsActivity, whose pager holds one fragment per card. A category reaches it in one
 * of two ways: a menu row click passes an Intent, or openCategory writes SELECTED_CATEGORY_ID
 * itself after loading the deck and delivering the cards pack. The helpers page through the pager
 * and wait on the fragment tags the pager adapter gives, "f" plus the position. The tests cover
 * the sort orders, the paid lock, auto and manual paging times, and the voice icon with its
 * player.
 */
package com.zenretor.domancards

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.zenretor.domancards.data.DomanCardsDatabase
import com.zenretor.domancards.ui.activities.CardsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

class CardsViewerTest : HostedTest() {
    private fun CardsActivity.pager() = findViewById<ViewPager2>(R.id.pager)

    private fun CardsActivity.page(position: Int): View {
        // Moves without smooth scrolling so the page becomes current at once; the looper creates
        // its fragment afterwards, which is why the next line waits.
        pager().setCurrentItem(position, false)
        runUntil { supportFragmentManager.findFragmentByTag("f$position")?.view != null }
        return supportFragmentManager.findFragmentByTag("f$position")!!.requireView()
    }

    private fun CardsActivity.names(): List<String> {
        runUntil { pager().adapter != null }
        // Visits every page in turn so each fragment exists and its name can be read; the list
        // follows the pager's order.
        return (0 until pager().adapter!!.itemCount).map { page(it).findViewById<TextView>(R.id.textView).text.toString() }
    }

    // What a click on the category in the menu leaves for the cards viewer, and the delivered cards.
    private fun openCategory(extId: String, beforeOpening: (File) -> Unit = {}): CardsActivity {
        loadBundledDeck()
        // The viewer reads the category's database id from settings, so the id is looked up by its
        // external id once the deck is loaded.
        val category = runBlocking(Dispatchers.IO) { DomanCardsDatabase.getInstance(app).categoryDao.findByExtId(extId) }
        settings.setLong("SELECTED_CATEGORY_ID", category.id)
        // The hook runs on the delivered folder before the activity opens, so a test can remove a
        // file the viewer should not find.
        beforeOpening(deliverPack("asset_pack_cards"))
        return Robolectric.buildActivity(CardsActivity::class.java).setup().get()
    }

    @Test
    fun aFreeCategoryOpensThroughTheAdIntoItsCardsInEachOrder() {
        val (menu, _) = openMenu()
        // Row 0 is the free categories' header, so row 1 is the first free category.
        val intent = menu.clickRow(1)!!
        assertEquals(CardsActivity::class.java.name, intent.component!!.className)

        val cards = Robolectric.buildActivity(CardsActivity::class.java, intent).setup().get()
        assertEquals(listOf("Cat", "Dog", "Cow", "Horse"), cards.names())
        // With no view mode set, the viewer announces the slideshow.
        assertEquals("Slideshow", ShadowToast.getTextOfLatestToast())

        settings.setString("CARDS_SORT", "ALPHABET")
        // A new viewer reads CARDS_SORT each time it opens. ALPHABET puts Cow before Dog, and
        // RANDOM is compared as a set because its order changes.
        assertEquals(listOf("Cat", "Cow", "Dog", "Horse"), Robolectric.buildActivity(CardsActivity::class.java, intent).setup().get().names())
        settings.setString("CARDS_SORT", "RANDOM")
        assertEquals(setOf("Cat", "Cow", "Dog", "Horse"), Robolectric.buildActivity(CardsActivity::class.java, intent).setup().get().names().toSet())
    }

    @Test
    fun aPaidCategoryWithoutTheFullVersionAsksToBuyIt() {
        val (menu, _) = openMenu()
        // Row 5 is the paid category; clicking it starts no activity and shows the buy dialog
        // instead.
        assertEquals(null, menu.clickRow(5))
        val alert = latestAlert()!!
        assertEquals("Available only in the full version.", alert.message())
        assertEquals("BUY", alert.getButton(DialogInterface.BUTTON_POSITIVE).text)
    }

    @Test
    fun autoModeTurnsThePageAfterThePeriodAndManualModeDoesNot() {
        settings.setString("VIEW_MODE_APP", "AUTO")
        settings.setString("TIME_PERIOD", "SECONDS_5")
        val auto = openCategory("fruits")
        runUntil { auto.pager().adapter != null }
        // 4.7 s of the 5 s period keeps page 0; another 0.5 s passes the period and the pager
        // moves to page 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4700))
        assertEquals(0, auto.pager().currentItem)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(1, auto.pager().currentItem)

        settings.setString("VIEW_MODE_APP", "MANUAL")
        // Opens on the same category, which stays in settings from openCategory.
        val manual = Robolectric.buildActivity(CardsActivity::class.java).setup().get()
        assertEquals("Manual view", ShadowToast.getTextOfLatestToast())
        // 30 s is six auto periods, yet manual mode stays on page 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(0, manual.pager().currentItem)
    }

    @Test
    fun theVoiceIconShowsOnlyForACardWhoseVoiceFileExistsAndATapPlaysIt() {
        // The cat's voice file is removed before opening, so its icon depends on the file being
        // there and not only on the card's data.
        val cards = openCategory("animals") { delivered -> File(delivered, "cat_voice.mp3").delete() }
        val cat = cards.page(0)
        assertEquals(View.GONE, cat.findViewById<View>(R.id.image_voice).visibility)

        val dog = cards.page(1)
        assertEquals(View.VISIBLE, dog.findViewById<View>(R.id.image_voice).visibility)
        val dogsPage = cards.supportFragmentManager.findFragmentByTag("f1")!!
        // The fragment sets its player after its view shows, so the test waits for it before the
        // click.
        runUntil { dogsPage.mediaPlayer() != null }
        val dogsName = dogsPage.mediaPlayer()!!
        dog.findViewById<View>(R.id.card_view).performClick()
        // the voice's player takes the place of the name's, which is released
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(dogsName).state)
        assertEquals(View.GONE, dog.findViewById<View>(R.id.image_voice).visibility)
        assertEquals(View.VISIBLE, dog.findViewById<View>(R.id.image_voice_active).visibility)

        // Fruits show no voice in the menu either, so even their first page hides the icon.
        val fruits = openCategory("fruits").page(0)
        assertEquals(View.GONE, fruits.findViewById<View>(R.id.image_voice).visibility)
    }
}
