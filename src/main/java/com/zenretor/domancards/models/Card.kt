/*
 * Room entity for the cards table. Each row points at a category through categoryId, and the
 * cascading foreign key deletes a category's cards when that category is deleted.
 */
package com.zenretor.domancards.models

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.ForeignKey.Companion.CASCADE
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index on extId makes a second insert with an existing extId fail unless the insert
 * picks a conflict strategy.
 */
@Entity(tableName = "cards",
        foreignKeys = [
            ForeignKey(entity = Category::class, parentColumns = ["id"], childColumns = ["categoryId"], onDelete = CASCADE)
        ],
        indices = [Index(value = [ "extId" ],
                unique = true)])
/**
 * Leaving id at 0 lets Room assign a new key on insert, because autoGenerate is set.
 */
data class Card(
        @PrimaryKey(autoGenerate = true)
        var id: Long = 0,
        var categoryId: Long = 0,
        var extId: String = "",
        var order: Long = 0,
        var extension: String = "",
        var fit: Boolean = false,
        var transparency: Boolean = false, // support transparency in image

        var gameCode: Long = 0,
        var gameGroup: Long = 0, // group in game

        var imageFile: String = "", // image file name

        var voiceFile: String? = null, // voice file name

)
