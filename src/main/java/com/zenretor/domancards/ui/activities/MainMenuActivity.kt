/*
 * Runs the main menu screen: it shows a grid of categories and games that a view model loads, puts
 * paid content behind an in-app purchase or an interstitial ad, and hosts a bottom sheet of
 * settings dialogs. onCreate wires up the views, the view model observers, ads, background music
 * and the billing client. Menu and settings clicks then open dialogs that write their choices to
 * Settings. A purchase goes from disableAds or buyFullVersion through startConnection and
 * launchPurchase into the billing flow, and the result returns through purchasesUpdatedListener,
 * which sets flags and acknowledges the purchase. Category and game clicks check the FULL_VERSION
 * flag, then either show a ready interstitial first or start the target activity directly.
 */
package com.zenretor.domancards.ui.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zenretor.domancards.R
import com.zenretor.domancards.common.CardsSort
import com.zenretor.domancards.common.GameApp
import com.zenretor.domancards.common.LocaleApp
import com.zenretor.domancards.common.Settings
import com.zenretor.domancards.common.TextImageItem
import com.zenretor.domancards.common.TimePeriod
import com.zenretor.domancards.common.ViewModeApp
import com.zenretor.domancards.models.Category
import com.zenretor.domancards.models.ListMenuItem
import com.zenretor.domancards.ui.adapters.LocaleAdapter
import com.zenretor.domancards.ui.adapters.MainMenuAdapter
import com.zenretor.domancards.ui.common.AppRater
import com.zenretor.domancards.ui.common.GridSpacingItemDecoration
import com.zenretor.domancards.ui.fragments.DownloadingDialogFragment
import com.zenretor.domancards.ui.viewmodels.MainMenuViewModel
import com.zenretor.domancards.utils.alertDialog
import com.zenretor.domancards.utils.dpToPx
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The adapter is built with this activity as its listener, so taps on grid items come back into
 * onCategoryClick and onGameClick.
 */
