/*
 * Builds rounds for a "where is" card game: each round holds four different cards, one of them
 * picked at random as the winner. The init block loads and shuffles the card pool in a coroutine
 * and sets isLoaded from false to true. getWhereIsItem draws from that pool, so it relies on
 * loading having finished. Each round is recorded so that later rounds avoid cards already shown.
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
import com.zenretor.domancards.models.WhereIsItem
import kotlinx.coroutines.launch

class WhereIsViewModel(application: Application) : AndroidViewModel(application) {
	private val domanCardsDatabase: DomanCardsDatabase = DomanCardsDatabase.getInstance(application)
	private var settings: Settings = Settings(application)

	private val cardsWithTranslations = mutableListOf<CardWithTranslation>()
	private val whereIsItems = mutableListOf<WhereIsItem>()
	val isLoaded = MutableLiveData<Boolean>()
	val currentItem = MutableLiveData<Int>()

	init {
		isLoaded.postValue(false)
		viewModelScope.launch {
			// Uses the free query unless FULL_VERSION is set. Reads the locale from preferences
			// and falls back to ENGLISH. Keeps only cards with fit set and gameCode above zero.
			cardsWithTranslations.addAll(
				if(!settings.getBoolean("FULL_VERSION"))
					domanCardsDatabase.cardDao.getFreeAllCardsWithTranslations(LocaleApp.valueOf(settings.sharedPreferences.getString("LOCALE_APP", LocaleApp.ENGLISH.name)?: LocaleApp.ENGLISH.name)).filter { it.card.fit && it.card.gameCode > 0 }
				 else
					 domanCardsDatabase.cardDao.getAllCardsWithTranslations(LocaleApp.valueOf(settings.sharedPreferences.getString("LOCALE_APP", LocaleApp.ENGLISH.name)?: LocaleApp.ENGLISH.name)).filter { it.card.fit && it.card.gameCode > 0 }
			)
			cardsWithTranslations.shuffle()
			isLoaded.postValue(true)
		}
	}

	/**
	 * Recursively adds one random card until the item holds four. Candidates exclude cards used in
	 * earlier rounds and in this item. Once the item is full, it picks the winner from those four
	 * cards.
	 */
	private fun addCard(whereIsItem: WhereIsItem) {
		if(whereIsItem.cardsWithTranslations.size < 4)
			(cardsWithTranslations - whereIsItems.flatMap { it.cardsWithTranslations }.toSet() - whereIsItem.cardsWithTranslations.toSet()).let {
				// When no unused card is left, it clears the round history and this item, then
				// refills from the whole pool. For example, with 6 cards the second round gets 2,
				// runs dry, resets, and then takes 4 cards from all 6.
				if(it.isEmpty()) {
					whereIsItems.clear()
					whereIsItem.cardsWithTranslations.clear()
					addCard(whereIsItem)
				}
				else {
					whereIsItem.cardsWithTranslations.add(it.random())
					addCard(whereIsItem)
				}
			}
		else
			whereIsItem.winner = whereIsItem.cardsWithTranslations.random()
	}

	fun getWhereIsItem(): WhereIsItem {
		WhereIsItem(null, mutableListOf()).let {
			addCard(it)
			whereIsItems.add(it)
			return it
		}
	}
}
