/*
 * Drives the app's rate prompt through the menu and AppRater.appLaunched, with the launch count
 * and first-launch date written straight into settings before each call. Each of the dialog's
 * three buttons is checked for what it leaves in settings: positive opens the store page and
 * disables the prompt, negative resets the count and keeps the prompt on, and neutral disables it.
 * Every test starts with the bundled deck loaded and the app's version already stored.
 */
package com.zenretor.domancards

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import com.zenretor.domancards.ui.activities.MainMenuActivity
import com.zenretor.domancards.ui.common.AppRater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

class AppRaterTest : HostedTest() {
    @Before
    fun setUp() {
        loadBundledDeck()
        // The value the menu stores after its own reload, as MainMenuTest checks, set here with
        // the deck already loaded.
        settings.setInt("CURRENT_APP_VERSION", 109)
    }

    // The launches before this one, the first of them that many days ago.
    private fun launchedBefore(launches: Long, daysAgo: Long) {
        settings.setLong("APP_RATE_LAUNCH_COUNT", launches)
        // The extra second makes the first launch a little older than daysAgo days, so the age
        // never sits exactly on the day boundary.
        settings.setLong("APP_RATE_DATE_FIRST_LAUNCH", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo) - 1000)
    }

    private fun clickRateDialog(button: Int) {
        val dialog = latestAlert()!!
        assertEquals(
            "If you enjoy using this application, please take a moment to rate it. Thanks for your support!",
            dialog.message()
        )
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun onTheThirdLaunchThreeDaysAfterTheFirstTheRateDialogAsks() {
        launchedBefore(2, 3)
        val menu = Robolectric.buildActivity(MainMenuActivity::class.java).setup().get()

        clickRateDialog(DialogInterface.BUTTON_POSITIVE)
        val market = shadowOf(menu).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, market.action)
        assertEquals("market://details?id=com.zenretor.domancards", market.dataString)
        assertTrue(settings.getBoolean("APP_RATE_DISABLED"))

        // Re-enabled and re-seeded so the next appLaunched call shows the dialog again.
        settings.setBoolean("APP_RATE_DISABLED", false)
        launchedBefore(2, 3)
        AppRater.appLaunched(menu)
        clickRateDialog(DialogInterface.BUTTON_NEGATIVE)
        // Negative starts the launch count over from 0 and leaves the prompt enabled.
        assertEquals(0L, settings.getLong("APP_RATE_LAUNCH_COUNT"))
        assertEquals(false, settings.getBoolean("APP_RATE_DISABLED"))

        launchedBefore(2, 3)
        AppRater.appLaunched(menu)
        clickRateDialog(DialogInterface.BUTTON_NEUTRAL)
        assertTrue(settings.getBoolean("APP_RATE_DISABLED"))
    }

    @Test
    fun theRateDialogWaitsForBothTheLaunchesAndTheDays() {
        val menu = Robolectric.buildActivity(MainMenuActivity::class.java).setup().get()
        // Two launches two days ago, then one launch three days ago, each miss one of the two
        // conditions. After that, the disabled flag holds the prompt back even after 5 launches
        // over 30 days.
        launchedBefore(2, 2)
        AppRater.appLaunched(menu)
        launchedBefore(1, 3)
        AppRater.appLaunched(menu)
        settings.setBoolean("APP_RATE_DISABLED", true)
        launchedBefore(5, 30)
        AppRater.appLaunched(menu)
        assertNull(latestAlert())
    }
}
