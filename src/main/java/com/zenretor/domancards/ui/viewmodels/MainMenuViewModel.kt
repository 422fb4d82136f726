/*
 * Backs the main menu screen. On creation it builds a billing client and starts a coroutine that
 * checks whether the stored app version differs from the build's version code. If it does, it
 * reloads the database from assets, writes default settings, builds the menu, requests asset packs
 * and asks billing for owned products to set the FULL_VERSION and ADS_DISABLED flags. Otherwise it
 * only builds the menu and requests packs. The stored FULL_VERSION flag decides the menu layout,
 * which asset packs are fetched and which pack locations must exist.
 */
package com.zenretor.domancards.ui.viewmodels

import android.annotation.SuppressLint
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.google.android.play.core.assetpacks.AssetPackManagerFactory
import com.zenretor.domancards.BuildConfig
import com.zenretor.domancards.common.CardsSort
import com.zenretor.domancards.common.GameApp
import com.zenretor.domancards.common.LocaleApp
import com.zenretor.domancards.common.Settings
import com.zenretor.domancards.common.TimePeriod
import com.zenretor.domancards.common.ViewModeApp
import com.zenretor.domancards.data.DomanCardsDatabase
import com.zenretor.domancards.models.Category
import com.zenretor.domancards.models.CategoryMenuItem
import com.zenretor.domancards.models.GameMenuItem
import com.zenretor.domancards.models.HeaderMenuItem
import com.zenretor.domancards.models.ListMenuItem
import java.util.Locale
import kotlinx.coroutines.launch

class MainMenuViewModel(application: Application) : AndroidViewModel(application) {
    private val domanCardsDatabase = DomanCardsDatabase.getInstance(application)
    internal val settings = Settings(application)
    internal val assetPackManager = AssetPackManagerFactory.getInstance(application)
    /**
     * Assigned in the init block, so it is set by the time the constructor returns and before
     * queryPurchases can use it.
     */
    @SuppressLint("StaticFieldLeak")
    internal lateinit var billingClient: BillingClient

    /**
     * Receives the finished list through postValue in loadMenuItemsInternal, so observers get one
     * complete list per load.
     */
    var menuItems: MutableLiveData<List<ListMenuItem>> = MutableLiveData()
    var alertMessage: MutableLiveData<String> = MutableLiveData()

    init {
        billingClient = BillingClient.newBuilder(application)
            .setListener { _, _ -> // If you want to process onPurchasesUpdated, you have to write processing code here.
            }
            .enablePendingPurchases()
            .build()

        viewModelScope.launch {

            // A mismatch covers both a first launch and an upgrade. For example, with 5 stored and
            // a build version code of 6, the first branch runs and stores 6 at the end.
            if (settings.getInt("CURRENT_APP_VERSION") != BuildConfig.VERSION_CODE) {

                // берем данные из assets - при первом запуске/при обновлении приложения
                domanCardsDatabase.initDatabase(application)

                // set APP_LOCALE
                when (Locale.getDefault().language) {
                    "en" -> settings.setString("LOCALE_APP", LocaleApp.valueOf(settings.sharedPreferences.getString("LOCALE_APP", LocaleApp.ENGLISH.name) ?: LocaleApp.ENGLISH.name).name)
                    "pt" -> settings.setString("LOCALE_APP", LocaleApp.valueOf(settings.sharedPreferences.getString("LOCALE_APP", LocaleApp.PORTUGUESE.name) ?: LocaleApp.PORTUGUESE.name).name)
                    "uk" -> settings.setString("LOCALE_APP", LocaleApp.valueOf(settings.sharedPreferences.getString("LOCALE_APP", LocaleApp.UKRAINIAN.name) ?: LocaleApp.UKRAINIAN.name).name)
                    else -> settings.setString("LOCALE_APP", LocaleApp.valueOf(settings.sharedPreferences.getString("LOCALE_APP", LocaleApp.RUSSIAN.name) ?: LocaleApp.RUSSIAN.name).name)
                }

                // set DEFAULT_CARDS_SORT
                settings.setString("CARDS_SORT", CardsSort.valueOf(settings.sharedPreferences.getString("CARDS_SORT", CardsSort.DEFAULT.name) ?: CardsSort.DEFAULT.name).name)
                // set DEFAULT_TIME_PERIOD
                settings.setString("TIME_PERIOD", TimePeriod.valueOf(settings.sharedPreferences.getString("TIME_PERIOD", TimePeriod.SECONDS_10.name) ?: TimePeriod.SECONDS_10.name).name)
                // set Default VIEW_MODE_APP
                settings.setString("VIEW_MODE_APP", ViewModeApp.valueOf(settings.sharedPreferences.getString("VIEW_MODE_APP", ViewModeApp.AUTO.name) ?: ViewModeApp.AUTO.name).name)

                // Both flags are reset on every version change. The purchase callback below is the
                // only place in this branch that sets them back to true.
                settings.setBoolean("FULL_VERSION", false)
                settings.setBoolean("ADS_DISABLED", false)

                // запрос меню при первом запуске
                loadMenuItemsInternal()

                assetPackManager.fetch(listOf("asset_pack_cards"))

                // The callback runs later, from billing, after this coroutine has gone on to store
                // the version. That is why it rebuilds the menu through loadMenuItems rather than
                // calling the suspend function.
                queryPurchases { products: List<String> ->
                    // Use products
                    if (products.contains("full_version")){

                        settings.setBoolean("FULL_VERSION", true)
                        assetPackManager.fetch(listOf("asset_pack_paid_cards"))
                        loadMenuItems()
                    }
                    else if (products.contains("ads")) {
                        settings.setBoolean("ADS_DISABLED", products.contains("ads"))
                    }
                }

                // Storing the current version code sends later launches of this build to the else
                // branch.
                settings.setInt("CURRENT_APP_VERSION", BuildConfig.VERSION_CODE)
            }
            else {
                // Relies on the FULL_VERSION value saved during an earlier launch and does not
                // query billing again.
                loadMenuItemsInternal()
                assetPackManager.fetch(listOf("asset_pack_cards"))
                if (settings.getBoolean("FULL_VERSION"))
                    assetPackManager.fetch(listOf("asset_pack_paid_cards"))
                settings.setInt("CURRENT_APP_VERSION", BuildConfig.VERSION_CODE)
            }
        }
    }

