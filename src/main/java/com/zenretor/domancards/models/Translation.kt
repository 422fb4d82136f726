/*
 * Room entity holding one translated text and audio file path for a card's external id in one
 * language.
 */
package com.zenretor.domancards.models

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows only one row per extId and language pair.
 */
@Entity(tableName = "translations",
        indices = [Index(value = [ "extId", "language" ],
                unique = true)])
data class Translation(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,
    var extId: String = "",
    var language: String = "",
    var value: String = "",
    var audioFile: String = ""
) {
    /**
     * Room ignores this field, so it is never stored in the table.
     */
    @Ignore
    var recordedAudioFile: String = ""
}
