/*
 * Loads the game's card pool once in a coroutine and signals through isLoaded when it is ready,
 * then builds rounds from that pool on request. Each round from getShowSameItem has five distinct
 * cards plus a second copy of one of them, the winner. Cards used in earlier rounds are skipped
 * until the pool runs dry, and then the history resets.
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
import com.zenretor.domancards.models.ShowSameItem
import kotlinx.coroutines.launch

class ShowSameViewModel(application: Application) : AndroidViewModel(application) {
    private val domanCardsDatabase = DomanCardsDatabase.getInstance(application)
    private var settings = Settings(application)
    /**
     * Pool filled once by init and drawn from by every round, so rounds made before loading
     * finishes see an empty pool.
     */
    private val cardsWithTranslations: MutableList<CardWithTranslation> = mutableListOf()
    /**
     * Rounds already handed out, whose cards are excluded from later draws.
     */
    private val showSameItems: MutableList<ShowSameItem> = mutableListOf()
    private val isLoaded: MutableLiveData<Boolean> = MutableLiveData()
    private val currentItem = MutableLiveData<Int>()

    init {
        isLoaded.postValue(false)

        viewModelScope.launch {
            val cardDao = domanCardsDatabase.cardDao
            val localeApp = LocaleApp.valueOf(
                settings.sharedPreferences.getString("LOCALE_APP", LocaleApp.ENGLISH.name) ?: LocaleApp.ENGLISH.name
            )

            // The FULL_VERSION setting picks between the full query and the free query.
            val cardsWithTranslationsData = if (settings.getBoolean("FULL_VERSION")) {
                cardDao.getAllCardsWithTranslations(localeApp)
            } else {
                cardDao.getFreeAllCardsWithTranslations(localeApp)
            }


            // показываем только карты размером с квадрат и больше
            val cardsWithTranslationsFit = cardsWithTranslationsData.filter { c -> c.card.fit && c.card.gameCode > 0 }
            cardsWithTranslations.addAll(cardsWithTranslationsFit)

            // перемешиваем
            cardsWithTranslations.shuffle()

            isLoaded().postValue(true)
        }
    }

    fun isLoaded(): MutableLiveData<Boolean> {
        return isLoaded
    }

    fun getCurrentItem(): MutableLiveData<Int> {
        return currentItem
    }

    private fun addCard(showSameItem: ShowSameItem) {
        // Each recursive call adds one card until five are held.
        if (showSameItem.cardsWithTranslations.size < 5) {
            val cardsWithTranslationsItems: MutableSet<CardWithTranslation> = mutableSetOf()

            for (item in showSameItems) {
                cardsWithTranslationsItems.addAll(item.cardsWithTranslations)
            }

            // Candidates are the pool minus cards from earlier rounds minus cards already in this
            // round.
            val nextCard = cardsWithTranslations
                .minus(cardsWithTranslationsItems.toSet())
                .minus(showSameItem.cardsWithTranslations.toSet())

            // With 12 pooled cards, two rounds use 10, so a third round finds only 2 candidates
            // and, after taking both, clears everything and restarts from the full pool.
            if (nextCard.isEmpty()) {
                showSameItems.clear()
                showSameItem.cardsWithTranslations.clear()
                addCard(showSameItem)
            } else {
                showSameItem.cardsWithTranslations.add(nextCard.random())
                addCard(showSameItem)
            }
        } else {
            // The winner is added a second time, giving six shuffled entries in which it appears
            // twice.
            showSameItem.winner = showSameItem.cardsWithTranslations.random()
            showSameItem.cardsWithTranslations.add(showSameItem.winner!!)
            showSameItem.cardsWithTranslations.shuffle()
        }
    }

    fun getShowSameItem(): ShowSameItem {
        val showSameItem = ShowSameItem(null, mutableListOf())

        addCard(showSameItem)

        // Recorded after it is built so later rounds avoid its cards.
        showSameItems.add(showSameItem)

        return showSameItem
    }
}
