package com.zenretor.domancards.models

/**
 * Question for a quiz
 *
 * @param winner A card who will be figure as an answer in a question
 * @param cardsWithTranslations List of variants in this question
 */
data class WhereIsItem(
    var winner: CardWithTranslation?,
    val cardsWithTranslations: MutableList<CardWithTranslation>
)
