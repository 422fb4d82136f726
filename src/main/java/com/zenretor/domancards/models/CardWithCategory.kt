/*
 * Room query result that pairs a card with the category whose id equals the card's categoryId.
 */
package com.zenretor.domancards.models

import androidx.room.Embedded
import androidx.room.Relation

data class CardWithCategory (
        @Embedded val card: Card,
        @Relation(
                parentColumn = "categoryId",
                entityColumn = "id"
        )
        val category: Category
)
