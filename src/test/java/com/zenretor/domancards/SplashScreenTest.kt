/*
 * Tests what SplashScreenActivity does at launch, depending on the stored CURRENT_APP_VERSION and
 * on whether the downloads URL answers. With no stored version, the first run sets defaults,
 * downloads the deck from a local DownloadsServer and starts the main menu. With 109 stored, the
 * deck is downloaded again. An unreachable URL ends in an error alert whose OK button finishes the
 * splash. With 77 stored, nothing is downloaded and the menu opens after two seconds. Results are
 * checked through settings, files in the app's storage, the Room database and the intent the
 * splash starts.
 */
package com.zenretor.domancards

import android.content.DialogInterface
import android.os.Looper
import androidx.work.WorkManager
import com.zenretor.domancards.common.Settings
import com.zenretor.domancards.data.DomanCardsDatabase
import com.zenretor.domancards.stubs.DownloadsServer
import com.zenretor.domancards.ui.activities.MainMenuActivity
import com.zenretor.domancards.ui.activities.SplashScreenActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

class SplashScreenTest : HostedTest() {
    @Test
    @Config(qualifiers = "uk")
    fun firstRunTakesDefaultsFromTheDeviceLanguageDownloadsTheDeckThenOpensTheMenu() {
        DownloadsServer().use { server ->
            settings.setString(Settings.DOWNLOADS_URL, server.baseUrl)
            // setup() takes the activity through create, start and resume before the download is
            // awaited.
            val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()

            assertEquals(MainMenuActivity::class.java.name, nextStartedActivity(splash).component!!.className)
            assertEquals(77, settings.getInt("CURRENT_APP_VERSION"))
            assertEquals("UKRAINIAN", settings.getString("LOCALE_APP"))
            assertEquals("DEFAULT", settings.getString("CARDS_SORT"))
            assertTrue(File(app.filesDir, "cat.png").exists())
            val categories = runBlocking {
                // The DAO query is a suspend function, so runBlocking is used to call it from the
                // test thread.
                DomanCardsDatabase.getInstance(app).categoryDao.getCategoriesWithTranslations("uk")
            }
            // the downloaded deck names a voice file for every card
            assertEquals(
                listOf("Тварини 4/4", "Фрукти 4/4", "Транспорт 4/4"),
                categories.map { "${it.translation.value} ${it.cardsCount}/${it.cardsVoiceCount}" }
            )
        }
    }

    @Test
    fun aLaterLaunchDownloadsTheDeckAgainOverTheLoadedOne() {
        // A deck is loaded first, and the stored version is set to 109 so that the launch
        // downloads again rather than keeping the loaded data.
        loadBundledDeck()
        settings.setInt("CURRENT_APP_VERSION", 109)
        DownloadsServer().use { server ->
            settings.setString(Settings.DOWNLOADS_URL, server.baseUrl)
            val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()

            assertEquals(MainMenuActivity::class.java.name, nextStartedActivity(splash).component!!.className)
            val categories = runBlocking {
                DomanCardsDatabase.getInstance(app).categoryDao.getCategoriesWithTranslations("en")
            }
            // After the download the English list has four categories, Birds among them, each with
            // four cards and four voice files.
            assertEquals(
                listOf("Animals 4/4", "Fruits 4/4", "Transport 4/4", "Birds 4/4"),
                categories.map { "${it.translation.value} ${it.cardsCount}/${it.cardsVoiceCount}" }
            )
        }
    }

    @Test
    fun unreachableServerShowsTheLoadingErrorAndOkClosesTheApp() {
        // The server is started only to get a free loopback port and is closed at once, so the URL
        // points at a port nothing listens on.
        val closedServer = DownloadsServer().run { baseUrl.also { close() } }
        settings.setString(Settings.DOWNLOADS_URL, closedServer)
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()

        runUntil { latestAlert() != null }
        val alert = latestAlert()!!
        assertEquals("An error has occurred while loading. Please check internet connection.", alert.message())
        // Pressing OK must finish the splash without starting any activity.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(splash.isFinishing)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun loadedDataOpensTheMenuAfterTwoSecondsWithoutDownloading() {
        settings.setInt("CURRENT_APP_VERSION", 77)
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()

        // At 1900 ms no activity has been started yet. After 100 ms more, the total reaches 2000
        // ms and the menu starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(MainMenuActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        // get() waits on the query's future. An empty list means no unique work named
        // "loadFreeData" was ever enqueued.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("loadFreeData").get().isEmpty())
    }
}
