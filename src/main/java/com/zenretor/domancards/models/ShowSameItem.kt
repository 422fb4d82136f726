/*
 * Holds cards with translations, an optional winner, and an Int-keyed map that keeps insertion
 * order.
 */
package com.zenretor.domancards.models

import java.util.LinkedHashMap

data class ShowSameItem(
        var winner: CardWithTranslation?,
        val cardsWithTranslations: MutableList<CardWithTranslation>,
        val indexes : MutableMap<Int, CardWithTranslation> = LinkedHashMap())
