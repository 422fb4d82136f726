/*
 * Loads the cards with translations for the locale and category saved in Settings, orders them by
 * the saved sort choice and publishes them through cardsWithTranslations. The work runs once in
 * viewModelScope when the model is created, so observers get the list only after the query
 * finishes. currentItem is not set here and is left for the UI.
 */
package com.zenretor.domancards.ui.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zenretor.domancards.common.CardsSort
import com.zenretor.domancards.common.LocaleApp
import com.zenretor.domancards.common.Settings
import com.zenretor.domancards.data.DomanCardsDatabase
import com.zenretor.domancards.models.CardWithTranslation
import kotlinx.coroutines.launch

class CardsViewModel(application: Application) : AndroidViewModel(application) {

    private val domanCardsDatabase = DomanCardsDatabase.getInstance(application)
    private val settings: Settings = Settings(application)

    var cardsWithTranslations = MutableLiveData<List<CardWithTranslation>>()
    val currentItem = MutableLiveData<Int>()

    init {
        viewModelScope.launch {
            val cardDao =  domanCardsDatabase.cardDao
            // A missing LOCALE_APP value falls back to ENGLISH. A stored name that matches no
            // LocaleApp constant makes valueOf throw.
            val currentLocale = LocaleApp.valueOf(settings.sharedPreferences.getString(
                "LOCALE_APP", LocaleApp.ENGLISH.name)
                    ?: LocaleApp.ENGLISH.name)
            // The saved category limits the query to that category's cards.
            val categoryId = settings.getLong("SELECTED_CATEGORY_ID")

            val loadCardsWithTranslations = cardDao.getCardsWithTranslations(currentLocale, categoryId)

            val cardsSort = CardsSort.valueOf(settings.sharedPreferences.getString(
                "CARDS_SORT", CardsSort.DEFAULT.name)
                    ?: CardsSort.DEFAULT.name)

            // ALPHABET sorts by translation text, so "cat" comes before "dog". RANDOM shuffles
            // again on each load. DEFAULT, or any other value, keeps the order the DAO returned.
            when {
                cardsSort == CardsSort.ALPHABET -> {
                    cardsWithTranslations.postValue(loadCardsWithTranslations.sortedBy { cardWithTranslation -> cardWithTranslation.translation.value })
                }
                cardsSort == CardsSort.RANDOM -> {
                    cardsWithTranslations.postValue(loadCardsWithTranslations.shuffled())
                }
                else -> cardsWithTranslations.postValue(loadCardsWithTranslations)
            }
        }
    }
}
