/*
 * Declares Room access to categories: lookups by id or extId, insert, update, bulk delete, and a
 * listing that attaches each category's translated name for one language; the LocaleApp overload
 * forwards locale.language.
 */
package com.zenretor.domancards.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.RewriteQueriesToDropUnusedColumns
import androidx.room.Update
import com.zenretor.domancards.common.LocaleApp
import com.zenretor.domancards.models.Category
import com.zenretor.domancards.models.CategoryWithTranslation

@Dao
interface CategoryDao {

    @Query("SELECT * FROM categories where id = :id")
    fun findById(id: Long): Category

    @Query("SELECT * FROM categories where extId = :extId")
    fun findByExtId(extId: String): Category

    @Insert
    fun insert(category: Category): Long

    @Update
    fun update(category: Category)

    @Query("DELETE FROM categories")
    fun deleteAll()
    
    /**
     * The left join keeps every category even when no translation matches the language, and
     * translatedValue is then null. Sorting by paid first puts paid = 0 categories ahead, each
     * group sorted by order. RewriteQueriesToDropUnusedColumns lets Room drop selected columns
     * that CategoryWithTranslation does not map.
     */
    @RewriteQueriesToDropUnusedColumns
    @Query("select c.*, t.value as translatedValue from categories c " +
            "left join translations t on t.id = c.translation_id " +
            "and t.language = :language " +
            "order by c.paid, c.[order]"
    )
    suspend fun getCategoriesWithTranslations(language: String): List<CategoryWithTranslation>

    suspend fun getCategoriesWithTranslations(locale: LocaleApp): List<CategoryWithTranslation> =
        getCategoriesWithTranslations(locale.language)
}
