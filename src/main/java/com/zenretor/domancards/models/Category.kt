/*
 * Room entity for the categories table, whose id is what cards reference through categoryId.
 */
package com.zenretor.domancards.models

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index makes an insert with an existing extId fail unless a conflict strategy is
 * given.
 */
@Entity(tableName = "categories",
        indices = [Index(value = [ "extId" ],
                unique = true)])
data class Category(
        @PrimaryKey(autoGenerate = true)
        var id: Long = 0,
        var extId: String = "",
        var extension: String = "",
        var paid: Boolean = false,
        var imageFile: String = "" // image file name
)
