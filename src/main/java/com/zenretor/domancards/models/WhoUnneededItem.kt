package com.zenretor.domancards.models

/**
 * Question for a quiz
 *
 * @param winner The not needed card in a question
 * @param cardsWithTranslations List of variants in this question
 */
data class WhoUnneededItem(
    var winner: CardWithTranslation?,
    val cardsWithTranslations: MutableList<CardWithTranslation>
)
