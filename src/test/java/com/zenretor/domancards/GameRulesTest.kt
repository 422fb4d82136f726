/*
 * Checks the rules each game's view model follows when it builds a question, over 20 questions per
 * game. A model loads its cards in the background, so each test waits for its loaded flag before
 * asking. A question is a list of cards plus a winner, the card the player must find.
 */
package com.zenretor.domancards

import com.zenretor.domancards.data.DomanCardsDatabase
import com.zenretor.domancards.ui.viewmodels.ShowSameViewModel
import com.zenretor.domancards.ui.viewmodels.WhereIsViewModel
import com.zenretor.domancards.ui.viewmodels.WhoIsMissingViewModel
import com.zenretor.domancards.ui.viewmodels.WhoUnneededViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

// The questions of the games; each run asks more questions than the free deck's twelve cards fill.
class GameRulesTest : HostedTest() {
    @Before
    fun setUp() {
        loadBundledDeck()
    }

    @Test
    fun whoUnneededsOddCardDiffersInGameCodeAndGroupFromThreeOfOneCode() {
        // This test turns the full version on; the next one runs on the free cards only.
        settings.setBoolean("FULL_VERSION", true)
        val model = WhoUnneededViewModel(app)
        runUntil { model.isLoaded.value == true }
        repeat(20) {
            val item = model.getWhoUnneededItem()
            val odd = item.winner!!
            // Subtracting removes the winner by equality, leaving the three others.
            val others = item.cardsWithTranslations - odd
            assertEquals(3, others.size)
            assertEquals(1, others.map { it.card.gameCode }.distinct().size)
            // The odd card shares neither its code nor its group with any of the three.
            assertTrue(others.all { it.card.gameCode != odd.card.gameCode && it.card.gameGroup != odd.card.gameGroup })
        }
    }

    @Test
    fun whoUnneededFillsItsQuestionsWhenEachGameCodeHasExactlyThreeCards() {
        val cards = DomanCardsDatabase.getInstance(app).cardDao
        runBlocking(Dispatchers.IO) {
            // Making one card unfit in each of three categories leaves 9 of the 12 free cards, and
            // the questions must still fill.
            listOf("cat", "apple", "car").forEach { cards.update(cards.findByExtId(it).copy(fit = false)) }
        }
        val model = WhoUnneededViewModel(app)
        runUntil { model.isLoaded.value == true }
        repeat(20) {
            val item = model.getWhoUnneededItem()
            assertEquals(4, item.cardsWithTranslations.size)
            assertEquals(3, item.cardsWithTranslations.count { it.card.gameCode != item.winner!!.card.gameCode })
        }
    }

    @Test
    fun showTheSameHoldsExactlyOnePair() {
        val model = ShowSameViewModel(app)
        runUntil { model.isLoaded().value == true }
        repeat(20) {
            val item = model.getShowSameItem()
            assertEquals(6, item.cardsWithTranslations.size)
            // Six cards with five distinct ones means exactly one card repeats, and that card is
            // the winner.
            assertEquals(5, item.cardsWithTranslations.distinct().size)
            assertEquals(2, item.cardsWithTranslations.count { it == item.winner })
        }
    }

    @Test
    fun whereIsAsksForOneOfItsFourCards() {
        val model = WhereIsViewModel(app)
        runUntil { model.isLoaded.value == true }
        repeat(20) {
            val item = model.getWhereIsItem()
            // Four distinct cards, so none is repeated, and the winner is among them.
            assertEquals(4, item.cardsWithTranslations.distinct().size)
            assertTrue(item.winner in item.cardsWithTranslations)
        }
    }

    @Test
    fun whoIsMissingHidesOneOfThreeDoubledCards() {
        val model = WhoIsMissingViewModel(app)
        runUntil { model.isLoaded.value == true }
        repeat(20) {
            val item = model.getWhoIsMissingItem()
            assertEquals(6, item.cardsWithTranslations.size)
            // Three cards shown twice each; the winner is one of them.
            assertEquals(listOf(2, 2, 2), item.cardsWithTranslations.groupingBy { it }.eachCount().values.toList())
            assertTrue(item.winner in item.cardsWithTranslations)
        }
    }
}
