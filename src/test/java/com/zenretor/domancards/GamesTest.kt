/*
 * Plays each game activity through its first page, after loading the bundled deck and delivering
 * the free cards pack. The helpers find views by resource name, read card names from
 * contentDescription, and read a slot's mark from the drawable resource it was made from. A test
 * clicks slots, checks the error and correct marks, and then checks that the page turns between
 * 1.4 s and 1.6 s after the right answer. Other tests check which games need the full version, and
 * that the puzzle releases its player across a stop and restart.
 */
package com.zenretor.domancards

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import com.zenretor.domancards.common.LocaleApp
import com.zenretor.domancards.data.DomanCardsDatabase
import com.zenretor.domancards.ui.activities.PuzzleActivity
import com.zenretor.domancards.ui.activities.ShowSameActivity
import com.zenretor.domancards.ui.activities.WhereIsActivity
import com.zenretor.domancards.ui.activities.WhoIsMissingActivity
import com.zenretor.domancards.ui.activities.WhoUnneededActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

class GamesTest : HostedTest() {
    @Before
    fun setUp() {
        loadBundledDeck()
        deliverPack("asset_pack_cards")
    }

    // Opens the game and returns it with its first page.
    private fun <A : AppCompatActivity> open(game: Class<A>): Pair<A, View> {
        // The pager's first fragment is tagged "f0"; its view exists only after the looper runs.
        val activity = Robolectric.buildActivity(game).setup().get()
        runUntil { activity.supportFragmentManager.findFragmentByTag("f0")?.view != null }
        return activity to activity.supportFragmentManager.findFragmentByTag("f0")!!.requireView()
    }

    private fun AppCompatActivity.page() = findViewById<ViewPager2>(R.id.pager).currentItem

    /**
     * Looking views up by name lets a slot number build the id, such as image3 or imageResult3.
     */
    private fun View.byName(name: String): View = findViewById(resources.getIdentifier(name, "id", app.packageName))

    /**
     * The names are matched against translation values in the tests below.
     */
    private fun View.names(count: Int) = (1..count).map { byName("image$it").contentDescription.toString() }

