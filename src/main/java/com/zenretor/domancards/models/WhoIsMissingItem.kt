package com.zenretor.domancards.models

/**
 * Question for a quiz
 *
 * @param winner The missing card in a question
 * @param cardsWithTranslations List of variants in this question
 * @param winnerIndex A position of the missing item in a list
 */
data class WhoIsMissingItem(
    var winner: CardWithTranslation?,
    val cardsWithTranslations: MutableList<CardWithTranslation>,
    var winnerIndex: Int? = null
)
