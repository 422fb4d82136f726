/*
 * Declares Room writes and bulk delete for translations, plus a lookup that must match both extId
 * and language.
 */
package com.zenretor.domancards.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.zenretor.domancards.models.Translation

@Dao
interface TranslationDao {

    @Insert
    fun insert(translation: Translation): Long

    @Update
    fun update(translation: Translation)

    @Query("delete from translations")
    fun deleteAll()

    /**
     * Returns null when no translation has this extId in this language.
     */
    @Query("select * from translations where extId = :extId and language = :language")
    fun findByExtId(extId: String, language: String): Translation?

}