    private fun View.click(slot: Int) {
        byName("image$slot").performClick()
        // idle runs only what is due now, so the delayed page turn still waits.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun View.mark(slot: Int): Int? =
        (byName("imageResult$slot") as ImageView).drawable?.let { shadowOf(it).createdFromResId }

    // A wrong answer marks the error; the right one marks it and turns the page.
    private fun AppCompatActivity.answer(page: View, wrong: Int, right: Int) {
        page.click(wrong)
        assertEquals(R.drawable.error, page.mark(wrong))
        page.click(right)
        assertEquals(R.drawable.correct, page.mark(right))
        turnsThePage()
    }

    // A right answer turns the page 1.5 s later.
    private fun AppCompatActivity.turnsThePage() {
        // Page 0 at 1.4 s and page 1 at 1.6 s put the turn between them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400))
        assertEquals(0, page())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(1, page())
    }

    @Test
    fun whoUnneededNeedsTheFullVersionWhereTheOtherGamesOpenThroughTheAd() {
        val (menu, _) = openMenu()
        // Rows 0 to 5 hold the categories and their headers, and row 6 is the games header, so row
        // 7 is this game and row 8 is the puzzle.
        assertNull(menu.clickRow(7))
        assertEquals("Available only in the full version.", latestAlert()!!.message())
        assertEquals(PuzzleActivity::class.java.name, menu.clickRow(8)!!.component!!.className)

        settings.setBoolean("FULL_VERSION", true)
        // The paid pack is delivered as the full version's menu fetches it.
        deliverPack("asset_pack_paid_cards")
        assertEquals(WhoUnneededActivity::class.java.name, menu.clickRow(7)!!.component!!.className)
    }

    @Test
    fun whoUnneededWantsTheCardOfAnotherKind() {
        val (game, page) = open(WhoUnneededActivity::class.java)
        val codes = runBlocking {
            // Maps each English name to its game code so the four shown cards can be told apart by
            // kind.
            DomanCardsDatabase.getInstance(app).cardDao.getAllCardsWithTranslations(LocaleApp.ENGLISH)
        }.associate { it.translation.value to it.card.gameCode }
        val kinds = page.names(4).map { codes.getValue(it) }
        // The odd card is the one whose code occurs once among the four, and +1 turns the index
        // into a slot number: codes [2, 2, 5, 2] give slot 3.
        val odd = kinds.indexOfFirst { kind -> kinds.count { it == kind } == 1 } + 1
        game.answer(page, wrong = (1..4).first { it != odd }, right = odd)
    }

    @Test
    fun whereIsWantsTheNamedCard() {
        val (game, page) = open(WhereIsActivity::class.java)
        (1..4).forEach { page.click(it) }
        val marks = (1..4).map { page.mark(it) }
        assertEquals(3, marks.count { it == R.drawable.error })
        assertEquals(1, marks.count { it == R.drawable.correct })
        game.turnsThePage()
    }

    @Test
    fun showTheSameWantsBothCardsOfThePair() {
        val (game, page) = open(ShowSameActivity::class.java)
        val names = page.names(6)
        // The slots of the name shown twice: names [A, B, C, A, D, E] give [1, 4].
        val pair = names.withIndex().filter { (_, name) -> names.count { it == name } == 2 }.map { it.index + 1 }
        val wrong = (1..6).first { it !in pair }

        page.click(wrong)
        assertEquals(R.drawable.error, page.mark(wrong))
        page.click(pair[0])
        assertEquals(R.drawable.correct, page.mark(pair[0]))
        // With only half the pair found, 2 s pass without a page turn; the second card completes
        // the answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(0, game.page())
        page.click(pair[1])
        game.turnsThePage()
    }

    @Test
    fun whoIsMissingWantsTheTwinOfTheHiddenCard() {
        val (game, page) = open(WhoIsMissingActivity::class.java)
        val names = page.names(6)
        // The hidden card shows as the question mark, and its twin is the only other name that
        // appears once.
        val hidden = names.indexOf("Question mark") + 1
        val twin = names.indexOfFirst { name -> names.count { it == name } == 1 && name != "Question mark" } + 1
        game.answer(page, wrong = (1..6).first { it != hidden && it != twin }, right = twin)
    }

    @Test
    fun thePuzzleIsSolvedWhenAllFourPiecesAreOnTheirPlaces() {
        val (game, page) = open(PuzzleActivity::class.java)
        // the game's content sits below the window's top, as under a status bar
        game.findViewById<View>(android.R.id.content).setPadding(0, 100, 0, 0)
        // The pieces' positions before the shuffle are the places they must return to.
        val pieces = (1..4).map { page.byName("card_view$it") }
        val places = pieces.map { it.x to it.y }
        // the pieces are shuffled 1.5 s after the page shows, in 1.5 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))

        // drag each piece back onto its place and let go
        pieces.zip(places).forEachIndexed { index, (piece, place) ->
            piece.x = place.first
            piece.y = place.second
            // An ACTION_UP after the piece is moved stands for the end of a drag.
            val time = SystemClock.uptimeMillis()
            piece.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 0f, 0f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            // Each drop gets 0.4 s to settle; the page stays until the fourth piece is placed, and
            // each piece must stay where it was dropped.
            if (index < 3) assertEquals(0, game.page())
            assertEquals(place, piece.x to piece.y)
        }
        game.turnsThePage()
    }

    @Test
    fun aPuzzleShownAgainAfterItStoppedReleasesItsFormerPlayer() {
        val controller = Robolectric.buildActivity(PuzzleActivity::class.java).setup()
        runUntil { controller.get().supportFragmentManager.findFragmentByTag("f0")?.mediaPlayer() != null }
        val page = controller.get().supportFragmentManager.findFragmentByTag("f0")!!
        val first = page.mediaPlayer()!!
        // Stopping and showing the page again must release the first player and start a new one in
        // the same field.
        controller.pause().stop().restart().start().resume()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(page.mediaPlayer()).state)
    }
}
