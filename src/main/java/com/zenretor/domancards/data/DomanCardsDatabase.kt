package com.zenretor.domancards.data

import android.content.Context
import android.util.JsonReader
import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.AutoMigrationSpec
import com.zenretor.domancards.models.Card
import com.zenretor.domancards.models.Category
import com.zenretor.domancards.models.Translation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Room builds the schema from the three entity classes at version 24, with one automatic migration
 * from 23; exportSchema writes the schema JSON that Room needs to generate such migrations.
 */
@Database(
    entities = [Card::class, Category::class, Translation::class],
    version = 24,
    autoMigrations = [
        AutoMigration (from = 23, to = 24, spec = DomanCardsDatabase.AutoMigrationFrom23To24::class)
    ],
    exportSchema = true)
/**
 * Room generates the concrete subclass, so obtain the database through getInstance rather than
 * constructing it.
 */
abstract class DomanCardsDatabase : RoomDatabase() {
    
    abstract val cardDao: CardDao
    abstract val categoryDao: CategoryDao
    abstract val translationDao: TranslationDao

    // Replaces all stored data with the contents of the bundled DomanCards.json asset.
    suspend fun initDatabase(context: Context) {
        // Every DAO call here is a plain blocking call, and Room by default rejects queries on the
        // main thread, so the whole import runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            // The buffered reader is closed when JsonReader.use closes the JsonReader wrapped
            // around it.
            val input = context.assets.open("DomanCards.json").bufferedReader()
            JsonReader(input).use { reader ->

                translationDao.deleteAll()
                cardDao.deleteAll()
                categoryDao.deleteAll()

                reader.beginObject()
                while (reader.hasNext()) {
                    // Top-level keys are handled in file order, and unknown keys are skipped
                    // whole; readCard looks up categories already stored, so "categories" must
                    // come before "cards" in the asset.
                    when (reader.nextName()) {
                        "categories" -> {
                            reader.beginArray()
                            while (reader.hasNext()) {
                                readCategory(reader)
                            }
                            reader.endArray()
                        }
                        "cards" -> {
                            reader.beginArray()
                            while (reader.hasNext()) {
                                readCard(reader)
                            }
                            reader.endArray()
                        }
                        "translations" -> {
                            reader.beginArray()
                            while (reader.hasNext()) {
                                readTranslation(reader)
                            }
                            reader.endArray()
                        }
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
            }
        }
    }

    /**
     * Fields missing from the JSON object keep their Card defaults, and each card is inserted as
     * soon as its object is read.
     */
    internal fun readCard(reader: JsonReader) {
        val card = Card()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "id" -> card.extId = reader.nextString()
                "extension" -> card.extension = reader.nextString()
                "imageFile" -> card.imageFile = reader.nextString()
                "voiceFile" -> card.voiceFile = reader.nextString()
                "order" -> card.order = reader.nextLong()
                "fit" -> card.fit = reader.nextBoolean()
                "gameGroup" -> card.gameGroup = reader.nextLong()
                "gameCode" -> card.gameCode = reader.nextLong()
                "transparency" -> card.transparency = reader.nextBoolean()
                "category" -> {
                    // Turns the external category id into the stored row's id, which only works if
                    // that category was inserted earlier in this import.
                    val category = categoryDao.findByExtId(reader.nextString())
                    card.categoryId = category.id
                }
                else -> reader.skipValue()
            }
        }
        // Consumes the closing brace, so the caller's hasNext loop moves on to the next array
        // element.
        reader.endObject()
        cardDao.insert(card)
    }

    /**
     * Only id, extension, imageFile and paid are read; any other key is skipped.
     */
    internal fun readCategory(reader: JsonReader): Unit {
        val category = Category()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "id" -> category.extId = reader.nextString()
                "extension" -> category.extension = reader.nextString()
                "imageFile" -> category.imageFile = reader.nextString()
                "paid" -> category.paid = reader.nextBoolean()
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        categoryDao.insert(category)
    }

    /**
     * Unlike readCard, this resolves no ids; extId and the text fields are stored exactly as they
     * are read.
     */
    internal fun readTranslation(reader: JsonReader) {
        val translation = Translation()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "id" -> translation.extId = reader.nextString()
                "language" -> translation.language = reader.nextString()
                "value" -> translation.value = reader.nextString()
                "audioFile" -> translation.audioFile = reader.nextString()
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        translationDao.insert(translation)
    }

    companion object {
        /**
         * Volatile makes the write of INSTANCE visible to threads that read it afterwards.
         */
        @Volatile
        private var INSTANCE: DomanCardsDatabase? = null
        fun getInstance(context: Context): DomanCardsDatabase {
            // The lock stops two threads from both seeing null and each building a database; the
            // second caller gets the cached instance.
            synchronized(this) {
                var instance = INSTANCE
                if (instance == null) {
                    // With fallbackToDestructiveMigration, an install at a version that has no
                    // migration path, such as 22, is wiped and recreated at 24, while 23 moves to
                    // 24 through the auto migration.
                    instance = Room.databaseBuilder(
                        context.applicationContext,
                        DomanCardsDatabase::class.java,
                        "domanCards.db"
                    )
                        .fallbackToDestructiveMigration()
                        .build()
                    INSTANCE = instance
                }
                return instance
            }
        }
    }

    /**
     * The spec is empty, so no renames or deletions are declared for the 23 to 24 step.
     */
    class AutoMigrationFrom23To24 : AutoMigrationSpec
}
