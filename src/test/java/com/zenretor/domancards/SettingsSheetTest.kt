/*
 * Drives the main menu's settings bottom sheet under Robolectric, using the helpers of HostedTest.
 * Each test opens the menu, opens the sheet through the language toolbar item and presses one of
 * the sheet's buttons. It then acts on the AlertDialog that opens and checks what the choice
 * stored in settings and what the screen did. Dialogs, sheet states and reloads arrive as posted
 * work, so every action is followed by idling the main looper or by a runUntil wait. The helpers
 * must be called in order: openSheet, then openDialog, then items or choose on the dialog it
 * returns.
 */
package com.zenretor.domancards

import android.content.DialogInterface
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zenretor.domancards.common.Settings
import com.zenretor.domancards.ui.activities.MainMenuActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SettingsSheetTest : HostedTest() {
    private fun MainMenuActivity.openSheet() {
        // Robolectric's clickMenuItem returns whether the item was handled, and that result is the
        // condition runUntil waits on.
        runUntil { shadowOf(this).clickMenuItem(R.id.action_language) }
    }

    // Clicks the button on the settings sheet and returns the dialog it opens.
    private fun MainMenuActivity.openDialog(button: Int): AlertDialog {
        findViewById<Button>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The !! fails the test if the button showed no alert.
        return latestAlert()!!
    }

    /**
     * Each row is built through the adapter's getView and read as text, so every row must be a
     * TextView or the cast throws.
     */
    private fun AlertDialog.items() = (0 until listView.adapter.count).map {
        (listView.adapter.getView(it, null, listView) as TextView).text.toString()
    }

    private fun AlertDialog.choose(position: Int) {
        // A null view is passed and the position doubles as the row id. The idle that follows runs
        // the work the click handler posts.
        listView.performItemClick(null, position, position.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theSheetOpensTranslatedAndEachDialogStoresItsChoice() {
        val (menu, _) = openMenu()
        menu.openSheet()

        val sheet = BottomSheetBehavior.from(menu.findViewById<View>(R.id.bottom_sheet))
        // The sheet animates open, so its state is polled rather than read once.
        runUntil { sheet.state == BottomSheetBehavior.STATE_EXPANDED }
        assertEquals("Settings", menu.findViewById<TextView>(R.id.text_settings).text)
        assertEquals("Cards order", menu.findViewById<Button>(R.id.button_sort).text)

        menu.openDialog(R.id.button_view_mode).apply {
            assertEquals(listOf("Slideshow", "Manual view"), items())
            // Position 1 is "Manual view", which is stored as "MANUAL".
            choose(1)
        }
        assertEquals("MANUAL", settings.getString("VIEW_MODE_APP"))
        menu.openDialog(R.id.button_sort).apply {
            assertEquals(listOf("By default", "By alphabet", "Random"), items())
            choose(2)
        }
        assertEquals("RANDOM", settings.getString("CARDS_SORT"))
        menu.openDialog(R.id.button_period).apply {
            assertEquals(listOf("5 seconds", "10 seconds", "15 seconds", "20 seconds"), items())
            // Position 3 is "20 seconds", which is stored as "SECONDS_20".
            choose(3)
        }
        assertEquals("SECONDS_20", settings.getString("TIME_PERIOD"))
        // After the third choice the sheet is expected to close by itself.
        runUntil { sheet.state == BottomSheetBehavior.STATE_HIDDEN }
    }

    @Test
    fun theSoundsDialogStoresItsSwitchesAndTheBackgroundMusicFollowsAtOnce() {
        val (menu, _) = openMenu()
        // The private field is read through reflection, so renaming mediaPlayer makes
        // getDeclaredField throw NoSuchFieldException.
        val music = MainMenuActivity::class.java.getDeclaredField("mediaPlayer")
            .apply { isAccessible = true }.get(menu) as MediaPlayer
        assertTrue(music.isPlaying)

        menu.openSheet()
        menu.openDialog(R.id.button_sounds).apply {
            // These clicks only toggle rows 1 and 2. Nothing is stored until the positive button
            // is pressed, and the music must stop without a menu restart.
            listView.performItemClick(null, 1, 1)
            listView.performItemClick(null, 2, 2)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertFalse(settings.getBoolean("SOUNDS_CARDS_DISABLED"))
        assertTrue(settings.getBoolean("SOUNDS_GAMES_DISABLED"))
        assertTrue(settings.getBoolean("BACKGROUND_MUSIC_DISABLED"))
        assertFalse(music.isPlaying)

        menu.openSheet()
        menu.openDialog(R.id.button_sounds).apply {
            // Toggling row 2 a second time flips the music setting back, and playback resumes at
            // once.
            listView.performItemClick(null, 2, 2)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertFalse(settings.getBoolean("BACKGROUND_MUSIC_DISABLED"))
        assertTrue(music.isPlaying)
    }

    @Test
    fun theLanguageDialogShowsTheFourLanguagesAndReloadsTheMenuInTheChosenOne() {
        val (menu, list) = openMenu()
        menu.openSheet()
        val dialog = menu.openDialog(R.id.button_language)
        // The language rows use their own layout, so the name and the flag are found inside each
        // row by id.
        val rows = (0 until 4).map { dialog.listView.adapter.getView(it, null, dialog.listView) }
        assertEquals(
            listOf("English", "Russian", "Ukrainian", "Portuguese"),
            rows.map { it.findViewById<TextView>(R.id.name).text.toString() }
        )
        rows.forEach { assertNotNull(it.findViewById<ImageView>(R.id.flag).drawable) }

        // Position 2 is Ukrainian. The choice must store "UKRAINIAN", retitle the action bar and
        // reload the menu list in that language.
        dialog.choose(2)
        assertEquals("UKRAINIAN", settings.getString("LOCALE_APP"))
        assertEquals("Картки Домана", menu.supportActionBar!!.title)
        runUntil { menuRows(list).first() == "Безкоштовні категорії (3)" }
    }

    @Test
    fun withTheCardsNotDeliveredTheToolbarActionsShowTheNotAvailableToast() {
        // With this folder missing, the asset pack manager reports the pack as FAILED. The shop
        // action then shows a toast instead of a dialog. The finally block clears the property so
        // later tests use the default folder again.
        System.setProperty("assetpacks.dir", "no/such/folder")
        try {
            val (menu, _) = openMenu()
            shadowOf(menu).clickMenuItem(R.id.action_shop)
            assertEquals("The cards are not available yet. Please wait.", ShadowToast.getTextOfLatestToast())
            assertEquals(null, latestAlert())
        } finally {
            System.clearProperty("assetpacks.dir")
        }
    }
}
