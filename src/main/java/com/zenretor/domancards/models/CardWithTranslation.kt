/*
 * Room query result that pairs a card with the Translation row whose cardId equals the card's id.
 */
package com.zenretor.domancards.models

import androidx.room.Embedded
import androidx.room.Relation

data class CardWithTranslation(
        @Embedded val card: Card,
        @Relation(
                parentColumn = "id",
                entityColumn = "cardId"
        )
        val translation: Translation
)
