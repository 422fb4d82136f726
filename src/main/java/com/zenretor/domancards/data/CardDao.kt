/*
 * Declares the Room queries for cards: insert, update and bulk delete, plus reads that join each
 * card to its translation in one language. Most reads keep only cards with fit = 1 and can be
 * narrowed to one category or to categories whose paid flag is 0. Each LocaleApp overload forwards
 * locale.language to the String query of the same name.
 */
package com.zenretor.domancards.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.zenretor.domancards.common.LocaleApp
import com.zenretor.domancards.models.Card
import com.zenretor.domancards.models.CardWithCategory
import com.zenretor.domancards.models.CardWithTranslation

@Dao
interface CardDao {

    /**
     * Returns the row id that Room assigns to the new card.
     */
    @Insert
    fun insert(card: Card): Long

    @Update
    fun update(card: Card)

    @Query("SELECT * FROM cards")
    suspend fun getAll(): List<Card>

    @Query("DELETE FROM cards")
    fun deleteAll()

    /**
     * The inner join drops any card that has no translation in the requested language. The
     * brackets quote the column order, because it is a SQL keyword.
     */
    @Query(
        "SELECT * FROM cards c " +
        "inner join translations t on t.id = c.translation_id " +
        "where t.language = :language AND c.fit = 1 AND category_id = :categoryId " +
        "order by c.[order]"
        )
    suspend fun getCardsWithTranslations(language: String, categoryId: Long): List<CardWithTranslation>

    suspend fun getCardsWithTranslations(locale: LocaleApp, categoryId: Long): List<CardWithTranslation> =
        getCardsWithTranslations(locale.language, categoryId)

    @Query(
        "SELECT * FROM cards c " +
        "inner join translations t on t.id = c.translation_id " +
        "where t.language = :language AND c.fit = 1 " +
        "order by c.[order]"
    )
    suspend fun getAllCardsWithTranslations(language: String): List<CardWithTranslation>

    suspend fun getAllCardsWithTranslations(locale: LocaleApp): List<CardWithTranslation> =
        getAllCardsWithTranslations(locale.language)

    /**
     * Selects free cards through a subquery on categories and returns them without translations.
     */
    @Query(
        "SELECT c.* FROM cards c WHERE c.fit = 1 " +
        "AND category_id in (select id from categories where paid = 0)"
    )
    suspend fun getFreeAll(): List<Card>

    /**
     * Combines the language join of getAllCardsWithTranslations with the free-category rule of
     * getFreeAll. Here the rule is a join on categories rather than a subquery.
     */
    @Query("" +
        "SELECT * FROM cards c " +
        "inner join translations t on t.id = c.translation_id " +
        "inner join categories cat on cat.id = c.category_id " +
        "where t.language = :language AND c.fit = 1 AND cat.paid = 0 " +
        "order by c.[order]"
    )
    suspend fun getFreeAllCardsWithTranslations(language: String): List<CardWithTranslation>

    suspend fun getFreeAllCardsWithTranslations(locale: LocaleApp): List<CardWithTranslation> =
        getFreeAllCardsWithTranslations(locale.language)

    /**
     * The transaction makes the card query and any further queries Room issues to fill
     * CardWithCategory read the same data.
     */
    @Transaction
    @Query("SELECT * FROM cards where fit = 1")
    suspend fun getCardsWithCategories(): List<CardWithCategory>

    @Query("SELECT * FROM cards WHERE extId = :extId")
    fun findByExtId(extId: String): Card
}
