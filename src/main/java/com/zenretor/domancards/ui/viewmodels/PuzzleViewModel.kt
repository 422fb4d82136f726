/*
 * Supplies cards to the puzzle screen. At creation it loads cards in the saved app locale, taking
 * the full set or the free set by the FULL_VERSION flag. It keeps only fitting cards with a
 * positive gameCode and shuffles them into a pool. Callers watch isLoaded, then call
 * getCardWithTranslation, which gives out each pool card once per round before starting over.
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class PuzzleViewModel(application: Application) : AndroidViewModel(application) {
    private val domanCardsDatabase = DomanCardsDatabase.getInstance(application)
    private var settings = Settings(application)
    /**
     * Shuffled pool of playable cards, filled only by loadCards.
     */
    private val cardsWithTranslations: MutableList<CardWithTranslation> = mutableListOf()
    /**
     * Cards already returned in the current round, cleared once every pool card has been handed
     * out.
     */
    private val cardWithTranslationItems: MutableList<CardWithTranslation> = mutableListOf()
    private val isLoaded: MutableLiveData<Boolean> = MutableLiveData()
    private val currentItem = MutableLiveData<Int>()

    init {
        isLoaded.postValue(false)
        viewModelScope.launch {
            loadCards()

            // isLoaded becomes true only after loadCards has filled and shuffled the pool.
            isLoaded().postValue(true)
        }
    }

    fun isLoaded(): MutableLiveData<Boolean> {
        return isLoaded
    }

    fun getCurrentItem(): MutableLiveData<Int> {
        return currentItem
    }

    private suspend fun loadCards() {
        val cardDao = domanCardsDatabase.cardDao
        // If the preference is missing, ENGLISH is used.
        val localeApp = LocaleApp.valueOf(
            settings.sharedPreferences.getString("LOCALE_APP", LocaleApp.ENGLISH.name) ?: LocaleApp.ENGLISH.name
        )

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
    }

    fun getCardWithTranslation(): CardWithTranslation {
        if (cardsWithTranslations.isEmpty()) {
            // Blocks the calling thread until the pool has been loaded.
            runBlocking {
                loadCards()
            }
        }

        // Example: with pool [A, B, C] and [A, B] already returned, only [C] is left, so C is
        // recorded and returned.
        val nextCard = cardsWithTranslations
            .minus(cardWithTranslationItems.toSet())

        // When every card has been returned, the round is reset and the call repeats, returning
        // the first card of the pool.
        return if (nextCard.isEmpty()) {
            cardWithTranslationItems.clear()

            // Пробуем заново еще раз выбрать
            getCardWithTranslation()
        } else {
            cardWithTranslationItems.add(nextCard.first())
            nextCard.first()
        }
    }
}
