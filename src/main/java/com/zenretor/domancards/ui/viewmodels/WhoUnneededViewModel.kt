/*
 * Builds odd-one-out rounds from a shuffled card pool. The init block loads cards for the saved
 * locale, from the free or the full set, and posts isLoaded once the pool is ready. Each
 * getWhoUnneededItem call gathers up to three cards that share a game code and transparency, then
 * adds a winner from another game code and group. Cards used by earlier rounds are kept out
 * through whoUnneededItems, and that history is cleared when candidates run out. Call it only
 * after isLoaded is true, since random() throws on an empty list.
 */
package com.zenretor.domancards.ui.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zenretor.domancards.common.LocaleApp
import com.zenretor.domancards.common.Settings
import com.zenretor.domancards.data.DomanCardsDatabase
import com.zenretor.domancards.models.CardWithTranslation
import com.zenretor.domancards.models.WhoUnneededItem
import kotlinx.coroutines.launch

class WhoUnneededViewModel(application: Application) : AndroidViewModel(application) {

    private val domanCardsDatabase: DomanCardsDatabase =
        DomanCardsDatabase.getInstance(application)
    private var settings: Settings = Settings(application)

    /**
     * The pool is filled once in init and only shuffled afterwards.
     */
    private val cardsWithTranslations: MutableList<CardWithTranslation> = mutableListOf()
    /**
     * Rounds already handed out; their cards are excluded from new rounds until a reset clears
     * this list.
     */
    private val whoUnneededItems: MutableList<WhoUnneededItem> = mutableListOf()

    val isLoaded = MutableLiveData<Boolean>()

    val currentItem = MutableLiveData<Int>()

    init {

        // Observers see false until the coroutine has filled and shuffled the pool.
        isLoaded.postValue(false)

        viewModelScope.launch {
            // Only cards with fit set and a positive game code enter the pool, and the locale
            // falls back to English when the preference is missing.
            cardsWithTranslations.addAll(
                if (!settings.getBoolean("FULL_VERSION"))
                    domanCardsDatabase.cardDao.getFreeAllCardsWithTranslations(
                        LocaleApp.valueOf(
                            settings.sharedPreferences.getString(
                                "LOCALE_APP", LocaleApp.ENGLISH.name
                            ) ?: LocaleApp.ENGLISH.name
                        )
                    ).filter { it.card.fit && it.card.gameCode > 0 }
                else
                    domanCardsDatabase.cardDao.getAllCardsWithTranslations(
                        LocaleApp.valueOf(
                            settings.sharedPreferences.getString(
                                "LOCALE_APP", LocaleApp.ENGLISH.name
                            ) ?: LocaleApp.ENGLISH.name
                        )
                    ).filter { it.card.fit && it.card.gameCode > 0 }
            )

            cardsWithTranslations.shuffle()
            isLoaded.postValue(true)
        }
    }

    // Fills the item with up to three cards of the same game code, then picks
    // a card from another game and group as the odd one out (the winner).
    private fun addCard(
        cardWithTranslation: CardWithTranslation,
        item: WhoUnneededItem
    ) {
        if (item.cardsWithTranslations.size < 3)
            with(item) {
                cardsWithTranslations.add(cardWithTranslation)
                // Inside with(item) the bare name means the item's list, so the qualified name
                // reaches the pool.
                val unallocated = this@WhoUnneededViewModel.cardsWithTranslations.minus(
                    whoUnneededItems.flatMap {
                        it.cardsWithTranslations
                    }.toSet()
                ).minus(
                    cardsWithTranslations.toSet()
                ).filter {
                    it.card.gameCode == cardWithTranslation.card.gameCode &&
                            it.card.transparency == cardWithTranslation.card.transparency
                }
                // The group is still short and has no partner left, so the history and this item
                // are dropped and the round restarts from a random pool card.
                if (unallocated.isEmpty() && cardsWithTranslations.size < 3) {
                    winner = null
                    whoUnneededItems.clear()
                    cardsWithTranslations.clear()
                    addCard(this@WhoUnneededViewModel.cardsWithTranslations.random(), item)
                } else if (unallocated.isNotEmpty())
                    // Each recursive call adds one card, so a card with two free partners yields a
                    // group of three.
                    addCard(unallocated.random(), item)
            }

        // Once a nested call has picked a winner, the outer frames skip this block.
        if (item.winner == null) {
            val unallocated = cardsWithTranslations.minus(
                whoUnneededItems.flatMap {
                    it.cardsWithTranslations
                }.toSet()
            ).minus(
                item.cardsWithTranslations.toSet()
            ).filter {
                // For example, against gameCode 5 and group 2, only cards with another code and
                // another group qualify, and they must match transparency.
                it.card.gameCode != cardWithTranslation.card.gameCode &&
                        it.card.gameGroup != cardWithTranslation.card.gameGroup &&
                        it.card.transparency == cardWithTranslation.card.transparency
            }
            if (unallocated.isEmpty()) {
                whoUnneededItems.clear()
                item.winner = null
                item.cardsWithTranslations.clear()
                addCard(cardsWithTranslations.random(), item)
            } else
                item.apply {
                    winner = unallocated.random()
                    // The item ends with three matching cards plus the odd one.
                    cardsWithTranslations.add(winner!!)
                }
        }
    }

    fun getWhoUnneededItem(): WhoUnneededItem {

        val item = WhoUnneededItem(null, mutableListOf())

        val unallocated = cardsWithTranslations.minus(
            whoUnneededItems.flatMap {
                it.cardsWithTranslations
            }.toSet()
        )

        // Every pool card is used, so the history is cleared and the draw is from the whole pool.
        if (unallocated.isEmpty()) {
            whoUnneededItems.clear()
            addCard(cardsWithTranslations.random(), item)
        } else
            addCard(unallocated.random(), item)

        // This keeps the winner from always being last.
        item.cardsWithTranslations.shuffle()

        whoUnneededItems.add(item)

        return item
    }
}