class MainMenuActivity :
    AppCompatActivity(), MainMenuAdapter.MainMenuListener {
    /**
     * Read from resources once in onCreate and used for both the grid span count and the spacing
     * decoration, so the two always agree.
     */
    var mColumnCount: Int = 0
    private lateinit var mToolbar: Toolbar
    private lateinit var mProgressBar: ProgressBar
    private lateinit var mainMenuViewModel: MainMenuViewModel
    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var mBottomSheetBehavior: BottomSheetBehavior<View>
    private lateinit var billingClient: BillingClient
    /**
     * Holds at most one loaded ad, and null means none is ready. The load callback sets it, and it
     * is cleared as soon as an ad is shown, so each loaded ad is shown only once.
     */
    private var mInterstitialAd: InterstitialAd? = null
    lateinit var settings: Settings
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.categories_layout)
        // Settings is created before initAds because initAds reads the FULL_VERSION and
        // ADS_DISABLED flags.
        settings = Settings(this)
        initAds()
        mToolbar = findViewById(R.id.toolbar)
        mProgressBar = findViewById(R.id.progress_bar)
        setSupportActionBar(mToolbar)
        // The spinner stays visible until the first menuItems emission hides it in the observer
        // below.
        mProgressBar.visibility = View.VISIBLE
        val view = findViewById<RecyclerView>(R.id.recycler_view)
        mColumnCount = resources.getInteger(R.integer.column_count)
        view.setHasFixedSize(true)
        mainMenuViewModel = ViewModelProvider(this)[MainMenuViewModel::class.java]
        // The observer runs on every emission, including the reload after a language change, so it
        // rebuilds the adapter, layout manager and decorations each time instead of updating them.
        mainMenuViewModel.menuItems.observe(this) { menuItems: List<ListMenuItem> ->
            mProgressBar.visibility = View.GONE
            mToolbar.title = settings.getTranslation("app_name")
            view.adapter = MainMenuAdapter(this, menuItems, this)
            val layoutManager = GridLayoutManager(this, mColumnCount)
            // Span sizes are worked out per item from the same list the adapter shows, so the two
            // must come from one emission.
            layoutManager.spanSizeLookup = MainMenuSpanSizeLookup(menuItems, this)
            view.layoutManager = layoutManager
            // Existing decorations are removed first because this block runs on every reload;
            // without this, a second spacing decoration would be stacked on each emission and the
            // gaps would grow.
            while (view.itemDecorationCount > 0) {
                view.removeItemDecorationAt(0)
            }
            view.addItemDecoration(
                GridSpacingItemDecoration(
                    menuItems,
                    mColumnCount,
                    dpToPx(this, 5.0f)
                )
            )
        }
        // Any message the view model posts is shown as a dialog over the menu.
        mainMenuViewModel.alertMessage.observe(this) { message: String -> alertDialog(this, message) }
        findViewById<Button>(R.id.button_view_mode).setOnClickListener { openViewModeDialog() }
        findViewById<Button>(R.id.button_sort).setOnClickListener { openSortingDialog() }
        findViewById<Button>(R.id.button_sounds).setOnClickListener { soundsClick() }
        findViewById<Button>(R.id.button_period).setOnClickListener { openPeriodDialog() }
        findViewById<Button>(R.id.button_language).setOnClickListener { openLanguageDialog() }
        // The settings sheet starts hidden; openSettings toggles it, and each settings dialog
        // hides it again.
        mBottomSheetBehavior = BottomSheetBehavior.from(findViewById<View>(R.id.bottom_sheet))
        mBottomSheetBehavior.isHideable = true
        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        AppRater.appLaunched(this)
        // Looping keeps the track playing for as long as the menu is visible. Playback here waits
        // for the prepared callback and is only hooked up when music is enabled.
        mediaPlayer = MediaPlayer.create(this, R.raw.background_music)
        mediaPlayer.isLooping = true
        if (!settings.getBoolean("BACKGROUND_MUSIC_DISABLED")) {
            mediaPlayer.setOnPreparedListener { mediaPlayer.start() }
        }
        // The client is built once, but its connection is only started when a purchase is
        // attempted. Results of every billing flow come back through purchasesUpdatedListener.
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()
    }

    /**
     * Ads are set up only when neither FULL_VERSION nor ADS_DISABLED is set. Otherwise
     * mInterstitialAd stays null, and every click later starts its activity without an ad.
     */
    private fun initAds() {
        if (!settings.getBoolean("FULL_VERSION")) {
            if (!settings.getBoolean("ADS_DISABLED")) {
                // Marks requests as child-directed and caps content at the G rating. It is applied
                // before initialize so that every later request carries it.
                val requestConfiguration = MobileAds.getRequestConfiguration()
                    .toBuilder()
                    .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                    .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
                    .build()
                MobileAds.setRequestConfiguration(requestConfiguration)
                // The completion callback is empty; requesting the first ad does not wait for
                // initialization to finish.
                MobileAds.initialize(this) { _ ->

                }
                requestNewInterstitialAd()
            }
        }
    }

    /**
     * Loads asynchronously and returns at once. The callback later stores the ad, or clears the
     * field on failure, so callers must null-check mInterstitialAd rather than expect an ad right
     * after this call.
     */
    private fun requestNewInterstitialAd() {
        val adRequest = AdRequest.Builder()
            .build()
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                mInterstitialAd = null
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                mInterstitialAd = interstitialAd
            }
        })
    }

    /**
     * Only a buy button is offered; dismissing the dialog does nothing else.
     */
    private fun openBuyAlert() {
        val alertDialogBuilder = AlertDialog.Builder(this, R.style.AppDialog)
        alertDialogBuilder.setMessage(settings.getTranslation("full_version_message"))
        alertDialogBuilder.setPositiveButton(
            settings.getTranslation("buy")
        ) { _: DialogInterface?, _: Int ->
            buyFullVersion()
        }
        alertDialogBuilder.create().show()
    }

    /**
     * Opens a three-item checkbox dialog for card sounds, game sounds and background music, using
     * the current flags as the initial state.
     */
    private fun soundsClick() {
        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        val strings = arrayOf<CharSequence?>(
            settings.getTranslation("settings_disable_sounds_cards"),
            settings.getTranslation("settings_disable_sounds_games"),
            settings.getTranslation("settings_disable_background_music")
        )
        // The order here must match strings and the keys 0 to 2 handled in the OK handler;
        // swapping one array alone would save a box to the wrong flag.
        val checked = booleanArrayOf(
            settings.getBoolean("SOUNDS_CARDS_DISABLED"),
            settings.getBoolean("SOUNDS_GAMES_DISABLED"),
            settings.getBoolean("BACKGROUND_MUSIC_DISABLED")
        )
        // The map is seeded with the current values, so OK writes all three flags even when the
        // user touched none. LinkedHashMap keeps them in index order.
        val selectedItems = LinkedHashMap<Int, Boolean>()
        for (i in checked.indices) {
            selectedItems[i] = checked[i]
        }
        val alertDialogBuilder = AlertDialog.Builder(this, R.style.AppDialog)
        alertDialogBuilder.setCustomTitle(getTitleTextView("settings_sounds"))
        // A toggle only updates the map; nothing is saved until OK, and Cancel drops the changes.
        alertDialogBuilder.setMultiChoiceItems(
            strings,
            checked
        ) { _: DialogInterface?, i: Int, b: Boolean -> selectedItems[i] = b }
        alertDialogBuilder.setNegativeButton(
            settings.getTranslation("cancel"),
            null
        )
        alertDialogBuilder.setPositiveButton(
            settings.getTranslation("ok")
        ) { _: DialogInterface?, _: Int ->
            for ((key, value) in selectedItems) {
                when (key) {
                    0 -> settings.setBoolean("SOUNDS_CARDS_DISABLED", value)
                    1 -> settings.setBoolean("SOUNDS_GAMES_DISABLED", value)
                    2 -> {
                        settings.setBoolean("BACKGROUND_MUSIC_DISABLED", value)
                        // The music change takes effect at once: ticking the third box and
                        // pressing OK pauses the player, and unticking it and pressing OK starts
                        // it.
                        if (settings.getBoolean("BACKGROUND_MUSIC_DISABLED")) {
                            mediaPlayer.pause()
                        } else {
                            mediaPlayer.start()
                        }
                    }
                }
            }
        }
        alertDialogBuilder.show()
    }

    /**
     * Builds a single-choice list of all CardsSort entries and pre-checks the one stored under
     * CARDS_SORT, falling back to DEFAULT. The index stays -1, meaning nothing is checked, if no
     * entry matches.
     */
    private fun openSortingDialog() {
        val sorts = CardsSort.entries
        val names = arrayOfNulls<CharSequence>(sorts.size)
        var selected = -1
        for (i in sorts.indices) {
            // The translation key is the entry id with "_sort" appended.
            names[i] = settings.getTranslation("${sorts[i].id}_sort")
            if (sorts[i] == CardsSort.valueOf(
                    settings.sharedPreferences.getString(
                        "CARDS_SORT",
                        CardsSort.DEFAULT.name
                    ) ?: CardsSort.DEFAULT.name
                )
            ) {
                selected = i
            }
        }
        val alertDialogBuilder =
            AlertDialog.Builder(this, R.style.AppDialog)
                .setCustomTitle(getTitleTextView("choose_sorting"))
                .setSingleChoiceItems(
                    names,
                    selected
                ) { dialog: DialogInterface, which: Int ->
                    settings.setString(
                        "CARDS_SORT",
                        sorts[which].name
                    )
                    // A choice is saved and the dialog closed at once; there is no OK button.
                    dialog.dismiss()
                }
        alertDialogBuilder.show()
        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /**
     * Same pattern as the sorting dialog, for TIME_PERIOD, with SECONDS_10 as the default and
     * "_period" keys.
     */
    private fun openPeriodDialog() {
        val periods = TimePeriod.entries
        val names = arrayOfNulls<CharSequence>(periods.size)
        var selected = -1
        for (i in periods.indices) {
            names[i] = settings.getTranslation("${periods[i].id}_period")
            if (periods[i] == TimePeriod.valueOf(
                    settings.sharedPreferences.getString(
                        "TIME_PERIOD",
                        TimePeriod.SECONDS_10.name
                    ) ?: TimePeriod.SECONDS_10.name
                )
            ) {
                selected = i
            }
        }
        val alertDialogBuilder =
            AlertDialog.Builder(this, R.style.AppDialog)
                .setCustomTitle(getTitleTextView("choose_period"))
                .setSingleChoiceItems(
                    names,
                    selected
                ) { dialog: DialogInterface, which: Int ->
                    settings.setString(
                        "TIME_PERIOD",
                        periods[which].name
                    )
                    dialog.dismiss()
                }
        alertDialogBuilder.show()
        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /**
     * Takes a translation key, not display text, and builds a bold, centered 18sp title in the
     * primary color, shared by all of this screen's dialogs.
     */
    private fun getTitleTextView(title: String): TextView {
        val textView = TextView(this)
        textView.text = settings.getTranslation(title)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f)
        textView.setTypeface(null, Typeface.BOLD)
        textView.gravity = Gravity.CENTER
        textView.setTextColor(
            ContextCompat.getColor(
                this,
                R.color.colorPrimary
            )
        )
        return textView
    }

    /**
     * The array order decides what each click does: position 0 runs disableAds and position 1 runs
     * buyFullVersion. Reordering the items requires changing the when below to match.
     */
    private fun openShop() {
        val textImageItems = arrayOf(
            TextImageItem(settings.getTranslation("disable_ads"), R.drawable.bugle),
            TextImageItem(
                settings.getTranslation("full_version"),
                R.drawable.ic_cloud_download_24dp
            )
        )
        val arrayAdapter = ShopAdapter(this, textImageItems)
        AlertDialog.Builder(this, R.style.AppDialog)
            .setCustomTitle(getTitleTextView("shop"))
            .setAdapter(
                arrayAdapter
            ) { _: DialogInterface?, i: Int ->
                when (i) {
                    0 -> disableAds()
                    1 -> buyFullVersion()
                }
            }
            .show()
    }

    /**
     * Handles the outcome of every billing flow. On OK, only purchases in the PURCHASED state are
     * applied, so pending ones are left unhandled here. A "full_version" purchase sets both
     * ADS_DISABLED and FULL_VERSION and starts the paid download.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult: BillingResult, purchases: List<Purchase>? ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (purchase in purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {
                    if (purchase.products.contains("ads")) {
                        settings.setBoolean("ADS_DISABLED", true)
                        alertDialog(this, settings.getTranslation("purchasing_thank_you"))
                    }
                    if (purchase.products.contains("full_version")) {
                        settings.setBoolean("ADS_DISABLED", true)
                        settings.setBoolean("FULL_VERSION", true)
                        loadPaidData()
                    }
                    // Each purchase is acknowledged in its own coroutine tied to the activity
                    // lifecycle, so an acknowledgement still running when the activity is
                    // destroyed is cancelled.
                    lifecycleScope.launch(Dispatchers.IO) { acknowledgePurchase(purchase) }
                }
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                alertDialog(this, settings.getTranslation("purchase_user_cancelled"))
            } else {
                alertDialog(this, settings.getTranslation("error_purchasing"))
            }
            // Reached on every outcome, so the wait state is reset whether the purchase succeeded,
            // was cancelled or failed.
            setWaitScreen(false)
        }

    /**
     * Purchases that are already acknowledged are skipped. Otherwise the suspending
     * acknowledgePurchase is called on IO, and on a non-OK result execution switches to the main
     * thread before the follow-up call.
     */
    suspend fun acknowledgePurchase(purchase: Purchase) {
        if (!purchase.isAcknowledged) {
            val builder = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
            val billingResult = withContext(Dispatchers.IO) {
                billingClient.acknowledgePurchase(
                    builder.build()
                )
            }
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                withContext(Dispatchers.Main) {
                    MainMenuActivityAcknowledgePurchaseClosure2(this@MainMenuActivity)(this)
                }
            }
        }
    }

    /**
     * Calls with true and with false both only hide the settings bottom sheet.
     */
    private fun setWaitScreen(set: Boolean) {
        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /**
     * Returns early with a message if ads are already off through either flag. Otherwise it
     * connects the billing client on every attempt and, once setup succeeds, starts the "ads"
     * purchase.
     */
    private fun disableAds() {
        if (!settings.getBoolean("ADS_DISABLED") && !settings.getBoolean(
                "FULL_VERSION"
            )
        ) {
            setWaitScreen(true)
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        lifecycleScope.launch(Dispatchers.IO) { launchPurchase("ads") }
                    } else {
                        setWaitScreen(false)
                    }
                }

                // A lost connection resets the wait state; this method does not retry.
                override fun onBillingServiceDisconnected() {
                    setWaitScreen(false)
                }
            })
        } else {
            alertDialog(this, settings.getTranslation("ads_already_disabled"))
        }
    }

    /**
     * Pauses the music (only when it is enabled, so it was playing), asks the view model to load
     * the paid content, and shows the download progress dialog under its fixed tag.
     */
    private fun loadPaidData() {
        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        if (!settings.getBoolean("BACKGROUND_MUSIC_DISABLED")) {
            mediaPlayer.pause()
        }
        mainMenuViewModel.loadPaidData()
        DownloadingDialogFragment().show(supportFragmentManager, DownloadingDialogFragment.TAG)
    }

    /**
     * If the full version is already owned, this loads the paid data again instead of buying, so
     * the shop entry also works as a re-download.
     */
    private fun buyFullVersion() {
        if (settings.getBoolean("FULL_VERSION")) {
            loadPaidData()
        } else {
            setWaitScreen(true)
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        lifecycleScope.launch(Dispatchers.IO) { launchPurchase("full_version") }
                    } else {
                        setWaitScreen(false)
                    }
                }

                override fun onBillingServiceDisconnected() {
                    setWaitScreen(false)
                }
            })
        }
    }

    /**
     * sku must not be null, or the !! throws. The method queries details for one INAPP product,
     * launches the billing flow for the first result, and the purchase outcome then arrives in
     * purchasesUpdatedListener rather than here.
     */
    fun launchPurchase(sku: String?) {
        val products = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku!!)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        )
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(products)
        billingClient.queryProductDetailsAsync(
            queryProductDetailsParams.build()
        ) { billingResult: BillingResult, productDetailsList: List<ProductDetails> ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (productDetailsList.isNotEmpty()) {
                    val productDetails = productDetailsList.first()
                    val productDetailsParamsList = listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build()
                    )
                    val billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(
                        productDetailsParamsList
                    )
                    val result = billingClient.launchBillingFlow(this, billingFlowParams.build())
                    // Only a failure to open the flow is handled here; a user who cancels inside
                    // the flow is reported by the listener instead.
                    if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                        setWaitScreen(false)
                        alertDialog(
                            this,
                            settings.getTranslation("error_launching_purchase_flow")
                        )
                    }
                }
            } else {
                setWaitScreen(false)
                alertDialog(
                    this,
                    settings.getTranslation("product_request_error")
                )
            }
        }
    }

    /**
     * Offers only AUTO and MANUAL, listed explicitly rather than taken from all entries, with the
     * stored VIEW_MODE_APP checked and AUTO as the default.
     */
    private fun openViewModeDialog() {
        val modes = arrayOf(ViewModeApp.AUTO, ViewModeApp.MANUAL)
        val names = arrayOfNulls<CharSequence>(modes.size)
        var selected = -1
        for (i in modes.indices) {
            names[i] = settings.getTranslation("${modes[i].id}_view_mode")
            if (modes[i] == ViewModeApp.valueOf(
                    settings.sharedPreferences.getString(
                        "VIEW_MODE_APP",
                        ViewModeApp.AUTO.name
                    ) ?: ViewModeApp.AUTO.name
                )
            ) {
                selected = i
            }
        }
        val alertDialogBuilder =
            AlertDialog.Builder(this, R.style.AppDialog)
                .setCustomTitle(getTitleTextView("settings_view_mode"))
                .setSingleChoiceItems(
                    names,
                    selected
                ) { dialog: DialogInterface, which: Int ->
                    settings.setString(
                        "VIEW_MODE_APP",
                        modes[which].name
                    )
                    dialog.dismiss()
                }
        alertDialogBuilder.show()
        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /**
     * Saves the chosen LOCALE_APP, retitles the toolbar and shows the spinner, then reloads the
     * menu items. The observer in onCreate then hides the spinner and rebuilds the grid with the
     * new translations.
     */
    private fun openLanguageDialog() {
        val languages = LocaleApp.entries.toTypedArray()
        AlertDialog.Builder(this, R.style.AppDialog)
            .setCustomTitle(getTitleTextView("choose_language"))
            .setAdapter(
                LocaleAdapter(
                    this,
                    languages
                )
            ) { _: DialogInterface?, i: Int ->
                settings.setString(
                    "LOCALE_APP",
                    languages[i].name
                )
                mToolbar.title = settings.getTranslation("app_name")
                mProgressBar.visibility = View.VISIBLE
                mainMenuViewModel.loadMenuItems()
            }
            .show()
        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /**
     * Toggles the sheet. On each open, the labels are set again from translations so they follow a
     * language changed since the last time it was opened.
     */
    private fun openSettings() {
        if (mBottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            mBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        } else {
            findViewById<TextView>(R.id.text_settings).text = settings.getTranslation("settings")
            findViewById<Button>(R.id.button_view_mode).text =
                settings.getTranslation("settings_view_mode")
            findViewById<Button>(R.id.button_language).text =
                settings.getTranslation("settings_language")
            findViewById<Button>(R.id.button_sort).text = settings.getTranslation("settings_sort")
            findViewById<Button>(R.id.button_period).text =
                settings.getTranslation("settings_period")
            findViewById<Button>(R.id.button_sounds).text =
                settings.getTranslation("settings_sounds")
            mBottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Paired with onStop: the music resumes on every return to the screen, unless it is disabled.
     */
    override fun onResume() {
        super.onResume()
        if (!settings.getBoolean("BACKGROUND_MUSIC_DISABLED")) {
            mediaPlayer.start()
        }
    }

    override fun onStop() {
        super.onStop()
        if (!settings.getBoolean("BACKGROUND_MUSIC_DISABLED")) {
            mediaPlayer.pause()
        }
    }

    /**
     * The isInitialized check avoids touching mediaPlayer if onCreate ended before assigning it.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::mediaPlayer.isInitialized) {
            mediaPlayer.release()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    /**
     * Both menu actions are gated on the asset packs check. When it fails, any item shows the
     * toast and falls through to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (mainMenuViewModel.checkAssetPacksLocations()) {
            if (item.itemId == R.id.action_language) {
                openSettings()
                return true
            }
            if (item.itemId == R.id.action_shop) {
                openShop()
                return true
            }
        } else {
            Toast.makeText(
                this,
                settings.getTranslation("cards_are_not_available_yet"),
                Toast.LENGTH_SHORT
            ).show()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The chosen category is passed through Settings under SELECTED_CATEGORY_ID, not as an intent
     * extra, and only after the asset check for that category passes.
     */
    private fun startCardsActivity(category: Category) {
        if (mainMenuViewModel.checkAssetPacksLocations(category)) {
            settings.setLong("SELECTED_CATEGORY_ID", category.id)
            val intent = Intent(this, CardsActivity::class.java)
            startActivity(intent)
            // API 34 and later use overrideActivityTransition; older versions fall back to the
            // deprecated overridePendingTransition with the same animations.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                overrideActivityTransition(
                    Activity.OVERRIDE_TRANSITION_OPEN,
                    R.anim.trans_left_in,
                    R.anim.trans_left_out
                )
            } else {
                @Suppress("DEPRECATION")
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
            }
        } else {
            Toast.makeText(
                this,
                settings.getTranslation("cards_are_not_available_yet"),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * The when must list every GameApp entry, so adding an entry means adding its activity here.
     */
    private fun startGameActivity(game: GameApp) {
        if (mainMenuViewModel.checkAssetPacksLocations()) {
            val intent: Intent = when (game) {
                GameApp.WHO_UNNEEDED -> Intent(this, WhoUnneededActivity::class.java)
                GameApp.PUZZLE -> Intent(this, PuzzleActivity::class.java)
                GameApp.SHOW_SAME -> Intent(this, ShowSameActivity::class.java)
                GameApp.WHERE_IS -> Intent(this, WhereIsActivity::class.java)
                GameApp.WHO_IS_MISSING -> Intent(this, WhoIsMissingActivity::class.java)
            }
            startActivity(intent)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                overrideActivityTransition(
                    Activity.OVERRIDE_TRANSITION_OPEN,
                    R.anim.trans_left_in,
                    R.anim.trans_left_out
                )
            } else {
                @Suppress("DEPRECATION")
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
            }
        } else {
            Toast.makeText(
                this,
                settings.getTranslation("cards_are_not_available_yet"),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Full-version users open the category at once. Otherwise paid categories show the buy prompt,
     * and free ones go through an interstitial when one is ready.
     */
    override fun onCategoryClick(category: Category) {
        if (settings.getBoolean("FULL_VERSION")) {
            startCardsActivity(category)
        } else {
            if (category.paid) {
                openBuyAlert()
            } else {
                // The callback is set before show so that dismissal and a failed show both still
                // open the category. When the ad is shown, the field is cleared and the music is
                // paused.
                mInterstitialAd?.fullScreenContentCallback =
                    object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            startCardsActivity(category)
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            startCardsActivity(category)
                        }

                        override fun onAdShowedFullScreenContent() {
                            mInterstitialAd = null
                            if (!settings.getBoolean("BACKGROUND_MUSIC_DISABLED")) {
                                mediaPlayer.pause()
                            }
                        }
                    }
                // A new ad is requested only on a click that found none ready, so the click right
                // after an ad was shown goes straight to the category.
                if (mInterstitialAd != null) {
                    mInterstitialAd?.show(this)
                } else {
                    startCardsActivity(category)
                    requestNewInterstitialAd()
                }
            }
        }
    }

    /**
     * Same ad flow as free categories, except the music is not paused while the ad is on screen.
     */
    private fun playGame(game: GameApp) {
        mInterstitialAd?.fullScreenContentCallback =
            object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    startGameActivity(game)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    startGameActivity(game)
                }

                override fun onAdShowedFullScreenContent() {
                    mInterstitialAd = null
                }
            }
        if (mInterstitialAd != null) {
            mInterstitialAd?.show(this)
        } else {
            startGameActivity(game)
            requestNewInterstitialAd()
        }
    }

    /**
     * Without the full version, WHO_UNNEEDED shows the buy prompt, and the other games open behind
     * an interstitial.
     */
    override fun onGameClick(game: GameApp) {
        if (settings.getBoolean("FULL_VERSION")) {
            startGameActivity(game)
        } else {
            when (game) {
                GameApp.WHO_UNNEEDED -> openBuyAlert()
                GameApp.PUZZLE -> playGame(game)
                GameApp.SHOW_SAME -> playGame(game)
                GameApp.WHERE_IS -> playGame(game)
                GameApp.WHO_IS_MISSING -> playGame(game)
            }
        }
    }
}
