/*
 * Room query result that joins a category to its Translation by categoryId. cardsCount and
 * cardsVoiceCount come from columns of the query itself.
 */
package com.zenretor.domancards.models

import androidx.room.Embedded
import androidx.room.Relation

data class CategoryWithTranslation(
        @Embedded val category: Category,
        @Relation(
                parentColumn = "id",
                entityColumn = "categoryId"
        )
        val translation: Translation,
        val cardsCount: Int,
        val cardsVoiceCount: Int,
)
