/*
 * Tests the shop dialog of the main menu: the two offers it lists, purchases left unapproved (they
 * end cancelled), an approved ads purchase, and an approved full version. A purchase succeeds only
 * after BillingClient.approvePurchase is called for its product id ("ads" or "full_version")
 * before the row is clicked. Each outcome is read from the alert that follows the shop dialog and
 * from the flags in settings. The full-version test also points the downloads URL at a local
 * DownloadsServer and checks that the paid data arrives and the menu reloads.
 */
package com.zenretor.domancards

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.zenretor.domancards.common.Settings
import com.zenretor.domancards.stubs.DownloadsServer
import com.zenretor.domancards.ui.activities.MainMenuActivity
import com.zenretor.domancards.ui.fragments.DownloadingDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class ShopTest : HostedTest() {
    private fun MainMenuActivity.openShop(): AlertDialog {
        runUntil { shadowOf(this).clickMenuItem(R.id.action_shop) }
        shadowOf(Looper.getMainLooper()).idle()
        return latestAlert()!!
    }

    // Chooses a row of the shop and waits for the alert that ends it.
    private fun MainMenuActivity.buy(row: Int): String {
        val shop = openShop()
        shop.listView.performItemClick(null, row, row.toLong())
        // Right after the click, latestAlert still returns the shop itself, so the wait also
        // requires a different alert that is showing.
        runUntil { latestAlert() != shop && latestAlert()?.isShowing == true }
        return latestAlert()!!.message()
    }

    @Test
    fun theShopListsItsTwoOffersAndUnpaidPurchasesEndCancelled() {
        val (menu, _) = openMenu()
        val shop = menu.openShop()
        val rows = (0 until 2).map { shop.listView.adapter.getView(it, null, shop.listView) as TextView }
        assertEquals(listOf("Disable ads", "Full version + Disable ads"), rows.map { it.text.toString() })
        // compoundDrawables[0] is the start drawable, which holds each offer's icon.
        rows.forEach { assertNotNull(it.compoundDrawables[0]) }
        shop.dismiss()

        assertEquals("The purchase has been canceled", menu.buy(0))
        assertEquals("The purchase has been canceled", menu.buy(1))
        // Both cancelled purchases leave ADS_DISABLED and FULL_VERSION false.
        assertFalse(settings.getBoolean("ADS_DISABLED"))
        assertFalse(settings.getBoolean("FULL_VERSION"))
    }

    @Test
    fun withAdsAlreadyDisabledTheShopSaysSo() {
        val (menu, _) = openMenu()
        settings.setBoolean("ADS_DISABLED", true)
        assertEquals("Ads is already disabled!", menu.buy(0))
    }

    @Test
    fun anApprovedAdsPurchaseDisablesAdsIsAcknowledgedAndKeptByTheStore() {
        val (menu, _) = openMenu()
        BillingClient.approvePurchase(app, "ads")

        assertEquals("Thank you for the purchase!", menu.buy(0))
        assertTrue(settings.getBoolean("ADS_DISABLED"))
        var purchases: List<Purchase>? = null
        runUntil {
            // The purchases query answers through a callback. Idling the looper lets that callback
            // run, and the loop repeats until exactly one owned purchase is acknowledged.
            BillingClient.newBuilder(app).build().queryPurchasesAsync(BillingClient.SkuType.INAPP) { _, owned -> purchases = owned }
            shadowOf(Looper.getMainLooper()).idle()
            purchases?.singleOrNull()?.isAcknowledged == true
        }

        // the store refuses a product already owned, and a new version takes it back from the store
        settings.setBoolean("ADS_DISABLED", false)
        // The product is already owned, so this second purchase ends with "Purchasing error" even
        // though the flag was cleared.
        assertEquals("Purchasing error", menu.buy(0))
        // With the stored version lowered to 77, the next openMenu is expected to write 109 and
        // set ADS_DISABLED again from the store's records.
        settings.setInt("CURRENT_APP_VERSION", 77)
        openMenu()
        runUntil { settings.getInt("CURRENT_APP_VERSION") == 109 && settings.getBoolean("ADS_DISABLED") }
    }

    @Test
    fun anApprovedFullVersionLoadsThePaidDataAndReloadsTheMenu() {
        DownloadsServer().use { server ->
            settings.setString(Settings.DOWNLOADS_URL, server.baseUrl)
            val (menu, list) = openMenu()
            BillingClient.approvePurchase(app, "full_version")
            menu.openShop().listView.performItemClick(null, 1, 1)

            // While the paid data loads, a DownloadingDialogFragment is shown. By the time the
            // thank-you alert appears it has been removed.
            runUntil { menu.supportFragmentManager.findFragmentByTag(DownloadingDialogFragment.TAG) != null }
            assertTrue(settings.getBoolean("FULL_VERSION"))
            runUntil { latestAlert()?.let { it.isShowing && it.message() == "Thank you for the purchase!" } == true }
            assertEquals(null, menu.supportFragmentManager.findFragmentByTag(DownloadingDialogFragment.TAG))
            // The reloaded menu shows four categories, against the three free ones seen in the
            // other tests.
            runUntil { menuRows(list).first() == "Categories (4)" }
            assertTrue(File(app.filesDir, "owl.png").exists())
            // Buying the full version also disables ads, as its offer title promises.
            assertTrue(settings.getBoolean("ADS_DISABLED"))
        }
    }
}
