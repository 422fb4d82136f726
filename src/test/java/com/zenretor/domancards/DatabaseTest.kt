/*
 * Checks the database's DAOs against the bundled deck. Card queries join the chosen language's
 * translation, keep the deck's order and leave out unfit and paid cards. Categories come free
 * first, and a missing translation falls back to its key. The last test writes a version 23 file
 * by hand with raw SQL, lets DomanCardsDatabase open it, and reads the old rows back. DAO calls
 * run on Dispatchers.IO inside runBlocking.
 */
package com.zenretor.domancards

import android.database.sqlite.SQLiteDatabase
import com.zenretor.domancards.common.LocaleApp
import com.zenretor.domancards.data.DomanCardsDatabase
import com.zenretor.domancards.models.Card
import com.zenretor.domancards.models.Category
import com.zenretor.domancards.models.Translation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DatabaseTest : HostedTest() {
    @Test
    fun cardQueriesJoinTheLanguageKeepTheOrderAndLeaveOutUnfitAndPaidCards() {
        loadBundledDeck()
        val db = DomanCardsDatabase.getInstance(app)
        runBlocking(Dispatchers.IO) {
            val animals = db.categoryDao.findByExtId("animals")
            // The ant goes into a free category as unfit and gets a Portuguese name, so only its
            // fit flag can keep it out of the results below.
            db.cardDao.insert(Card(categoryId = animals.id, extId = "ant", fit = false, gameCode = 1, imageFile = "ant.png"))
            db.translationDao.insert(Translation(extId = "ant", language = "pt", value = "Formiga"))

            // Portuguese names in the deck's card order, with the ant left out.
            assertEquals(
                listOf("Gato", "Cão", "Vaca", "Cavalo"),
                db.cardDao.getCardsWithTranslations(LocaleApp.PORTUGUESE, animals.id).map { it.translation.value }
            )
            val free = db.cardDao.getFreeAllCardsWithTranslations(LocaleApp.ENGLISH).map { it.card.extId }
            // Three free categories of four cards each make 12; a card of the paid pack such as
            // owl is not among them.
            assertEquals(12, free.size)
            assertTrue("owl" !in free)
            // All four categories, paid included, give 16, still without the ant.
            assertEquals(16, db.cardDao.getAllCardsWithTranslations(LocaleApp.ENGLISH).size)
        }
    }

    @Test
    fun categoriesComeFreeFirstAndOneWithoutATranslationInTheLanguageUnderItsKey() {
        loadBundledDeck()
        val db = DomanCardsDatabase.getInstance(app)
        runBlocking(Dispatchers.IO) {
            // A new category with no translation rows at all.
            db.categoryDao.insert(Category(extId = "insects", extension = ".png", imageFile = "insects.png"))
            // The new category shows its key among the free ones, and the paid birds come last.
            assertEquals(
                listOf("Animais", "Frutas", "Transporte", "insects", "Aves"),
                db.categoryDao.getCategoriesWithTranslations(LocaleApp.PORTUGUESE).map { it.translation.value }
            )
        }
    }

    @Test
    fun aTranslationIsReplacedByKeyAndLanguageAndAMissingOneFallsBackToItsKey() {
        val db = DomanCardsDatabase.getInstance(app)
        runBlocking(Dispatchers.IO) {
            db.translationDao.insert(Translation(extId = "ok", language = "en", value = "OK"))
            // A second row with the same key and language replaces the first, so English reads
            // Okay.
            db.translationDao.insert(Translation(extId = "ok", language = "en", value = "Okay"))
            db.translationDao.insert(Translation(extId = "ok", language = "ru", value = "ОК"))
        }
        // getTranslation reads the language from LOCALE_APP at each call.
        settings.setString("LOCALE_APP", "RUSSIAN")
        assertEquals("ОК", settings.getTranslation("ok"))
        settings.setString("LOCALE_APP", "ENGLISH")
        assertEquals("Okay", settings.getTranslation("ok"))
        // A key with no row comes back unchanged.
        assertEquals("no_such_key", settings.getTranslation("no_such_key"))
    }

    @Test
    fun aVersion23DatabaseIsMigratedWithItsData() {
        // The file the database opens, so the hand-made schema is found there.
        val file = app.getDatabasePath("domanCards.db")
        file.parentFile!!.mkdirs()
        // The version 23 schema as raw SQL, with one row in each table to carry over.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE `categories` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ext_id` TEXT NOT NULL, `extension` TEXT NOT NULL, `paid` INTEGER NOT NULL, `image_file` TEXT NOT NULL)")
            old.execSQL("CREATE UNIQUE INDEX `index_categories_ext_id` ON `categories` (`ext_id`)")
            old.execSQL("CREATE TABLE `cards` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `category_id` INTEGER NOT NULL, `ext_id` TEXT NOT NULL, `card_order` INTEGER NOT NULL, `extension` TEXT NOT NULL, `fit` INTEGER NOT NULL, `transparency` INTEGER NOT NULL, `game_code` INTEGER NOT NULL, `game_group` INTEGER NOT NULL, `image_file` TEXT NOT NULL, `voice_file` TEXT)")
            old.execSQL("CREATE TABLE `translations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ext_id` TEXT NOT NULL, `language` TEXT NOT NULL, `value` TEXT NOT NULL, `audio_file` TEXT NOT NULL)")
            old.execSQL("INSERT INTO categories VALUES (1, 'animals', '.png', 0, 'animals.png')")
            old.execSQL("INSERT INTO cards VALUES (1, 1, 'cat', 1, '.png', 1, 0, 1, 1, 'cat.png', NULL)")
            old.execSQL("INSERT INTO translations VALUES (1, 'cat', 'en', 'Cat', '')")
            // Sets SQLite's user_version, the number the opener compares with its own version.
            old.version = 23
        }

        // Opening the file upgrades it from 23; the checks read the old rows through the current
        // DAOs.
        val db = DomanCardsDatabase.getInstance(app)
        runBlocking(Dispatchers.IO) {
            assertEquals("cat.png", db.cardDao.findByExtId("cat").imageFile)
            assertEquals("Cat", db.translationDao.findByExtId("cat", "en")?.value)
        }
    }
}