    /**
     * getPackLocation returns null for a pack that is not available on the device. A full version
     * needs both packs present, while a free one needs only the free pack.
     */
    fun checkAssetPacksLocations() : Boolean {
        // check all locations
        val result = if (settings.getBoolean("FULL_VERSION")) {
            assetPackManager.getPackLocation("asset_pack_cards") != null &&
                    assetPackManager.getPackLocation("asset_pack_paid_cards") != null
        }
        else {
            assetPackManager.getPackLocation("asset_pack_cards") != null
        }
        return result
    }

    /**
     * The category's paid flag alone picks which pack must be present, whatever FULL_VERSION
     * holds.
     */
    fun checkAssetPacksLocations(category: Category) : Boolean {
        // check 1 locations
        return if (category.paid){
            assetPackManager.getPackLocation("asset_pack_paid_cards") != null
        }
        else{
            assetPackManager.getPackLocation("asset_pack_cards") != null
        }
    }

    /**
     * Connects to billing and, once setup reports OK, queries in-app purchases. The listener turns
     * the result into a list of product ids for the callback. A disconnect also reports an empty
     * list.
     */
    private fun queryPurchases(callback: (List<String>) -> Unit) {

        val listener =
            PurchasesResponseListener { billingResult, purchases ->
                when (billingResult.responseCode){
                    BillingClient.BillingResponseCode.OK,
                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->{
                        // Process the result
                        val products = mutableListOf<String>()

                        // Only PURCHASED entries count, so a pending purchase adds nothing. For
                        // example, one purchased full_version plus one pending ads gives
                        // ["full_version"].
                        for (purchase in purchases) {
                            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                products.addAll(purchase.products)
                            }
                        }
                        callback(products)
                    }
                    else -> {
                        // Any other response code is treated as owning nothing.
                        callback(emptyList())
                    }
                }
            }

        billingClient.startConnection(object : BillingClientStateListener {

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.

                    billingClient.queryPurchasesAsync(
                        BillingClient.SkuType.INAPP,
                        listener)
                }
            }

            override fun onBillingServiceDisconnected() {
                // no connection: report no purchases
                callback(emptyList())
            }
        })
    }

    /**
     * Reads categories translated into the stored locale (ENGLISH when none is stored) and sorts
     * them by their translated text. It then builds headers followed by their items and posts the
     * result.
     */
    private suspend fun loadMenuItemsInternal() {
        val menuItemList = mutableListOf<ListMenuItem>()

        val categories = domanCardsDatabase.categoryDao.getCategoriesWithTranslations(
            LocaleApp.valueOf(
                settings.sharedPreferences.getString(
                    "LOCALE_APP",
                    LocaleApp.ENGLISH.name
                ) ?: LocaleApp.ENGLISH.name
            )
        ).sortedBy { it.translation.value }

        // A full version lists every category under one header. Otherwise free and paid categories
        // get separate headers, e.g. 10 categories with 3 paid give "(7)" and "(3)".
        if (settings.getBoolean("FULL_VERSION")){
            menuItemList.add(HeaderMenuItem(settings.getTranslation("categories_header") + " (${categories.size})"))
            categories.forEach{
                menuItemList.add(CategoryMenuItem(it))
            }
        }
        else {
            menuItemList.add(HeaderMenuItem("${settings.getTranslation("free_categories_header")} (${categories.count { !it.category.paid }})"))
            categories.filter { !it.category.paid }.forEach{
                menuItemList.add(CategoryMenuItem(it))
            }

            menuItemList.add(HeaderMenuItem("${settings.getTranslation("paid_categories_header")} (${categories.count { it.category.paid }})"))
            categories.filter { it.category.paid }.forEach{
                menuItemList.add(CategoryMenuItem(it))
            }
        }

        // The count in the header comes from every GameApp value, while the items below are the
        // five games added explicitly.
        menuItemList.add(HeaderMenuItem(settings.getTranslation("games_header") + " (${GameApp.values().count()})"))
        menuItemList.add(GameMenuItem(GameApp.WHO_UNNEEDED))
        menuItemList.add(GameMenuItem(GameApp.PUZZLE))
        menuItemList.add(GameMenuItem(GameApp.WHERE_IS))
        menuItemList.add(GameMenuItem(GameApp.SHOW_SAME))
        menuItemList.add(GameMenuItem(GameApp.WHO_IS_MISSING))
        menuItems.postValue(menuItemList)
    }

    /**
     * Non-suspending entry point for callers outside a coroutine, such as the purchase callback.
     * The load runs in viewModelScope, so it stops with the ViewModel.
     */
    fun loadMenuItems() {
        viewModelScope.launch {
            loadMenuItemsInternal()
        }
    }

    /**
     * Requests the paid pack on demand. Its availability can then be checked with
     * checkAssetPacksLocations.
     */
    fun loadPaidData(){
        assetPackManager.fetch(listOf("asset_pack_paid_cards"))
    }

}
