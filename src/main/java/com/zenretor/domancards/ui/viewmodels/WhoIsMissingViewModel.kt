/*
 * Builds rounds for a who-is-missing game from the card database. On creation it loads the cards
 * for the saved locale, keeps those that fit and have a positive game code, shuffles them, then
 * sets isLoaded. Each getWhoIsMissingItem call picks three cards not used by earlier rounds,
 * doubles and shuffles them, and picks a winner.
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
import com.zenretor.domancards.models.WhoIsMissingItem
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class WhoIsMissingViewModel(application: Application) : AndroidViewModel(application) {
	private val domanCardsDatabase: DomanCardsDatabase = DomanCardsDatabase.getInstance(application)
	private var settings: Settings = Settings(application)

	private val cardsWithTranslations = mutableListOf<CardWithTranslation>()
	private val whoIsMissingItems = mutableListOf<WhoIsMissingItem>()
	val isLoaded = MutableLiveData<Boolean>()
	val currentItem = MutableLiveData<Int>()

	init {
		isLoaded.postValue(false)
		viewModelScope.launch {
			loadCards()
			isLoaded.postValue(true)
		}
	}

	private suspend fun loadCards() {
		// Without FULL_VERSION only free cards are queried; the locale falls back to ENGLISH when
		// none is saved.
		cardsWithTranslations.addAll(
			if(!settings.getBoolean("FULL_VERSION"))
				domanCardsDatabase.cardDao.getFreeAllCardsWithTranslations(LocaleApp.valueOf(settings.sharedPreferences.getString("LOCALE_APP", LocaleApp.ENGLISH.name)?: LocaleApp.ENGLISH.name)).filter { it.card.fit && it.card.gameCode > 0 }
			else
				domanCardsDatabase.cardDao.getAllCardsWithTranslations(LocaleApp.valueOf(settings.sharedPreferences.getString("LOCALE_APP", LocaleApp.ENGLISH.name)?: LocaleApp.ENGLISH.name)).filter { it.card.fit && it.card.gameCode > 0 }
		)
		cardsWithTranslations.shuffle()
	}

	private fun addCard(whoIsMissingItem: WhoIsMissingItem) {
		// Each recursive call adds one random card unused by this or earlier items until three are
		// held.
		if(whoIsMissingItem.cardsWithTranslations.size < 3)
			(cardsWithTranslations - whoIsMissingItems.flatMap { it.cardsWithTranslations } - whoIsMissingItem.cardsWithTranslations).let {
				// With no unused cards left, both this item and the history are cleared, so
				// picking starts again from the whole list.
				if(it.isEmpty()) {
					whoIsMissingItem.cardsWithTranslations.clear()
					whoIsMissingItems.clear()
					addCard(whoIsMissingItem)
				}
				else {
					whoIsMissingItem.cardsWithTranslations.add(it.random())
					addCard(whoIsMissingItem)
				}
			}
		else {
			// Every chosen card is put in twice
			whoIsMissingItem.cardsWithTranslations.addAll(whoIsMissingItem.cardsWithTranslations)
			whoIsMissingItem.cardsWithTranslations.shuffle()
			// The winner is drawn from six entries, two per card, so each card has equal odds.
			whoIsMissingItem.winner = whoIsMissingItem.cardsWithTranslations.random()
		}
	}

	@Throws(InterruptedException::class)
	fun getWhoIsMissingItem(): WhoIsMissingItem {
		if(cardsWithTranslations.isEmpty())
			// Loads synchronously on the calling thread when the cards are not yet available.
			runBlocking { loadCards() }
		WhoIsMissingItem(null, mutableListOf()).let {
			addCard(it)
			// Recording the item keeps its cards out of later rounds until the pool runs out.
			whoIsMissingItems.add(it)
			return it
		}
	}
}
